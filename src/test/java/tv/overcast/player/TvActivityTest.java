/*
 * Starts TvActivity under Robolectric and checks its home page, the bridge registered as the _stb
 * JavaScript interface, and page state kept across recreate. The helpers find the activity's
 * WebView by walking its content view. They also build a bare GET request, so a test can call the
 * WebViewClient's shouldInterceptRequest and read the served body; MainActivityTest uses webOf,
 * get and body as well. Most tests wait for the first loadUrl before they use the bridge.
 */
package tv.overcast.player;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.util.Collections;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import stubs.PublicHosts;

/** The set-top-box host as the box starts it, against the Overcast origin stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplayContext.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TvActivityTest {
    @BeforeClass public static void hosts() throws Exception { PublicHosts.get(); }


    static WebView webOf(android.app.Activity a) {
        // Searches from android.R.id.content, the root of the activity's own views.
        WebView w = find(a.findViewById(android.R.id.content));
        if (w == null) throw new AssertionError("no WebView");
        return w;
    }

    /**
     * Searches depth-first and returns the first WebView in child order, or null when the subtree
     * has none.
     */
    private static WebView find(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    static WebResourceRequest get(String url) {
        // A main-frame GET with no headers, no redirect and no user gesture, which is all that
        // shouldInterceptRequest is given here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String body(WebResourceResponse r) throws Exception {
        // Reads the whole stream as UTF-8; a null response or null data throws
        // NullPointerException.
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    @Test public void firstPageComesFromTheOriginPinnedAndShimmed() throws Exception {
        ActivityController<TvActivity> c = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity a = c.get();
        WebView web = webOf(a);
        until(() -> shadowOf(web).getLastLoadedUrl() != null, 5000);
        String home = shadowOf(web).getLastLoadedUrl();
        // The box's home is the TV index page, not the page MainActivity loads.
        assertEquals("https://overcasttv.com/tv/index_tv.html", home);
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(home));
        assertNotNull(r);
        String html = body(r);
        // The served HTML must carry a viewport width equal to the activity's layout width, and a
        // script that defines window.gSTB as a Proxy.
        assertTrue(html, html.contains("<meta name=\"viewport\" content=\"width=" + a.getLayoutWidth() + ", user-scalable=no\">"));
        assertTrue(html.contains("window.gSTB = new Proxy"));
    }

    static TvActivity started() throws Exception {
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        until(() -> shadowOf(webOf(a)).getLastLoadedUrl() != null, 5000);
        return a;
    }

    static Object stb(TvActivity a) { return shadowOf(webOf(a)).getJavascriptInterface("_stb"); }

    @Test public void playingAStreamReportsItStarted() throws Exception {
        support.Codecs.register();
        TvActivity a = started();
        StbBridge bridge = (StbBridge) stb(a);
        // The arguments are a JSON array inside a string, as the page would pass them. The single
        // argument is the stream URL prefixed with ffrt.
        bridge.call("Play", "[\"ffrt https://overcasttv.com/live/demo.m3u8\"]");
        WebView web = webOf(a);
        // Success means the page is sent __stbEvent(4), waited for up to 20 seconds.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("__stbEvent(4)"), 20000);
    }

    @Test public void pageStoreSurvivesRecreate() throws Exception {
        ActivityController<TvActivity> c = Robolectric.buildActivity(TvActivity.class).setup();
        until(() -> shadowOf(webOf(c.get())).getLastLoadedUrl() != null, 5000);
        ((StbBridge) stb(c.get())).sset("profile", "Salon");
        // recreate replaces the activity, so the bridge read afterwards belongs to the new
        // instance, and the value must come from storage that outlives the old one.
        c.recreate();
        assertEquals("Salon", ((StbBridge) stb(c.get())).sget("profile"));
    }

    @Test public void enginesListExoPlayerAndVlcOnlyWhereItLoads() throws Exception {
        TvActivity a = started();
        org.json.JSONObject e = new org.json.JSONObject(((StbBridge) stb(a)).engines());
        assertEquals("exo", e.getString("engine"));
        org.json.JSONArray list = e.getJSONArray("list");
        assertEquals("ExoPlayer", list.getJSONObject(0).getString("label"));
        // The VLC entry is listed only when vlcAvailable is true, so the list holds two entries or
        // one.
        assertEquals(VlcEngineKt.vlcAvailable(a) ? 2 : 1, list.length());
        ((StbBridge) stb(a)).setEngine("vlc");
        // Selecting vlc sticks only where VLC is available; otherwise the saved engine stays exo.
        assertEquals(VlcEngineKt.vlcAvailable(a) ? "vlc" : "exo", a.getPrefs().getEngine());
    }

    @Test public void redeemedCodeGetsTheRefusalToThePage() throws Exception {
        TvActivity a = started();
        ((StbBridge) stb(a)).redeem("1234-5678");
        WebView web = webOf(a);
        // redeem answers asynchronously by evaluating __ocRedeemed with an object. For this code
        // the test expects a 403 status and invalid_code.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("__ocRedeemed({"), 10000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"status\":403") && js.contains("invalid_code"));
    }
}
