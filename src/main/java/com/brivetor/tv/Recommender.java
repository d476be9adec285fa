package com.brivetor.tv;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recommendation engine (client-side). Builds a taste profile from the user's
 * history + likes, then scores the *full cached catalog* by cosine similarity
 * on genres, TMDB recommendations for the strongest seeds, saga continuity,
 * category, decades, language, item quality and recency. Output is diversified
 * (MMR) so the rows feel curated, not repetitive.
 *
 * Runs on one worker thread; the published result is keyed on a signature of
 * the catalog version, the user's taste and the TMDB key presence, so the
 * recommendations react to new watches/likes.
 */
final class Recommender {
    static final class Result {
        final List<VodItem> films = new ArrayList<>();
        final List<VodItem> series = new ArrayList<>();
        final List<VodItem> mixed = new ArrayList<>();
        final List<VodItem> because = new ArrayList<>();
        String becauseTitle;
        boolean becauseSeries;
    }

    private static final ExecutorService EX = Executors.newSingleThreadExecutor();
    private static volatile Result result;
    private static volatile String resultKey = "";
    private static volatile boolean running;

    /** Genre aliases → canonical genre tags (so "Sci-Fi" ≈ "Science Fiction"). */
    private static final Map<String, String> GENRE_ALIASES = new HashMap<>();
    static {
        String[][] groups = {
            {"science-fiction", "science fiction", "sci-fi", "scifi", "sf", "science-fiction & fantastique"},
            {"fantastique", "fantasy", "fantastic"},
            {"comedie", "comedy", "humour"},
            {"drame", "drama"},
            {"horreur", "horror", "epouvante"},
            {"thriller", "suspense"},
            {"action", "action & adventure"},
            {"aventure", "adventure"},
            {"animation", "anime", "manga", "dessin anime"},
            {"famille", "family", "enfants", "kids", "jeunesse"},
            {"romance", "romantique"},
            {"crime", "policier", "mafia", "crime & mafia"},
            {"guerre", "war", "war & politics"},
            {"documentaire", "documentary", "histoire", "history"},
            {"western"},
            {"musique", "music", "concert"},
            {"mystere", "mystery"},
            {"telerealite", "tele realite", "reality"},
            {"noel", "christmas"},
        };
        for (String[] g : groups) for (String s : g) GENRE_ALIASES.put(s, g[0]);
    }

    /** Raw genre string → clean canonical genre tokens (hot path, memoized). */
    private static final Map<String, Set<String>> GENRE_CACHE = new HashMap<>();
    private static Set<String> genres(VodItem it) {
        String key = it.genre + "\u0001" + (it.series ? "s" : "f") + it.catId;
        Set<String> cached = GENRE_CACHE.get(key);
        if (cached != null) return cached;
        Set<String> out = new HashSet<>();
        addGenres(out, it.genre);
        addGenres(out, VodRepo.catName(it).replaceAll("(?i)\\b(vod|srs|fr|films?|series?|séries?)\\b", " "));
        if (GENRE_CACHE.size() > 20000) GENRE_CACHE.clear();
        GENRE_CACHE.put(key, out);
        return out;
    }

    private static void addGenres(Set<String> out, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String tok : raw.split("\\s*(,|/|&|\\||-|\\bet\\b|\\band\\b)\\s*")) {
            String t = VodRepo.norm(tok).replaceAll("[^a-z ]", "").trim();
            if (t.length() < 3) continue;
            String alias = GENRE_ALIASES.get(t);
            if (alias != null) out.add(alias);
            else if (t.length() <= 18 && !t.matches(".*(netflix|disney|prime|amazon|hbo|apple|canal|paramount|latest|4k|quebec|classiques?).*"))
                out.add(t);
        }
    }

    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "le", "la", "les", "l", "un", "une", "des", "de", "du", "the", "a",
            "an", "of", "et", "and"));

    private Recommender() {}

    static Result cached() { return result; }

    /** Signature of the inputs; a change means the result must be rebuilt. */
    private static String signature(Context ctx) {
        return VodRepo.version() + "|" + VodStore.tasteSignature(ctx)
            + "|" + AppPrefs.tmdbKey(ctx).isEmpty();
    }

    static void refresh(Context ctx, final Runnable onDone) {
        ctx = ctx.getApplicationContext();
        final String key = signature(ctx);
        if (key.equals(resultKey) || running) return;
        running = true;
        final Context c = ctx;
        EX.execute(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    result = compute(c);
                    resultKey = key;
                } catch (Exception e) {
                    // keep the previous result if any
                } finally {
                    running = false;
                }
                if (onDone != null) Async.MAIN.post(onDone);
            }
        });
    }

    // ------------------------------------------------------- profile & build

    private static final class Profile {
        float total;       // total signal weight
        float vf, vost;    // language preference
        final Map<String, Float> genres = new HashMap<>();
        final Map<String, Float> bad = new HashMap<>();   // disliked genres (anti-profile)
        final Map<String, Float> cats = new HashMap<>();
        final Map<String, Float> decades = new HashMap<>();
        final Map<String, Float> sagas = new HashMap<>();
    }

    private static Result compute(Context c) {
        Result out = new Result();
        // --- weighted seed set (liked high, recency+completion-weighted history)
        Map<String, Float> seedW = new HashMap<>();
        Map<String, VodItem> seedItem = new HashMap<>();
        Set<String> exclude = new HashSet<>();
        List<VodItem> disliked = new ArrayList<>();
        VodItem lastLiked = null;
        for (Object[] l : VodStore.likes(c)) {
            VodItem it = (VodItem) l[0];
            int v = (Integer) l[1];
            exclude.add(titleKey(it));
            if (v > 0) {
                add(seedW, seedItem, it, 3.0f);
                if (lastLiked == null) lastLiked = it;
            } else {
                disliked.add(it);
            }
        }
        List<VodItem> hist = VodStore.history(c);
        for (int i = 0; i < hist.size(); i++) {
            VodItem it = hist.get(i);
            int lk = VodStore.like(c, it);
            if (lk < 0) continue;
            float ageW = 1f / (1f + i * 0.06f);     // most recent weighs more
            float w;
            if (it.series) w = (VodStore.lastEpisode(c, it.id) != null) ? 1.6f : 0.4f;
            else {
                float pr = VodStore.progress(c, it.key());
                w = pr >= 1f ? 2.0f : (pr > 0.2f ? 1.0f : (pr > 0 ? 0.4f : 0.2f));
                if (pr >= 1f) exclude.add(titleKey(it));
            }
            if (it.series) exclude.add(titleKey(it));   // never re-suggest a series already in history
            add(seedW, seedItem, it, w * ageW);
        }
        if (seedW.isEmpty()) return out;

        // --- profile accumulation
        Profile pr = new Profile();
        for (Map.Entry<String, Float> e : seedW.entrySet()) {
            VodItem it = seedItem.get(e.getKey());
            float w = e.getValue();
            for (String g : genres(it)) inc(pr.genres, g, w);
            inc(pr.cats, (it.series ? "s" : "f") + it.catId, w);
            String dec = decade(it);
            if (dec != null) inc(pr.decades, dec, w);
            String saga = saga(it);
            if (saga != null) inc(pr.sagas, saga, w);
            if (isVost(it)) pr.vost += w; else pr.vf += w;
            pr.total += w;
        }
        for (VodItem it : disliked) for (String g : genres(it)) inc(pr.bad, g, 3.0f);

        float gNorm = norm(pr.genres), bNorm = norm(pr.bad);
        float maxCat = max(pr.cats), maxDec = max(pr.decades);
        boolean prefersVf = pr.vf > pr.vost * 2f;

        // --- collaborative scores from TMDB recommendations (per seed)
        Map<String, Float> collab = new HashMap<>();
        Map<String, Float> becauseScore = new HashMap<>();
        String key = AppPrefs.tmdbKey(c);
        if (!key.isEmpty()) {
            // title index over the catalog for instant match-back
            Map<String, List<VodItem>> byTitle = new HashMap<>();
            for (int t = 0; t < 2; t++) {
                for (VodItem it : VodRepo.all(t == 1)) {
                    String k = (it.series ? "s|" : "f|") + it.norm;
                    List<VodItem> l = byTitle.get(k);
                    if (l == null) byTitle.put(k, l = new ArrayList<>(1));
                    l.add(it);
                }
            }
            List<Map.Entry<String, Float>> top = new ArrayList<>(seedW.entrySet());
            Collections.sort(top, new Comparator<Map.Entry<String, Float>>() {
                public int compare(Map.Entry<String, Float> a, Map.Entry<String, Float> b) {
                    return Float.compare(b.getValue(), a.getValue());
                }
            });
            if (lastLiked != null) {           // guarantee the "Because you liked" seed
                top.remove(findEntry(top, lastLiked.key()));
                top.add(0, new AbstractMap.SimpleEntry<>(lastLiked.key(), seedW.get(lastLiked.key())));
            }
            int seeds = Math.min(6, top.size());
            for (int i = 0; i < seeds; i++) {
                VodItem seed = seedItem.get(top.get(i).getKey());
                if (seed == null) continue;
                String id = tmdbId(c, seed, key);
                List<String[]> recs = TmdbArt.recommendations(key, seed.series, id);
                for (int r = 0; r < recs.size(); r++) {
                    String[] rec = recs.get(r);
                    VodItem m = match(byTitle, seed.series, rec);
                    if (m == null) continue;
                    float s = top.get(i).getValue() * (1f - r / 25f);
                    inc(collab, m.key(), s);
                    if (i == 0 && lastLiked != null) inc(becauseScore, m.key(), 1f - r / 25f);
                }
            }
        }
        float maxCollab = max(collab);
        long now = System.currentTimeMillis() / 1000L;

        // --- score the whole catalog
        List<Object[]> scored = new ArrayList<>(); // {VodItem, Float score, Set genres, String saga}
        for (int t = 0; t < 2; t++) {
            for (VodItem it : VodRepo.all(t == 1)) {
                if (it.poster == null || exclude.contains(titleKey(it))) continue;
                if (seedW.containsKey(it.key()) || VodStore.isSeen(c, it.key())) continue;
                Set<String> gs = genres(it);
                float gSim = cos(pr.genres, gNorm, gs);
                float bad = cos(pr.bad, bNorm, gs);
                float cat = maxCat > 0 ? get(pr.cats, (it.series ? "s" : "f") + it.catId) / maxCat : 0f;
                String dec = decade(it);
                float dS = (dec != null && maxDec > 0) ? get(pr.decades, dec) / maxDec : 0f;
                String saga = saga(it);
                float schema = (saga != null && get(pr.sagas, saga) > 0) ? 1f : 0f;
                float co = maxCollab > 0 ? get(collab, it.key()) / maxCollab : 0f;
                float quality = it.rating > 0 ? Math.max(0f, Math.min(1f, (it.rating - 5f) / 4f)) : 0.3f;
                float recency = it.added > 0
                    ? (float) Math.exp(-(now - it.added) / (86400.0 * 120)) : 0f;   // ~4 months
                String tags = it.tags.toUpperCase(Locale.ROOT);
                float penalty = 0f;
                if (tags.contains("CAM") || tags.contains("HDTS")) penalty += 0.5f;
                if (prefersVf && isVost(it)) penalty += 0.25f;
                float score = 0.36f * gSim + 0.12f * cat + 0.05f * dS + 0.12f * schema
                    + 0.32f * co + 0.07f * quality + 0.05f * recency - 0.40f * bad
                    - penalty;
                if (score > 0.08f) scored.add(new Object[]{it, score, gs, saga});
            }
        }
        Collections.sort(scored, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Float.compare((Float) b[1], (Float) a[1]);
            }
        });
        // Diversify over the top of the list (MMR), per type
        List<Object[]> pool = scored.size() > 300 ? scored.subList(0, 300) : scored;
        out.mixed.addAll(diversify(pool, 30, null));
        out.films.addAll(diversify(pool, 30, Boolean.FALSE));
        out.series.addAll(diversify(pool, 30, Boolean.TRUE));

        // --- "Because you liked X"
        if (lastLiked != null && !becauseScore.isEmpty()) {
            List<Object[]> b = new ArrayList<>();
            for (Object[] o : scored) {
                Float bs = becauseScore.get(((VodItem) o[0]).key());
                if (bs != null) b.add(new Object[]{o[0], bs + (Float) o[1] * 0.3f});
            }
            Collections.sort(b, new Comparator<Object[]>() {
                public int compare(Object[] x, Object[] y) {
                    return Float.compare((Float) y[1], (Float) x[1]);
                }
            });
            for (Object[] o : b) if (out.because.size() < 20) out.because.add((VodItem) o[0]);
            if (out.because.size() >= 4) {
                out.becauseTitle = lastLiked.name;
                out.becauseSeries = lastLiked.series;
            } else {
                out.because.clear();
            }
        }
        return out;
    }

    private static Map.Entry<String, Float> findEntry(List<Map.Entry<String, Float>> l, String key) {
        for (Map.Entry<String, Float> e : l) if (e.getKey().equals(key)) return e;
        return null;
    }

    // --------------------------------------------------------------- diversity

    private static List<VodItem> diversify(List<Object[]> pool, int n, Boolean series) {
        List<Object[]> cand = new ArrayList<>();
        for (Object[] o : pool) {
            if (series != null && ((VodItem) o[0]).series != series) continue;
            cand.add(o);
        }
        List<Object[]> picked = new ArrayList<>();
        while (picked.size() < n && !cand.isEmpty()) {
            Object[] best = null;
            float bv = -1e9f;
            for (Object[] o : cand) {
                float sim = 0f;
                for (Object[] p : picked) sim = Math.max(sim, similarity(o, p));
                float v = (Float) o[1] * 0.75f - 0.25f * sim;
                if (v > bv) { bv = v; best = o; }
            }
            picked.add(best);
            cand.remove(best);
        }
        List<VodItem> out = new ArrayList<>();
        for (Object[] o : picked) out.add((VodItem) o[0]);
        return out;
    }

    /** Similarity of two scored items: genre overlap + same saga + same category. */
    private static float similarity(Object[] a, Object[] b) {
        @SuppressWarnings("unchecked") Set<String> ga = (Set<String>) a[2], gb = (Set<String>) b[2];
        float j = 0f;
        if (!ga.isEmpty() && !gb.isEmpty()) {
            int inter = 0;
            for (String g : ga) if (gb.contains(g)) inter++;
            j = inter / (float) (ga.size() + gb.size() - inter);
        }
        boolean sameSaga = a[3] != null && a[3].equals(b[3]);
        boolean sameCat = ((VodItem) a[0]).catId != null
            && ((VodItem) a[0]).catId.equals(((VodItem) b[0]).catId);
        return 0.55f * j + (sameSaga ? 0.45f : 0f) + (sameCat ? 0.15f : 0f);
    }

    // ------------------------------------------------------------------ helpers

    /** Saga = first two meaningful words of the normalized title ("star wars"). */
    private static String saga(VodItem it) {
        List<String> keep = new ArrayList<>(3);
        StringBuilder cur = new StringBuilder();
        String n = it.norm;
        for (int i = 0; i <= n.length() && keep.size() < 2; i++) {
            char ch = i < n.length() ? n.charAt(i) : ' ';
            if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') cur.append(ch);
            else if (cur.length() > 0) {
                String w = cur.toString();
                cur.setLength(0);
                boolean num = true;
                for (int k = 0; k < w.length(); k++) if (!Character.isDigit(w.charAt(k))) { num = false; break; }
                boolean roman = w.replace("i", "").replace("v", "").replace("x", "").isEmpty();
                if (STOP.contains(w) || num || roman) continue;
                keep.add(w);
            }
        }
        if (keep.size() >= 2) return keep.get(0) + " " + keep.get(1);
        if (keep.size() == 1 && keep.get(0).length() >= 5) return keep.get(0);
        return null;
    }

    private static String decade(VodItem it) {
        return it.year.length() == 4 ? it.year.substring(0, 3) + "0" : null;
    }

    private static boolean isVost(VodItem it) {
        return it.tags.contains("VOSTFR") || VodRepo.catName(it).toUpperCase(Locale.ROOT).contains("VOSTFR");
    }

    private static String titleKey(VodItem it) {
        return (it.series ? "s|" : "f|") + it.norm + "|" + it.year;
    }

    private static String tmdbId(Context c, VodItem it, String key) {
        VodRepo.MovieInfo mi = it.series ? null : VodRepo.cachedMovie(it);
        if (mi != null && mi.tmdbId != null) return mi.tmdbId;
        VodRepo.SeriesInfo si = it.series ? VodRepo.cachedSeries(it) : null;
        if (si != null && si.tmdbId != null) return si.tmdbId;
        return TmdbArt.findId(key, it);
    }

    /** Map a TMDB recommendation back into the catalog (same title, year within one). */
    private static VodItem match(Map<String, List<VodItem>> byTitle, boolean series, String[] rec) {
        for (int k = 0; k < 2; k++) {          // try both candidate titles
            String t = rec[k];
            if (t == null || t.isEmpty()) continue;
            List<VodItem> l = byTitle.get((series ? "s|" : "f|") + VodRepo.norm(t));
            if (l == null) continue;
            for (VodItem it : l) {
                if (rec[2].isEmpty() || it.year.isEmpty()) return it;
                try { if (Math.abs(Integer.parseInt(it.year) - Integer.parseInt(rec[2])) <= 1) return it; }
                catch (NumberFormatException e) { return it; }
            }
        }
        return null;
    }

    private static void add(Map<String, Float> w, Map<String, VodItem> items, VodItem it, float v) {
        inc(w, it.key(), v);
        items.put(it.key(), it);
    }

    private static void inc(Map<String, Float> m, String k, float v) {
        Float o = m.get(k);
        m.put(k, (o == null ? 0f : o) + v);
    }

    private static float get(Map<String, Float> m, String k) {
        Float v = m.get(k);
        return v == null ? 0f : v;
    }

    private static float max(Map<String, Float> m) {
        float x = 0f;
        for (float v : m.values()) x = Math.max(x, v);
        return x;
    }

    private static float norm(Map<String, Float> m) {
        double s = 0;
        for (float v : m.values()) s += v * v;
        return (float) Math.sqrt(s);
    }

    private static float cos(Map<String, Float> prof, float profNorm, Set<String> gs) {
        if (profNorm <= 0 || gs.isEmpty()) return 0f;
        float dot = 0;
        for (String g : gs) dot += get(prof, g);      // binary item vectors
        return dot / ((float) Math.sqrt(gs.size()) * profNorm);
    }
}
