/*
 * Loads live channels through SourceLoader from a local IptvProvider, both as an Xtream account
 * and as an M3U URL. The Xtream result is saved with ChannelCache and read back for the same
 * account only. It is then handed to ChannelRepository, whose group list is checked. Bad
 * credentials, an inactive account, a closed port, a page that is not M3U and a non-HTTP URL must
 * each raise a SourceException of their own type.
 */
package com.brivetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.IptvProvider;

/** Loading a provider's live channels from the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SourceLoaderTest {
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); }
    @AfterClass public static void down() { provider.stop(); }

    static Config xtream(String user, String pass) {
        Config c = new Config();
        // The trailing slash is added on purpose. The stream URL asserted below has a single
        // slash, so the loader must not double it.
        c.server = provider.base() + "/";
        c.user = user;
        c.pass = pass;
        return c;
    }

    static Config m3u(String url) {
        Config c = new Config();
        c.type = Config.M3U;
        c.m3uUrl = url;
        return c;
    }

    private static List<String> names(List<Channel> l) {
        List<String> out = new ArrayList<>();
        for (Channel c : l) out.add(c.name);
        return out;
    }

    @Test public void xtreamLoadGivesGroupsInOrderAndTheCacheGivesItBack() throws Exception {
        Config cfg = xtream("demo", "demo");
        SourceLoader.Result r = SourceLoader.load(cfg);
        assertEquals(Arrays.asList("FR| Généralistes", "FR| Sport", "FR| Info"), r.groupOrder);
        assertEquals(8, r.channels.size());
        Channel tf1 = r.channels.get(0);
        assertEquals("FR| TF1 FHD", tf1.name);
        assertEquals(provider.base() + "/live/demo/demo/101.ts", tf1.url);
        assertEquals(7, tf1.catchupDays);
        assertEquals("Europe/Paris", r.serverTz);
        // The last channel sits in a category the loader does not know, so its group stays null.
        assertNull("a stream of an unknown category has no group", r.channels.get(7).group);

        Context ctx = RuntimeEnvironment.getApplication();
        ChannelCache.save(ctx, cfg, r);
        SourceLoader.Result back = ChannelCache.load(ctx, cfg);
        assertNotNull(back);
        assertEquals(names(r.channels), names(back.channels));
        assertEquals(r.groupOrder, back.groupOrder);
        assertEquals(tf1.url, back.channels.get(0).url);
        // A different user and password must find no cached list.
        assertNull("another account never gets this list", ChannelCache.load(ctx, xtream("bientot", "bientot")));

        ChannelRepository.set(cfg, back);
        // The repository list also holds "Garage 24/24" first and "Sans groupe" last, around the
        // three provider groups in order.
        assertEquals(Arrays.asList("Garage 24/24", "FR| Généralistes", "FR| Sport", "FR| Info", "Sans groupe"),
                ChannelRepository.groups());
        assertEquals(4, ChannelRepository.inGroup("FR| Généralistes").size());
    }

    @Test public void m3uLoadGivesChannelsGroupsAndGuideUrl() throws Exception {
        SourceLoader.Result r = SourceLoader.load(m3u(provider.base() + "/get.php?username=demo&password=demo&type=m3u_plus"));
        assertEquals(8, r.channels.size());
        assertEquals(Arrays.asList("FR| Généralistes", "FR| Sport", "FR| Info"), r.groupOrder);
        Channel tf1 = r.channels.get(0);
        assertEquals("tf1.fr", tf1.epgId);
        assertEquals("xc", tf1.catchupMode);
        assertTrue(tf1.hasReplay());
        // M3U channels carry no numeric stream id, so it is below zero.
        assertTrue(tf1.streamId < 0);
        assertTrue(r.xmltvUrl.startsWith(provider.base() + "/xmltv.php"));
    }

    /**
     * fail throws an AssertionError, which the SourceException catch does not stop. So a load that
     * succeeds fails the test.
     */
    private static void assertFails(Config cfg, SourceException.Type type) {
        try {
            SourceLoader.load(cfg);
            fail("expected " + type);
        } catch (SourceException e) {
            assertEquals(type, e.type);
        }
    }

    @Test public void eachFailureSaysWhy() throws Exception {
        assertFails(xtream("demo", "wrong"), SourceException.Type.BAD_CREDENTIALS);
        assertFails(xtream("ancien", "ancien"), SourceException.Type.ACCOUNT_INACTIVE);
        int closed;
        // Opening a ServerSocket on port 0 takes a free port, and closing it leaves that port with
        // nothing listening.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        Config down = xtream("demo", "demo");
        down.server = "http://127.0.0.1:" + closed;
        assertFails(down, SourceException.Type.SERVER_UNREACHABLE);
        // The server's root answers, but with something that is not an M3U list.
        assertFails(m3u(provider.base() + "/"), SourceException.Type.INVALID_M3U);
        // An ftp scheme is rejected as an invalid URL.
        assertFails(m3u("ftp://example"), SourceException.Type.INVALID_URL);
    }
}
