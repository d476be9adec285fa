/*
 * Checks what the guide, catch-up and channel-variant code gives for a demo account on a local
 * IptvProvider. The server starts once for the class, and ChannelRepository is cleared before each
 * test. Each test then loads its own channel list through SourceLoader before it queries
 * EpgRepository, CatchupUrl or SourceIndex. Programme titles are checked against tf1At, so the
 * guide data must follow that hour-by-hour rotation.
 */
package com.brivetor.tv;

import static support.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.IptvProvider;

/** Guide, catch-up URLs and channel variants against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * One server serves every test in the class; it is started before the first test and stopped
     * after the last.
     */
    static IptvProvider provider;

    @BeforeClass public static void up() throws Exception { provider = IptvProvider.start(0); }
    @AfterClass public static void down() { provider.stop(); }
    /**
     * Clearing first means no test sees channels left by another, which named depends on.
     */
    @Before public void fresh() { ChannelRepository.clear(); }


    /**
     * The type is left at its default, while the M3U configs below set Config.M3U explicitly.
     */
    static Config xtream() {
        Config c = new Config();
        c.server = provider.base();
        c.user = "demo";
        c.pass = "demo";
        return c;
    }

    /**
     * Returns the first channel whose name matches exactly and fails with that name when none
     * does.
     */
    static Channel named(String name) {
        for (Channel c : ChannelRepository.all()) if (c.name.equals(name)) return c;
        throw new AssertionError(name);
    }

    /** What the stand-in's data puts on tf1.fr at the given hour. */
    static String tf1At(long hour) {
        // The index is the hour count since the epoch modulo 6, so hour 7 gives 7 % 6 = 1,
        // "Koh-Lanta", and hour 12 wraps back to "Le Journal".
        String[] t = {"Le Journal", "Koh-Lanta", "Grey's Anatomy", "Téléfilm", "Les Feux de l'amour", "Météo et Journal"};
        return t[(int) (hour % t.length)];
    }

    @Test public void xtreamNowAndNext() throws Exception {
        Config cfg = xtream();
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        AtomicReference<EpgRepository.Info> got = new AtomicReference<>();
        // The callback can run more than once, so only the first info no longer marked loading is
        // kept.
        EpgRepository.request(cfg, named("FR| TF1 FHD"), info -> { if (!info.loading) got.set(info); });
        until(() -> got.get() != null);
        Programme now = got.get().now;
        long hour = now.start / 3600000;
        // Rounding down to the hour must give the start back. For example, 7200000 gives hour 2,
        // and 2 * 3600000 equals it again.
        assertEquals(hour * 3600000, now.start);
        // The extra minute past now.end allows for the clock crossing the hour between the fetch
        // and this check.
        assertTrue(now.start <= System.currentTimeMillis() && System.currentTimeMillis() < now.end + 60000);
        assertEquals(tf1At(hour), now.title);
        assertEquals(tf1At(hour + 1), got.get().next.title);
    }

    @Test public void m3uProgrammesFromXmltv() throws Exception {
        Config cfg = new Config();
        cfg.type = Config.M3U;
        cfg.m3uUrl = provider.base() + "/get.php?username=demo&password=demo&type=m3u_plus";
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        boolean[] ready = {false};
        // The listener fires once the XMLTV guide has been read, and it is unregistered afterwards
        // so it outlives the test in no way.
        EpgRepository.setReadyListener(() -> ready[0] = true);
        until(() -> ready[0]);
        EpgRepository.setReadyListener(null);
        List<Programme> got = new ArrayList<>();
        // The size is asserted straight after this call, so the test requires the list to be
        // delivered before requestPast returns.
        EpgRepository.requestPast(cfg, named("FR| TF1 HD"), (list, loading, error) -> { if (list != null) got.addAll(list); });
        assertEquals(48, got.size());
        long first = got.get(0).start / 3600000;
        assertEquals(first * 3600000, got.get(0).start);
        // The first of the 48 hourly programmes must begin within one hour of 24 hours before the
        // current hour.
        assertTrue(Math.abs(System.currentTimeMillis() / 3600000 - 24 - first) <= 1);
        assertEquals(tf1At(first), got.get(0).title);
        assertEquals(tf1At(first + 47), got.get(47).title);
    }

    @Test public void catchupCandidatesFetchAPastProgramme() throws Exception {
        Config cfg = xtream();
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        // This is the hour that began three hours before the current one: at 10:25 it gives 07:00
        // to 08:00.
        long start = (System.currentTimeMillis() / 3600000 - 3) * 3600000;
        List<CatchupUrl.Candidate> c = CatchupUrl.build(cfg, named("FR| TF1 FHD"), start, start + 3600000);
        assertEquals(3, c.size());
        assertEquals(200, status(c.get(0).url));
        // Picking the second candidate's id as the saved format must move its URL to the front of
        // a new build.
        ChannelRepository.xtreamReplayFormat = c.get(1).id;
        assertEquals(c.get(1).url, CatchupUrl.build(cfg, named("FR| TF1 FHD"), start, start + 3600000).get(0).url);
        assertTrue("no catch-up without archive", CatchupUrl.build(cfg, named("FR| TF1 HD"), start, start + 3600000).isEmpty());
        // Eight days back lies past the seven catch-up days that SourceLoaderTest expects for this
        // channel, so the server answers 404.
        long tooOld = start - 8L * 24 * 3600000;
        assertEquals(404, status(CatchupUrl.build(cfg, named("FR| TF1 FHD"), tooOld, tooOld + 3600000).get(0).url));

        Config m3u = new Config();
        m3u.type = Config.M3U;
        // This M3U URL has no type parameter, yet the channel it yields must still build a
        // catch-up URL that fetches with 200.
        m3u.m3uUrl = provider.base() + "/get.php?username=demo&password=demo";
        ChannelRepository.set(m3u, SourceLoader.load(m3u));
        List<CatchupUrl.Candidate> xc = CatchupUrl.build(m3u, named("FR| TF1 FHD"), start, start + 3600000);
        assertEquals(200, status(xc.get(0).url));
    }

    static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connection is closed in finally, so it is released even when reading the status
        // throws.
        try { return c.getResponseCode(); } finally { c.disconnect(); }
    }

    @Test public void variantsAndFallbackOrder() throws Exception {
        Config cfg = xtream();
        ChannelRepository.set(cfg, SourceLoader.load(cfg));
        // Variants and fallback order are only answered after prepare, which ready confirms.
        SourceIndex.prepare();
        assertTrue(SourceIndex.ready());
        Channel fhd = named("FR| TF1 FHD");
        assertEquals(Arrays.asList("FHD", "HD", "SD"), new ArrayList<>(SourceIndex.variants(fhd).keySet()));
        assertEquals("FR| TF1 SD", SourceIndex.variants(fhd).get("SD").name);
        assertTrue(SourceIndex.sameChannel(fhd, named("FR| TF1 HD")));
        assertFalse(SourceIndex.sameChannel(fhd, named("FR| France 2 HD")));
        // The fallback for FHD lists the other qualities, lower ones first and 4K last. With no
        // current quality, the order runs from highest to lowest.
        assertEquals(Arrays.asList("HD", "SD", "4K"), list(SourceIndex.fallbackOrder("FHD")));
        assertEquals(Arrays.asList("4K", "FHD", "HD", "SD"), list(SourceIndex.fallbackOrder(null)));
        // A name with no quality tag has no quality, so the result is null rather than a default.
        assertNull(SourceIndex.qualityOf(named("Mire de test")));
        ChannelName n = ChannelName.parse("FR| TF1 FHD");
        assertEquals("FR", n.prefix);
        assertEquals("TF1", n.title);
    }

    /**
     * Copies an Iterable into a List so that assertEquals can compare it with Arrays.asList.
     */
    static List<String> list(Iterable<String> it) {
        List<String> l = new ArrayList<>();
        for (String s : it) l.add(s);
        return l;
    }
}
