package tv.overcast.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript interface exposed to the WebView. Calls that touch the activity or the player are
 * posted to the main thread.
 */
class NativeBridge(private val act: MainActivity, private val prefs: Prefs) {

    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface fun ready() { Ota.ready(act.applicationContext) }

    /** Whether a downloaded update is waiting to be applied. */
    @JavascriptInterface fun updateReady() = Ota.staged(act.applicationContext)

    /** Apply a downloaded update. */
    @JavascriptInterface fun applyUpdate() { main.post { act.applyUpdate() } }

    @JavascriptInterface
    fun info(): String {
        val engines = JSONArray()
        prefs.engines.forEach { (id, label) -> engines.put(JSONObject().put("id", id).put("label", label)) }
        return JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
            .put("engine", prefs.engine)
            .put("engines", engines)
            .put("liveFormat", prefs.liveFormatNow)
            .also { o ->
                val formats = JSONArray()
                // P2P HLS is only listed while the session allows it.
                prefs.liveFormats.forEach { (id, label) -> formats.put(JSONObject().put("id", id).put("label", label)) }
                o.put("liveFormats", formats)
            }
            .put("size", prefs.uiSize)
            .also { o ->
                val sizes = JSONArray()
                Prefs.UI_SIZES.forEach { (id, v) -> sizes.put(JSONObject().put("id", id).put("label", v.first)) }
                o.put("sizes", sizes)
            }
            .toString()
    }

    @JavascriptInterface fun setEngine(id: String) { prefs.engine = id }
    @JavascriptInterface fun setLiveFormat(id: String) { prefs.liveFormat = id }
    @JavascriptInterface fun setP2P(on: Boolean) { Prefs.serverP2P = on }   // P2P stream format enablement
    @JavascriptInterface fun setSize(id: String) {
        if (id == prefs.uiSize || !Prefs.UI_SIZES.containsKey(id)) return
        prefs.setUiSize(id)
        main.post { act.relayout() }
    }

    @JavascriptInterface
    fun play(json: String) {
        val session = try {
            PlayerController.Session(JSONObject(json))
        } catch (e: Exception) {
            return   // malformed payload from the page — ignore rather than crash
        }
        main.post { act.player.open(session) }
    }

    @JavascriptInterface fun close() { main.post { act.player.close() } }

    // ---- token activation ----

    /** Give the page the configured global flag. */
    @JavascriptInterface fun global() = AppConfig.global

    /** Give the page the configured mnemonic. */
    @JavascriptInterface fun mnemonic() = AppConfig.mnemonic

    /** Exchange a code for a server link on a background thread; the result goes to the activity. */
    @JavascriptInterface
    fun redeem(code: String) {
        Thread {
            val (status, body) = Redeem.post(code, "Overcast/${BuildConfig.VERSION_NAME}")
            main.post { act.redeemed(status, body) }
        }.start()
    }

    /** Switch to the server at [origin] using [login]. */
    @JavascriptInterface fun moveTo(origin: String, login: String) { main.post { act.useServer(origin, login) } }

    /** Hand the page the login held by the activity. */
    @JavascriptInterface fun takeLogin() = act.takeLogin()

    /** Drop the active server link, reporting [error]. */
    @JavascriptInterface
    fun clearServer(error: String) { main.post { act.forgetServer(error) } }

    /** Close the app. */
    @JavascriptInterface fun exit() { main.post { act.finish() } }
}
