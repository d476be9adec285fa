/*
 * Fetches artwork and related titles from TMDB with a user-supplied API key. findId resolves a
 * title to an id by search; logo uses that id, or one passed in, to pick a logo image;
 * recommendations lists related titles. All three go through get, which returns null on any
 * failure, so they yield null or an empty list instead of throwing. Each call blocks on the
 * network.
 */
package com.brivetor.tv;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Art et recommandations TMDB (clé API de l'utilisateur). Appels bloquants, hors thread UI. */
final class TmdbArt {
    private TmdbArt() {}

    private static final String API = "https://api.themoviedb.org/3/";
    private static final String IMG = "https://image.tmdb.org/t/p/w500";

    /** URL du logo (titre détouré) du titre, en français de préférence ; null si aucun. */
    static String logo(String key, VodItem it, String tmdbId) {
        if (key == null || key.isEmpty()) return null;
        // A known id skips the search; otherwise this costs a search request before the images
        // request.
        String id = tmdbId != null && !tmdbId.isEmpty() ? tmdbId : findId(key, it);
        if (id == null) return null;
        JSONObject o = get(API + kind(it.series) + "/" + id + "/images?api_key=" + SourceLoader.enc(key)
                + "&include_image_language=fr,en,null");
        JSONArray logos = o == null ? null : o.optJSONArray("logos");
        if (logos == null) return null;
        String best = null;
        // Starts above every real rank (0 to 2), so the first logo with a file path is always
        // taken.
        int bestRank = 9;
        for (int i = 0; i < logos.length(); i++) {
            JSONObject l = logos.optJSONObject(i);
            if (l == null || l.optString("file_path", "").isEmpty()) continue;
            String lang = l.optString("iso_639_1", "");
            // French ranks 0, English 1, and anything else, including logos with no language,
            // ranks 2.
            int rank = "fr".equals(lang) ? 0 : "en".equals(lang) ? 1 : 2;
            // A strict < keeps the first logo of the best language, so logos in en, fr, fr order
            // give the first fr one.
            if (rank < bestRank) { bestRank = rank; best = IMG + l.optString("file_path"); }
        }
        return best;
    }

    /** Id TMDB du titre, cherché par titre et année ; null si introuvable. */
    static String findId(String key, VodItem it) {
        if (key == null || key.isEmpty()) return null;
        // Strips a two- or three-capital prefix and any "(yyyy)": "FR - Dune (2021)" becomes
        // "Dune".
        String q = it.name.replaceFirst("^\\s*[A-Z]{2,3}\\s*[-|:]\\s*", "").replaceAll("\\(\\d{4}\\)", "").trim();
        String url = API + "search/" + kind(it.series) + "?api_key=" + SourceLoader.enc(key)
                + "&language=fr-FR&query=" + SourceLoader.enc(q);
        // The year filter is added only for exactly four digits; series and films use different
        // parameter names.
        if (it.year != null && it.year.matches("\\d{4}"))
            url += (it.series ? "&first_air_date_year=" : "&year=") + it.year;
        JSONObject o = get(url);
        JSONArray res = o == null ? null : o.optJSONArray("results");
        if (res == null || res.length() == 0) return null;
        // Only the first search hit is used; a missing or zero id gives null.
        long id = res.optJSONObject(0).optLong("id", 0);
        return id > 0 ? String.valueOf(id) : null;
    }

    /** Titres recommandés : {titre, titre original, année} ; jamais null. */
    static List<String[]> recommendations(String key, boolean series, String tmdbId) {
        List<String[]> out = new ArrayList<>();
        // Without a key or an id no request is made.
        if (key == null || key.isEmpty() || tmdbId == null) return out;
        JSONObject o = get(API + kind(series) + "/" + tmdbId + "/recommendations?api_key="
                + SourceLoader.enc(key) + "&language=fr-FR");
        JSONArray res = o == null ? null : o.optJSONArray("results");
        if (res == null) return out;
        for (int i = 0; i < res.length(); i++) {
            JSONObject r = res.optJSONObject(i);
            if (r == null) continue;
            String date = r.optString(series ? "first_air_date" : "release_date", "");
            out.add(new String[]{r.optString(series ? "name" : "title", ""),
                    r.optString(series ? "original_name" : "original_title", ""),
                    date.length() >= 4 ? date.substring(0, 4) : ""});
        }
        return out;
    }

    private static String kind(boolean series) { return series ? "tv" : "movie"; }

    /**
     * Any exception, including a JSON parse error, yields null. Timeouts are 6 s to connect and 10
     * s to read, and the body is capped at 2 << 20 = 2 MiB.
     */
    private static JSONObject get(String url) {
        HttpURLConnection c = null;
        try {
            c = HttpUtil.open(url, 6000, 10000);
            return new JSONObject(HttpUtil.readAll(c.getInputStream(), 2 << 20));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
