package com.brivetor.tv;

import org.json.JSONException;
import org.json.JSONObject;

/** One catalog entry — movie or series — parsed once from the provider's metadata. */
final class VodItem {
    final boolean series;   // false = movie
    final String id;        // provider id
    final String name;      // display title
    final String norm;      // title matching key
    final String poster;    // may be null
    final String year;      // "2023", may be ""
    final String genre;     // provider list, may be ""
    final String ext;       // container extension; "mp4" by default
    final long added;       // unix seconds when the provider added it; 0 if unknown
    final String catId;     // provider category id
    final String tags;
    final float rating;     // 0 = none
    final String backdrop;  // large fanart URL; may be null
    final String plot;      // synopsis; may be null

    VodItem(boolean series, String id, String name, String poster, String year,
            String genre, String ext, long added, String catId, String tags,
            float rating, String backdrop, String plot) {
        this(series, id, name, poster, year, genre, ext, added, catId, tags,
                rating, backdrop, plot, null);
    }

    /** norm = precomputed title key; null recomputes it. */
    VodItem(boolean series, String id, String name, String poster, String year,
            String genre, String ext, long added, String catId, String tags,
            float rating, String backdrop, String plot, String norm) {
        this.series = series;
        this.id = id;
        this.name = name;
        this.poster = poster;
        this.year = year;
        this.genre = genre;
        this.ext = ext;
        this.added = added;
        this.catId = catId;
        this.tags = tags;
        this.rating = rating;
        this.backdrop = backdrop;
        this.plot = plot;
        this.norm = norm != null ? norm : VodRepo.norm(name);
    }

    /** Stable key for favorites/progress: series and movies never collide. */
    String key() { return (series ? "s" : "m") + id; }

    /** Provider-side add time, fresh for 14 days. */
    boolean isRecent() {
        return added > 0 && System.currentTimeMillis() / 1000 - added < 14L * 24 * 60 * 60;
    }

    /** Short-key JSON form, read back by fromJson. */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("s", series).put("id", id).put("n", name).put("p", poster)
                .put("y", year).put("g", genre).put("e", ext).put("a", added)
                .put("c", catId).put("t", tags).put("r", rating).put("b", backdrop)
                .put("pl", plot);
    }

    static VodItem fromJson(JSONObject o) {
        return new VodItem(o.optBoolean("s"), o.optString("id"), o.optString("n"),
                o.has("p") ? o.optString("p") : null,
                o.optString("y"), o.optString("g"), o.optString("e", "mp4"),
                o.optLong("a"), o.optString("c"), o.optString("t"),
                (float) o.optDouble("r", 0),
                o.has("b") ? o.optString("b") : null,
                o.has("pl") ? o.optString("pl") : null);
    }
}
