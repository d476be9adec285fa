package tv.overcast.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Watch-session delivery links. A watch URL may answer its first request with a redirect
 *  to a session URL.
 *
 *  SessionLink resolves the redirect on load, hands the player the session URL and
 *  DELETEs the session when asked to end it. */
object SessionLink {
    private const val TAG = "SessionLink"
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /** Path with credentials redacted, for logging. */
    private fun path(u: String): String =
        u.substringBefore('?').substringAfter("://").substringAfter('/')
            .replace(Regex("^(live|movie|series|timeshift)/[^/]+/[^/]+/"), "$1/*/*/")

    fun isHls(url: String) = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    /** A session link is an HLS URL under a /delivery/ path. */
    fun isSession(url: String) = url.contains("/delivery/") && isHls(url)

    /** Resolves the redirect off the main thread and hands the resulting URL back on the main thread. */
    fun resolve(url: String, userAgent: String, then: (String) -> Unit) {
        pool.execute {
            val resolved = try {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Redirects are read by hand so the Location header is seen; following them
                    // would hide the session URL.
                    instanceFollowRedirects = false
                    connectTimeout = 8000; readTimeout = 8000
                    setRequestProperty("User-Agent", userAgent)
                }
                val code = c.responseCode
                val loc = c.getHeaderField("Location")
                c.disconnect()
                // A relative Location resolves against the watch URL, so "/delivery/x.m3u8" keeps
                // the original host.
                if (code in 300..399 && !loc.isNullOrEmpty()) URL(URL(url), loc).toString()
                else url
            } catch (_: Exception) { url }
            // Only the redacted path is logged; the query and credential segments never reach the
            // log.
            Log.i(TAG, "resolved ${path(url)} -> ${path(resolved)}")
            // The callback always runs on the main thread, even when resolution fails.
            main.post { then(resolved) }
        }
    }

    /** Ends a session link with a DELETE request; other links are ignored. */
    fun end(link: String?, userAgent: String) {
        // Only HLS links under /delivery/ get a DELETE; null or plain URLs return without any
        // network work.
        if (link == null || !isSession(link)) return
        pool.execute {
            try {
                val c = (URL(link).openConnection() as HttpURLConnection).apply {
                    requestMethod = "DELETE"
                    instanceFollowRedirects = false
                    connectTimeout = 5000; readTimeout = 5000
                    setRequestProperty("User-Agent", userAgent)
                }
                val code = c.responseCode
                c.disconnect()
                Log.i(TAG, "ended ${path(link)} $code")
            } catch (e: Exception) { Log.i(TAG, "end failed ${path(link)} $e") }
        }
    }
}
