/*
 * Fetches the current temperature and weather code for one fixed location from the Open-Meteo
 * forecast API and turns them into a short text: a rounded temperature followed by a French label.
 * load returns the static cached text while it is under 30 minutes old. Otherwise it downloads on
 * Async.IO and delivers the result through Async.MAIN.
 */
package com.brivetor.tv;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Météo via Open-Meteo. */
final class WeatherRepo {
    /** Ville fixe dont la météo est affichée. */
    static final String CITY = "Le Blanc-Mesnil";

    private static final String URL =
            "https://api.open-meteo.com/v1/forecast?latitude=48.9386&longitude=2.4633"
            + "&current=temperature_2m,weather_code&timezone=Europe%2FParis";
    private static final long TTL_MS = 30 * 60 * 1000; // la météo bouge lentement

    private static String cached;
    private static long at;

    interface Callback { void onWeather(String text); }

    private WeatherRepo() {}

    static void load(final Callback cb) {
        // A fresh cache hit calls the callback at once on the calling thread, not through
        // Async.MAIN.
        if (cached != null && System.currentTimeMillis() - at < TTL_MS) {
            cb.onWeather(cached);
            return;
        }
        Async.IO.execute(new Runnable() { @Override public void run() {
            String result = null;
            try {
                HttpURLConnection c = HttpUtil.open(URL, 6000, 8000);
                try {
                    JSONObject cur = new JSONObject(HttpUtil.readAll(c.getInputStream(), 65536))
                            .getJSONObject("current");
                    // Math.round rounds halves upward, so 12.5 gives 13 and -0.5 gives 0.
                    long temp = Math.round(cur.getDouble("temperature_2m"));
                    result = temp + "°  " + label(cur.getInt("weather_code"));
                } finally { c.disconnect(); }
            } catch (Exception ignored) {}
            if (result != null) { cached = result; at = System.currentTimeMillis(); }
            // Any failure, whether network, HTTP or JSON, falls back to the last good text even if
            // it has expired. When nothing has ever succeeded the value is null, so callbacks must
            // accept null.
            final String out = result != null ? result : cached; // tout échoue -> ancienne valeur
            Async.MAIN.post(new Runnable() { @Override public void run() { cb.onWeather(out); } });
        }});
    }

    /** Code WMO -> libellé court. */
    private static String label(int c) {
        // Ranges are checked in order: 63 gives Pluie, 96 and 99 give Orage, and unlisted codes
        // such as 4 fall through to Variable.
        if (c == 0) return "Dégagé";
        if (c == 1 || c == 2) return "Peu nuageux";
        if (c == 3) return "Couvert";
        if (c == 45 || c == 48) return "Brouillard";
        if (c >= 51 && c <= 57) return "Bruine";
        if (c >= 61 && c <= 67) return "Pluie";
        if (c >= 71 && c <= 77) return "Neige";
        if (c >= 80 && c <= 82) return "Averses";
        if (c == 85 || c == 86) return "Averses de neige";
        if (c >= 95) return "Orage";
        return "Variable";
    }
}
