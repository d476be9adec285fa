/*
 * Drives MainActivity under Robolectric. Each test starts the activity, waits for its WebView's
 * first page load, then calls the NativeBridge registered as the OvercastNative JavaScript
 * interface directly. It then checks the player state and the JavaScript the activity evaluates
 * back into the page. ShadowDisplayContext gives the activity a display, and the WebView is found
 * through TvActivityTest.webOf.
 */
package tv.overcast.player;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.overcast.player.TvActivityTest.webOf;

import android.webkit.WebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import stubs.PublicHosts;

/** The general host: the page drives the native player through OvercastNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplayContext.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * Runs PublicHosts.get once, before any test of the class.
     */
    @BeforeClass public static void hosts() throws Exception { PublicHosts.get(); }

    static MainActivity started() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 5 seconds for the first loadUrl; the tests treat that URL as the page's
        // home.
        until(() -> shadowOf(webOf(a)).getLastLoadedUrl() != null, 5000);
        return a;
    }

    static NativeBridge bridge(MainActivity a) {
        // The cast throws ClassCastException if something other than a NativeBridge is registered
        // under that name.
        return (NativeBridge) shadowOf(webOf(a)).getJavascriptInterface("OvercastNative");
    }


    @Test public void playOpensTheOverlayAndThePageHearsItPlaying() throws Exception {
        // Registered before the activity starts, so the player finds decoders for the stream.
        support.Codecs.register();
        MainActivity a = started();
        WebView web = webOf(a);
        assertEquals("https://overcasttv.com/index.html", shadowOf(web).getLastLoadedUrl());
        bridge(a).play(new JSONObject().put("url", "https://overcasttv.com/live/demo.m3u8").put("live", true).toString());
        until(() -> a.getPlayer().isOpen(), 2000);
        // getLastEvaluatedJavascript can be null before any script has run, hence String.valueOf.
        // The 20 second limit covers loading and decoding the live stream.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"type\":\"playing\""), 20000);
        // Back goes to the open player first: it closes, and the page is not asked.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.getPlayer().isOpen());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"type\":\"closed\""));
    }

    @Test public void aJsonWithoutAStreamIsRefused() throws Exception {
        MainActivity a = started();
        // There are three refusals here: no url, a file URL, and input that is not JSON. None of
        // them may open the player.
        bridge(a).play("{\"title\":\"rien\"}");
        bridge(a).play("{\"url\":\"file:///etc/passwd\"}");
        bridge(a).play("not json");
        // Drains the main looper so that any work the calls posted has run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(a.getPlayer().isOpen());
    }

    @Test public void infoListsEnginesFormatsAndSizesAndSetSizeRelaysOut() throws Exception {
        MainActivity a = started();
        JSONObject info = new JSONObject(bridge(a).info());
        assertEquals("exo", info.getString("engine"));
        assertEquals("ExoPlayer", info.getJSONArray("engines").getJSONObject(0).getString("label"));
        JSONArray formats = info.getJSONArray("liveFormats");
        // There are two live formats by default. Turning P2P on adds a third, and the test turns
        // it back off at its end.
        assertEquals(2, formats.length());
        bridge(a).setP2P(true);
        assertEquals(3, new JSONObject(bridge(a).info()).getJSONArray("liveFormats").length());
        // sizes and size are read from the info fetched before P2P was enabled.
        assertEquals(3, info.getJSONArray("sizes").length());
        assertEquals("standard", info.getString("size"));

        String home = shadowOf(webOf(a)).getLastLoadedUrl();
        // Asks the page's client to intercept a request for the home URL directly. This returns
        // the served page with its viewport width, before and after the size change.
        String before = TvActivityTest.body(shadowOf(webOf(a)).getWebViewClient().shouldInterceptRequest(webOf(a), TvActivityTest.get(home)));
        bridge(a).setSize("small");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String after = TvActivityTest.body(shadowOf(webOf(a)).getWebViewClient().shouldInterceptRequest(webOf(a), TvActivityTest.get(home)));
        assertTrue(before, before.contains("width=" + width(a, 720)));
        // Switching from standard to small moves the UI height used for the width from 720 to 864,
        // so the page gets wider.
        assertTrue(after, after.contains("width=" + width(a, 864)));
        bridge(a).setP2P(false);
    }

    /** The page width for a UI height: the screen's aspect ratio, never narrower than 16:9. */
    static int width(MainActivity a, int uiH) {
        android.util.DisplayMetrics m = a.getResources().getDisplayMetrics();
        int l = Math.max(m.widthPixels, m.heightPixels), s = Math.min(m.widthPixels, m.heightPixels);
        // For example, on a 1920x1080 screen a height of 720 gives max(round(720*1920/1080) =
        // 1280, 720*16/9 = 1280) = 1280. On a 1024x768 screen, 720*1024/768 = 960 is narrower than
        // 1280, so 1280 wins.
        return Math.max(Math.round((float) uiH * l / s), uiH * 16 / 9);
    }
}
