package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** On-device VOD state: resume positions (all movies + every episode) and Recently Watched,
 *  scoped to the current account. */
final class VodStore {

    private VodStore() {}

    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences("iptv_vod", Context.MODE_PRIVATE);
    }

    /** All VOD state is kept per account. */
    private static String scope() { return FavoritesStore.accountTag() + ":"; }

    /** Persist the resume position of any VOD item; near the end counts as seen. */
    static void save(Context c, String key, long pos, long dur) {
        save(c, key, pos, dur, false);
    }

    /** Episodes count as finished in their last minute or past 95 %; movies in their last
     *  3 min (or 6 %) or past 94 %. Either way only once past the half. */
    static void save(Context c, String key, long pos, long dur, boolean episode) {
        if (dur <= 0) return;
        boolean credits = episode
                ? dur - pos < 60_000 || pos > dur * 95 / 100
                : dur - pos < Math.max(180_000, dur * 6 / 100) || pos > dur * 94 / 100;
        if (credits && pos > dur / 2) markSeen(c, key);      // past the half: watched, not skipped
        else if (pos > 15_000)
            p(c).edit().putLong("pos:" + scope() + key, pos).putLong("dur:" + scope() + key, dur)
                    .remove("seen:" + scope() + key).apply();
    }

    /** Mark as watched and drop any resume point. */
    static void markSeen(Context c, String key) {
        p(c).edit().putBoolean("seen:" + scope() + key, true)
                .remove("pos:" + scope() + key).remove("dur:" + scope() + key).apply();
    }

    /** Intro range [start, end] recorded per series; null when unknown. */
    static long[] intro(Context c, String seriesId) {
        if (seriesId == null) return null;
        long s = p(c).getLong("intro_s:" + scope() + seriesId, -1);
        long e = p(c).getLong("intro_e:" + scope() + seriesId, -1);
        return s >= 0 && e > s ? new long[]{s, e} : null;
    }

    static void setIntro(Context c, String seriesId, long start, long end) {
        if (seriesId == null || end - start < 15_000 || end - start > 240_000) return;
        p(c).edit().putLong("intro_s:" + scope() + seriesId, start)
                .putLong("intro_e:" + scope() + seriesId, end).apply();
    }

    static long position(Context c, String key) {
        return p(c).getLong("pos:" + scope() + key, 0);
    }

    /** Progress 0..1 for the cover bar; 1 when seen. */
    static float progress(Context c, String key) {
        if (p(c).getBoolean("seen:" + scope() + key, false)) return 1f;   // complete bar
        long pos = p(c).getLong("pos:" + scope() + key, 0);
        long dur = p(c).getLong("dur:" + scope() + key, 0);
        return pos > 0 && dur > 0 ? Math.min(1f, pos / (float) dur) : 0f;
    }

    static boolean isSeen(Context c, String key) {
        return p(c).getBoolean("seen:" + scope() + key, false);
    }

    // ---- Recently watched (most-recent-first, capped) ----

    static void addRecent(Context c, VodItem it) {
        try {
            JSONArray old = new JSONArray(p(c).getString("recent:" + scope(), "[]"));
            JSONArray out = new JSONArray().put(it.toJson());
            for (int i = 0; i < old.length() && out.length() < 60; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && (o.optBoolean("s") != it.series
                        || !it.id.equals(o.optString("id")))) out.put(o);
            }
            p(c).edit().putString("recent:" + scope(), out.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /** Every recently watched item, most recent first. */
    static List<VodItem> history(Context c) {
        List<VodItem> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(c).getString("recent:" + scope(), "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(VodItem.fromJson(o));
            }
        } catch (JSONException ignored) {}
        return out;
    }

    // ---- Explicit likes ----
    // v: +1 liked / -1 disliked. Mirrored in a list (capped 200), most recent first.

    static int like(Context c, VodItem it) {
        return p(c).getInt("like:" + scope() + it.key(), 0);
    }

    static void setLike(Context c, VodItem it, int v) {
        SharedPreferences.Editor e = p(c).edit();
        if (v == 0) e.remove("like:" + scope() + it.key());
        else e.putInt("like:" + scope() + it.key(), v);
        try {
            JSONArray old = new JSONArray(p(c).getString("likes:" + scope(), "[]"));
            JSONArray out = new JSONArray();
            if (v != 0)
                out.put(it.toJson().put("v", v).put("ts", System.currentTimeMillis()));
            for (int i = 0; i < old.length() && out.length() < 200; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && (o.optBoolean("s") != it.series
                        || !it.id.equals(o.optString("id")))) out.put(o);
            }
            e.putString("likes:" + scope(), out.toString());
        } catch (JSONException ignored) {}
        e.apply();
    }

    /** [VodItem, v, ts], most recent first. */
    static List<Object[]> likes(Context c) {
        List<Object[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(c).getString("likes:" + scope(), "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(new Object[]{VodItem.fromJson(o),
                        o.optInt("v"), o.optLong("ts")});
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /** Hash over likes, history and history progress: changes whenever the taste input does. */
    static String tasteSignature(Context c) {
        StringBuilder sb = new StringBuilder(p(c).getString("likes:" + scope(), ""));
        sb.append(p(c).getString("recent:" + scope(), ""));
        for (VodItem it : history(c)) sb.append(progress(c, it.key()));
        return String.valueOf(sb.toString().hashCode());
    }

    static List<VodItem> recent(Context c) {
        List<VodItem> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(c).getString("recent:" + scope(), "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {    // keep only items with something to resume
                    VodItem it = VodItem.fromJson(o);
                    if (it.series ? lastEpisode(c, it.id) != null
                            : position(c, it.key()) > 0) out.add(it);
                }
            }
        } catch (JSONException ignored) {}
        return out;
    }

    // ---- Last watched episode per series ----
    // Format: "season|episodeNum|episodeId"

    static String lastEpisode(Context c, String seriesId) {
        return p(c).getString("last:" + scope() + seriesId, null);
    }

    static void setLastEpisode(Context c, String seriesId, int season, int episode, String epId) {
        p(c).edit().putString("last:" + scope() + seriesId, season + "|" + episode + "|" + epId).apply();
    }
}
