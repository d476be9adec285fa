package tv.overcast.player

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** JavaScript bridge backing the page's STB (gSTB) API: player commands, app settings and key-value storage. */
internal class StbBridge(private val act: TvActivity, private val video: TvVideo) {
    private val main = Handler(Looper.getMainLooper())
    private val store: SharedPreferences = act.getSharedPreferences("stb", Context.MODE_PRIVATE)

    // Web-page key-value store (gSTB.SaveUserData/LoadUserData) — one file per key
    // in app-private storage.
    private val userDir: File = File(act.filesDir, "stb").apply { mkdirs() }

    /**
     * Blank names and any name containing '/' or ".." get no file, so a key can't point outside
     * userDir; save is then skipped and load returns "".
     */
    private fun fileOf(name: String): File? =
        if (name.isBlank() || name.contains('/') || name.contains("..")) null else File(userDir, name)

    // Page-side volume level; kept in memory only, no system stream is touched.
    @Volatile private var pageVolume = 100

    /** Page bootstrap complete; notifies the OTA updater. */
    @JavascriptInterface fun ready() { Ota.ready(act.applicationContext) }

    /** Whether an OTA update is staged and ready to install. */
    @JavascriptInterface fun updateReady(): Boolean = Ota.staged(act.applicationContext)
    /** The page asks to install the staged update; applied on the main thread. */
    @JavascriptInterface fun applyUpdate() { main.post { act.applyUpdate() } }

    /** Viewport size the layout is authored against. */
    @JavascriptInterface fun layoutHeight(): Int = act.layoutHeight
    /**
     * Also the fallback width for SetViewportEx and the width passed by SetViewport.
     */
    @JavascriptInterface fun layoutWidth(): Int = act.layoutWidth
    /** Page height as reported by TvActivity. */
    @JavascriptInterface fun pageHeight(): Int = act.pageHeight

    /** Remote-key pulse from the page's held-arrow loop. */
    @JavascriptInterface fun tick(held: Boolean) { act.ticker.tick(held) }

    /** Active engine id plus the registry of available engines as {id, label}. */
    @JavascriptInterface fun engines(): String = JSONObject()
        .put("engine", act.prefs.engine)
        .put("list", JSONArray().also { arr ->
            for ((id, label) in act.prefs.engines)
                // Each entry is {id, label}, in the order act.prefs.engines yields them.
                arr.put(JSONObject().put("id", id).put("label", label))
        }).toString()

    /** Stores the selected engine id. */
    @JavascriptInterface fun setEngine(id: String) { act.prefs.engine = id }

    /** Access tier flag from AppConfig. */
    @JavascriptInterface fun global(): Boolean = AppConfig.global

    /** Mnemonic from AppConfig. */
    @JavascriptInterface fun mnemonic(): String = AppConfig.mnemonic

    /** Submit an activation code; the page is called back with the result. */
    @JavascriptInterface fun redeem(code: String) {
        // The redeem request runs on its own thread so this bridge thread isn't blocked; the
        // result is handed to the activity on the main thread.
        Thread {
            val (ok, msg) = Redeem.post(code, "OvercastTV/${BuildConfig.VERSION_NAME}")
            onMain { act.redeemed(ok, msg) }
        }.start()
    }

    /** Wizard completion: commits the origin with an Xtream username/password login blob. */
    @JavascriptInterface fun setServer(origin: String, user: String, pass: String) {
        // JSONObject escapes the credentials, so quotes or backslashes in them can't break the
        // login blob.
        val json = JSONObject().put("username", user).put("password", pass).toString()
        onMain { act.useServer(origin, json) }
    }

    /** Moves the install to a new origin, keeping the given login blob. */
    @JavascriptInterface fun moveTo(origin: String, login: String) {
        onMain { act.useServer(origin, login) }
    }

    /** One-shot take of the pending login blob: returns it and clears it, or
     * empty when nothing is pending. */
    @JavascriptInterface fun takeLogin(): String {
        // Read and clear happen in one main-thread block, so the login is handed out at most once;
        // on the 300 ms timeout it is not returned to the page.
        val login = ask { val l = act.pendingLogin; act.pendingLogin = null; l }
        return login ?: ""
    }

    /** Reset: forget the committed server. */
    @JavascriptInterface fun clearServer() { onMain { act.forgetServer() } }

    /** Forget the committed server, passing [error] along. */
    @JavascriptInterface fun clearServerWith(error: String) { onMain { act.forgetServer(error) } }

    /** LIVE stream format preference. */
    @JavascriptInterface fun liveFormat(): String = act.prefs.liveFormatNow
    /**
     * The getter reads liveFormatNow while this setter writes liveFormat.
     */
    @JavascriptInterface fun setLiveFormat(id: String) { act.prefs.liveFormat = id }

    /** Live-stream peer sharing toggle. */
    @JavascriptInterface fun setP2P(on: Boolean) { Prefs.serverP2P = on }

    /** Exit action: moves the whole task to the background. */
    @JavascriptInterface fun exit() { onMain { act.moveTaskToBack(true) } }

    /** MAG STB-platform calls. Args arrive as a JSON array; the reply is `{v}`,
     * with a default value for every getter. */
    @JavascriptInterface fun call(name: String, json: String): String {
        // Malformed or missing args become an empty array, so every opt* read below yields its
        // default (0, false or "") and no exception reaches the page.
        val a = try { JSONArray(json) } catch (_: Exception) { JSONArray() }
        val v: Any? = when (name) {
            "InitPlayer", "StandBy", "SetTopWin" -> null                 // lifecycle no-ops
            "GetStandByStatus" -> false                                  // never in standby
            "Play" -> a.optString(0).let { url -> onMain { video.play(url) }; null }
            "Stop" -> { onMain { video.stop() }; null }
            "Pause" -> { onMain { video.pause() }; null }
            "Continue" -> { onMain { video.resume() }; null }
            "SetPIG" -> { (a.optInt(0) == 1).let { if (it) onMain { video.fullScreen() } }; null }
            // Both reorder the page's args for video.window(); SetViewportEx may also
            // carry the layout size (0 or less falls back to the defaults).
            "SetViewportEx" -> ints(a, 6).let { o ->
                onMain { video.window(o[2], o[3], o[0], o[1], if (o[4] > 0) o[4] else act.layoutWidth, if (o[5] > 0) o[5] else act.pageHeight) }; null
            }
            "SetViewport" -> ints(a, 4).let { c ->
                onMain { video.window(c[2], c[3], c[0], c[1], act.layoutWidth, act.pageHeight) }; null
            }
            "SetAspect" -> ((a.optInt(0) shr 4) and 0xF).let { mode -> onMain { video.scale(mode) }; null }
            "SetPosTime" -> a.optLong(0).let { sec -> onMain { video.seekTo(sec * 1000) }; null }
            "GetPosTime" -> ask { video.positionMs / 1000 } ?: 0L
            "GetPosTimeEx" -> ask { video.positionMs } ?: 0L
            "GetMediaLen" -> ask { video.durationMs / 1000 } ?: 0L
            "GetPosPercent" -> ask {
                // A zero or unknown duration gives 0 rather than dividing by zero; e.g. 30 000 ms
                // of 120 000 ms gives 25.
                val d = video.durationMs
                if (d > 0) (video.positionMs * 100 / d).toInt() else 0
            } ?: 0
            "IsPlaying" -> ask { video.isPlaying() }
            "SetMute" -> (a.optInt(0) == 1 || a.optBoolean(0)).let { m -> onMain { video.muted = m }; null }
            "GetMute" -> if (ask { video.muted } == true) 1 else 0
            "SetVolume" -> { setVolume(a.optInt(0)); null }
            "GetVolume" -> volume()
            "GetAudioPID" -> ask {
                // The "pid" is the track's index in the list, the same index pids() reports; -1
                // when no track is selected, 0 on timeout.
                video.audioTracks().indexOfFirst { it.selected }
            } ?: 0
            "GetAudioPIDs", "GetAudioPIDsEx" ->
                ask { pids(video.audioTracks()) } ?: "[]"
            "SetAudioPID" -> a.optInt(0).let { pid -> onMain { video.selectAudio(pid) }; null }
            "GetSubtitlePID" -> ask {
                // -1 means no subtitle track is selected, which is also the timeout default.
                video.textTracks().indexOfFirst { it.selected }
            } ?: -1
            "GetSubtitlePIDs" -> ask { pids(video.textTracks()) } ?: "[]"
            "SetSubtitlePID" -> a.optInt(0).let { pid -> onMain { video.selectText(pid) }; null }
            // Only switching subtitles off is acted on: it deselects the text track.
            "SetSubtitles" -> { if (!(a.optBoolean(0) || a.optInt(0) == 1)) onMain { video.selectText(-1) }; null }
            "GetVideoInfo" -> ask {
                val (w, h) = video.videoSize
                "{pictureWidth: $w, pictureHeight: $h}"
            } ?: ""
            "GetDeviceMacAddress" -> ""                       // no MAC address is exposed
            "Version" -> act.applicationInfo.loadLabel(act.packageManager).toString() + " " + BuildConfig.VERSION_NAME
            "GetEnv" -> JSONObject().put("result",
                JSONObject().put("graphicres", if (act.layoutHeight != 1080) "1280" else "1920")).toString()
            "SetEnv" -> {
                (try { JSONObject(a.optString(0)) } catch (_: Exception) { JSONObject() }).let { env ->
                    env.optString("graphicres").let { if (it.isNotEmpty()) act.setGraphicRes(it == "1920") }
                }; true
            }
            "ShowVirtualKeyboard" -> { onMain { act.showKeyboard() }; null }
            "HideVirtualKeyboard" -> { onMain { act.hideKeyboard() }; null }
            "ExecAction" -> { if (a.optString(0) == "reboot") onMain { act.restartPage() }; null }
            "GetDeviceImageVersionCurrent" -> "Android ${Build.VERSION.RELEASE}"
            "GetDeviceModelExt", "GetDeviceModel" -> "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            // The page's persistence path: one file per key in app-private storage.
            "SaveUserData" -> { fileOf(a.optString(0))?.writeText(a.optString(1)); null }
            "LoadUserData" -> fileOf(a.optString(0))?.takeIf(File::exists)?.readText() ?: ""
            else -> null                                      // unknown → null stub
        }
        // A null result is sent as JSON null, so the reply is always an object with a "v" key,
        // e.g. {"v":null} for unknown names and no-ops.
        return JSONObject().put("v", v ?: JSONObject.NULL).toString()
    }

    // String key-value store for the page, backed by SharedPreferences.

    @JavascriptInterface fun sget(k: String): String = store.getString(k, "") ?: ""

    /**
     * apply() writes asynchronously; a later sget in this process still sees the new value.
     */
    @JavascriptInterface fun sset(k: String, v: String) = store.edit().putString(k, v).apply()

    @JavascriptInterface fun sdel(k: String) { store.edit().remove(k).apply() }

    @JavascriptInterface fun sclear() { store.edit().clear().apply() }

    /**
     * Counts every key in the "stb" preferences file.
     */
    @JavascriptInterface fun slen(): Int = store.all.size

    /**
     * Keys are sorted so index i is stable between calls, e.g. keys {b, a} give skey(0) = "a"; out
     * of range gives "".
     */
    @JavascriptInterface fun skey(i: Int): String =
        store.all.keys.sorted().getOrNull(i) ?: ""

    /**
     * Fire-and-forget: the caller doesn't wait, and the posted work runs after calls already
     * queued on the main looper.
     */
    private fun onMain(fn: () -> Unit) { main.post { fn() } }

    /** Wait (briefly) for an off-main bridge call's main-thread reply. */
    private fun <T> ask(block: () -> T): T? {
        // Called on the main thread the block runs inline; posting and then waiting there would
        // block the very looper that has to run it, so every call would time out.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        var result: T? = null
        main.post {
            try { result = block() } finally { latch.countDown() }
        }
        // Gives up after 300 ms and returns null, so each getter in call() falls back to its
        // default; a late block still runs but its result is dropped.
        return if (latch.await(300, TimeUnit.MILLISECONDS)) result else null
    }

    /** First [n] numbers of the page's array arg (STB number[] contract). */
    private fun ints(a: JSONArray, n: Int) = IntArray(n) { a.optDouble(it, 0.0).toInt() }

    /**
     * pid is the list position, so these ids only match while the track list keeps its order.
     */
    private fun pids(tracks: List<Engine.Track>): String {
        val arr = JSONArray()
        for ((i, t) in tracks.withIndex()) {
            // Each entry is {pid, lang: [label, ""]}.
            arr.put(JSONObject().put("pid", i).put("lang", JSONArray().put(t.label).put("")))
        }
        return arr.toString()
    }

    /**
     * Returns only the stored page level, 100 until SetVolume is called.
     */
    private fun volume(): Int = pageVolume

    /**
     * Values are clamped, e.g. 150 is stored as 100 and -5 as 0.
     */
    private fun setVolume(pct: Int) { pageVolume = pct.coerceIn(0, 100) }
}
