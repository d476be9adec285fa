package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** Suivi du replay & de l'historique (positions de reprise + programmes vus), par poste. */
final class ReplayStore {
    private ReplayStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("iptv_replay", Context.MODE_PRIVATE);
    }

    /** Clé stable d'un programme : canal + début (à la minute). */
    private static String key(Channel ch, Programme p) {
        // The start time divided by 60000 drops seconds, so two start times within the same minute
        // give the same key; for example 3600000 ms and 3659999 ms both give 60.
        return FavoritesStore.keyOf(ch) + "@" + (p.start / 60000L);
    }

    /** Dernière position de lecture (ms), ou 0 si jamais commencé. */
    static long position(Context c, Channel ch, Programme p) {
        // A stored 0 and a missing key both read as 0, meaning the programme was never started.
        return prefs(c).getLong("pos:" + key(ch, p), 0);
    }

    static void setPosition(Context c, Channel ch, Programme p, long ms) {
        prefs(c).edit().putLong("pos:" + key(ch, p), ms).apply();
    }

    static boolean isSeen(Context c, Channel ch, Programme p) {
        return prefs(c).getBoolean("seen:" + key(ch, p), false);
    }

    static void setSeen(Context c, Channel ch, Programme p, boolean seen) {
        SharedPreferences.Editor e = prefs(c).edit();
        // Marking a programme as seen also removes its saved position, so it never resumes partway
        // through.
        if (seen) e.putBoolean("seen:" + key(ch, p), true).remove("pos:" + key(ch, p)); // visionné => pas de reprise
        else e.remove("seen:" + key(ch, p));
        e.apply();
    }
}
