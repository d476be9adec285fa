/*
 * Looks up a show on TVmaze by its cleaned title and collects a backdrop URL and per-episode still
 * URLs. series wraps fetch with an LRU cache keyed on normalized title plus year. Misses are
 * cached as a shared empty sentinel, so a repeat lookup skips the network.
 */
package com.brivetor.tv;

import android.util.LruCache;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls series art (backdrop and episode stills) from TVmaze.
 * No API key needed.
 */
final class ExtArt {

    private ExtArt() {}

    static final class Art {
        String backdrop;                                 // full-quality fanart
        /**
         * For example, season 2 episode 5 maps to key 2005.
         */
        final Map<Integer, String> episodes = new HashMap<>(); // s*1000+e -> still URL
    }

    /**
     * LruCache rejects null values, so this marker records a miss instead.
     */
    private static final Art NONE = new Art();          // sentinel: looked up, nothing found
    private static final LruCache<String, Art> CACHE = new LruCache<>(150);

    /** Blocking; call from a background thread. Returns null if nothing found. */
    static Art series(String title, String year) {
        String key = VodRepo.norm(title) + "|" + year;
        Art cached = CACHE.get(key);
        // Compares by identity, because any real Art is a separate instance.
        if (cached != null) return cached == NONE ? null : cached;
        Art a = fetch(title, year);
        CACHE.put(key, a == null ? NONE : a);
        return a;
    }

    private static Art fetch(String title, String year) {
        HttpURLConnection c = null;
        try {
            // Strip "(country)" tags and a trailing "- 2021" year before querying.
            String q = title.replaceAll("\\(.*?\\)", "").replaceAll("\\s*[-–]\\s*(19|20)\\d\\d\\s*$", "").trim();
            c = HttpUtil.open("https://api.tvmaze.com/singlesearch/shows?q="
                    + URLEncoder.encode(q, "UTF-8") + "&embed[]=images&embed[]=episodes", 6000, 10000);
            JSONObject o = new JSONObject(HttpUtil.readAll(c.getInputStream(), 4 << 20));

            String prem = o.optString("premiered", "");
            // The year check runs only for a four-digit year and a premiere date. For example, a
            // requested 2019 against a 2021 premiere differs by 2 and is rejected, while 2020
            // passes.
            if (year != null && year.length() == 4 && prem.length() >= 4
                    && Math.abs(Integer.parseInt(prem.substring(0, 4)) - Integer.parseInt(year)) > 1) {
                return null; // wrong show
            }
            JSONObject emb = o.optJSONObject("_embedded");
            if (emb == null) return null;

            Art art = new Art();
            JSONArray images = emb.optJSONArray("images");
            int best = 0;
            for (int i = 0; images != null && i < images.length(); i++) {
                JSONObject im = images.optJSONObject(i);
                if (im == null || !"background".equals(im.optString("type"))) continue;
                JSONObject orig = im.optJSONObject("resolutions") == null ? null
                        : im.optJSONObject("resolutions").optJSONObject("original");
                if (orig == null) continue;
                // Prefer the widest backdrop up to 2000px.
                int w = orig.optInt("width", 0);
                // The first background is always kept. After that, a width up to 2000 replaces it
                // if the kept one is wider than 2000, or if it is wider than the kept one. Widths
                // 2500, then 1280, then 1920 end on 1920.
                if (art.backdrop == null || (w <= 2000 && (best > 2000 || w > best))) {
                    art.backdrop = orig.optString("url", null);
                    best = w;
                }
            }
            JSONArray eps = emb.optJSONArray("episodes");
            for (int i = 0; eps != null && i < eps.length(); i++) {
                JSONObject e = eps.optJSONObject(i);
                if (e == null) continue;
                JSONObject img = e.optJSONObject("image");
                if (img == null) continue;
                // A missing season or number becomes 0, and a missing medium URL is stored as
                // null.
                art.episodes.put(e.optInt("season") * 1000 + e.optInt("number"),
                        img.optString("medium", null));
            }
            return art;
        } catch (Exception e) {
            // Network, parse and JSON errors all land here. series caches the null as a miss, so a
            // failed lookup is not retried until it is evicted.
            return null;      // enrichment is best-effort
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
