package tv.overcast.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import stubs.PublicHosts;

/**
 * Starts Overcast as its hosts do, with the stand-ins running: the set-top-box TvActivity
 * (-Dtest=StartOvercast#tv) or the general MainActivity (-Dtest=StartOvercast#main). Prints the
 * page the WebView was served and writes a PNG of the screen under build/app/target/. The screen is
 * a TV's: 1920x1080 pixels (hdpi), landscape, television.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowDisplayContext.class, qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class StartOvercast {
    static void run(Activity a, String name) throws Exception {
        WebView web = TvActivityTest.webOf(a);
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String home = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, TvActivityTest.get(home));
        System.out.println("== " + a.getClass().getName() + " loaded " + home + " ==");
        System.out.println(TvActivityTest.body(r));
        support.Screen.show(a, name);
    }

    @Test public void tv() throws Exception {
        PublicHosts.get();
        run(Robolectric.buildActivity(TvActivity.class).setup().get(), "overcast-tv");
    }

    @Test public void main() throws Exception {
        PublicHosts.get();
        run(Robolectric.buildActivity(MainActivity.class).setup().get(), "overcast-main");
    }
}
