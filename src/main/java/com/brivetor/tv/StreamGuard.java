package com.brivetor.tv;

import android.content.Context;
import android.os.SystemClock;

/**
 * Un seul flux à la fois : la plupart des abonnements n'acceptent qu'une connexion. Le nouvel
 * écran reprend la place en faisant libérer le lecteur de l'ancien, puis attend que le serveur ait
 * vu la connexion fermée.
 */
final class StreamGuard {
    private StreamGuard() {}

    /** Délai laissé au serveur après la fermeture d'un flux. */
    private static final long GAP_MS = 600;

    private static Context holder;
    private static Runnable preempt;
    private static long releasedAt = -GAP_MS;

    /** @return le délai à attendre avant d'ouvrir le flux (0 = tout de suite). Thread principal. */
    static long acquire(Context c, Runnable onPreempt) {
        if (holder != null && holder != c) {
            Runnable r = preempt;
            holder = null;
            preempt = null;
            if (r != null) r.run();
        }
        holder = c;
        preempt = onPreempt;
        long left = releasedAt + GAP_MS - SystemClock.elapsedRealtime();
        return left > 0 ? left : 0;
    }

    /** Rend la place ; hadPlayer = un lecteur a vraiment été fermé. */
    static void release(Context c, boolean hadPlayer) {
        if (hadPlayer) releasedAt = SystemClock.elapsedRealtime();
        if (holder == c) { holder = null; preempt = null; }
    }
}
