package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/** Source enregistrée (Xtream ou M3U), en JSON dans les préférences. */
final class ConfigStore {
    private ConfigStore() {}

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("source", Context.MODE_PRIVATE);
    }

    /** @return la source enregistrée, ou null s'il n'y en a pas. */
    static Config load(Context c) {
        String json = p(c).getString("config", null);
        if (json == null) return null;
        try { return Config.fromJson(json); } catch (JSONException e) { return null; }
    }

    static void save(Context c, Config cfg) { p(c).edit().putString("config", cfg.toJson()).commit(); }

    static void clear(Context c) { p(c).edit().remove("config").commit(); }
}
