/*
 * Checks films and series through VodRepo and the VOD screens against a local IptvProvider and
 * PublicHosts. Before each test the live list is loaded and VodRepo is cleared, started and waited
 * on until its catalogue is non-empty. Then the server's hit log is cleared, so later checks see
 * only requests the test caused. Tests read bound RecyclerView rows, follow started activities by
 * their intents, and read saved state back from VodStore. They cover home rows and search, series
 * details, resume positions, episode chaining, TmdbArt logos, recommendations and intros, and the
 * TMDB key setting.
 */
package com.brivetor.tv;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import stubs.PublicHosts;

/** Films and series against the provider and public-hosts stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VodTest {
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); PublicHosts.get(); }
    @AfterClass public static void down() { provider.stop(); }

    /**
     * VodRepo is cleared before init, so each test starts from a fresh catalogue load that must
     * finish within 15 s.
     */
    @Before public void loaded() throws Exception {
        support.Codecs.register();
        Config cfg = GuideTestConfig.xtream(provider);
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        VodRepo.clear();
        VodRepo.init(RuntimeEnvironment.getApplication());
        VodRepo.ensureLoaded();
        until(() -> !VodRepo.isLoading() && !VodRepo.all(false).isEmpty(), 15000);
        provider.hits.clear();
    }


    /**
     * Searches with a limit of 5 and a cancel check that never cancels, then keeps only an exact
     * name match.
     */
    static VodItem find(String title) {
        for (VodItem it : VodRepo.search(title, 5, () -> false)) if (it.name.equals(title)) return it;
        throw new AssertionError(title);
    }

    /**
     * Creates and binds a holder for every adapter position and collects the text of the given
     * view. For rows holding a nested rowList it recurses for poster titles, so row titles and
     * film titles end up in one list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> bind(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(vh, i);
            TextView t = vh.itemView.findViewById(id);
            if (t != null) out.add(t.getText().toString());
            RecyclerView inner = vh.itemView.findViewById(R.id.rowList);
            if (inner != null && inner.getAdapter() != null) out.addAll(bind(inner, R.id.vodPosterTitle));
        }
        return out;
    }

    @Test public void homeRowsFillAndSearchFindsATitleByTwoWords() throws Exception {
        VodActivity a = Robolectric.buildActivity(VodActivity.class).setup().get();
        RecyclerView rows = a.findViewById(R.id.vodRows);
        // Waits for at least two rows before they are bound.
        until(() -> rows.getAdapter().getItemCount() >= 2, 15000);
        List<String> shown = bind(rows, R.id.rowTitle);
        assertTrue(shown.toString(), shown.contains("Dune"));
        assertTrue(shown.toString(), shown.contains("Le Bureau des légendes"));
        assertFalse("English categories are left out", shown.contains("Heat"));
        // "diner cons" must find the accented title, so matching ignores accents and needs only
        // some of its words.
        List<VodItem> found = VodRepo.search("diner cons", 10, () -> false);
        assertEquals("Le Dîner de cons", found.get(0).name);
        // clean drops a "FR |" or "FRANCE :" prefix and recases capitals: "FRISSONS" gives
        // "Frissons".
        assertEquals("Films d'action", VodActivity.clean("FR | Films d'action"));
        assertEquals("Frissons", VodActivity.clean("FRISSONS"));
        assertEquals("Action", VodActivity.clean("FRANCE : ACTION"));
    }

    /**
     * The item goes into the intent with putItem before the details activity is set up.
     */
    static VodDetailActivity details(VodItem it) {
        Intent i = new Intent();
        VodDetailActivity.putItem(i, it);
        return Robolectric.buildActivity(VodDetailActivity.class, i).setup().get();
    }

    @Test public void seriesDetailsListSeasonsAndEpisodes() throws Exception {
        VodItem bureau = null;
        for (VodItem it : VodRepo.all(true)) if (it.name.equals("Le Bureau des légendes")) bureau = it;
        assertNotNull(bureau);
        final VodItem b = bureau;
        Intent i = new Intent();
        VodDetailActivity.putItem(i, b);
        // Left before its details arrive (the lookup threads are held busy till then), then back: they show.
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // Two tasks queued on INFO_EX block on the latch until countDown, which holds the lookup
        // back while the activity stops.
        for (int k = 0; k < 2; k++) VodRepo.INFO_EX.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        // The activity is set up and then paused and stopped before any details can arrive.
        ActivityController<VodDetailActivity> c = Robolectric.buildActivity(VodDetailActivity.class, i).setup().pause().stop();
        busy.countDown();
        until(() -> VodRepo.cachedSeries(b) != null, 15000);
        // The short sleep and the looper idle let results already posted to the main thread run
        // before resume.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        VodDetailActivity d = c.start().resume().get();
        LinearLayout seasons = d.findViewById(R.id.seasonBar);
        RecyclerView eps = d.findViewById(R.id.episodeList);
        // The series must show two seasons and three episodes in the selected season.
        until(() -> seasons.getChildCount() == 2 && eps.getAdapter() != null && eps.getAdapter().getItemCount() == 3, 15000);
        assertEquals("Les agents de la DGSE vivent sous une identité d'emprunt.",
                ((TextView) d.findViewById(R.id.dPlot)).getText().toString());
    }

    @Test public void filmPlayedFromDetailsSavesItsPositionAndDetailsOfferToResume() throws Exception {
        VodItem dune = find("Dune");
        VodDetailActivity d = details(dune);
        // Play stays disabled until the details are ready.
        until(() -> d.findViewById(R.id.btnPlay).isEnabled(), 5000);
        d.findViewById(R.id.btnPlay).performClick();
        // The started intent is only recorded here, so the player is built from it by hand.
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(VodPlayerActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<VodPlayerActivity> p = Robolectric.buildActivity(VodPlayerActivity.class, play).setup();
        until(() -> provider.hits.stream().anyMatch(h -> h.startsWith("/movie/demo/demo/")), 10000);
        // Five seconds of looper time pass after start and after each right press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // controls hide
        for (int i = 0; i < 8; i++) {
            p.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            p.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        p.pause().stop().destroy();
        long pos = VodStore.position(RuntimeEnvironment.getApplication(), dune.key());
        // After eight right presses, closing the player must have saved a position beyond one
        // minute.
        assertTrue("saved " + pos, pos > 60_000);
        VodDetailActivity again = details(dune);
        until(() -> ((TextView) again.findViewById(R.id.btnPlay)).getText().toString().startsWith("▶  Reprendre à"), 5000);
    }

    @Test public void episodeEndMovesToTheNext() throws Exception {
        // The second and third fields of each entry must become the requested path
        // /series/demo/demo/50011.mp4.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VodPlayerActivity.class)
                .putExtra("entries", new String[]{"e|50011|mp4|Le Bureau · S1 E1|1|1", "e|50012|mp4|Le Bureau · S1 E2|1|2"})
                .putExtra("series_id", "5001");
        ActivityController<VodPlayerActivity> p = Robolectric.buildActivity(VodPlayerActivity.class, i).setup();
        until(() -> provider.hits.contains("/series/demo/demo/50011.mp4"), 10000);
        // The second episode has to be requested within 20 s, once the first one ends.
        until(() -> provider.hits.contains("/series/demo/demo/50012.mp4"), 20000);
        assertTrue(VodStore.isSeen(RuntimeEnvironment.getApplication(), "e50011"));
        // The last episode is saved as season, episode and id: "1|2|50012".
        assertEquals("1|2|50012", VodStore.lastEpisode(RuntimeEnvironment.getApplication(), "5001"));
        p.pause().stop().destroy();
    }

    @Test public void tmdbGivesLogosAndRecommendationsForTheUsersKeyOnly() throws Exception {
        VodItem dune = find("Dune");
        // With the right key the film's id, its logo URL and a first recommendation are found. The
        // recommendation gives its title at index 0 and its year at index 2.
        assertEquals("438631", TmdbArt.findId("cle-demo-tmdb", dune));
        assertEquals("https://image.tmdb.org/t/p/w500/dune_fr.png", TmdbArt.logo("cle-demo-tmdb", dune, null));
        List<String[]> recs = TmdbArt.recommendations("cle-demo-tmdb", false, "438631");
        assertEquals("Mission : Impossible - Fallout", recs.get(0)[0]);
        assertEquals("2018", recs.get(0)[2]);
        // With any other key, logo gives null and recommendations an empty list.
        assertEquals(null, TmdbArt.logo("mauvaise-cle", dune, null));
        assertTrue(TmdbArt.recommendations("mauvaise-cle", false, "438631").isEmpty());
    }

    @Test public void tmdbKeyTypedInSettingsBringsTheTitleLogo() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = s.findViewById(android.R.id.content);
        TextView row = FootTest.withText(root, "Clé TMDB");
        assertEquals("Clé TMDB : aucune", row.getText().toString());
        row.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText in = (EditText) shadowOf(d).getView();
        // The key dialog opens empty, since no key was saved yet.
        assertEquals("", in.getText().toString());
        in.setText("cle-demo-tmdb");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the saved key update the row text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Clé TMDB : enregistrée", FootTest.withText(root, "Clé TMDB").getText().toString());

        VodDetailActivity dune = details(find("Dune"));
        until(() -> dune.findViewById(R.id.dLogo).getVisibility() == View.VISIBLE, 10000);
        // Once the logo shows, the text title is hidden.
        assertEquals(View.GONE, dune.findViewById(R.id.dTitle).getVisibility());
    }

    @Test public void episodeWithoutTmdbIdGetsItsIntroByName() throws Exception {
        // The key is saved straight into AppPrefs rather than typed into settings.
        AppPrefs.setTmdbKey(RuntimeEnvironment.getApplication(), "cle-demo-tmdb");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VodPlayerActivity.class)
                .putExtra("entries", new String[]{"e|50011|mp4|Le Bureau · S1 E1|1|1"}).putExtra("series_id", "5001")
                .putExtra("tmdb_series", true).putExtra("tmdb_name", "Le Bureau des légendes").putExtra("tmdb_year", "2015");
        ActivityController<VodPlayerActivity> p = Robolectric.buildActivity(VodPlayerActivity.class, i).setup();
        until(() -> VodStore.intro(RuntimeEnvironment.getApplication(), "5001") != null, 15000);
        // The intro is stored under the series id as the pair 60000 and 125000.
        org.junit.Assert.assertArrayEquals(new long[]{60000, 125000}, VodStore.intro(RuntimeEnvironment.getApplication(), "5001"));
        p.pause().stop().destroy();
    }

    @Test public void likingAFilmBringsTheRecommendedRow() throws Exception {
        // The like is made in a details screen before the home screen is built.
        details(find("Dune")).findViewById(R.id.btnLike).performClick();
        VodActivity a = Robolectric.buildActivity(VodActivity.class).setup().get();
        RecyclerView rows = a.findViewById(R.id.vodRows);
        until(() -> bind(rows, R.id.rowTitle).contains("Recommandé pour vous"), 15000);
    }
}
