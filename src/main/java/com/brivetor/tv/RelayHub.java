package com.brivetor.tv;

import android.os.SystemClock;

import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;

import java.util.Locale;

/** Relais de flux live : le lecteur de la box écrit les octets TS dans un
 * anneau ; les téléphones associés les lisent en même temps et HlsLive les
 * remuxe en HLS. L'écriture a lieu dès que le partage est activé, avant toute
 * demande d'un téléphone. */
final class RelayHub {
    /**
     * An MPEG-TS packet is 188 bytes; reader positions are kept on multiples of it.
     */
    private static final int TS = 188;
    /**
     * The 14 MiB ring is allocated only on the first begin while sharing is on, and is freed when
     * sharing is turned off.
     */
    private static final int CAP = 14 << 20;              // 14 Mo
    private static final int START_BACK = 3 << 20;       // 3 Mo
    // Avance ajoutée à la position estimée du lecteur hôte quand un téléphone
    // ouvre un curseur.
    private static final long GUEST_LEAD_MS = 1500;
    private static final Object LOCK = new Object();
    private static volatile boolean enabled;

    private static byte[] buf;
    private static long written;     // octets cumulés (position du prochain write)
    /**
     * Readers keep the gen they opened with; any change makes read return -1, so a reader never
     * mixes two sessions.
     */
    private static int gen;          // incrémenté à chaque session (begin/end)
    private static boolean live;
    private static String channel = "";
    // Position courante du lecteur HÔTE (ms) + instant (elapsedRealtime) du
    // relevé : un téléphone démarre le HLS là où la TÉLÉ regarde maintenant,
    // en corrigeant le décalage de sa requête avec le temps écoulé depuis.
    private static volatile long hostPosMs;
    private static volatile long hostPosAt;

    private RelayHub() {}

    static void setEnabled(boolean on) {
        synchronized (LOCK) {
            enabled = on;
            if (!on) {
                buf = null;
                live = false;
                // Bumping gen and waking waiters makes blocked readers return -1 once the buffer
                // is gone.
                gen++;
                LOCK.notifyAll();
            }
        }
    }

    static boolean enabled() {
        return enabled;
    }

    /** Début d'écriture (à la fourniture du flux). */
    static void begin(String channelName) {
        // This check is outside the lock and only skips the work; setEnabled(false) after it still
        // clears live later.
        if (!enabled) return;
        synchronized (LOCK) {
            if (buf == null) buf = new byte[CAP];
            gen++;
            // Resetting written restarts the ring at position 0 for the new session; old readers
            // are cut off by the gen change.
            written = 0;
            hostPosAt = 0;
            live = true;
            channel = channelName != null ? channelName : "";
            HlsLive.reset(gen);
            LOCK.notifyAll();
        }
    }

    /** Fin d'écriture : réveille les lectures en attente pour qu'elles voient
     * le changement de session. */
    static void end() {
        synchronized (LOCK) {
            if (!live) return;
            live = false;
            gen++;
            HlsLive.reset(gen);
            LOCK.notifyAll();
        }
    }

    /** Écriture depuis le thread lecteur : n'attend jamais les téléphones. */
    static void append(byte[] b, int off, int len) {
        synchronized (LOCK) {
            if (!live || buf == null || len <= 0) return;
            int src = off;
            int remaining = len;
            while (remaining > 0) {
                // written counts every byte ever written; modulo CAP gives the slot, and a write
                // that crosses the end of the ring is split in two copies.
                int at = (int) (written % CAP);
                int n = Math.min(remaining, CAP - at);
                System.arraycopy(b, src, buf, at, n);
                written += n;
                src += n;
                remaining -= n;
            }
            LOCK.notifyAll();
        }
        // Alimente le muxer HLS dédié.
        HlsLive.feed(b, off, len);
    }

    /** État pour /status côté invité. */
    static final class Status {
        boolean live;
        int gen;
        String channel;
    }

    static Status status() {
        synchronized (LOCK) {
            Status s = new Status();
            s.live = live;
            s.gen = gen;
            s.channel = channel;
            return s;
        }
    }

    /** Curseur de lecture d'un téléphone dans l'anneau. */
    static final class Reader {
        int gen = -1;
        long pos;          // prochain octet à lire (aligné TS)
    }

    /** Ouvre un curseur à la position de la TÉLÉ (position du lecteur HÔTE,
     * corrigée du temps écoulé depuis) ; repli : START_BACK octets avant le
     * plus récent. */
    static Reader open() {
        synchronized (LOCK) {
            if (!live) return null;
            Reader r = new Reader();
            r.gen = gen;
            // Default start is 3 MiB behind the newest byte; it can go negative early in a session
            // and is clamped below.
            long p = written - START_BACK;
            if (hostPosAt > 0) {
                long sincePos = SystemClock.elapsedRealtime() - hostPosAt;
                // Example: position 10000 ms read 500 ms ago gives a target of 10000 + 500 + 1500
                // = 12000 ms.
                long target = hostPosMs + sincePos + GUEST_LEAD_MS;
                // Position de l'image clé pour target ; négative si inconnue.
                long k = HlsLive.keyframeAt(target);
                if (k >= 0) p = k;
            }
            // The lower bound keeps a 1 MiB margin above the oldest byte, so the start is not
            // overwritten right after opening.
            long lo = Math.max(0, written - CAP + (1 << 20)); // marge 1 Mo
            p = Math.max(lo, Math.min(p, written));
            // Rounding down to a multiple of 188 keeps the cursor on a packet boundary.
            r.pos = p - (p % TS);
            return r;
        }
    }

    /** Position courante du lecteur hôte ; négative pour l'oublier. */
    static void setHostPosition(long ms) {
        hostPosMs = ms;
        // A timestamp of 0 means no position, which open() tests with hostPosAt > 0.
        hostPosAt = ms >= 0 ? SystemClock.elapsedRealtime() : 0;
    }

    /** Lecture bloquante (timeout 3 s) à la position du curseur ; renvoie le
     * nombre d'octets copiés, 0 au timeout, -1 si la session a changé/fini. */
    static int read(Reader r, byte[] out) throws InterruptedException {
        synchronized (LOCK) {
            if (!live || r.gen != gen) return -1;
            if (r.pos >= written) {
                // wait releases LOCK, so the session can change meanwhile; gen and live are
                // checked again after waking.
                LOCK.wait(3000);
                if (!live || r.gen != gen) return -1;
                if (r.pos >= written) return 0;
            }
            // Trop en retard (plus de CAP - 1 Mo derrière, seuil sous CAP pour
            // que les octets visés ne soient pas encore écrasés) → resync sur
            // une frontière TS.
            if (written - r.pos > CAP - (1 << 20)) {
                long lo = written - START_BACK;
                r.pos = lo - (lo % TS);
            }
            int at = (int) (r.pos % CAP);
            // The copy stops at the end of the ring; the caller gets the wrapped part on its next
            // read.
            int n = (int) Math.min(out.length, Math.min(written - r.pos, CAP - at));
            System.arraycopy(buf, at, out, 0, n);
            r.pos += n;
            return n;
        }
    }

    /** DataSink Media3 : ne tient que les écritures vers un .ts (Live) ; les
     * autres chemins sont ignorés. */
    static final class Sink implements DataSink {
        private boolean on;

        @Override
        public void open(DataSpec d) {
            String path = d.uri.getPath();
            // The decision is fixed at open; turning sharing on during a stream takes effect from
            // the next opened .ts segment.
            on = RelayHub.enabled && path != null
                    && path.toLowerCase(Locale.ROOT).endsWith(".ts");
        }

        @Override
        public void write(byte[] b, int off, int len) {
            if (on) RelayHub.append(b, off, len);
        }

        @Override
        public void close() {
            on = false;
        }
    }
}
