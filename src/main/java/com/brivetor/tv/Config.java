package com.brivetor.tv;

import org.json.JSONException;
import org.json.JSONObject;

/** Source de streams : Xtream Codes API OU lien M3U. */
final class Config {
    static final int XTREAM = 0;
    static final int M3U = 1;

    int type = XTREAM;
    // Xtream
    String server = "";   // ex http://exemple.com:8080
    String user = "";
    String pass = "";
    // M3U
    String m3uUrl = "";
    String epgUrl = "";   // XMLTV (mode M3U), optionnel

    /** Base Xtream normalisée : avec schéma, sans slash final, sans suffixe
     *  /player_api.php, /panel_api.php ou /c. */
    String xtreamBase() {
        String s = server.trim();
        if (!s.contains("://")) s = "http://" + s;
        // Retire les suffixes API collés par erreur.
        s = stripTail(s, "/player_api.php");
        s = stripTail(s, "/panel_api.php");
        // Only one of each suffix is removed, in this order, e.g. "x/c/player_api.php/" becomes
        // "x".
        s = stripTail(s, "/c");
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private static String stripTail(String s, String tail) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.endsWith(tail) ? s.substring(0, s.length() - tail.length()) : s;
    }

    String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("type", type);
            o.put("server", server);
            o.put("user", user);
            o.put("pass", pass);
            o.put("m3u", m3uUrl);
            o.put("epg", epgUrl);
            return o.toString();
        } catch (JSONException e) {
            // put only throws for non-finite numbers, and only ints and strings are stored here,
            // so this should not happen in practice.
            throw new IllegalStateException(e);
        }
    }

    static Config fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Config c = new Config();
        // Missing fields fall back to empty strings, so older saved JSON still loads.
        c.type = o.optInt("type", XTREAM); // config sans "type" = Xtream
        c.server = o.optString("server", "");
        c.user = o.optString("user", "");
        c.pass = o.optString("pass", "");
        c.m3uUrl = o.optString("m3u", "");
        c.epgUrl = o.optString("epg", "");
        return c;
    }
}
