package com.brivetor.tv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Petits signaux synthétisés — aucun fichier audio : chaque son est calculé au 1er usage, en PCM pur.
 *   · click() : petit « tac » aigu de navigation, au plus un toutes les 60 ms.
 *   · welcome() : accord ascendant, joué une seule fois.
 * Les deux obéissent à leur réglage.
 */
final class Sfx {
    private Sfx() {}

    private static final int RATE = 22050;
    private static AudioTrack click, chime;
    private static long lastClick;
    private static boolean welcomed;

    /** Petit « tac » au déplacement du focus — au plus un toutes les 60 ms. */
    static void click(Context c) {
        if (!AppPrefs.navSounds(c)) return;
        long now = System.currentTimeMillis();
        // System.currentTimeMillis can jump backwards; then now - lastClick is negative and the
        // click is skipped until the clock passes lastClick + 60 again.
        if (now - lastClick < 60) return;
        lastClick = now;
        if (click == null) click = make(clickSamples());
        play(click);
    }

    /** Même son que click(). */
    static void tick(Context c) { click(c); }

    /** Accord ascendant, joué une seule fois par processus si le réglage l'autorise. */
    static void welcome(Context c) {
        if (welcomed || !AppPrefs.welcomeSound(c)) return;
        welcomed = true;
        if (chime == null) chime = make(chimeSamples());
        play(chime);
    }

    /**
     * A MODE_STATIC track must be stopped and have reloadStaticData() called before it can play
     * from the start again. Any failure is ignored, so a sound can be silent but never crashes the
     * caller.
     */
    private static void play(AudioTrack t) {
        if (t == null) return;
        try {
            t.stop();
            t.reloadStaticData();
            t.play();
        } catch (Exception ignored) {}
    }

    private static AudioTrack make(short[] s) {
        try {
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(s.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            t.write(s, 0, s.length);
            return t;
        } catch (Exception e) { return null; }
    }

    /** Petit « tac » : sinusoïde brève (1900 Hz) sous enveloppe exponentielle. */
    private static short[] clickSamples() {
        // 22050 × 0.035 gives 771 samples, about 35 ms.
        int n = (int) (RATE * 0.035);
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            double env = Math.exp(-t * 130);
            double v = Math.sin(2 * Math.PI * 1900 * t) * env * 0.22;
            s[i] = (short) (v * 32767);
        }
        return s;
    }

    /** Accord : trois notes en montée, espacées de 140 ms, sur 0,9 s au total. */
    private static short[] chimeSamples() {
        double[] hz = {523.25, 659.25, 783.99};
        // 22050 × 900 / 1000 = 19845 samples. The notes start at samples 0, 3087 and 6174.
        int n = RATE * 900 / 1000;
        short[] s = new short[n];
        for (int h = 0; h < hz.length; h++) {
            int start = RATE * 140 * h / 1000;
            for (int i = start; i < n; i++) {
                double t = (i - start) / (double) RATE;
                // The attack rises linearly to full level in about 11 ms, 1/90 s, which avoids a
                // click at the start of each note.
                double attack = Math.min(1.0, t * 90);
                double env = attack * Math.exp(-t * 4.2);
                // The notes add into the same buffer, so the sum is clamped to the 16-bit range
                // before it is stored.
                int mix = s[i] + (int) (Math.sin(2 * Math.PI * hz[h] * t) * env * 0.16 * 32767);
                s[i] = (short) Math.max(-32768, Math.min(32767, mix));
            }
        }
        return s;
    }
}
