package tv.overcast.player

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Client for the token-redemption endpoint: a form-encoded POST of the code's digits.
 * Returns the HTTP status and raw body, or (0, "") when the request fails.
 */
object Redeem {
    fun post(code: String, ua: String): Pair<Int, String> = try {
        val conn = URL(AppConfig.redeem).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("User-Agent", ua)
        val body = "code=${code.filter { it.isDigit() }}"
        conn.outputStream.use { it.write(body.toByteArray()) }
        val status = conn.responseCode
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        status to text
    } catch (e: Exception) {
        0 to ""   // request failed
    }

    /** Build the `{status, body}` JSON envelope. */
    fun arg(status: Int, body: String): String =
        JSONObject().put("status", status).put("body", body).toString()
}
