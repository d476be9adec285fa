/*
 * Fetches and caches programme guides for live channels. For Xtream channels (streamId >= 0),
 * request and requestPast query the panel's JSON API on Async.IO and answer on Async.MAIN, where
 * SHORT and FULL are filled. For M3U channels they read one XMLTV map keyed by lower-cased channel
 * id, filled by startXmltv. Cached guides are served for ten minutes, with fetch times kept in a
 * single map under "s" and "f" key prefixes. reset bumps a generation counter so that any result
 * still in flight from before is dropped.
 */
package com.brivetor.tv;

import android.util.Base64;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Guide des programmes. Xtream : get_short_epg (en cours / à suivre) et get_simple_data_table
 * (jours passés et à venir). M3U : le fichier XMLTV lu en arrière-plan par startXmltv. Les
 * callbacks arrivent sur le thread principal.
 */
final class EpgRepository {
    private EpgRepository() {}

    interface Callback { void onInfo(Info info); }

    interface PastCallback { void onResult(List<Programme> list, boolean loading, boolean error); }

    /** Programme en cours et suivant ; loading / error quand aucun n'est connu. */
    static final class Info {
        /**
         * now is the entry airing when infoOf ran; next is the earliest one starting at or after
         * that moment.
         */
        Programme now, next;
        /**
         * Both flags are false whenever now is set.
         */
        boolean loading, error;
    }

    /** Durée pendant laquelle un guide reçu reste servi sans nouvelle requête. */
    private static final long TTL_MS = 10 * 60 * 1000L;

    /**
     * Each background job captures this value and drops its result if reset changed it in the
     * meantime.
     */
    private static int generation;
    /**
     * Runs on the main thread after each XMLTV read of the current generation, including a failed
     * one.
     */
    private static Runnable readyListener;
    /** XMLTV par id de chaîne (tvg-id en minuscules) ; null tant qu'il n'est pas lu. */
    private static Map<String, List<Programme>> xmltv;
    /**
     * Set from startXmltv until its result is posted; while it is set, M3U requests report
     * loading.
     */
    private static boolean xmltvLoading;
    private static final Map<String, List<Programme>> SHORT = new HashMap<>();
    private static final Map<String, List<Programme>> FULL = new HashMap<>();
    /**
     * Keys are "s" + id for SHORT and "f" + id for FULL, so a channel's two guides expire
     * separately.
     */
    private static final Map<String, Long> FETCHED_AT = new HashMap<>();

    /** Oublie tout (nouvelle liste de chaînes). Thread principal. */
    static void reset() {
        generation++;
        // With xmltv null and no read running, M3U requests report an error until startXmltv runs
        // again.
        xmltv = null;
        xmltvLoading = false;
        SHORT.clear();
        FULL.clear();
        FETCHED_AT.clear();
    }

    static void setReadyListener(Runnable r) { readyListener = r; }

    /** Lit le XMLTV en arrière-plan ; le listener est prévenu quand il est prêt. */
    static void startXmltv(final String url, List<Channel> channels) {
        final int gen = generation;
        xmltvLoading = true;
        Async.IO.execute(new Runnable() { @Override public void run() {
            Map<String, List<Programme>> parsed = null;
            // Any failure (network, gzip or XML) is traced and becomes an empty map below. The
            // listener therefore still fires, and M3U channels show no programmes instead of
            // loading forever.
            try { parsed = readXmltv(url); } catch (Exception e) {
                ZapTrace.mark("XMLTV illisible (" + e.getClass().getSimpleName() + ")");
            }
            final Map<String, List<Programme>> result = parsed;
            Async.MAIN.post(new Runnable() { @Override public void run() {
                // A reset during the read leaves xmltvLoading as reset set it and does not install
                // the stale map.
                if (gen != generation) return;
                xmltvLoading = false;
                xmltv = result != null ? result : new HashMap<String, List<Programme>>();
                if (readyListener != null) readyListener.run();
            }});
        }});
    }

    /** En cours / à suivre de la chaîne ; peut répondre deux fois (chargement, puis résultat). */
    static void request(final Config cfg, final Channel ch, final Callback cb) {
        // M3U channels get exactly one synchronous answer from the XMLTV map: loading while it is
        // read, and an error only when no read is running and none has finished.
        if (ch.streamId < 0) {
            cb.onInfo(infoOf(xmltvOf(ch), xmltvLoading, xmltv == null && !xmltvLoading));
            return;
        }
        final String key = ch.id;
        // A cached guide with neither a current nor an upcoming entry, for example because every
        // entry has ended, is fetched again instead of shown.
        List<Programme> cached = fresh(SHORT, key);
        if (cached != null) {
            Info i = infoOf(cached, false, false);
            if (i.now != null || i.next != null) { cb.onInfo(i); return; }
        }
        // On a cache miss cb runs twice: first with loading here, then on the main thread once the
        // fetch finishes.
        cb.onInfo(infoOf(null, true, false));
        final int gen = generation;
        Async.IO.execute(new Runnable() { @Override public void run() {
            List<Programme> list = null;
            try { list = fetchShortEpg(cfg, ch, 4); } catch (Exception ignored) {}
            final List<Programme> got = list;
            Async.MAIN.post(new Runnable() { @Override public void run() {
                if (gen != generation) return;
                // Only successful results are cached and timestamped. A failure keeps any older
                // entry and is reported as an error.
                if (got != null) { SHORT.put(key, got); FETCHED_AT.put("s" + key, System.currentTimeMillis()); }
                cb.onInfo(infoOf(got, false, got == null));
            }});
        }});
    }

    /** Guide complet de la chaîne (jours passés et à venir), trié par heure de début. */
    static void requestPast(final Config cfg, final Channel ch, final PastCallback cb) {
        if (ch.streamId < 0) {
            List<Programme> l = xmltvOf(ch);
            // While XMLTV loads, only the loading answer is sent; this call makes no later
            // callback.
            if (xmltvLoading) cb.onResult(null, true, false);
            else cb.onResult(xmltv == null ? null : l, false, xmltv == null);
            return;
        }
        final String key = ch.id;
        List<Programme> cached = FULL.get(key);
        Long at = FETCHED_AT.get("f" + key);
        // Unlike fresh, this checks FULL and its "f" time directly, so an empty full guide is
        // still served from the cache.
        if (cached != null && at != null && System.currentTimeMillis() - at < TTL_MS) {
            cb.onResult(cached, false, false);
            return;
        }
        cb.onResult(null, true, false);
        final int gen = generation;
        Async.IO.execute(new Runnable() { @Override public void run() {
            List<Programme> list = null;
            try { list = fetchFullEpg(cfg, ch); } catch (Exception ignored) {}
            final List<Programme> got = list;
            Async.MAIN.post(new Runnable() { @Override public void run() {
                if (gen != generation) return;
                if (got != null) { FULL.put(key, got); FETCHED_AT.put("f" + key, System.currentTimeMillis()); }
                cb.onResult(got, false, got == null);
            }});
        }});
    }

    /** Les prochaines entrées (la première est en cours). Bloquant. */
    static List<Programme> fetchShortEpg(Config cfg, Channel ch, int limit) throws SourceException {
        // M3U channels get up to limit entries that have not ended, taken in start order from the
        // XMLTV map.
        if (ch.streamId < 0) return upcoming(xmltvOf(ch), limit);
        return listings(SourceLoader.xtreamApi(cfg) + "&action=get_short_epg&stream_id=" + ch.streamId
                + "&limit=" + limit);
    }

    /** Tout le guide de la chaîne. Bloquant. */
    static List<Programme> fetchFullEpg(Config cfg, Channel ch) throws SourceException {
        if (ch.streamId < 0) return xmltvOf(ch);
        return listings(SourceLoader.xtreamApi(cfg) + "&action=get_simple_data_table&stream_id=" + ch.streamId);
    }

    private static List<Programme> listings(String url) throws SourceException {
        HttpURLConnection c = null;
        try {
            c = HttpUtil.open(url, 8000, 20000);
            JSONObject root = new JSONObject(HttpUtil.readAll(c.getInputStream(), 8 << 20));
            JSONArray arr = root.optJSONArray("epg_listings");
            List<Programme> out = new ArrayList<>();
            // A reply without epg_listings gives an empty list, not an error.
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Timestamps arrive in seconds. A missing or zero start, or an end not after the
                // start, drops the entry.
                long start = o.optLong("start_timestamp", 0) * 1000L;
                long end = o.optLong("stop_timestamp", 0) * 1000L;
                if (start <= 0 || end <= start) continue;
                Programme p = new Programme(b64(o.optString("title", "")), start, end,
                        o.optInt("has_archive", 1) == 1);
                p.desc = b64(o.optString("description", ""));
                out.add(p);
            }
            sort(out);
            return out;
        } catch (SourceException e) {
            throw e;
        } catch (Exception e) {
            throw new SourceException(SourceException.Type.LOAD_ERROR);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Les panneaux Xtream envoient titres et descriptions en base64. */
    private static String b64(String s) {
        // Text that is not valid base64 is returned as received; decoded text is trimmed.
        try { return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8").trim(); }
        catch (Exception e) { return s; }
    }

    private static List<Programme> fresh(Map<String, List<Programme>> m, String key) {
        // Reads the "s" timestamp, which matches SHORT. Gives null when the guide was never
        // fetched or is ten minutes old or more.
        Long at = FETCHED_AT.get("s" + key);
        return at != null && System.currentTimeMillis() - at < TTL_MS ? m.get(key) : null;
    }

    private static List<Programme> xmltvOf(Channel ch) {
        // A missing map or tvg id gives a new empty list. Ids are lower-cased on both sides, so
        // matching ignores case.
        if (xmltv == null || ch.epgId == null) return new ArrayList<>();
        List<Programme> l = xmltv.get(ch.epgId.toLowerCase(Locale.ROOT));
        return l != null ? l : new ArrayList<Programme>();
    }

    private static List<Programme> upcoming(List<Programme> all, int limit) {
        long now = System.currentTimeMillis();
        List<Programme> out = new ArrayList<>();
        // Keeps the first limit entries that have not ended, in list order; since lists are sorted
        // by start, the current entry comes first.
        for (Programme p : all) if (p.end > now && out.size() < limit) out.add(p);
        return out;
    }

    private static Info infoOf(List<Programme> list, boolean loading, boolean error) {
        Info i = new Info();
        long now = System.currentTimeMillis();
        if (list != null) {
            for (Programme p : list) {
                // With overlapping entries, the last one airing wins. At 10:30, entries
                // 10:00–11:00 and 11:00–12:00 give now = the first and next = the second.
                if (p.start <= now && now < p.end) i.now = p;
                else if (p.start >= now && (i.next == null || p.start < i.next.start)) i.next = p;
            }
        }
        // Flags are cleared once a current programme is known, even if a fetch is still pending.
        i.loading = loading && i.now == null;
        i.error = error && i.now == null;
        return i;
    }

    private static void sort(List<Programme> l) {
        Collections.sort(l, (a, b) -> Long.compare(a.start, b.start));
    }

    // ── XMLTV

    private static Map<String, List<Programme>> readXmltv(String url) throws Exception {
        HttpURLConnection c = HttpUtil.open(url, 10000, 60000);
        try (InputStream raw = new BufferedInputStream(c.getInputStream())) {
            // mark(2) and reset let the first two bytes be checked without consuming them; 1f 8b
            // is the gzip magic number.
            raw.mark(2);
            boolean gz = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            InputStream in = gz ? new GZIPInputStream(raw) : raw;
            XmlPullParser x = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            x.setInput(in, null);
            // XMLTV times are 14 digits, then a space and an offset such as +0100.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
            Map<String, List<Programme>> out = new HashMap<>();
            // chId is non-null only between a programme's start and end tags, so text outside
            // programmes is ignored.
            String chId = null, title = null, desc = null, tag = null;
            long start = 0, stop = 0;
            for (int ev = x.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = x.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    tag = x.getName();
                    if ("programme".equals(tag)) {
                        chId = x.getAttributeValue(null, "channel");
                        start = time(f, x.getAttributeValue(null, "start"));
                        stop = time(f, x.getAttributeValue(null, "stop"));
                        title = null; desc = null;
                    }
                } else if (ev == XmlPullParser.TEXT && chId != null) {
                    // Only the first title and the first desc of a programme are kept; later ones
                    // are skipped.
                    if ("title".equals(tag) && title == null) title = x.getText().trim();
                    else if ("desc".equals(tag) && desc == null) desc = x.getText().trim();
                } else if (ev == XmlPullParser.END_TAG) {
                    // Drops entries with no channel, an unparsed start (0), or a stop not after
                    // the start.
                    if ("programme".equals(x.getName()) && chId != null && start > 0 && stop > start) {
                        Programme p = new Programme(title == null ? "" : title, start, stop);
                        if (desc != null) p.desc = desc;
                        String k = chId.toLowerCase(Locale.ROOT);
                        List<Programme> l = out.get(k);
                        if (l == null) { l = new ArrayList<>(); out.put(k, l); }
                        l.add(p);
                        chId = null;
                    }
                    // Cleared on every end tag, so whitespace between elements is not taken as a
                    // title or desc.
                    tag = null;
                }
            }
            // Each channel's list is sorted by start, which upcoming and requestPast rely on.
            for (List<Programme> l : out.values()) sort(l);
            return out;
        } finally {
            c.disconnect();
        }
    }

    private static long time(SimpleDateFormat f, String s) {
        if (s == null) return 0;
        s = s.trim();
        try {
            // Times longer than 14 characters carry their own offset; a bare 14-digit time is read
            // as UTC by appending +0000. A parse failure returns 0, so the caller drops the
            // programme.
            return s.length() > 14 ? f.parse(s).getTime() : f.parse(s + " +0000").getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
