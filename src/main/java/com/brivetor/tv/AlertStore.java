package com.brivetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Alertes de matchs persistantes.
 * - PSG : actives automatiquement ; l'utilisateur peut les couper (stockees).
 * - Autres : desactivees ; l'utilisateur peut les activer (stockees).
 * - Une alerte n'est declenchee qu'une fois (ensemble "notified").
 */
final class AlertStore {
    private AlertStore() {}

    /**
     * Stored under the application context so the stored sets do not depend on which activity
     * calls.
     */
    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences("iptv_alerts", Context.MODE_PRIVATE);
    }

    private static Set<String> get(Context c, String key) {
        // The set returned by SharedPreferences must not be modified, so a copy is made before
        // every change.
        return new HashSet<>(p(c).getStringSet(key, new HashSet<String>()));
    }

    private static void put(Context c, String key, Set<String> s) {
        p(c).edit().putStringSet(key, s).apply();
    }

    static boolean psgAuto(Context c) {
        return p(c).getBoolean("psg_auto", true);
    }

    static void setPsgAuto(Context c, boolean v) {
        p(c).edit().putBoolean("psg_auto", v).apply();
    }

    /** Etat final d'un match : alerte active ou non. */
    static boolean isAlerted(Context c, Match m) {
        // For PSG matches with auto on, "muted" holds opt-outs; otherwise "manual" holds opt-ins.
        if (m.psg && psgAuto(c)) return !get(c, "muted").contains(m.id);
        return get(c, "manual").contains(m.id);
    }

    /** Inverse l'alerte du match. Retourne le nouvel etat. */
    static boolean toggle(Context c, Match m) {
        // The toggled set follows the current psgAuto value, so switching psgAuto later can change
        // which stored set applies to a match.
        String key = (m.psg && psgAuto(c)) ? "muted" : "manual";
        Set<String> s = get(c, key);
        if (s.contains(m.id)) { s.remove(m.id); }
        else { s.add(m.id); }
        put(c, key, s);
        // Reinitialiser "notified" pour que l'alerte puisse re-sonner
        Set<String> n = get(c, "notified");
        if (n.remove(m.id)) put(c, "notified", n);
        // Re-read after saving so the returned state follows the same rule as isAlerted.
        return isAlerted(c, m);
    }

    static boolean wasNotified(Context c, Match m) {
        return get(c, "notified").contains(m.id);
    }

    static void markNotified(Context c, Match m) {
        Set<String> n = get(c, "notified");
        n.add(m.id);
        put(c, "notified", n);
    }
}
