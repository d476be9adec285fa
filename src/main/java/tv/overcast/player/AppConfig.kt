package tv.overcast.player

import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONObject

// App-wide config loaded once from assets/config.json (ships in the APK).
//
//   server        the origin the TV talks to.
//   global        boolean flag, defaults to false.
//   redeem        the page shown on the pairing QR.
//   mnemonic      trimmed and lowercased; blank when unset.
//   name/code     the app's display name and short code.
//   ota           OTA channel; blank when unset.
//   live_format   preferred live-stream format; kept only if it is a key of Prefs.LIVE_FORMATS, else blank.
object AppConfig {
    var server = ""
        private set
    var global = false
        private set
    var redeem = "https://overcasttv.com/redeem"
        private set
    var mnemonic = ""
        private set
    var name = ""
        private set
    var code = ""
        private set
    var ota = ""
        private set
    var liveFormat = ""
        private set

    private var loaded = false

    // "scheme://authority" of the configured redeem page.
    fun globalOrigin(): String {
        val u = Uri.parse(redeem)
        return "${u.scheme}://${u.authority}"
    }

    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        try {
            val j = JSONObject(ctx.assets.open("config.json").bufferedReader().use { it.readText() })
            server = j.optString("server", server)
            global = j.optBoolean("global", global)
            redeem = j.optString("redeem", redeem)
            mnemonic = j.optString("mnemonic", "").trim().lowercase()
            name = j.optString("name", "").trim()
            code = j.optString("code", "").trim()
            ota = j.optString("ota", "").trim()
            val lf = j.optString("live_format", "")
            liveFormat = if (Prefs.LIVE_FORMATS.containsKey(lf)) lf else ""
        } catch (e: Exception) {
            Log.w("OvercastConfig", "assets/config.json: ${e.message}")
        }
    }
}
