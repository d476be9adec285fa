package com.brivetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.IptvProvider;

/** The IPTV app as its host starts it: first run, login against the provider stand-in, Home. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStartTest {
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); }
    @AfterClass public static void down() { provider.stop(); }
    @Before public void fresh() { ChannelRepository.clear(); }

    /** Runs the main looper until an activity is started from a, or fails after the timeout. */
    static Intent waitForStart(Activity a, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    @Test public void firstRunLogsInAndTheNextStartGoesStraightHome() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = waitForStart(main.get(), 5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.inServer)).setText(provider.base());
        ((EditText) login.findViewById(R.id.inUser)).setText("demo");
        ((EditText) login.findViewById(R.id.inPass)).setText("demo");
        login.findViewById(R.id.btnConnect).performClick();
        Intent home = waitForStart(login, 10000);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertNotNull(ConfigStore.load(login));

        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertTrue(h.findViewById(R.id.btnLive).isShown());

        // A new process: the list comes from the cache, with no login.
        ChannelRepository.clear();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent direct = waitForStart(again, 5000);
        assertEquals(HomeActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals(8 + 1, ChannelRepository.all().size());
    }

    @Test public void refusedLoginShowsTheErrorAndFocusCanReachEdit() throws Exception {
        Config cfg = new Config();
        cfg.server = provider.base();
        cfg.user = "demo";
        cfg.pass = "faux";
        ConfigStore.save(RuntimeEnvironment.getApplication(), cfg);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        support.Wait.until(() -> m.findViewById(R.id.errorBox).isShown(), 10000);
        assertTrue(m.findViewById(R.id.btnRetry).isFocused());
        m.findViewById(R.id.btnEdit).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(m.findViewById(R.id.btnEdit).isFocused());
    }

    @Test public void savedThemeAndAccentApplyToHome() throws Exception {
        Config cfg = new Config();
        cfg.server = provider.base();
        cfg.user = "demo";
        cfg.pass = "demo";
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        AppPrefs.setTheme(RuntimeEnvironment.getApplication(), "netflix");
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0xFFE50914, Skin.color(h, R.attr.cAccent));
        AppPrefs.setAccent(RuntimeEnvironment.getApplication(), "green");
        h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0xFF22C55E, Skin.color(h, R.attr.cAccent));
    }

    @Test public void updateNewerThanTheInstalledVersionIsOffered() throws Exception {
        stubs.PublicHosts.get();
        Config cfg = new Config();
        cfg.server = provider.base();
        cfg.user = "demo";
        cfg.pass = "demo";
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Updater.checkNow(s);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals("Version 9.9.0 disponible", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("Guide plus rapide"));
    }
}
