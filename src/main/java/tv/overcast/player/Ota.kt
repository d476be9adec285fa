package tv.overcast.player

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Over-the-air updates of the web UI. The channel [AppConfig.ota] serves `manifest.json`
 * (`{"version": n, "zip": "name.zip", "sig": "base64"}`); a version newer than the bundled one
 * ([BuildConfig.WEB_VERSION]) and the installed one is downloaded, its zip checked against the
 * signature with [BuildConfig.OTA_KEY] (SHA256withECDSA), unpacked into `ota/staged` and applied on
 * the next start or when the page asks. Anything not signed by that key is refused.
 */
object Ota {
    private const val TAG = "Ota"
    private const val CHECK_EVERY_MS = 30 * 60 * 1000L
    private val main = Handler(Looper.getMainLooper())
    private var onStaged: (() -> Unit)? = null
    private var app: Context? = null
    @Volatile private var lastCheck = 0L
    @Volatile private var checking = false

    private fun root(ctx: Context) = File(ctx.filesDir, "ota")
    private fun current(ctx: Context) = File(root(ctx), "current")
    private fun stagedDir(ctx: Context) = File(root(ctx), "staged")
    private fun version(d: File) = File(d, "version").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: 0L

    /** The installed UI directory, or null while the bundled UI is used. */
    fun dir(ctx: Context): File? = current(ctx).takeIf { version(it) > 0 }

    /** Whether a verified update waits to be applied. */
    fun staged(ctx: Context): Boolean = version(stagedDir(ctx)) > 0

    /** Settles the UI directory (a staged update is applied first), covering [root] until [done] runs. */
    fun start(act: Activity, root: ViewGroup, bg: Int, done: (File?) -> Unit) {
        val cover = View(act).apply { setBackgroundColor(bg) }
        root.addView(cover, ViewGroup.LayoutParams(-1, -1))
        app = act.applicationContext
        Thread {
            val d = apply(act) ?: dir(act)
            main.post { root.removeView(cover); done(d) }
        }.start()
    }

    /** Switches to the staged update; returns its directory, or null when none is staged. */
    @Synchronized fun apply(ctx: Context): File? {
        if (!staged(ctx)) return null
        val cur = current(ctx)
        cur.deleteRecursively()
        if (!stagedDir(ctx).renameTo(cur)) return null
        File(cur, "confirmed").delete()
        return cur
    }

    /** The page came up on the installed UI: it is kept. */
    fun ready(ctx: Context) {
        dir(ctx)?.let { File(it, "confirmed").writeText("1") }
    }

    /** Calls [onReady] on the main thread whenever an update gets staged; checks now. */
    fun watch(act: Activity, onReady: () -> Unit) {
        app = act.applicationContext
        onStaged = onReady
        lastCheck = 0L
        poke()
    }

    fun unwatch() { onStaged = null }

    /** Checks the channel, at most every half hour, in the background. */
    fun poke() {
        val ctx = app ?: return
        val now = System.currentTimeMillis()
        if (AppConfig.ota.isEmpty() || checking || now - lastCheck < CHECK_EVERY_MS) return
        lastCheck = now
        checking = true
        Thread {
            try {
                if (check(ctx)) main.post { onStaged?.invoke() }
            } catch (e: Exception) {
                Log.w(TAG, "update check: ${e.message}")
            } finally { checking = false }
        }.start()
    }

    private fun get(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode} for $url")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    /** Downloads, verifies and stages a newer UI; true when one was staged. */
    private fun check(ctx: Context): Boolean {
        val base = AppConfig.ota.trimEnd('/')
        val m = JSONObject(String(get("$base/manifest.json")))
        val v = m.getLong("version")
        if (v <= maxOf(BuildConfig.WEB_VERSION, version(current(ctx)), version(stagedDir(ctx)))) return false
        val zip = get("$base/" + m.getString("zip"))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.OTA_KEY, Base64.DEFAULT)))
        val ok = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(zip); verify(Base64.decode(m.getString("sig"), Base64.DEFAULT))
        }
        if (!ok) throw SecurityException("update $v is not signed by the OTA key; refused")
        val tmp = File(root(ctx), "tmp").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.filterNot { it.isDirectory }.forEach { e ->
                val f = File(tmp, e.name)
                if (!f.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) throw SecurityException("bad entry ${e.name}")
                f.parentFile?.mkdirs()
                f.outputStream().use { z.copyTo(it) }
            }
        }
        File(tmp, "version").writeText(v.toString())
        synchronized(this) {
            stagedDir(ctx).deleteRecursively()
            return tmp.renameTo(stagedDir(ctx))
        }
    }
}
