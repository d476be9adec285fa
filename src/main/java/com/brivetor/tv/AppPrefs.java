package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences d'application diverses (derniere chaine, etc.). */
final class AppPrefs {
    private AppPrefs() {}

    static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE);
    }

    static String lastChannel(Context c) {
        return p(c).getString("last_channel", null);
    }

    static void setLastChannel(Context c, String key) {
        p(c).edit().putString("last_channel", key).apply();
    }

    // ---- Parametres utilisateur ----

    /** Theme choisi ("dark" par defaut). */
    static String theme(Context c) { return p(c).getString("theme", Skin.DARK); }
    /**
     * commit writes synchronously so the theme is on disk before any immediate recreate reads it.
     */
    static void setTheme(Context c, String v) { p(c).edit().putString("theme", v).commit(); }

    /** Sons de navigation (off par defaut). */
    static boolean navSounds(Context c) { return p(c).getBoolean("nav_sounds", false); }
    static void setNavSounds(Context c, boolean v) { p(c).edit().putBoolean("nav_sounds", v).apply(); }

    /** Son de bienvenue (off par defaut). */
    static boolean welcomeSound(Context c) { return p(c).getBoolean("welcome_sound", false); }
    static void setWelcomeSound(Context c, boolean v) { p(c).edit().putBoolean("welcome_sound", v).apply(); }

    /** Animation de focus (on par defaut). */
    static boolean focusAnim(Context c) { return p(c).getBoolean("focus_anim", true); }
    static void setFocusAnim(Context c, boolean v) { p(c).edit().putBoolean("focus_anim", v).apply(); }

    /** Indicateur reseau (on par defaut). */
    static boolean netIndicator(Context c) { return p(c).getBoolean("net_indicator", true); }
    static void setNetIndicator(Context c, boolean v) { p(c).edit().putBoolean("net_indicator", v).apply(); }

    /** Surveillance de fond du serveur (on par defaut). */
    static boolean serverMonitor(Context c) { return p(c).getBoolean("server_monitor", true); }
    static void setServerMonitor(Context c, boolean v) { p(c).edit().putBoolean("server_monitor", v).apply(); }

    /** Derniere verification d'expiration d'abonnement (ms). */
    static long lastExpiryCheck(Context c) { return p(c).getLong("exp_check", 0L); }
    static void setLastExpiryCheck(Context c, long v) { p(c).edit().putLong("exp_check", v).apply(); }

    /** Couleur d'accent ("default" par defaut). */
    static String accent(Context c) { return p(c).getString("accent", "default"); }
    /**
     * Written synchronously for the same reason as the theme.
     */
    static void setAccent(Context c, String v) { p(c).edit().putString("accent", v).commit(); }

    /** Duree d'affichage de la cartouche (secondes). */
    static int overlaySeconds(Context c) { return p(c).getInt("overlay_s", 4); }
    static void setOverlaySeconds(Context c, int v) { p(c).edit().putInt("overlay_s", v).apply(); }
    /**
     * Multiplied as long, so large second counts cannot overflow int.
     */
    static long overlayMs(Context c) { return overlaySeconds(c) * 1000L; }

    /** Apercu video VOD (on par defaut). */
    static boolean vodPreview(Context c) { return p(c).getBoolean("vod_preview", true); }
    static void setVodPreview(Context c, boolean v) { p(c).edit().putBoolean("vod_preview", v).apply(); }

    /** Cle API TMDB : valeur personnalisee, sinon cle par defaut de l'app. */
    static String tmdbKey(Context c) {
        String k = p(c).getString("tmdb_key", "");
        // An empty stored value, including one set by clearing the field, falls back to the
        // built-in key.
        return k.isEmpty() ? "YOUR_TMDB_API_KEY" : k;
    }
    static void setTmdbKey(Context c, String v) {
        // Null is stored as empty and input is trimmed, so a blank entry restores the default key.
        p(c).edit().putString("tmdb_key", v == null ? "" : v.trim()).apply();
    }

    /** Apercu video dans l'accueil (on par defaut). */
    static boolean homePreview(Context c) { return p(c).getBoolean("home_preview", true); }
    static void setHomePreview(Context c, boolean v) { p(c).edit().putBoolean("home_preview", v).apply(); }
}
