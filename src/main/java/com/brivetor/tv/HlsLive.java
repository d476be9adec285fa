package com.brivetor.tv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Locale;

/** Remuxe en direct un flux MPEG-TS en HLS live : les segments sont coupés aux keyframes (RAI)
 *  de la vidéo, préfixés par PAT/PMT, et seule une fenêtre glissante de KEEP segments est gardée.
 *  "#EXTINF" est la durée de chaque tranche, mesurée sur les PTS de la vidéo (repli sur l'horloge). */
final class HlsLive {
    /**
     * Target segment length in seconds; a segment is only closed at an allowed cut point once its
     * measured duration reaches this, so real segments run from 4 s up to the next keyframe.
     */
    private static final double TARGET_S = 4.0;
    private static final int KEEP = 6;
    /**
     * 12 << 20 is 12 MiB; once a segment passes it, it is closed with a wall-clock duration of at
     * least 1 s and no new one opens until the next allowed cut.
     */
    private static final int MAX_SEG = 12 << 20;   // plafond de sécurité : coupe de force un segment hors-norme (TS sans keyframe)
    /** Taille de l'index circulaire des keyframes (media-time ms → offset source). */
    private static final int KF = 600;

    static final class Seg { final long seq; final double dur; final byte[] data;
        Seg(long s, double d, byte[] b) { seq = s; dur = d; data = b; } }

    private static final Object LOCK = new Object();
    /**
     * Holds at most KEEP closed segments, oldest first; every access happens under LOCK.
     */
    private static final ArrayDeque<Seg> segs = new ArrayDeque<>();
    private static long nextSeq = 0;
    private static int gen = 0;                    // change à chaque nouvelle lecture (reset du contenu)
    /**
     * Circular buffers: slot i % KF holds entry i, so only the last KF keyframes stay reachable.
     */
    private static final long[] kfMs = new long[KF], kfPos = new long[KF];
    private static int kfN = 0;                    // index circulaire des keyframes (media-time ms → offset source)
    /**
     * PTS of the first indexed keyframe; media times in kfMs are relative to it, in ms (90 kHz
     * ticks / 90).
     */
    private static long kfBase = -1;
    private static long fed = 0;                   // octets reçus depuis le dernier reset
    private static final byte[] carry = new byte[188];
    private static int carryLen = 0;
    private static long pktPos = 0;                // offset source du paquet en cours (keyframe index)
    private static int pmtPid = -1, videoPid = -1;
    private static byte[] pat, pmt;                // en-têtes répétés au début de chaque segment
    private static ByteArrayOutputStream cur;      // segment en cours (octets TS recopiés)
    private static long curStartPts = -1, curStartWall = 0;

    private HlsLive() {}

    /** Offset source du dernier keyframe dont le media-time est ≤ mediaMs. -1 = aucun. */
    static long keyframeAt(long mediaMs) {
        synchronized (LOCK) {
            long best = -1;
            // Walks the live window oldest to newest; after wrap-around this starts at kfN - KF,
            // e.g. kfN = 650 reads entries 50..649.
            for (int i = Math.max(0, kfN - KF); i < kfN; i++) {
                long ms = kfMs[i % KF];
                // Garde défensive : on ignore les media-times hors de [-5 s, 6 h].
                if (ms < -5000 || ms > 6L * 3600_000L) continue;
                // Entries are in feed order, so the scan stops at the first keyframe past mediaMs
                // and keeps the one before it.
                if (ms > mediaMs) break;
                best = kfPos[i % KF];
            }
            return best;
        }
    }

    /** Nouvelle lecture : repart de zéro. */
    static void reset(int newGen) {
        synchronized (LOCK) {
            // New segments keep numbering from nextSeq, which is never reset, so segment URLs from
            // an earlier reading cannot match new data.
            gen = newGen;
            segs.clear();
            kfN = 0; kfBase = -1;
            fed = 0; carryLen = 0;
            pmtPid = -1; videoPid = -1; pat = null; pmt = null;
            // Le segment en cours est jeté, pas fermé.
            cur = null; curStartPts = -1; seenRai = false; pusiWithoutRai = 0;
            // Wakes playlist() waiters so they re-check gen against afterGen.
            LOCK.notifyAll();
        }
    }

    /** Gen active (consommateur de segments). */
    static int gen() { synchronized (LOCK) { return gen; } }

    /** Nourrit le flux source (octets MPEG-TS). */
    static void feed(byte[] b, int off, int len) {
        synchronized (LOCK) {
            // base0 is the stream offset of b[off], used to turn array indices into absolute
            // source offsets for the keyframe index.
            int start = off; long base0 = fed;
            fed += len;
            while (len > 0) {
                // Whole packets are parsed in place only when nothing is carried over; a partial
                // packet from the previous call is first completed in carry.
                if (carryLen <= 0 && len >= 188) {
                    // Path rapide : parse depuis le buffer réseau directement (pas de copie carry).
                    // Resync : si la synchro est perdue (b[off] != 0x47), avance octet par octet.
                    if (b[off] != 0x47) { off++; len--; continue; }
                    // Absolute offset of this packet since the last reset.
                    pktPos = off - start + base0;
                    packet(b, off);
                    off += 188; len -= 188;
                    continue;
                }
                int n = Math.min(188 - carryLen, len);
                System.arraycopy(b, off, carry, carryLen, n);
                carryLen += n; off += n; len -= n;
                // The packet ended at off, so it began 188 bytes earlier in the source.
                if (carryLen == 188) { pktPos = off - start + base0 - 188; packet(carry, 0); carryLen = 0; }
            }
        }
    }

    private static void packet(byte[] p, int o) {
        if (p[o] != 0x47) return;                  // synchro perdue : on jette le paquet
        // 13-bit PID from the low 5 bits of byte 1 and all of byte 2.
        int pid  = ((p[o + 1] & 0x1F) << 8) | (p[o + 2] & 0xFF);
        boolean pusi = (p[o + 1] & 0x40) != 0;
        int afc = (p[o + 3] >> 4) & 3;
        // Adaptation field present (afc bit 2): skip its length byte plus its declared length. A
        // bogus length can point the payload past the packet.
        int payload = o + 4 + ((afc & 2) != 0 ? (p[o + 4] & 0xFF) + 1 : 0);
        if (pid == 0 && pusi && (afc & 1) != 0) parsePat(p, o, payload);
        else if (pid == pmtPid && pusi && (afc & 1) != 0) parsePmt(p, o, payload);
        // Anything other than the start of a video PES, or anything before both PAT and PMT are
        // known, is just copied into the open segment.
        if (pid != videoPid || !pusi || pat == null || pmt == null) {
            if (cur != null) { cur.write(p, o, 188); if (cur.size() > MAX_SEG) { closeSeg(Math.max(1, (System.currentTimeMillis() - curStartWall) / 1000.0)); cur = null; } }
            return;
        }
        // PES vidéo qui démarre : un keyframe est une frontière de segment possible.
        boolean rai = (afc & 2) != 0 && (p[o + 4] & 0xFF) > 0 && (p[o + 5] & 0x40) != 0;
        if (rai) {
            seenRai = true;
            long kp = pts(p, o, payload);
            if (kp >= 0) {
                if (kfBase < 0) kfBase = kp;
                // PTS ticks are 90 kHz, so dividing by 90 gives ms; e.g. 180000 ticks after kfBase
                // is 2000 ms.
                kfMs[kfN % KF] = (kp - kfBase) / 90; kfPos[kfN % KF] = pktPos; kfN++;
            }
        } else if (!seenRai) {
            // Aucun RAI vu jusqu'ici : on compte les débuts de PES vidéo pour un repli de coupe.
            pusiWithoutRai++;
        }
        // Fallback for streams that never flag RAI: after more than 150 video PES starts, every
        // PES start is a possible cut.
        boolean cutOk = rai || (!seenRai && pusiWithoutRai > 150);
        long pts = pts(p, o, payload);
        if (cur == null) {
            // Un segment ne s'ouvre que sur une frontière admise.
            if (cutOk) startSeg(pts);
        } else if (cutOk) {
            double d = duration(pts);
            // Below TARGET_S the current segment just keeps growing past this boundary.
            if (d >= TARGET_S) { closeSeg(d); startSeg(pts); }
        }
        if (cur != null) {
            cur.write(p, o, 188);   // le paquet démarrant le PES est recopié DANS le nouveau segment (il est après la frontière)
            if (cur.size() > MAX_SEG) { closeSeg(Math.max(1, (System.currentTimeMillis() - curStartWall) / 1000.0)); cur = null; }
        }
    }

    private static double duration(long pts) {
        if (pts >= 0 && curStartPts >= 0) {
            // PTS difference in seconds; e.g. 360000 ticks is 4.0 s.
            double d = (pts - curStartPts) / 90000.0;
            // Outside (0, 30) s the difference is rejected and the segment's wall-clock age is
            // used instead.
            if (d > 0 && d < 30) return d;              // garde : PTS aberrant (wrap 33 bits) => repli horloge
        }
        return (System.currentTimeMillis() - curStartWall) / 1000.0;
    }

    private static void startSeg(long pts) {
        // Every segment begins with the cached PAT and PMT so it can be decoded on its own.
        cur = new ByteArrayOutputStream(4 << 20);
        cur.write(pat, 0, 188); cur.write(pmt, 0, 188);
        curStartPts = pts; curStartWall = System.currentTimeMillis();
    }

    private static boolean seenRai = false;        // au moins un keyframe vu => mode « propre »
    private static int pusiWithoutRai = 0;         // débuts de PES vidéo vus sans aucun RAI (repli)

    private static void closeSeg(double dur) {
        if (cur == null) return;
        // Segment numbers rise by one per closed segment and are never reused.
        segs.addLast(new Seg(nextSeq++, dur, cur.toByteArray()));
        while (segs.size() > KEEP) segs.removeFirst();
        LOCK.notifyAll();
    }

    // ---------- parsing PSI (CRC ignoré, on prend le premier service/flux) ----------

    private static void parsePat(byte[] p, int o, int payload) {
        // The first payload byte is the pointer field; the section starts after it and the bytes
        // it skips. A bogus adaptation length can leave no payload at all.
        if (payload >= o + 188) return;
        int s = payload + 1 + (p[payload] & 0xFF);                  // pointer field
        if (s + 8 > o + 188) return;
        if ((p[s] & 0xFF) != 0) return;                              // table_id != PAT
        int secLen = ((p[s + 1] & 0x0F) << 8) | (p[s + 2] & 0xFF);
        // section_length counts from after its own field and includes the 4-byte CRC, which is
        // left out; the end is capped at the packet end.
        int end = Math.min(s + 3 + secLen - 4, o + 188);
        // Program loop starts 8 bytes into the section, with 4 bytes per entry; only the first
        // non-zero program is used.
        for (int i = s + 8; i + 4 <= end; i += 4) {
            int prog = ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
            if (prog == 0) continue;                                 // = NIT
            pmtPid = ((p[i + 2] & 0x1F) << 8) | (p[i + 3] & 0xFF);
            // The whole 188-byte packet is kept and replayed at the start of every segment.
            pat = copy(p, o);
            return;
        }
    }

    private static void parsePmt(byte[] p, int o, int payload) {
        if (payload >= o + 188) return;
        int s = payload + 1 + (p[payload] & 0xFF);
        if (s + 12 > o + 188) return;
        if ((p[s] & 0xFF) != 2) return;
        int secLen = ((p[s + 1] & 0x0F) << 8) | (p[s + 2] & 0xFF);
        int end = Math.min(s + 3 + secLen - 4, o + 188);
        // program_info_length: descriptors to skip before the stream loop.
        int progInfo = ((p[s + 10] & 0x0F) << 8) | (p[s + 11] & 0xFF);
        int i = s + 12 + progInfo;
        while (i + 5 <= end) {
            int type = p[i] & 0xFF;
            int pid  = ((p[i + 1] & 0x1F) << 8) | (p[i + 2] & 0xFF);
            int esLen = ((p[i + 3] & 0x0F) << 8) | (p[i + 4] & 0xFF);
            // H.264 (0x1B), HEVC (0x24), MPEG-2 (2), MPEG-1 (1), MPEG-4 Part 2 (0x10)
            if (type == 0x1B || type == 0x24 || type == 2 || type == 1 || type == 0x10) {
                // Only the first listed video stream is selected.
                videoPid = pid; pmt = copy(p, o); return;
            }
            // Each entry is 5 bytes plus its ES_info descriptors.
            i += 5 + esLen;
        }
    }

    /** PTS du PES qui démarre (PES_packet_start_code_prefix 000001 + PTS_DTS_flags).
     *  -1 si absent. */
    private static long pts(byte[] p, int o, int payload) {
        if (payload + 14 > o + 188) return -1;     // en-tête PES (9 octets) + PTS (5 octets)
        if (p[payload] != 0 || p[payload + 1] != 0 || p[payload + 2] != 1) return -1;
        // PTS_DTS_flags high bit: a PTS is present.
        if ((p[payload + 7] & 0x80) == 0) return -1;
        int s = payload + 9;
        // Rebuilds the 33-bit PTS from its 3+8+7+8+7 bit fields, dropping the marker bits.
        return ((long) (p[s] & 0x0E) << 29) | ((p[s + 1] & 0xFFL) << 22) | ((p[s + 2] & 0xFEL) << 14)
                | ((p[s + 3] & 0xFFL) << 7) | ((p[s + 4] & 0xFEL) >> 1);
    }

    private static byte[] copy(byte[] p, int o) { byte[] c = new byte[188]; System.arraycopy(p, o, c, 0, 188); return c; }

    // ---------- sorties HTTP ----------

    /** Playlist live (fenêtre glissante, sans ENDLIST). Attend jusqu'à 20 s qu'une gen postérieure à
     *  {@code afterGen} ait au moins 2 segments ; {@code null} si aucun segment d'une telle gen n'existe. */
    static String playlist(String token, int afterGen) throws InterruptedException {
        synchronized (LOCK) {
            final long deadline = System.currentTimeMillis() + 20_000;
            // Waits in steps of at most 1 s until a newer gen has two segments or 20 s have
            // passed.
            while (gen <= afterGen || segs.size() < 2) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                LOCK.wait(1000);
            }
            // After a timeout, one segment of the new gen is enough.
            if (segs.isEmpty() || gen <= afterGen) return null;
            // TARGETDURATION must not be below any EXTINF, so it is the ceiling of the longest
            // segment, at least 1.
            double max = 1;
            for (Seg s : segs) max = Math.max(max, s.dur);
            StringBuilder b = new StringBuilder();
            b.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
             .append((int) Math.ceil(max)).append('\n');
            Seg[] arr = segs.toArray(new Seg[0]);
            // Le premier segment de la fenêtre est omis dès qu'il y en a plus de deux.
            int from = arr.length > 2 ? 1 : 0;
            b.append("#EXT-X-MEDIA-SEQUENCE:").append(arr[from].seq).append('\n');
            for (int i = from; i < arr.length; i++) {
                b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", arr[i].dur))
                 .append("seg").append(arr[i].seq).append(".ts?t=").append(token).append('\n');
            }
            return b.toString();
        }
    }

    static byte[] segment(long seq) {
        synchronized (LOCK) {
            // Returns null once the segment has left the window or after a reset.
            for (Seg s : segs) if (s.seq == seq) return s.data;
            return null;
        }
    }
}
