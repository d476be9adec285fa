/*
 * Keeps a process-wide movie and series catalogue for an Xtream-type configuration. A single
 * background thread restores a gzip snapshot from app storage. When that snapshot is missing or
 * older than twelve hours, the same thread fetches category lists and per-category listings from
 * the server. It either fills the shared map progressively or builds a fresh map and swaps it in.
 * Every catalogue change bumps a version counter, which invalidates the memoised derived lists and
 * the title-grouping index; the lists are then warmed and the registered listener is posted on the
 * main thread. A generation counter, bumped on reload or clear, makes in-flight work discard its
 * results, while detail screens fetch movie and series info on demand through LRU caches and a
 * scraped Top 10 list is matched against the catalogue by normalised title.
 */
package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Movie/series catalogues (Xtream API), loaded on one background thread,
 *  categories rolled out progressively as they download.
 *
 *  Persistence: the whole catalogue (stream ids, names, posters, dates,
 *  extensions, categories) is saved to one gzip file and reloaded at startup.
 *  Fresh stamp (< 12 h) = no re-fetch; stale = background refresh + swap in
 *  place, user browsing never blocked.
 *
 *  Derived lists (all, newest, top10, categories) are memoised and dropped as
 *  a whole on any catalogue change (indexVersion); movie/series details are
 *  kept in LRU caches. */
final class VodRepo {
    /**
     * Category as returned by the server: the id is the key part used in DATA and in each item's
     * catId, and the name is what the FR filter and the 'latest' detection inspect.
     */
    static final class Cat { final String id, name; Cat(String i, String n) { id = i; name = n; } }

    /**
     * Keeps a category when its name holds a standalone fr, vf or vff, the substrings franc or
     * french, or |fr|, case-insensitively; e.g. 'FR | Action', 'VF Action' and 'French Movies'
     * pass, 'EN | Action' does not.
     */
    private static final Pattern FR_CAT = Pattern.compile("(?i)(\\bfr\\b|\\bvff?\\b|franc|french|\\|fr\\|)");
    /**
     * Strips one leading language marker from item names: either two or three letters wrapped in
     * |, [ or ( delimiters, or an upper-case FR, VF or VFF followed by -, : or |, plus the spaces
     * around it; e.g. '|FR| Title' and 'VF - Title' both become 'Title'.
     */
    private static final Pattern PREFIX = Pattern.compile("^\\s*([|\\[(]\\s*[A-Za-z]{2,3}\\s*[|\\])]|(FR|VF|VFF)\\s*[-:|])\\s*");
    /**
     * Captures each [bracketed] run; readItems collects the contents as tags and then removes the
     * brackets from the title.
     */
    private static final Pattern BRACKET = Pattern.compile("\\[([^\\]]*)\\]");
    /**
     * A four-digit year from 1900 to 2099; used with matches() to validate the year field and with
     * find() to pull a year out of a title.
     */
    private static final Pattern YEAR = Pattern.compile("(19|20)\\d\\d");

    /**
     * Catalogue loading, cache I/O and Top 10 refreshes all run here in submission order, so two
     * loads never run at the same time.
     */
    private static final ExecutorService EX = Executors.newSingleThreadExecutor();
    static final ExecutorService INFO_EX =
            Executors.newFixedThreadPool(2);
    // Detail info caches, keyed by item id.
    private static final LruCache<String, MovieInfo> MOVIES =
            new LruCache<>(120);
    /**
     * Both caches count entries (default size of one per entry), so at most 120 movie and 40
     * series detail objects are kept; separate caches mean a movie and a series sharing an id
     * never collide.
     */
    private static final LruCache<String, SeriesInfo> SERIES =
            new LruCache<>(40);
    /**
     * Cache-only lookups: they return the detail already fetched for this item, or null, without
     * touching the network.
     */
    static MovieInfo cachedMovie(VodItem it) { return MOVIES.get(it.id); }
    static SeriesInfo cachedSeries(VodItem it) { return SERIES.get(it.id); }

    /**
     * Loads replace these lists wholesale rather than editing them, so readers see either the old
     * or the new list; they decide which DATA keys all(), search() and buildIndex() visit.
     */
    private static volatile List<Cat> filmCats = new ArrayList<>(),
                                      serieCats = new ArrayList<>();
    /**
     * Key: "f:" (film) or "s:" (series) + category id.
     * Concurrent: written by the loader thread while other threads read it.
     */
    private static final Map<String, List<VodItem>> DATA =
            new ConcurrentHashMap<>();
    /**
     * False until categories are known (from cache, from the server or after an error); together
     * with pending it drives isLoading().
     */
    private static volatile boolean catsDone;
    /**
     * Number of category listings not yet fetched during a progressive (no-cache) load; fetchInto
     * decrements it, and an abort or error resets it to zero.
     */
    private static volatile int pending;     // categories waiting
    /**
     * User-facing message set only when a load without a cache fails; a non-null value makes the
     * next ensureLoaded start over.
     */
    private static volatile String error;
    /**
     * Each async task captures the value at launch and drops its results once it no longer
     * matches, so a config switch or clear() mid-load cannot mix catalogues.
     */
    private static volatile int generation;  // bumped on config change
    /**
     * Compared by reference in ensureLoaded: a new Config instance, even with identical content,
     * triggers a full reload.
     */
    private static Config loadedFor;
    /**
     * Guards the once-per-session network refresh; preload() leaves it false, so a later
     * ensureLoaded() still starts it.
     */
    private static volatile boolean serverStarted; // server refresh launched this session?
    private static volatile long cachedAtMs; // stamp of the loaded cache (0 = none)
    /**
     * 12 × 3,600,000 ms = 43,200,000 ms.
     */
    private static final long CACHE_FRESH_MS = 12L * 3600_000; // < 12 h: no re-fetch

    private static volatile int indexVersion; // bumped on any catalogue change
    /**
     * Starts at -1 so the very first buildIndex call always builds.
     */
    private static int builtVersion = -1;
    /**
     * Both maps are rebuilt together by buildIndex and replaced as whole references: versionIndex
     * groups items by type, normalised name and year, and catNames maps 'f:' or 's:' plus a
     * category id to the category name.
     */
    private static Map<String, List<VodItem>> versionIndex = new HashMap<>();
    private static Map<String, String> catNames = new HashMap<>();
    /**
     * Titles of the scraped Top 10 lists, restored from preferences or freshly fetched;
     * computePopular reads them by reference.
     */
    private static volatile List<String> nfFilms = new ArrayList<>(),
                                                    nfSeries = new ArrayList<>();
    /**
     * 20 × 3,600,000 ms; the Top 10 pages are fetched again only when the stored lists are older
     * than this or hold no film titles.
     */
    private static final long NF_FRESH_MS = 20L * 3600_000;
    /**
     * Non-greedy and DOTALL, so each match spans from one row-title marker to the first button
     * text after it, even across line breaks.
     */
    private static final Pattern NF_ROW = Pattern.compile(
            "top10-table-row-title.*?<button>(.*?)</button>", Pattern.DOTALL);

    /** Versions = VOD items that look like the same title (normalised name + year). */
    static List<VodItem> versions(VodItem it) {
        // Rebuilds the grouping index if the catalogue changed; the copy below keeps the shared
        // index list untouched by the sort.
        buildIndex();
        List<VodItem> v = versionIndex.get(versionKey(it));
        List<VodItem> out = v == null ? new ArrayList<VodItem>() : new ArrayList<>(v);
        // An item absent from the index (e.g. looked up before its category was indexed) still
        // yields itself as its only version.
        if (out.isEmpty()) out.add(it);
        // Tri par score de qualité : la version FR propre en haut,
        // les CAM/TS (scores très négatifs) tout en bas.
        Collections.sort(out, new Comparator<VodItem>() {
            @Override public int compare(VodItem a, VodItem b) {
                // Descending by score; scores stay within a few hundred, so the subtraction cannot
                // overflow. Example: 'VF · 4K' scores 120 and sorts above 'VOSTFR' at 0.
                return versionScore(b) - versionScore(a);
            }
        });
        return out;
    }

    /** Higher = better. CAM/TS is severely pushed down (not just stable-sorted
     *  last). */
    private static int versionScore(VodItem it) {
        // Scores the same compact label the UI shows, so category names count as well as title
        // tags.
        String l = versionLabel(it).toUpperCase(Locale.ROOT);
        int s = 0;
        if (!l.contains("VOSTFR")) s += 100;     // FR dubbed first
        if (l.contains("4K")) s += 20;           // prefer sharpness when quality is equal
        // The label holds at most one tag from versionLabel's list, so 'VF · HDTS' scores 100 −
        // 300 = −200 and lands below a subtitled copy without a capture tag.
        if (l.matches(".*(CAM|HDTS|\\bTS\\b|TELESYNC).*")) s -= 300; // sink the worst
        return s;
    }

    static boolean supported() {
        // True only for an Xtream-type configuration, the only type the loaders below query.
        Config c = ChannelRepository.config();
        return c != null && c.type == Config.XTREAM;
    }

    /**
     * Reports loading until categories are known and every queued listing has arrived; a cache
     * restore settles both at once.
     */
    static boolean isLoading() { return !catsDone || pending > 0; }
    static String error() { return error; }
    /**
     * Returns the currently published list itself; loaders replace rather than copy these lists,
     * so callers should treat them as read-only.
     */
    static List<Cat> cats(boolean series) { return series ? serieCats : filmCats; }

    private static Runnable listener;
    /**
     * Single listener slot: a new registration replaces the old one, and notifyChanged runs it on
     * the main thread.
     */
    static void setListener(Runnable r) { listener = r; }

    private static Context app;
    /**
     * Only the application context is kept, and only the first call counts; until then cacheFile
     * returns null and refreshNetflixTop returns early.
     */
    static void init(Context c) { if (app == null) app = c.getApplicationContext(); }

    static void preload() { ensureLoaded(false); }
    static void ensureLoaded() { ensureLoaded(true); }

    /**
     * Only ensureLoaded(true) starts the network refresh; preload() only
     * restores the persisted cache.
     */
    private static void ensureLoaded(boolean allowServer) {
        // Missing or non-Xtream configurations leave the current state as it is.
        Config cfg = ChannelRepository.config();
        if (cfg == null || cfg.type != Config.XTREAM) return;
        // Same config already loaded without error: nothing to reload, at most the first server
        // refresh of this session.
        if (cfg == loadedFor && error == null) {
            if (allowServer && !serverStarted) {
                serverStarted = true;
                // Captured so that a config change during the refresh makes loadFromServer discard
                // its work.
                final int gen = generation;
                EX.execute(new Runnable() { public void run() {
                    lowPriority();
                    // The single-thread executor finishes any earlier restore task before this one
                    // starts, so cachedAtMs already holds the restored stamp here.
                    boolean fromCache = cachedAtMs > 0;
                    if (!fromCache || System.currentTimeMillis() - cachedAtMs > CACHE_FRESH_MS)
                        loadFromServer(cfg, gen, fromCache);
                    refreshNetflixTop();
                } });
            }
            return;
        }
        // New or changed config, or a previous error: reset the shared state and start over under
        // a new generation.
        loadedFor = cfg;
        serverStarted = allowServer;
        final int gen = ++generation;
        // Cleared synchronously, so screens stop showing the previous catalogue before the loader
        // even runs.
        DATA.clear();
        catsDone = false; pending = 0; error = null; cachedAtMs = 0;
        filmCats = new ArrayList<>(); serieCats = new ArrayList<>();
        EX.execute(new Runnable() { public void run() {
            lowPriority();
            // 1. Cache first: the whole catalogue in one read, then instant UI.
            long cachedAt = loadCache(gen);
            if (gen != generation) return; // config changed meanwhile
            cachedAtMs = cachedAt;
            boolean fromCache = cachedAt > 0;
            if (fromCache) {
                // Cache restored: the whole catalogue is known and nothing is pending, so screens
                // can render at once.
                catsDone = true; pending = 0;
                notifyChanged();
            }
            if (!allowServer) return; // cache-only session
            // 2. Server refresh only when missing or stale — in place, no UI flash.
            if (!fromCache || System.currentTimeMillis() - cachedAt > CACHE_FRESH_MS)
            loadFromServer(cfg, gen, fromCache);
            // Runs after the catalogue refresh on the same thread, and also when that refresh was
            // skipped because the cache was fresh.
            refreshNetflixTop();
        } });
    }

    private static void lowPriority() {
        // 10 is THREAD_PRIORITY_BACKGROUND, which keeps catalogue parsing behind UI and playback
        // threads.
        android.os.Process.setThreadPriority(10);
    }

    /** Server refresh: categories + items, one request at a time. When a cache
     *  was already active, everything lands in fresh maps and the catalogue is
     *  swapped at once. */
    private static void loadFromServer(Config cfg, int gen, boolean fromCache) {
        try {
            // Only categories whose names look French are kept; both category requests must
            // succeed before anything is published.
            List<Cat> fc = frOnly(readCats(cfg, "get_vod_categories"));
            List<Cat> sc = frOnly(readCats(cfg, "get_series_categories"));
            if (gen != generation) return;
            // With a cache on screen, listings go into a private map, so the user keeps the
            // complete old catalogue until the swap; without one, they land straight in DATA and
            // appear as each category arrives.
            Map<String, List<VodItem>> target = fromCache ? new HashMap<String, List<VodItem>>() : DATA;
            if (!fromCache) {
                filmCats = fc; serieCats = sc;
                // Every category starts as pending, and fetchInto counts them down.
                pending = fc.size() + sc.size();
                catsDone = true;
                notifyChanged();
            }
            // Fetch order: all 'latest' categories first, then films and series interleaved so
            // both sections fill evenly. Example: films [A, L, B] with L latest and series [X]
            // give L, A, X, B.
            List<Object[]> queue = new ArrayList<>();
            for (Cat c : fc) if (isLatest(c)) queue.add(new Object[]{Boolean.FALSE, c});
            for (Cat c : sc) if (isLatest(c)) queue.add(new Object[]{Boolean.TRUE, c});
            for (int i = 0; i < Math.max(fc.size(), sc.size()); i++) {
                if (i < fc.size() && !isLatest(fc.get(i)))
                    queue.add(new Object[]{Boolean.FALSE, fc.get(i)});
                if (i < sc.size() && !isLatest(sc.get(i)))
                    queue.add(new Object[]{Boolean.TRUE, sc.get(i)});
            }
            boolean aborted = false;
            for (Object[] q : queue) {
                if (!fetchInto(cfg, (Boolean) q[0], (Cat) q[1], gen, target, !fromCache)) {
                    aborted = true; // rate-limit: cache (if any) keeps showing
                    break;
                }
                // A 150 ms pause between listing requests, so a refresh of N categories spends at
                // least N × 0.15 s waiting.
                try { Thread.sleep(150); } catch (InterruptedException ignored) {}
            }
            // Only the current generation reports; a progressive load clears pending, so the
            // spinner stops with whatever categories did arrive.
            if (aborted && gen == generation) {
                if (!fromCache) { pending = 0; notifyChanged(); }
                return; // partial results never get cached
            }
            if (gen != generation) return; // config changed (or cleared) mid-load
            if (fromCache) { // swap cached → fresh in one clean step
                filmCats = fc; serieCats = sc;
                // Categories and listings are published together, then bumpIndex invalidates every
                // memoised list built from the old catalogue.
                DATA.clear(); DATA.putAll(target);
                bumpIndex();
                notifyChanged();
            }
            // Only a complete, current-generation catalogue reaches disk.
            saveCache();
        } catch (SourceException e) {
            if (gen != generation || fromCache) return; // stale error, or cache keeps showing
            error = "Catalogue VOD indisponible. Vérifiez la connexion.";
            catsDone = true; pending = 0;
            notifyChanged();
        } catch (IOException | JSONException e) {
            if (gen != generation || fromCache) return;
            error = "Catalogue VOD indisponible. Vérifiez la connexion.";
            catsDone = true; pending = 0;
            notifyChanged();
        }
    }

    /** One category's items into `target`. false = rate-limited (abort batch). */
    private static boolean fetchInto(Config cfg, boolean series, Cat c, int gen,
                                     Map<String, List<VodItem>> target, boolean progressive) {
        List<VodItem> list;
        try { list = readItems(cfg, series, c); }
        catch (SourceException e) {
            // HTTP 429 stops the whole batch; any other failure stores an empty list, so the
            // category still counts as done and the loop moves on.
            if (e.httpCode == 429) return false;
            list = new ArrayList<>();
        } catch (IOException e) { list = new ArrayList<>(); }
        // A stale generation also returns false, which ends the fetch loop without touching the
        // new catalogue.
        if (gen != generation) return false;
        target.put((series ? "s:" : "f:") + c.id, list);
        // Progressive mode: each category appears as soon as it is parsed, with memos invalidated
        // and listeners notified per category.
        if (progressive) { pending--; bumpIndex(); notifyChanged(); }
        return true;
    }

    // ---- Persistent cache (one gzipped stream) ----

    private static File cacheFile() {
        // Null until init has run; callers treat that as no cache.
        return app == null ? null : new File(app.getFilesDir(), "vod_cache.bin");
    }

    /**
     * Nullable string: a presence flag, then the value. writeUTF rejects encodings over 65,535
     * bytes, and cutting to 20,000 chars caps the worst case at 3 bytes per char, i.e. 60,000
     * bytes.
     */
    private static void writeS(DataOutputStream o, String v) throws IOException {
        o.writeBoolean(v != null);
        if (v != null) o.writeUTF(v.length() > 20_000 ? v.substring(0, 20_000) : v);
    }
    private static String readS(DataInputStream in) throws IOException {
        // Must mirror writeS exactly: the flag is read first, and the value only when one was
        // written.
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Synchronized so two saves never write the same temp file at once; writing to .tmp and then
     * renaming means a crash mid-write leaves the previous cache file intact.
     */
    private static synchronized void saveCache() {
        File f = cacheFile();
        if (f == null) return;
        File tmp = new File(f.getPath() + ".tmp");
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(tmp)), 64 * 1024))) {
            // Format version; loadCache rejects any other number, so a change to the field layout
            // below needs a new number on both sides.
            o.writeInt(3); // v3 += backdrop + plot (built from the listings)
            o.writeUTF(FavoritesStore.accountTag()); // ties the cache to this account
            o.writeLong(System.currentTimeMillis());
            // Film categories, then series categories, each as a count followed by id/name pairs;
            // loadCache reads them back in this order.
            for (List<Cat> cats : Arrays.asList(filmCats, serieCats)) {
                o.writeInt(cats.size());
                for (Cat c : cats) { o.writeUTF(c.id); o.writeUTF(c.name); }
            }
            o.writeInt(DATA.size());
            for (Map.Entry<String, List<VodItem>> e : DATA.entrySet()) {
                o.writeUTF(e.getKey());
                o.writeInt(e.getValue().size());
                // The field order here is the VodItem constructor's argument order used by
                // loadCache; reordering either side corrupts every later field.
                for (VodItem it : e.getValue()) {
                    o.writeBoolean(it.series);
                    o.writeUTF(it.id); o.writeUTF(it.name); writeS(o, it.poster);
                    o.writeUTF(it.year); o.writeUTF(it.genre); o.writeUTF(it.ext);
                    o.writeLong(it.added); o.writeUTF(it.catId == null ? "" : it.catId);
                    o.writeUTF(it.tags); o.writeFloat(it.rating);
                    writeS(o, it.backdrop); writeS(o, it.plot);
                    o.writeUTF(it.norm);
                }
            }
        } catch (IOException ignored) { tmp.delete(); return; }
        // If the rename fails, the temp file is dropped and the old cache file, if any, stays.
        if (!tmp.renameTo(f)) tmp.delete();
    }

    /** Returns the cache stamp (ms), 0 if nothing usable was loaded. */
    private static long loadCache(int gen) {
        File f = cacheFile();
        if (f == null || !f.exists()) return 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(f)), 64 * 1024))) {
            // Other format versions and other accounts count as no cache, which forces a server
            // load.
            if (in.readInt() != 3) return 0;
            if (!in.readUTF().equals(FavoritesStore.accountTag())) return 0;
            // Save time of the snapshot, returned so the caller can decide freshness.
            long at = in.readLong();
            List<List<Cat>> both = new ArrayList<>();
            for (int k = 0; k < 2; k++) {
                int n = in.readInt();
                List<Cat> cats = new ArrayList<>(n);
                for (int i = 0; i < n; i++) cats.add(new Cat(in.readUTF(), in.readUTF()));
                both.add(cats);
            }
            int lists = in.readInt();
            Map<String, List<VodItem>> data = new HashMap<>();
            for (int l = 0; l < lists; l++) {
                String key = in.readUTF();
                int n = in.readInt();
                List<VodItem> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so these reads follow the exact
                    // order in which saveCache wrote the fields.
                    items.add(new VodItem(in.readBoolean(), in.readUTF(), in.readUTF(),
                            readS(in), in.readUTF(), in.readUTF(), in.readUTF(),
                            in.readLong(), in.readUTF(), in.readUTF(), in.readFloat(),
                            readS(in), readS(in), in.readUTF()));
                }
                data.put(key, items);
            }
            // Everything is parsed into local structures first and published only if the
            // generation is still current, so a half-read file never reaches DATA.
            if (gen != generation) return 0;
            filmCats = both.get(0); serieCats = both.get(1);
            DATA.putAll(data);
            bumpIndex();
            return at;
        } catch (Exception e) { return 0; } // corrupt/foreign cache → ignore
    }

    /** Incremented on any catalogue change (load rollup, Netflix refresh). */
    static int version() { return indexVersion; }

    /**
     * Any increment makes memo() drop its map and buildIndex() rebuild on their next call.
     */
    private static void bumpIndex() { indexVersion++; }

    private static String versionKey(VodItem it) {
        // Groups titles by type, normalised name and year; e.g. a film normalised as 'dune' from
        // 2021 gets the key 'f|dune|2021'.
        return (it.series ? "s|" : "f|") + it.norm + "|" + it.year;
    }

    /**
     * Synchronized so concurrent callers build only once and see both maps replaced together.
     */
    private static synchronized void buildIndex() {
        // Read once: a bump during the build leaves the index stamped older, so it is rebuilt.
        final int version = indexVersion;
        // Catalogue unchanged: the current maps are reused.
        if (builtVersion == version) return;
        Map<String, List<VodItem>> idx = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        HashSet<String> seen = new HashSet<>();
        for (int t = 0; t < 2; t++) {
            boolean series = t == 1;
            for (Cat c : cats(series)) {
                names.put((series ? "s:" : "f:") + c.id, c.name);
                List<VodItem> l = DATA.get((series ? "s:" : "f:") + c.id);
                if (l == null) continue;
                for (VodItem it : l) {
                    // An item listed in several categories is indexed once, under the first
                    // category visited.
                    if (!seen.add((series ? "s" : "f") + it.id)) continue;
                    String k = versionKey(it);
                    List<VodItem> v = idx.get(k);
                    if (v == null) idx.put(k, v = new ArrayList<>(2));
                    v.add(it);
                }
            }
        }
        versionIndex = idx; catNames = names; builtVersion = version;
    }

    static String catName(VodItem it) {
        buildIndex();
        // Returns an empty string when the item's category is unknown, e.g. filtered out by frOnly
        // or gone after a refresh.
        String n = catNames.get((it.series ? "s:" : "f:") + it.catId);
        return n == null ? "" : n;
    }

    /** Compact quality tag from category and title tags. */
    static String versionLabel(VodItem it) {
        buildIndex();
        String cat = catNames.get((it.series ? "s:" : "f:") + it.catId);
        // Title tags and the category name are searched together, so a category named 'FR 4K'
        // marks all its items as 4K.
        String up = (it.tags + " " + (cat == null ? "" : cat)).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(
                up.contains("VOSTFR") ? "VOSTFR" : up.contains("MULTI") ? "MULTI" : "VF");
        if (up.matches(".*(4K|UHD|2160).*")) sb.append(" · 4K");
        // Only the first capture or HDR tag found in the combined text is appended. Example: tags
        // 'MULTI 2160p HDR' give 'MULTI · 4K · HDR'.
        Matcher m = Pattern.compile("\\b(HDCAM|HDTS|CAM|TS|TELESYNC|HDR|DOLBY VISION)\\b").matcher(up);
        if (m.find()) sb.append(" · ").append(m.group(1));
        return sb.toString();
    }

    // ---- Netflix Top 10 (scraped from the public netflix.com/tudum pages),
    //      matched against the FR catalogue. ----

    private static void refreshNetflixTop() {
        // Needs the application context for preferences; it runs on the loader thread.
        if (app == null) return;
        SharedPreferences p =
                app.getSharedPreferences("iptv_vod", 0);
        try {
            // Restores the last stored lists first, so the popular row has titles even if the
            // network fails; malformed JSON keeps whatever lists are in memory.
            nfFilms = parseList(p.getString("nf_films", "[]"));
            nfSeries = parseList(p.getString("nf_series", "[]"));
            bumpIndex();
        } catch (JSONException ignored) {}
        // Notifies only when stored film titles exist.
        if (!nfFilms.isEmpty()) notifyChanged();
        // Skips the network while the stored lists are younger than 20 hours, unless no film
        // titles are stored.
        if (System.currentTimeMillis() - p.getLong("nf_at", 0) < NF_FRESH_MS
                && !nfFilms.isEmpty()) return;
        List<String> f = fetchNetflix("https://www.netflix.com/tudum/top10/france");
        List<String> s = fetchNetflix("https://www.netflix.com/tudum/top10/france/tv");
        if (f.isEmpty() && s.isEmpty()) return; // silent no-op on failure
        nfFilms = f; nfSeries = s;
        bumpIndex();
        // apply() writes asynchronously; the stamp stored with the lists starts the next 20-hour
        // window.
        p.edit().putString("nf_films", new JSONArray(f).toString())
                .putString("nf_series", new JSONArray(s).toString())
                .putLong("nf_at", System.currentTimeMillis()).apply();
        notifyChanged();
    }

    private static List<String> parseList(String json)
            throws JSONException {
        JSONArray a = new JSONArray(json);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static List<String> fetchNetflix(String url) {
        List<String> out = new ArrayList<>();
        HttpURLConnection c = null;
        try {
            c = HttpUtil.open(url, 8000, 20000);
            String html = HttpUtil.readAll(c.getInputStream(), 8 << 20);
            Matcher m = NF_ROW.matcher(html);
            // At most ten titles are kept, in page order.
            while (m.find() && out.size() < 10) {
                // fromHtml decodes entities and strips inner markup; the suffix rule then drops a
                // season or part qualifier, e.g. 'Title: Saison 2' becomes 'Title', so the name
                // can match a series entry.
                String t = Html.fromHtml(m.group(1)).toString()
                        .replaceAll(":\\s*(Season|Saison|Limited Series|Série limitée"
                                + "|Part|Partie|Volume)\\b.*$", "").trim();
                if (!t.isEmpty()) out.add(t);
            }
        } catch (Exception ignored) {
        } finally {
            // Any failure yields the titles gathered so far, possibly none.
            if (c != null) c.disconnect();
        }
        return out;
    }

    /** How many Netflix titles the current Top 10 list matched in the catalogue. */
    static volatile int popularMatched;
    /** Netflix Top 10 matched against our catalogue, stock carousel as
     *  filler. */
    static List<VodItem> top10Popular(boolean series) {
        // Memoised per catalogue version: a change to either the Top 10 titles or the catalogue
        // bumps indexVersion, so either recomputes the match.
        Object[] r = memo("pop" + series, new Callable<Object[]>() {
            public Object[] call() { return computePopular(series); }
        });
        // Set from the memoised result on every call, so it describes the list most recently
        // returned.
        popularMatched = (Integer) r[1];
        return (List<VodItem>) r[0];
    }
    private static Object[] computePopular(boolean series) {
        // Titles are matched in list order: an exact normalised match wins and stops the scan;
        // otherwise the first item whose name starts with the title plus a space is kept.
        List<String> titles = series ? nfSeries : nfFilms;
        List<VodItem> all = all(series);
        List<VodItem> out = new ArrayList<>();
        HashSet<String> used = new HashSet<>();
        for (String t : titles) {
            String n = norm(t);
            VodItem best = null;
            for (VodItem it : all) {
                if (it.norm.equals(n)) { best = it; break; }
                // "Dune" should not become "Dune Part Two"
                if (best == null && n.length() >= 6 && it.norm.startsWith(n + " "))
                    best = it;
            }
            // An item matched by two titles is added only once.
            if (best != null && used.add(best.id)) out.add(best);
        }
        // Counts real matches before any filler is added.
        int matched = out.size();
        // Filler comes from the rating-based Top 10, skipping items already present, up to ten
        // entries in total.
        if (out.size() < 10)
            for (VodItem it : top10(series)) {
                if (out.size() >= 10) break;
                if (used.add(it.id)) out.add(it);
            }
        // Boxed pair of the list and the match count, unpacked by top10Popular.
        return new Object[]{out, matched};
    }

    // Derived lists are memoised per indexVersion; the whole map is dropped
    // on any catalogue change.
    private static int memoVersion = -1;
    private static final Map<String, Object> MEMO = new HashMap<>();
    @SuppressWarnings("unchecked")
    private static synchronized <T> T memo(String key, Callable<T> f) {
        // The first call after a catalogue change drops every memoised list; the keys encode the
        // query (section, category, limit).
        if (memoVersion != indexVersion) {
            MEMO.clear();
            memoVersion = indexVersion;
        }
        Object v = MEMO.get(key);
        // A null result would be stored yet look missing, so it would be recomputed on each call;
        // the callers here return non-null lists or arrays.
        if (v == null) {
            // Any exception from a computation surfaces as IllegalStateException; notifyChanged
            // swallows it during warm-up.
            try { v = f.call(); } catch (Exception e) { throw new IllegalStateException(e); }
            MEMO.put(key, v);
        }
        // Returned lists are shared between callers, so modifying one changes what every later
        // caller gets until the next version bump.
        return (T) v;
    }

    /**
     * Polled by search() every 256 items; returning true ends the search with the results found so
     * far.
     */
    interface Cancel { boolean cancelled(); }

    private static void warm() {
        // Precompute the lists the screens bind: newest, Top 10 and
        // per-category lists, for both sections.
        for (int t = 0; t < 2; t++) {
            boolean series = t == 1;
            // Uses the same keys as the screens, including a limit of 30 for newest, so their
            // later calls hit the memo.
            newest(series, 30);
            top10Popular(series);
            for (Cat c : cats(series)) category(series, c.id);
        }
    }

    private static void notifyChanged() {
        // Warm-up runs on the calling thread (the loader), so the screens' first reads after the
        // post are memo hits.
        try { warm(); } catch (Exception ignored) {} // warm-up is best-effort only
        // The listener is read when the posted task runs, so a listener set or cleared in between
        // is honoured.
        Async.MAIN.post(new Runnable() { public void run() {
            Runnable l = listener; if (l != null) l.run();
        } });
    }

    static void clear() {
        // Invalidates any running load and every memoised list; with loadedFor null, the next
        // ensureLoaded rebuilds from scratch.
        generation++;
        bumpIndex();
        loadedFor = null;
        DATA.clear();
        catsDone = false; pending = 0;
    }

    private static boolean isLatest(Cat c) {
        // The name is lower-cased first, so e.g. 'FR | Nouveautés' and 'Latest VF' both count as
        // latest.
        return c.name.toLowerCase(Locale.ROOT)
                .matches(".*(latest|nouveaut|recent|récent).*");
    }
    private static List<Cat> frOnly(List<Cat> all) {
        List<Cat> out = new ArrayList<>();
        for (Cat c : all) if (FR_CAT.matcher(c.name).find()) out.add(c);
        return out;
    }

    /** Newest additions across the whole catalogue. */
    static List<VodItem> newest(final boolean series, final int max) {
        return memo("new" + series + ":" + max, new Callable<List<VodItem>>() {
            public List<VodItem> call() {
                // Copy before sorting, because the memoised all() list must keep its own order.
                List<VodItem> all = new ArrayList<>(all(series));
                sortRecent(all);
                // Copies the sub-range, so the result does not stay a view onto the sorted list.
                return all.size() > max ? new ArrayList<>(all.subList(0, max)) : all;
            }
        });
    }

    static List<VodItem> inCategory(boolean series, String catId, int max) {
        // Reuses the memoised per-category list; when it has at most max items, the shared list
        // itself is returned.
        List<VodItem> out = category(series, catId);
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    private static void sortRecent(List<VodItem> l) {
        Collections.sort(l, new Comparator<VodItem>() {
            public int compare(VodItem a, VodItem b) {
                // Newest first by the added stamp; items with no stamp (0) sink to the end.
                // Comparing instead of subtracting avoids long-to-int overflow.
                return a.added == b.added ? 0 : (a.added < b.added ? 1 : -1);
            }
        });
    }

    static String norm(String s) {
        // Manual lowercase for ASCII; other chars keep the lowercased base
        // letter of their NFD decomposition (accents stripped).
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // ASCII: adding 32 turns A–Z into a–z. Non-ASCII: 'É' decomposes into 'E' plus a
            // combining accent, and the 'E' is kept and lowered to 'e'; so 'Été' becomes 'ete'.
            if (c < 0x80) sb.append(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
            else sb.append(Character.toLowerCase(
                    Normalizer.normalize(String.valueOf(c),
                            Normalizer.Form.NFD).charAt(0)));
        }
        // Only leading and trailing whitespace is trimmed; inner spacing is kept.
        return sb.toString().trim();
    }

    static List<VodItem> search(String q, int max, Cancel cancel) {
        // Every non-empty word must occur in the item's normalised name, in any order; an empty
        // query matches everything.
        String[] words = norm(q).split("\\s+");
        List<VodItem> out = new ArrayList<>();
        // Films are searched before series, each in category order.
        for (int pass = 0; pass < 2 && out.size() < max; pass++) {
            boolean series = pass == 1;
            for (Cat c : cats(series)) {
                List<VodItem> l = DATA.get((series ? "s:" : "f:") + c.id);
                if (l == null) continue;
                for (int i = 0; i < l.size(); i++) {
                    // Cancellation is polled every 256 items (i & 0xff == 0), which keeps the
                    // check cheap on large lists.
                    if ((i & 0xff) == 0 && cancel.cancelled()) return out;
                    VodItem it = l.get(i);
                    boolean ok = true;
                    for (String w : words)
                        if (!w.isEmpty() && !it.norm.contains(w)) { ok = false; break; }
                    if (ok && !containsId(out, it)) {
                        out.add(it);
                        if (out.size() >= max) return out;
                    }
                }
            }
        }
        return out;
    }

    private static boolean containsId(List<VodItem> l, VodItem it) {
        // Only the last eight results are compared, so each check takes constant time.
        for (int i = Math.max(0, l.size() - 8); i < l.size(); i++) // tail suffices
            if (l.get(i).series == it.series && l.get(i).id.equals(it.id)) return true;
        return false;
    }

    // ---- Network ----

    private static List<Cat> readCats(Config cfg, String action)
            throws SourceException, IOException, JSONException {
        // Reads categories from the Xtream player API; entries without a category id are skipped.
        HttpURLConnection c = HttpUtil.open(
                SourceLoader.xtreamApi(cfg) + "&action=" + action, 10000, 30000);
        try {
            JSONArray arr = new JSONArray(HttpUtil.readAll(c.getInputStream(), 4 << 20));
            List<Cat> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("category_id", "");
                if (!id.isEmpty()) out.add(new Cat(id, o.optString("category_name", "")));
            }
            return out;
        } finally { c.disconnect(); }
    }

    /** Streams one category's listing item by item: prefix and [tags] off the
     *  name, trailing " - year" off, year taken from the fields or the title. */
    private static List<VodItem> readItems(Config cfg, boolean series, Cat cat)
            throws SourceException, IOException {
        String action = series ? "get_series" : "get_vod_streams";
        HttpURLConnection c = HttpUtil.open(SourceLoader.xtreamApi(cfg) + "&action=" + action
                + "&category_id=" + SourceLoader.enc(cat.id), 10000, 60000);
        try {
            JsonReader r = new JsonReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            // Lenient mode accepts loosely formed JSON, such as unquoted names, instead of
            // throwing.
            r.setLenient(true);
            List<VodItem> out = new ArrayList<>();
            r.beginArray();
            while (r.hasNext()) {
                // Anything other than an object in the top-level array is skipped.
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                String id = null, name = null, poster = null;
                String year = "", genre = "", ext = "mp4";
                String added = null, rating = null, backdrop = null, plot = null;
                r.beginObject();
                while (r.hasNext()) {
                    switch (r.nextName()) {
                        // Movies carry stream_id and series carry series_id; str() also accepts
                        // numeric ids.
                        case "stream_id": case "series_id": id = str(r); break;
                        case "name": name = str(r); break;
                        case "cover": case "stream_icon": poster = str(r); break;
                        // The first year-like field with at least four characters wins, and only
                        // its first four characters are kept, e.g. '2021-05-12' gives '2021'.
                        case "year": case "releaseDate": case "release_date": case "releasedate": {
                            String v = str(r);
                            if (v != null && year.isEmpty() && v.length() >= 4) year = v.substring(0, 4);
                            break;
                        }
                        case "genre": { String v = str(r); if (v != null) genre = v; break; }
                        case "container_extension": { String v = str(r); if (v != null && !v.isEmpty()) ext = v; break; }
                        // Whichever of last_modified and added comes first in the object is kept.
                        case "last_modified": case "added": { String v = str(r); if (added == null) added = v; break; }
                        case "rating": rating = str(r); break;
                        case "backdrop_path": backdrop = firstStr(r); break;
                        // Plots are kept only for series; beyond 260 chars they are cut to 257
                        // plus an ellipsis, 258 chars in all.
                        case "plot": { String v = str(r);
                            if (series && v != null && !v.isEmpty())
                                plot = v.length() > 260 ? v.substring(0, 257) + "…" : v; break; }
                        default: r.skipValue();
                    }
                }
                r.endObject();
                // Items missing an id or a name are dropped.
                if (id == null || name == null) continue;
                // Example: '|FR| Title [4K] [HDR] - 2021' loses the prefix, collects the tags '4K
                // HDR', then loses the brackets and the trailing ' - 2021', leaving 'Title'.
                String title = PREFIX.matcher(name).replaceFirst("").trim();
                StringBuilder tg = new StringBuilder();
                Matcher bm = BRACKET.matcher(title);
                while (bm.find()) tg.append(tg.length() > 0 ? " " : "").append(bm.group(1).trim());
                title = BRACKET.matcher(title).replaceAll("")
                        .replaceAll("\\s*[-–]\\s*(19|20)\\d\\d\\s*$", "")
                        .replaceAll("\\s{2,}", " ").trim();
                // If cleaning leaves nothing, the raw name is used.
                if (title.isEmpty()) title = name.trim();
                // A year field that is not a four-digit 19xx or 20xx value is replaced by the
                // first such number in the cleaned title, or left empty.
                if (!YEAR.matcher(year).matches()) {
                    Matcher m = YEAR.matcher(title);
                    year = m.find() ? m.group() : "";
                }
                long ts = 0;
                // The stamp is compared with seconds in top10, and unparsable text leaves 0.
                if (added != null) try { ts = Long.parseLong(added.trim()); } catch (NumberFormatException ignored) {}
                // An empty poster becomes null, which keeps the item out of top10's recent pool.
                if (poster != null && poster.isEmpty()) poster = null;
                out.add(new VodItem(series, id, title, poster, year, genre, ext, ts,
                        cat.id, tg.toString(), parseRating(rating),
                        (backdrop != null && backdrop.startsWith("http")) ? backdrop : null, plot));
            }
            r.endArray();
            return out;
        } finally { c.disconnect(); }
    }

    // ---- Detail info ----

    static final class MovieInfo {
        String plot = "", genre = "", year = "", rating = "";
        String backdrop, cast = "", director = "", tech = "";
        int durationMin;
        /**
         * Null unless the server sent a purely numeric id.
         */
        String tmdbId;
    }

    static final class SeriesInfo {
        String plot = "", genre = "", year = "", rating = "";
        String backdrop, cast = "", director = "";
        String tmdbId;
        /**
         * Seasons are keyed by number in ascending order, each list sorted by episode number;
         * seasons with no usable episode are absent.
         */
        final TreeMap<Integer, List<Episode>> seasons = new TreeMap<>();
    }

    static final class Episode {
        int season, durationMin, number;
        /**
         * Stored episodes always have a non-empty id; ext stays mp4 when the server gives no
         * container.
         */
        String id, title = "", image, ext = "mp4", plot = "";
    }

    static MovieInfo movieInfo(Config cfg, VodItem it)
            throws SourceException, IOException, JSONException {
        // A cache hit returns the shared object, so callers get the same instance on later calls.
        MovieInfo cached = MOVIES.get(it.id);
        if (cached != null) return cached;
        // A failed fetch throws and caches nothing, so the next call retries.
        MovieInfo mi = fetchMovieInfo(cfg, it);
        MOVIES.put(it.id, mi);
        return mi;
    }

    static SeriesInfo seriesInfo(Config cfg, VodItem it)
            throws SourceException, IOException, JSONException {
        SeriesInfo cached = SERIES.get(it.id);
        if (cached != null) return cached;
        SeriesInfo si = fetchSeriesInfo(cfg, it);
        SERIES.put(it.id, si);
        return si;
    }

    private static MovieInfo fetchMovieInfo(Config cfg, VodItem it)
            throws SourceException, IOException, JSONException {
        HttpURLConnection c = HttpUtil.open(SourceLoader.xtreamApi(cfg)
                + "&action=get_vod_info&vod_id=" + SourceLoader.enc(it.id), 10000, 30000);
        try {
            JSONObject root = new JSONObject(HttpUtil.readAll(c.getInputStream(), 2 << 20));
            MovieInfo mi = new MovieInfo();
            JSONObject info = root.optJSONObject("info");
            // A missing info block yields an empty MovieInfo, which movieInfo still caches.
            if (info == null) return mi;
            // Each optString fallback is used only when the first key is absent; an empty first
            // value is kept as it is.
            mi.plot = info.optString("plot", info.optString("description", ""));
            mi.genre = info.optString("genre", "");
            String rd = info.optString("releasedate", info.optString("release_date", ""));
            // Falls back to the year parsed from the listing when the detail has no usable date.
            mi.year = rd.length() >= 4 ? rd.substring(0, 4) : it.year;
            mi.rating = info.optString("rating", "");
            int secs = info.optInt("duration_secs", 0);
            // duration_secs wins; otherwise the text duration is parsed, e.g. '01:55:43' gives 115
            // minutes.
            mi.durationMin = secs > 0 ? secs / 60 : parseDuration(info.optString("duration", ""));
            mi.backdrop = firstUrl(info, "backdrop_path");
            mi.cast = info.optString("cast", info.optString("actors", ""));
            mi.director = info.optString("director", "");
            mi.tech = techInfo(info);
            String tm = info.optString("tmdb_id", info.optString("tmdb", ""));
            // Only all-digit ids are kept.
            if (tm.matches("\\d+")) mi.tmdbId = tm;
            return mi;
        } finally { c.disconnect(); }
    }

    private static SeriesInfo fetchSeriesInfo(Config cfg, VodItem it)
            throws SourceException, IOException, JSONException {
        HttpURLConnection c = HttpUtil.open(SourceLoader.xtreamApi(cfg)
                + "&action=get_series_info&series_id=" + SourceLoader.enc(it.id), 10000, 30000);
        try {
            JSONObject root = new JSONObject(HttpUtil.readAll(c.getInputStream(), 8 << 20));
            SeriesInfo si = new SeriesInfo();
            JSONObject info = root.optJSONObject("info");
            if (info != null) {
                si.plot = info.optString("plot", "");
                si.genre = info.optString("genre", "");
                String rd = info.optString("releaseDate", info.optString("release_date", ""));
                si.year = rd.length() >= 4 ? rd.substring(0, 4) : it.year;
                si.rating = info.optString("rating", "");
                si.backdrop = firstUrl(info, "backdrop_path");
                si.cast = info.optString("cast", "");
                si.director = info.optString("director", "");
                String tm = info.optString("tmdb", info.optString("tmdb_id", ""));
                if (tm.matches("\\d+")) si.tmdbId = tm;
            }
            JSONObject eps = root.optJSONObject("episodes");
            if (eps != null) {
                Iterator<String> keys = eps.keys();
                while (keys.hasNext()) {
                    String sk = keys.next();
                    JSONArray arr = eps.optJSONArray(sk);
                    if (arr == null) continue;
                    // The season number is the first digit run of the key, e.g. '2' gives 2; a key
                    // without digits becomes season 0.
                    int season = parseInt(sk);
                    List<Episode> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        Episode e = new Episode();
                        e.id = o.optString("id", "");
                        if (e.id.isEmpty()) continue;
                        e.season = season;
                        // A missing episode_num falls back to position + 1.
                        e.number = o.optInt("episode_num", i + 1);
                        // Removes everything up to an 'SxxEyy -' marker; e.g. 'Show S01E02 -
                        // Pilot' becomes 'Pilot'.
                        e.title = o.optString("title", "")
                                .replaceFirst("(?i)^.*?S\\d+\\s*E\\d+\\s*[-–:]\\s*", "").trim();
                        String ext = o.optString("container_extension", "");
                        if (!ext.isEmpty()) e.ext = ext;
                        JSONObject ei = o.optJSONObject("info");
                        if (ei != null) {
                            e.plot = ei.optString("plot", "");
                            String im = ei.optString("movie_image", "");
                            // Only http(s) images are kept.
                            if (im.startsWith("http")) e.image = im;
                            int secs = ei.optInt("duration_secs", 0);
                            e.durationMin = secs > 0 ? secs / 60 : parseDuration(ei.optString("duration", ""));
                        }
                        list.add(e);
                    }
                    Collections.sort(list, new Comparator<Episode>() {
                        // Ascending episode number; the numbers are small, so the subtraction
                        // cannot overflow.
                        public int compare(Episode a, Episode b) { return a.number - b.number; }
                    });
                    // A later key that parses to the same season number replaces the earlier list.
                    if (!list.isEmpty()) si.seasons.put(season, list);
                }
            }
            return si;
        } finally { c.disconnect(); }
    }

    /** "4K · HEVC · Dolby Digital+ 5.1 · Français" from the ffprobe-style
     *  video/audio info some servers embed. Empty = no tech info provided. */
    static String techInfo(JSONObject info) {
        StringBuilder sb = new StringBuilder();
        JSONObject v = info.optJSONObject("video");
        if (v != null) {
            int w = v.optInt("width", 0), h = v.optInt("height", 0);
            if (w > 0 || h > 0) {
                // Width missing: derive it from the height assuming 16:9.
                int ww = w > 0 ? w : h * 16 / 9;
                // Width buckets are ≥3200 for 4K, ≥1800 for 1080p, ≥1200 for 720p, else SD; e.g. a
                // height of 1080 with no width gives 1080 × 16 / 9 = 1920, hence 1080p.
                sb.append(ww >= 3200 ? "4K" : ww >= 1800 ? "1080p"
                        : ww >= 1200 ? "720p" : "SD");
            }
            String tr = v.optString("color_transfer", "");
            // HDR is detected from any transfer value containing '2084' or 'hlg'.
            if (tr.contains("2084") || tr.contains("hlg"))
                sb.append(sb.length() > 0 ? " · " : "").append("HDR");
            String vc = v.optString("codec_name", "").toLowerCase(Locale.ROOT);
            // Common codecs get display names; any other codec is shown upper-cased.
            String vn = vc.equals("hevc") || vc.equals("h265") ? "HEVC"
                    : vc.equals("h264") ? "H.264" : vc.equals("av1") ? "AV1"
                    : (vc.isEmpty() ? null : vc.toUpperCase(Locale.ROOT));
            if (vn != null) sb.append(sb.length() > 0 ? " · " : "").append(vn);
        }
        JSONObject a = info.optJSONObject("audio");
        if (a != null) {
            String ac = a.optString("codec_name", "").toLowerCase(Locale.ROOT);
            String an = ac.equals("ac3") ? "Dolby Digital" : ac.equals("eac3")
                    ? "Dolby Digital+" : ac.equals("truehd") ? "Dolby TrueHD"
                    : ac.startsWith("dts") ? "DTS" : ac.equals("aac") ? "AAC"
                    : (ac.isEmpty() ? null : ac.toUpperCase(Locale.ROOT));
            int ch = a.optInt("channels", 0);
            // Channel count to layout: 8 or more gives 7.1, 6–7 gives 5.1, 2 gives Stéréo, and
            // others are omitted.
            String chs = ch >= 8 ? "7.1" : ch >= 6 ? "5.1"
                    : ch == 2 ? "Stéréo" : null;
            // Codec and layout share one segment, e.g. 'Dolby Digital+ 5.1'.
            if (an != null || chs != null)
                sb.append(sb.length() > 0 ? " · " : "")
                        .append(an != null ? an : "")
                        .append(an != null && chs != null ? " " : "")
                        .append(chs != null ? chs : "");
            // Track language from the ffprobe tag, named in French.
            JSONObject tags = a.optJSONObject("tags");
            String lang = tags == null ? "" : tags.optString("language", "");
            // 'und' is the code for an undetermined language.
            if (!lang.isEmpty() && !"und".equals(lang)) {
                String name = new Locale(lang).getDisplayLanguage(Locale.FRENCH);
                // Locale returns the code itself when it has no display name, so an unknown code
                // adds nothing; known names are capitalised, e.g. 'fr' gives 'Français'.
                if (name != null && !name.isEmpty() && !name.equalsIgnoreCase(lang))
                    sb.append(" · ").append(Character.toUpperCase(name.charAt(0)))
                            .append(name.substring(1));
            }
        }
        int br = info.optInt("bitrate", 0); // kb/s
        // Rates of 1000 kb/s and up are shown in Mb/s with a French decimal comma, e.g. 8500 gives
        // '8,5 Mb/s'.
        if (br > 0)
            sb.append(sb.length() > 0 ? " · " : "").append(br >= 1000
                    ? String.format(Locale.FRANCE, "%.1f Mb/s", br / 1000f)
                    : br + " kb/s");
        return sb.toString();
    }

    private static String firstUrl(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        // backdrop_path may be an array, whose first element is taken, or a string; only http(s)
        // values are returned, and anything else gives null.
        String v = (a != null && a.length() > 0) ? a.optString(0, "") : o.optString(key, "");
        return v.startsWith("http") ? v : null;
    }

    // ---- Derived sets (memoised per catalogue version) ----

    static List<VodItem> all(final boolean series) {
        return memo("all" + series, new Callable<List<VodItem>>() {
            public List<VodItem> call() {
                List<VodItem> out = new ArrayList<>();
                HashSet<String> seen = new HashSet<>();
                // Deduplicates across categories by id, then by normalised name plus year. The
                // second check runs only for an unseen id, so a copy of the same title under
                // another id is dropped and the first category's copy is kept.
                for (Cat c : cats(series)) {
                    List<VodItem> l = DATA.get((series ? "s:" : "f:") + c.id);
                    if (l == null) continue;
                    for (VodItem it : l)
                        if (seen.add(it.id) && seen.add(it.norm + "|" + it.year)) out.add(it);
                }
                return out;
            }
        });
    }

    /** Top 10 = top rated among the last 60 days; falls back to newest. */
    static List<VodItem> top10(final boolean series) {
        return memo("top" + series, new Callable<List<VodItem>>() {
            public List<VodItem> call() {
                List<VodItem> all = new ArrayList<>(all(series));
                // The stamps are in seconds, so now is too; 60 days is 5,184,000 s.
                long now = System.currentTimeMillis() / 1000L;
                List<VodItem> recent = new ArrayList<>();
                // The recent pool holds items stamped within 60 days that have a poster.
                for (VodItem it : all)
                    if (it.added > 0 && now - it.added < 60L * 86400L && it.poster != null)
                        recent.add(it);
                // With fewer than ten recent items, the result is the ten newest overall, poster
                // or not.
                if (recent.size() < 10) {
                    sortRecent(all);
                    return all.size() > 10 ? new ArrayList<>(all.subList(0, 10)) : all;
                }
                Collections.sort(recent, new Comparator<VodItem>() {
                    public int compare(VodItem a, VodItem b) {
                        // Highest rating first, with unrated items (0) last; the sort is stable,
                        // so equal ratings keep catalogue order.
                        return Float.compare(b.rating, a.rating);
                    }
                });
                return new ArrayList<>(recent.subList(0, 10));
            }
        });
    }

    static List<VodItem> category(final boolean series, final String catId) {
        return memo("cat" + series + ":" + catId, new Callable<List<VodItem>>() {
            public List<VodItem> call() {
                // A category not yet loaded yields an empty list, which stays memoised until the
                // next version bump.
                List<VodItem> l = DATA.get((series ? "s:" : "f:") + catId);
                if (l == null) return new ArrayList<>();
                List<VodItem> out = new ArrayList<>(l);
                sortRecent(out);
                return out;
            }
        });
    }

    /**
     * Builds the playback URL from the base, /movie/ or /series/, the encoded credentials, then
     * id.ext; id and ext are appended unencoded.
     */
    static String streamUrl(Config cfg, boolean series, String id, String ext) {
        return cfg.xtreamBase() + (series ? "/series/" : "/movie/")
                + SourceLoader.enc(cfg.user) + "/" + SourceLoader.enc(cfg.pass)
                + "/" + id + "." + ext;
    }

    // ---- Helpers ----

    private static int parseDuration(String s) {
        if (s == null || s.isEmpty()) return 0;
        String[] p = s.trim().split(":");
        try {
            // "01:55:43" and "01:55": the first two parts are read as hours:minutes.
            if (p.length == 3)
                return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
            if (p.length == 2)
                return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
            // A single number, or text like '115 min', yields its first digit run.
            return parseInt(s);
        } catch (NumberFormatException e) { return 0; }
    }

    private static int parseInt(String s) {
        Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    /** Rating is a number or "" on the wire — tolerate junk like "N/A". */
    static float parseRating(String s) {
        try {
            // Comma decimals are accepted, e.g. '7,5' gives 7.5.
            float r = s == null ? 0f : Float.parseFloat(s.trim().replace(',', '.'));
            return r > 0f && r < 9.9f ? r : 0f; // out-of-range values count as unrated
        } catch (NumberFormatException e) { return 0f; }
    }

    /** First string of a JSON array or plain string field (backdrop_path is
     *  one or the other depending on the server), skipping anything else. */
    private static String firstStr(JsonReader r)
            throws IOException {
        // Plain strings and numbers are handed straight to str().
        if (r.peek() != JsonToken.BEGIN_ARRAY) return str(r);
        String first = null;
        r.beginArray();
        while (r.hasNext()) {
            String v = str(r);
            // Every array element is consumed so the reader stays aligned; the first non-empty
            // string is returned.
            if (first == null && v != null && !v.isEmpty()) first = v;
        }
        r.endArray();
        return first;
    }

    /** String field coerced to String (providers mix numbers into id fields);
     *  containers are skipped whole, not stringified. */
    private static String str(JsonReader r) throws IOException {
        JsonToken t = r.peek();
        if (t == JsonToken.NULL) { r.nextNull(); return null; }
        // Numbers are returned in their textual form.
        if (t == JsonToken.STRING
                || t == JsonToken.NUMBER) return r.nextString();
        // Objects, arrays and booleans are consumed and reported as null, so the caller's reader
        // is positioned on the next name.
        r.skipValue();
        return null;
    }
}
