package tv.overcast.player

import android.content.res.AssetManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Answers the WebView's requests for [origin] in three tiers: the downloaded UI directory
 * ([overlayRoot], see [Ota]), the UI bundled in the APK's assets, then the origin itself. HTML
 * passes through [rewrite] on the way. [dir] is the UI's folder (on the origin, in the assets and
 * in the downloaded directory) and [suffix] names its entry page, `index<suffix>.html`. Called
 * off the main thread.
 */
class WebAssets(
    private val am: AssetManager,
    val origin: String,
    private val dir: String = "",
    private val suffix: String = "",
    private val overlayRoot: File? = null,
    private val rewrite: (String) -> String,
) {
    /** Every URL under this prefix is answered here. */
    val prefix = "$origin/"
    /** The entry page. */
    val home = prefix + (if (dir.isEmpty()) "" else "$dir/") + "index$suffix.html"

    fun serve(url: String): WebResourceResponse? {
        if (!url.startsWith(prefix)) return null
        val rel = url.removePrefix(prefix).substringBefore('#').substringBefore('?')
        val mime = mimeOf(rel)
        overlayRoot?.let { File(it, rel) }?.takeIf { it.isFile && rel.isNotEmpty() }?.let { return respond(mime, 200, it.inputStream()) }
        if (rel.isNotEmpty()) try { return respond(mime, 200, am.open(rel)) } catch (_: Exception) { /* not bundled */ }
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 20_000
            val code = c.responseCode
            val type = c.contentType?.substringBefore(';')?.trim() ?: mime
            respond(type, code, (if (code < 400) c.inputStream else c.errorStream) ?: ByteArrayInputStream(ByteArray(0)))
        } catch (e: Exception) {
            null // unreachable origin: the WebView shows its own error
        }
    }

    private fun respond(mime: String, code: Int, body: InputStream): WebResourceResponse {
        val stream = if (mime == "text/html") {
            ByteArrayInputStream(rewrite(body.use { String(it.readBytes()) }).toByteArray())
        } else body
        return WebResourceResponse(mime, "utf-8", code, if (code < 400) "OK" else "Error", mapOf("Cache-Control" to "no-cache"), stream)
    }

    private fun mimeOf(path: String): String = when (val ext = path.substringAfterLast('.', "").lowercase()) {
        "", "html", "htm" -> "text/html"
        "js", "mjs" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }
}
