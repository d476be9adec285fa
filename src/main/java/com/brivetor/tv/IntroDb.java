package com.brivetor.tv;

import android.util.LruCache;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client de l'API TheIntroDB (https://api.theintrodb.org) : offsets intro/recap/crédits
 *  par épisode, avec cache LRU (y compris des résultats négatifs). */
final class IntroDb {

    /** Offsets en ms, -1 si absent. */
    static final class Segments {
        long introStart = -1, introEnd = -1;   // intro
        long recapStart = -1, recapEnd = -1;   // recap
        long creditsStart = -1;                // début des crédits
        /**
         * Only positive ends count, so a credits start at 0 or an open-ended intro alone does not
         * qualify.
         */
        boolean any() { return introEnd > 0 || recapEnd > 0 || creditsStart > 0; }
    }

    /** Négatifs mis en cache : les épisodes non référencés génèrent sinon un appel HTTP par navigation. */
    private static final Segments NONE = new Segments();
    /**
     * At most 200 episode keys are cached, negative results included.
     */
    private static final LruCache<String, Segments> CACHE = new LruCache<>(200);

    private IntroDb() {}

    /** Synchrone ; null si absent/erreur. */
    static Segments fetch(String tmdbId, int season, int episode, long durationMs) {
        // A null or non-digit id returns null without being cached.
        if (tmdbId == null || !tmdbId.matches("\\d+")) return null;   // id non numérique : pas un id TMDB
        String key = tmdbId + ":" + season + ":" + episode;
        Segments hit = CACHE.get(key);
        // NONE marks a cached miss and is never handed to callers.
        if (hit != null) return hit == NONE ? null : hit;
        HttpURLConnection c = null;
        Segments s = null;
        try {
            StringBuilder url = new StringBuilder("https://api.theintrodb.org/v4/media?tmdb_id=").append(tmdbId);
            // Season 0 or below asks for the title without season and episode.
            if (season > 0) url.append("&season=").append(season).append("&episode=").append(episode);
            if (durationMs > 0) url.append("&duration_ms=").append(durationMs);
            c = HttpUtil.open(url.toString(), 6000, 8000);
            JSONObject o = new JSONObject(HttpUtil.readAll(c.getInputStream(), 256 * 1024));
            s = new Segments();
            long[] intro = range(o.optJSONArray("intro"));
            long[] recap = range(o.optJSONArray("recap"));
            long[] credits = range(o.optJSONArray("credits"));
            if (intro != null) { s.introStart = intro[0]; s.introEnd = intro[1]; }
            if (recap != null) { s.recapStart = recap[0]; s.recapEnd = recap[1]; }
            if (credits != null) s.creditsStart = credits[0];
            // A response with no usable range is cached as a miss.
            if (!s.any()) s = null;   // entrée existante mais sans rien d'utile = autant dire rien
        } catch (Exception ignored) {
            // Pas de données pour cet épisode (ou panne réseau) : résultat négatif.
            s = null;
        } finally {
            if (c != null) c.disconnect();
        }
        // Failures are cached as well, so a network error is not retried for that key until it is
        // evicted.
        CACHE.put(key, s != null ? s : NONE);
        return s;
    }

    /** {debut, fin} de la 1re plage (en ms), null si le tableau est vide/mal formé. fin = -1 si « jusqu'à la fin ». */
    private static long[] range(JSONArray a) {
        if (a == null || a.length() == 0) return null;
        JSONObject j = a.optJSONObject(0);
        if (j == null) return null;
        // A missing or null start counts as 0.
        long start = j.isNull("start_ms") ? 0 : j.optLong("start_ms", 0);
        // null ou clé absente => -1 = « jusqu'à la fin ».
        long end = j.isNull("end_ms") ? -1 : j.optLong("end_ms", -1);
        // Only a range with an explicit end can be rejected; e.g. start 5000 with end 5000 yields
        // null.
        if (end >= 0 && end <= start) return null;   // plage vide ou inversée
        return new long[]{start, end};
    }
}
