package com.brivetor.tv;

import android.os.SystemClock;

/** Côté hôte : la box est-elle regardée à distance par un invité, et l'écran qui zappe pour elle. */
final class RelayTuner {
    private RelayTuner() {}

    /** L'écran Live ouvert : un invité qui change de chaîne le fait zapper. */
    interface ScreenZap { void zap(Channel ch); }

    static volatile ScreenZap screen;

    /** Dernière lecture d'un invité (elapsedRealtime). */
    private static volatile long lastRead = -1;

    /** Un invité lit le flux de la box (lecture il y a moins de 5 s). */
    static boolean active() {
        return lastRead >= 0 && SystemClock.elapsedRealtime() - lastRead < 5000;
    }

    /** Appelé par RelayService à chaque envoi au flux d'un invité. */
    static void guestRead() { lastRead = SystemClock.elapsedRealtime(); }
}
