package com.brivetor.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Sonde de zapping : date chaque jalon en ms relatifs au début du zap.
 * Activée uniquement quand l'appli est debuggable.
 *
 * Sortie double : logcat (tag "Zap") ET fichier files/zap.log.
 *
 * Instrumentation seulement : aucune logique de lecture n'est touchée.
 */
final class ZapTrace {
    private static final String TAG = "Zap";

    private static boolean enabled;
    private static File file;
    private static long startMs;
    private static int seq;

    private ZapTrace() {}

    static void init(Context context) {
        // Only the first call has effect; later calls keep the first context's file and flag.
        if (file != null) return;
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        file = new File(context.getFilesDir(), "zap.log");
        // The log is cleared only at init when over 256 KiB; it can grow past that during a run.
        if (file.length() > 256 * 1024L) file.delete(); // ne pas laisser grossir
    }

    static boolean enabled() { return enabled; }

    /** Un nouveau zap démarre : repart le compteur de temps relatif à ce point. */
    static void begin(String what) {
        if (!enabled) return;
        // elapsedRealtime is monotonic, so deltas are unaffected by wall-clock changes.
        startMs = SystemClock.elapsedRealtime();
        seq++;
        write("--- #" + seq + " " + what);
    }

    /** Un jalon : tout est daté en ms relatifs au début du zap. */
    static void mark(String event) {
        if (!enabled) return;
        // Marks keep the current seq, so lines of one zap share the same "#n" prefix.
        long dt = SystemClock.elapsedRealtime() - startMs;
        write("#" + seq + " +" + dt + "ms " + event);
    }

    private static void write(String line) {
        Log.i(TAG, line);
        // The file is opened in append mode and closed on every line; write errors are ignored and
        // logcat still gets the line.
        try (FileWriter fw = new FileWriter(file, true)) {
            fw.write(line + "\n");
        } catch (IOException ignored) {}
    }
}
