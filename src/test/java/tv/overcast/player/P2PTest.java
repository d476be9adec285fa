/*
 * Tests live HLS playback through ExoEngine with the P2P loader, the fallback when the loader
 * cannot start, and P2PStatsReporter on its own. playLive builds a bare activity, loads the
 * origin's live playlist into an ExoEngine and waits until the listener has seen playing. The
 * first two tests set the origin's playlist tag and the current WebView package before calling
 * playLive, then read the engine's HTTP and P2P counters. The reporter test feeds events into an
 * EventEmitter and checks the frames a StatsSocket receives.
 */
package tv.overcast.player;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.norrovo.p2pml.ChunkDownloadedDetails;
import com.norrovo.p2pml.ChunkUploadedDetails;
import com.norrovo.p2pml.CoreEventMap;
import com.norrovo.p2pml.SegmentLoadDetails;
import com.norrovo.p2pml.stats.P2PStatsReporter;
import com.norrovo.p2pml.utils.EventEmitter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import stubs.OvercastOrigin;
import stubs.PublicHosts;
import stubs.StatsSocket;

/** Live HLS through the P2P loader, and the swarm stats it reports. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class P2PTest {
    @BeforeClass public static void hosts() throws Exception { PublicHosts.get(); }

    /** Plays the stand-in origin's live watch link with the live format p2p; returns the engine. */
    static ExoEngine playLive() throws Exception {
        support.Codecs.register();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ExoEngine e = new ExoEngine(a, "test", false);
        boolean[] playing = {false};
        e.setListener(new Engine.Listener() {
            // The flag only ever becomes true: a later onPlayingChanged(false) does not clear it,
            // so the wait cannot miss a brief playing state.
            public void onPlayingChanged(boolean p) { playing[0] |= p; }
            public void onBuffering(boolean b) {}
            public void onEnded() {}
            public void onError(String m) {}
        });
        e.load("https://overcasttv.com/live/demo.m3u8", 0, true, true);
        until(() -> playing[0], 20000);
        return e;
    }

    @Test public void liveHlsPlaysThroughTheLoaderWhichReportsToTheStatsSocket() throws Exception {
        StatsSocket stats = new StatsSocket();
        OvercastOrigin origin = (OvercastOrigin) PublicHosts.get().host("overcasttv.com");
        // The tag names a swarm, one STUN server and the stats socket's URL. The origin object is
        // shared, so the finally block clears the tag again for other tests.
        origin.playlistTag = "#EXT-X-OVERCAST-P2P:SWARM=demo,STUN=\"stun:127.0.0.1:3478\",STATS=" + stats.url();
        try {
            android.content.pm.PackageInfo webview = new android.content.pm.PackageInfo();
            webview.packageName = "com.android.webview";
            // The loader's start checks for a current WebView package, so one is set here. The
            // fallback test sets it to null to make start fail.
            org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webview);
            ExoEngine e = playLive();
            // At least one segment must have been counted as HTTP by the loader, while the P2P
            // counter must stay at zero.
            assertTrue("segments came through the loader", e.getP2pStats().getHttp().get() > 0);
            assertEquals(0, e.getP2pStats().getP2p().get());
            until(() -> stats.connections > 0, 5000);
            e.release();
        } finally {
            origin.playlistTag = null;
            stats.stop();
        }
    }

    @Test public void withTheLoaderFailingToStartTheStreamPlaysFromItsPlainUrl() throws Exception {
        // With no WebView package the loader cannot start, and the engine is expected to play the
        // playlist URL itself.
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(null);
        OvercastOrigin origin = (OvercastOrigin) PublicHosts.get().host("overcasttv.com");
        int before = origin.sessions.size();
        ExoEngine e = playLive();
        assertEquals("nothing went through a loader", 0, e.getP2pStats().getHttp().get());
        // The origin's session list must grow by exactly one, while the loader's HTTP counter
        // stays zero.
        assertEquals(before + 1, origin.sessions.size());
        e.release();
    }

    @Test public void reporterSendsPeerBytesOncePerSegment() throws Exception {
        StatsSocket stats = new StatsSocket();
        EventEmitter em = new EventEmitter();
        P2PStatsReporter r = new P2PStatsReporter(em);
        r.attach();
        r.connect(stats.url());
        until(() -> stats.connections > 0, 5000);
        // The events are mixed: a 3000-byte P2P chunk, a 9000-byte HTTP chunk, a 500-byte upload,
        // then one P2P segment and one HTTP segment.
        em.emit(CoreEventMap.OnChunkDownloaded.INSTANCE, new ChunkDownloadedDetails(3000, "p2p", "peer1"));
        em.emit(CoreEventMap.OnChunkDownloaded.INSTANCE, new ChunkDownloadedDetails(9000, "http", null));
        em.emit(CoreEventMap.OnChunkUploaded.INSTANCE, new ChunkUploadedDetails(500, "peer1"));
        em.emit(CoreEventMap.OnSegmentLoaded.INSTANCE, new SegmentLoadDetails("seg1.ts", 12000, "p2p"));
        em.emit(CoreEventMap.OnSegmentLoaded.INSTANCE, new SegmentLoadDetails("seg2.ts", 0, "http"));
        until(() -> !stats.frames.isEmpty(), 5000);
        r.stop();
        // Waits after stop so that any late frame would land in the list and fail the singleton
        // check.
        Thread.sleep(200);
        // Only one frame arrives for the two loaded segments. It carries 3000 bytes in and 500
        // out; the HTTP chunk's 9000 bytes are not part of it.
        assertEquals(java.util.Collections.singletonList("{\"p2pIn\":3000,\"p2pOut\":500}"), stats.frames);
        stats.stop();
    }
}
