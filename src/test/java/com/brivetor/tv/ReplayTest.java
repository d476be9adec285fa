/*
 * Plays a past programme on ReplayActivity against a local IptvProvider and checks the catch-up
 * requests in the server's hit log. The first run starts yesterday's first archived programme at
 * its start, then skips ten minutes ahead. A second activity must resume at that later point and
 * never request the start again. After a pause and resume cycle, picking the programme and
 * pressing Back at once must request no stream at all.
 */
package com.brivetor.tv;

import static support.Wait.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.IptvProvider;

/** Catch-up against the provider stand-in: a past programme plays and resumes where it stopped. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); }
    @AfterClass public static void down() { provider.stop(); }


    /** Opens the catch-up screen on its first channel and plays yesterday's first archived programme. */
    static Programme playFirstArchived(ReplayActivity a) throws Exception {
        ListView channels = a.findViewById(R.id.rpChannelList);
        // Only the position matters to the click, so the view is passed as null.
        channels.performItemClick(null, 0, 0);
        // Yesterday: a whole day of finished programmes, whatever the hour of the run.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        android.widget.TextView day = a.findViewById(R.id.rpDateTitle);
        until(() -> day.getText().toString().contains("Hier"));
        ListView progs = a.findViewById(R.id.rpProgList);
        until(() -> progs.getCount() > 2);
        for (int i = 0; i < progs.getCount(); i++) {
            Programme p = (Programme) progs.getItemAtPosition(i);
            if (p.archive) {
                progs.performItemClick(null, i, i);
                return p;
            }
        }
        throw new AssertionError("no archived programme");
    }

    /**
     * Formats start plus offset in Paris time as yyyy-MM-dd:HH-mm and adds "/101.ts". For example,
     * a programme at 21:00 with an offset of 600000 ms gives a path ending in ":21-10/101.ts".
     */
    static String path(Programme p, long offsetMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        f.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return f.format(new Date(p.start + offsetMs)) + "/101.ts";
    }

    @Test public void pastProgrammePlaysFromCatchupAndResumesWhereItStopped() throws Exception {
        support.Codecs.register();
        Config cfg = GuideTestConfig.xtream(provider);
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        // The hit log is cleared after loading, so only playback requests are matched.
        provider.hits.clear();
        ActivityController<ReplayActivity> c = Robolectric.buildActivity(ReplayActivity.class).setup();
        Programme p = playFirstArchived(c.get());
        until(() -> provider.hits.stream().anyMatch(h -> h.endsWith(path(p, 0))));
        // Held right key: ten-minute steps, then the stream restarts there.
        c.get().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 12));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        until(() -> provider.hits.stream().anyMatch(h -> h.endsWith(path(p, 600_000))));
        c.pause().stop().destroy();

        provider.hits.clear();
        ActivityController<ReplayActivity> again = Robolectric.buildActivity(ReplayActivity.class).setup();
        Programme same = playFirstArchived(again.get());
        // Both activities must pick the same programme, or the saved position would not apply to
        // it.
        assertTrue(same.start == p.start);
        until(() -> provider.hits.stream().anyMatch(h -> h.endsWith(path(p, 600_000))));
        assertTrue(provider.hits.stream().noneMatch(h -> h.endsWith(path(p, 0))));
        // Stopped with a player closed, the stream slot is free again only after a short gap:
        // picking the programme now waits for it, and Back during that wait starts nothing.
        again.pause().stop().start().resume();
        provider.hits.clear();
        ListView progs = again.get().findViewById(R.id.rpProgList);
        for (int i = 0; i < progs.getCount(); i++)
            if (((Programme) progs.getItemAtPosition(i)).start == p.start) progs.performItemClick(null, i, i);
        again.get().onBackPressed();
        // Advances the main looper by 2 s in 100 ms steps and sleeps 50 ms after each step, so
        // background threads get real time to run too.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
        // The hit log is used as the failure message, so any request made is shown.
        assertTrue(provider.hits.toString(), provider.hits.stream().noneMatch(h -> h.endsWith("/101.ts")));
        again.pause().stop().destroy();
    }
}
