/*
 * Drives LiveActivity under Robolectric against a local IptvProvider. Before each test the
 * favourites are reset, the channel list is reloaded and the server's hit log is cleared, so the
 * log holds only requests the test itself caused. Most tests click a channel row by name, then
 * wait until the wanted stream path shows in the hit log. They then check zapping, favourites
 * persistence, URL fallback, StreamGuard's single stream, the sources panel and logos. Every
 * activity opened is recorded and torn down after the test.
 */
package com.brivetor.tv;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.IptvProvider;

/** Live TV against the provider stand-in: pick, full screen, zap, favourites, fallback. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); }
    @AfterClass public static void down() { provider.stop(); }

    /** A new process: the favourites are read back from storage. */
    static void restartFavourites() throws Exception {
        // Setting the static keys field to null makes the next read load the favourites from
        // storage again. This depends on the field being named "keys".
        java.lang.reflect.Field keys = FavoritesStore.class.getDeclaredField("keys");
        keys.setAccessible(true);
        keys.set(null, null);
    }

    @Before public void loaded() throws Exception {
        restartFavourites();
        // Codecs are registered before anything plays.
        support.Codecs.register();
        Config cfg = GuideTestConfig.xtream(provider);
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        // The hit log is cleared after loading, so the channel-list requests do not count as
        // stream requests.
        provider.hits.clear();
    }


    /**
     * Finds a row's position by exact channel name and fails with that name when there is none.
     */
    static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) if (((Channel) list.getItemAtPosition(i)).name.equals(name)) return i;
        throw new AssertionError(name);
    }

    private final java.util.List<ActivityController<LiveActivity>> opened = new java.util.ArrayList<>();

    @org.junit.After public void close() {
        // Activities a test already destroyed itself, as the favourites test does, are skipped.
        for (ActivityController<LiveActivity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    /**
     * The group extra picks the list shown. play uses 1 for the full list, and the favourites test
     * reopens with 0.
     */
    ActivityController<LiveActivity> open(int group) {
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class,
                new Intent().putExtra(LiveActivity.EXTRA_GROUP, group)).setup();
        opened.add(c);
        return c;
    }

    /** Picks a channel in the full list and waits until the stream is asked for. */
    LiveActivity play(String name, String stream, long ms) throws Exception {
        LiveActivity a = open(1).get();
        ListView list = a.findViewById(R.id.channelList);
        int i = indexOf(list, name);
        // The clicked position chooses the channel; the first visible child only supplies the view
        // argument.
        list.performItemClick(list.getChildAt(0), i, i);
        until(() -> provider.hits.contains(stream), ms);
        return a;
    }

    @Test public void pickedChannelPlaysFullScreenAndChannelUpZaps() throws Exception {
        LiveActivity a = play("FR| TF1 HD", "/live/demo/demo/102.ts", 10000);
        // A hidden left panel is how full screen shows.
        assertEquals(View.GONE, a.findViewById(R.id.leftPanel).getVisibility());
        // Both the down and the up event are sent, as one press of a remote key would send them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP));
        // Channel up moves up the list, to the channel above.
        until(() -> provider.hits.contains("/live/demo/demo/101.ts"), 10000);
        assertEquals("FR| TF1 FHD", ((TextView) a.findViewById(R.id.epgName)).getText().toString());

        // Left with the overlay up: its bar ticker stops, and runs again when the screen is back.
        assertTrue(a.findViewById(R.id.overlay).isShown());
        // The bar ticker is read by reflection from the private field soBarTick. Renaming that
        // field breaks this test.
        java.lang.reflect.Field f = LiveActivity.class.getDeclaredField("soBarTick");
        f.setAccessible(true);
        Runnable tick = (Runnable) f.get(a);
        // The first recorded controller is the one play opened in this test.
        opened.get(0).pause().stop();
        assertFalse(Async.MAIN.hasCallbacks(tick));
        opened.get(0).start().resume();
        assertTrue(Async.MAIN.hasCallbacks(tick));
    }

    @Test public void favouriteAddedShowsInFavouritesAfterARestart() throws Exception {
        ActivityController<LiveActivity> c = open(1);
        ListView list = c.get().findViewById(R.id.channelList);
        int bein = indexOf(list, "FR| beIN Sports 1 FHD");
        // Calling the long-click listener directly marks the channel as a favourite without
        // needing a laid-out row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, bein, bein);
        c.pause().stop().destroy();
        restartFavourites();
        LiveActivity again = open(0).get();
        ListView favs = again.findViewById(R.id.channelList);
        // indexOf fails the test if the channel is missing from the favourites list.
        indexOf(favs, "FR| beIN Sports 1 FHD");
        for (int i = 0; i < favs.getCount(); i++)
            assertTrue(FavoritesStore.isFavorite((Channel) favs.getItemAtPosition(i)));
    }

    @Test public void failingMainUrlFallsBackToTheAlternate() throws Exception {
        // Waits up to 15 s for the alternate .m3u8 URL, then checks that the .ts URL was logged
        // before it.
        play("FR| BFM TV HD", "/live/demo/demo/301.m3u8", 15000);
        assertTrue(provider.hits.indexOf("/live/demo/demo/301.ts") < provider.hits.indexOf("/live/demo/demo/301.m3u8"));
    }

    @Test public void oneStreamAtATimeTheNewScreenTakesItAndWaits() throws Exception {
        android.content.Context home = Robolectric.buildActivity(android.app.Activity.class).get();
        android.content.Context live = Robolectric.buildActivity(android.app.Activity.class).get();
        boolean[] preempted = {false};
        // Home's callback runs when another context takes the slot, and it gives the slot up by
        // releasing with true.
        StreamGuard.acquire(home, () -> { preempted[0] = true; StreamGuard.release(home, true); });
        long wait = StreamGuard.acquire(live, () -> {});
        assertTrue(preempted[0]);
        // The delay returned to the second taker must be positive.
        assertTrue("waits for the server to see the old stream closed: " + wait, wait > 0);
        StreamGuard.release(live, false);
    }

    /**
     * The qualifiers give a 1280 by 720 dp landscape television screen, wide enough for both
     * columns.
     */
    @Test @org.robolectric.annotation.Config(qualifiers = "w1280dp-h720dp-land-television-hdpi")
    public void sourcesPickerShowsBothColumnsWhole() throws Exception {
        // A backup provider, as a living-room box (Role.BACKUP) has one configured.
        java.lang.reflect.Field backupConfig = BackupSource.class.getDeclaredField("config");
        backupConfig.setAccessible(true);
        // This gives BackupSource the current config. The finally block resets it to null so other
        // tests see no backup.
        backupConfig.set(null, ChannelRepository.config());
        try {
            LiveActivity a = play("FR| TF1 HD", "/live/demo/demo/102.ts", 10000);
            // Down then centre opens the sources panel for the playing channel.
            for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            // Running the main looper lets the posted panel layout happen before it is measured.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, a.findViewById(R.id.sourcesPanel).getVisibility());
            View backup = (View) FootTest.withText(a.findViewById(R.id.sourcesPanel), "SOURCE DE SECOURS").getParent();
            assertEquals(View.VISIBLE, backup.getVisibility());
            // The backup column must end within its parent's width, meaning it is not cut off.
            assertTrue(backup.getRight() <= ((View) backup.getParent()).getWidth());
        } finally { backupConfig.set(null, null); }
    }

    @Test public void garageAndHttpLogosShowInTheChannelList() throws Exception {
        ListView list = open(1).get().findViewById(R.id.channelList);
        ImageView garage = list.getAdapter().getView(indexOf(list, "Garage 24/24"), null, list).findViewById(R.id.chLogo);
        ImageView tf1 = list.getAdapter().getView(indexOf(list, "FR| TF1 HD"), null, list).findViewById(R.id.chLogo);
        // This logo is present at once, while the http logo for TF1 may take up to 10 s.
        assertTrue(garage.getDrawable() != null);
        until(() -> tf1.getDrawable() != null, 10000);
    }
}
