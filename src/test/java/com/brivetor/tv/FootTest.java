package com.brivetor.tv;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.IptvProvider;
import stubs.PublicHosts;

/** Football, alerts and the subscription warning against the ESPN and provider stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FootTest {
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); PublicHosts.get(); }
    @AfterClass public static void down() { provider.stop(); }

    @Before public void loaded() throws Exception { login("demo"); }

    static void login(String user) throws Exception {
        Config cfg = GuideTestConfig.xtream(provider);
        cfg.user = user;
        cfg.pass = user;
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
    }


    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static TextView withText(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    static int row(ListView lv, String teams) {
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i) instanceof Match && ((Match) lv.getItemAtPosition(i)).home.equals(teams)) return i;
        return -1;
    }

    @Test public void fixturesAndLiveScoreShowAndWatchOpensLiveTvOnTheMatchChannel() throws Exception {
        FootActivity a = Robolectric.buildActivity(FootActivity.class).setup().get();
        ListView ldc = a.findViewById(R.id.lvLdc), l1 = a.findViewById(R.id.lvL1);
        until(() -> row(ldc, "Paris Saint-Germain") >= 0 && row(l1, "Marseille") >= 0, 15000);
        int psg = row(ldc, "Paris Saint-Germain");
        Match live = (Match) ldc.getItemAtPosition(psg);
        assertTrue(live.live());
        assertEquals(1, live.homeScore);
        assertEquals(1, live.awayScore);
        View rowView = ldc.getAdapter().getView(psg, null, ldc);
        assertTrue(((TextView) rowView.findViewById(R.id.mTeams)).getText().toString().contains("1 \u2013 1"));
        assertEquals("FIN", ((Match) l1.getItemAtPosition(row(l1, "Marseille"))).status);

        ldc.performItemClick(null, psg, psg);
        until(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Regarder sur") != null, 15000);
        TextView watch = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Regarder sur");
        assertEquals("Regarder sur beIN Sports 1", watch.getText().toString());
        // The match channel's preview keeps its own height when added at the code's width.
        View preview = ShadowDialog.getLatestDialog().findViewById(R.id.matchPreviewView);
        until(() -> preview.getHeight() > 0, 5000);
        assertEquals(230 * a.getResources().getDisplayMetrics().density, preview.getHeight(), 1);
        watch.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && !LiveActivity.class.getName().equals(i.getComponent().getClassName())) i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        Channel bein = null;
        for (Channel c : ChannelRepository.all()) if (c.name.equals("FR| beIN Sports 1 FHD")) bein = c;
        assertEquals(FavoritesStore.keyOf(bein), i.getStringExtra("channel"));
    }

    @Test public void alertSetOnAMatchShowsItsCardAtKickOff() throws Exception {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        until(() -> FootRepo.cached().stream().anyMatch(m -> m.id.equals("7203")), 15000);
        Match soon = FootRepo.cached().stream().filter(m -> m.id.equals("7203")).findFirst().get();
        AlertStore.setPsgAuto(h, false);
        assertTrue(AlertStore.toggle(h, soon));
        View root = h.findViewById(android.R.id.content);
        until(() -> withText(root, "Paris Saint-Germain") != null || withText(root, "PSG") != null, 20000);
        String card = String.join(" ", texts(root));
        assertTrue(card, card.contains("Coup d'envoi dans"));
    }

    @Test public void accountExpiringInThreeDaysGetsTheWarning() throws Exception {
        login("bientot");
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = h.findViewById(android.R.id.content);
        until(() -> withText(root, "Votre abonnement expire") != null, 20000);
        assertTrue(withText(root, "Votre abonnement expire").getText().toString().matches("Votre abonnement expire dans [23] jours"));
    }

    @Test public void standingsListTheTableInRankOrder() throws Exception {
        List<List<StandingRow>> got = new ArrayList<>();
        FootRepo.loadStandings(true, (ldc, l1, failed) -> { got.add(ldc); got.add(l1); });
        until(() -> !got.isEmpty(), 15000);
        List<String> teams = new ArrayList<>();
        for (StandingRow r : got.get(1)) teams.add(r.rank + " " + r.team + " " + r.points);
        assertEquals(java.util.Arrays.asList("1 Paris Saint-Germain 36", "2 Lens 31", "3 Marseille 30", "4 Lille 27", "5 Lyon 25"), teams);
        assertEquals("Paris Saint-Germain", got.get(0).get(0).team);
    }
}
