/*
 * Checks the update mirrors for a newer version, downloads that APK into the cache and commits it
 * through a PackageInstaller session. fetch tries BASES in order. checkInBackground and checkNow
 * run fetch on Async.IO and post the result to Async.MAIN. install asks for the unknown-sources
 * permission on Android 8+ if needed, then runs download and commit on the IO thread while a
 * progress dialog updates. The install outcome is delivered as a broadcast to UpdateReceiver
 * through the session's PendingIntent.
 */
package com.brivetor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Self-update: reads version.json from the update mirrors, downloads the APK and hands it
 * to a PackageInstaller session from this process.
 */
final class Updater {

    /**
     * Read once when the class loads; fetch walks this array in order and stops at the first
     * mirror that answers.
     */
    private static final String[] BASES = Role.updateBases();

    /** Newest-version metadata found at any mirror. */
    static final class Info {
        /**
         * versionCode from version.json; fetch discards any Info whose code is 0 or negative.
         */
        int code;
        String name = "", notes = "", apk;
    }

    /**
     * False in each new process, so the first background check after a launch always runs,
     * whatever time is stored.
     */
    private static boolean checkedThisLaunch;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CHECK_EVERY_MS = 30L * 60 * 1000;

    private Updater() {}

    /**
     * Returns 0 when the lookup fails, so any remote code of 1 or more then counts as newer.
     */
    static int installedCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }

    /**
     * The "?" fallback only shows in checkNow's up-to-date toast.
     */
    static String installedName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /** First mirror, in Role order, that answers with a valid version; null when none does. */
    static Info fetch() {
        // A mirror that answers with an older version still wins over later mirrors; only mirrors
        // that fail or return a bad version are skipped.
        for (String base : BASES) {
            Info updateBase = fetch(base);
            if (updateBase != null) return updateBase;
        }
        return null;
    }

    private static Info fetch(String base) {
        Info info = null;
        HttpURLConnection conn = null;
        // Any exception here, such as a network error or a body that is not JSON, is caught below
        // and makes this mirror return null.
        try { conn = HttpUtil.open(base + "version.json", 8000, 10000);
              JSONObject o = new JSONObject(HttpUtil.readAll(conn.getInputStream(), 64 * 1024));
              info = new Info();
              info.code = o.optInt("versionCode", 0);
              info.name = o.optString("versionName", "");
              info.notes = o.optString("notes", "");
              // The APK is expected beside version.json on the same mirror: a base ending in "/"
              // gives base + "HermesTV.apk".
              info.apk = base + "HermesTV.apk";
              // A missing or non-positive versionCode makes the mirror count as failed.
              if (info.code <= 0) info = null;
        } catch (Exception e) { info = null; }
        finally { if (conn != null) conn.disconnect(); }
        return info;
    }

    /** Background check (debounced ~30 min after the first check of this launch) — a new
     *  version shows an action alert: OK installs, Retour dismisses. */
    static void checkInBackground(Activity a) {
        SharedPreferences sp = a.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE);
        long last = sp.getLong("upd_check_at", 0);
        // Skips only when both hold: already checked in this process and the last check was under
        // 30 min ago. For example, with the flag set and the last check 10 min ago, it returns.
        if (checkedThisLaunch && System.currentTimeMillis() - last < CHECK_EVERY_MS)
            return;
        checkedThisLaunch = true;
        // The time is saved before fetching, so a failed fetch still starts a new 30-min window.
        sp.edit().putLong("upd_check_at", System.currentTimeMillis()).apply();
        // The background task uses the application context for installedCode; the activity for
        // install comes from AlertCenter's callback.
        Context app = a.getApplicationContext();
        Async.IO.execute(() -> {
            Info info = fetch();
            // An equal or older remote version shows nothing.
            if (info == null || info.code <= installedCode(app)) return;
            // Remote-friendly prompt: OK installs, Retour dismisses.
            Async.MAIN.post(() -> AlertCenter.showAction(
                    "Mise à jour " + info.name + " disponible",
                    (info.notes.isEmpty() ? "" : firstLine(info.notes) + "\n")
                            + "OK : installer · Retour : plus tard",
                    (AlertCenter.ActionTarget) act -> install(act, info)));
        });
    }

    /**
     * User-triggered check with no debounce; every outcome ends in a toast or a dialog.
     */
    static void checkNow(Activity a) {
        Toast.makeText(a, "Recherche d'une mise à jour…", Toast.LENGTH_SHORT).show();
        Async.IO.execute(() -> {
            Info info = fetch();
            Async.MAIN.post(() -> {
                // The activity may have finished while fetch ran; the UI must not be shown on it
                // then.
                if (a.isFinishing()) return;
                if (info == null)
                    Toast.makeText(a, "Impossible de vérifier (pas de connexion ?)",
                            Toast.LENGTH_LONG).show();
                else if (info.code <= installedCode(a))
                    Toast.makeText(a, "HermesTV est à jour (version " + installedName(a) + ")",
                            Toast.LENGTH_LONG).show();
                else
                    new AlertDialog.Builder(a)
                            .setTitle("Version " + info.name + " disponible")
                            .setMessage(info.notes.isEmpty()
                                    ? "Une nouvelle version d'HermesTV est disponible."
                                    : info.notes)
                            .setPositiveButton("Mettre à jour", (d, w) -> install(a, info))
                            .setNegativeButton("Plus tard", null)
                            .show();
            });
        });
    }

    /**
     * Keeps the first line of the notes only, e.g. a 100-char line becomes its first 87 chars plus
     * "…".
     */
    private static String firstLine(String s) {
        String l = s.split("\n")[0].trim();
        return l.length() > 90 ? l.substring(0, 87) + "…" : l;
    }

    /** Download to cache then hand to the system installer. */
    static void install(Activity a, Info info) {
        // Android 8+: allow installing from this app (per-app toggle, asked once).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
            // Shows this prompt and stops without downloading; after granting the permission, the
            // user must start the update again.
            new AlertDialog.Builder(a)
                    .setTitle("Autorisation nécessaire")
                    .setMessage("Pour se mettre à jour toute seule, HermesTV doit être autorisée à "
                            + "installer des applications. Activez l'option sur l'écran suivant, "
                            + "revenez, puis relancez la mise à jour.")
                    .setPositiveButton("Ouvrir le réglage", (d, w) -> {
                        try {
                            a.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (Exception e) {
                            Toast.makeText(a, "Réglage introuvable sur cet appareil",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Annuler", null)
                    .show();
            return;
        }
        // Progress dialog while downloading.
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // 22 dp in pixels, e.g. density 2.0 gives 44 px side padding and 22 px top padding.
        int p = (int) (22 * a.getResources().getDisplayMetrics().density);
        box.setPadding(p, p / 2, p, 0);
        ProgressBar bar = new ProgressBar(a, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView label = new TextView(a);
        label.setText("Téléchargement…");
        box.addView(label);
        box.addView(bar);
        // Not cancelable, so it stays up for the whole download and commit; it is dismissed only
        // in the final main-thread post.
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("Mise à jour " + info.name)
                .setView(box)
                .setCancelable(false)
                .show();
        // Fixed name, so each attempt overwrites the previous download.
        File out = new File(a.getCacheDir(), "update.apk");
        Async.IO.execute(() -> {
            // The progress callback runs on the IO thread, so every widget update is posted to the
            // main thread.
            boolean ok = download(info.apk, out, pct -> Async.MAIN.post(() -> {
                bar.setProgress(pct);
                label.setText("Téléchargement… " + pct + " %");
            }));
            // The session is opened only if the download passed download's size check.
            if (ok) ok = commit(a.getApplicationContext(), out);
            // Effectively-final copy so the lambda below can read the result.
            boolean fok = ok;
            Async.MAIN.post(() -> {
                // Dismiss errors are ignored, e.g. when the activity's window is already gone.
                try { dlg.dismiss(); } catch (Exception ignored) {}
                // Success means the session was committed, not that the app is installed; the
                // system still asks the user to confirm.
                if (!fok)
                    Toast.makeText(a, "La mise à jour a échoué. Réessayez plus tard.",
                            Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(a, "Confirmez « Installer » pour terminer la mise à jour",
                            Toast.LENGTH_LONG).show();
            });
        });
    }

    private static boolean download(String url, File out, Progress pr) {
        HttpURLConnection conn = null;
        try {
            conn = HttpUtil.open(url, 10000, 30000);
            // -1 when the server sends no length, which makes every percentage 0.
            long total = conn.getContentLength();
            try (InputStream in = conn.getInputStream();
                 OutputStream o = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int n, last = -1;
                // With 20 MB total, 5 MB done gives 25; the callback fires only when the
                // percentage changes, so there are at most 101 calls for a known length.
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    done += n;
                    // Unknown length reports 0 %.
                    int pct = total > 0 ? (int) (done * 100 / total) : 0;
                    if (pct != last) { last = pct; pr.on(pct); }
                }
            }
            // Anything under 102,400 bytes, such as an error page, counts as a failed download.
            return out.length() > 100 * 1024;   // sanity floor
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Streams the APK into a PackageInstaller session and commits it; the install result is
     * delivered to UpdateReceiver.
     */
    private static boolean commit(Context c, File apk) {
        // -1 means no session exists yet, so the catch abandons only a session that was actually
        // created.
        int id = -1;
        try {
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Declares this app's own package as the install target.
            params.setAppPackageName(c.getPackageName());
            id = pi.createSession(params);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream o = s.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session commits.
                    s.fsync(o);
                }
                Intent it = new Intent(c, UpdateReceiver.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // Android 12+ requires a mutability flag; a mutable intent lets the installer add
                // its status extras to the broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                // The session id is used as the request code, so each session gets its own
                // PendingIntent.
                s.commit(PendingIntent.getBroadcast(c, id, it, flags).getIntentSender());
            }
            // True means the session was committed; the real result arrives later at
            // UpdateReceiver.
            return true;
        } catch (Exception e) {
            // A session left open would stay allocated in the system.
            if (id >= 0) try { c.getPackageManager().getPackageInstaller().abandonSession(id); }
            catch (Exception ignored) { }
            return false;
        }
    }

    /**
     * Receives 0–100; install calls it from the IO thread.
     */
    private interface Progress { void on(int pct); }
}
