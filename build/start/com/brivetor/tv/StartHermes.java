package com.brivetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import stubs.IptvProvider;
import stubs.PublicHosts;

/**
 * Starts HermesTV as its host does: the launcher MainActivity, with the stand-ins running. With
 * no saved provider the login screen opens; it logs in to the stand-in provider's demo account
 * and Home opens. Each screen is printed and written as a PNG under build/app/target/. The screen is
 * a TV's: 1920x1080 pixels (hdpi), landscape, television.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
public class StartHermes {
    static Intent next(android.app.Activity a) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent n = shadowOf(a).getNextStartedActivity();
            if (n != null) return n;
            Thread.sleep(20);
        }
        throw new IllegalStateException("the screen did not move on");
    }

    @Test public void start() throws Exception {
        support.Codecs.register();
        PublicHosts.get();
        IptvProvider provider = IptvProvider.start(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        support.Screen.show(main, "hermes-intro");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(main)).setup().get();
        support.Screen.show(login, "hermes-login");
        ((EditText) login.findViewById(R.id.inServer)).setText(provider.base());
        ((EditText) login.findViewById(R.id.inUser)).setText("demo");
        ((EditText) login.findViewById(R.id.inPass)).setText("demo");
        login.findViewById(R.id.btnConnect).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next(login)).setup().get();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30); }
        support.Screen.show(home, "hermes-home");
        provider.stop();
    }
}
