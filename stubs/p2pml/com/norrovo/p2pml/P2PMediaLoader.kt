/*
 * Stand-in for the P2P media loader's engine (a JS core doing WebRTC peer exchange inside a
 * WebView behind a local HTTP server), which can't be had here. It keeps the engine's surface and
 * does the HTTP half for real: a server on 127.0.0.1 at p2pServerPort serves the stream's playlists
 * (the #EXT-X-OVERCAST-P2P tag read and stripped, URLs made absolute and pointed back at itself) and
 * its segments fetched from the origin, emitting OnChunkDownloaded ("http") and OnSegmentLoaded;
 * the tag's STATS socket gets P2PStatsReporter's byte counts. No peers are ever found. Like the
 * engine, which runs inside a WebView, it can't start on a device without a WebView provider.
 */
package com.norrovo.p2pml

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.norrovo.p2pml.interop.EventListener
import com.norrovo.p2pml.interop.OnP2PReadyCallback
import com.norrovo.p2pml.interop.OnP2PReadyErrorCallback
import com.norrovo.p2pml.logger.Logger
import com.norrovo.p2pml.parser.P2PManifestMetadata
import com.norrovo.p2pml.parser.buildCoreConfigJson
import com.norrovo.p2pml.stats.P2PStatsReporter
import com.norrovo.p2pml.utils.EventEmitter
import com.norrovo.p2pml.utils.Utils
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

class P2PMediaLoader(
    private val onReady: OnP2PReadyCallback,
    private val onError: OnP2PReadyErrorCallback,
    private val p2pServerPort: Int,
    private val dynamicPeerSeekingEnabled: Boolean = false,
) {
    private val emitter = EventEmitter()
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient()
    private var server: ServerSocket? = null
    private val stats = P2PStatsReporter(emitter)

    fun <T> addEventListener(event: CoreEventMap<T>, listener: EventListener<T>) =
        emitter.addEventListener(event, listener)

    fun start(context: Context, exoPlayer: ExoPlayer) = start(context)

    /** Binds the local server; ready is reported on the main thread, a bind failure throws. */
    fun start(context: Context) {
        check(android.webkit.WebView.getCurrentWebViewPackage() != null) { "no WebView provider for the P2P engine" }
        val s = ServerSocket(p2pServerPort, 16, InetAddress.getByName("127.0.0.1"))
        server = s
        stats.attach()
        Thread({
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: Exception) { break }
                Thread({ serve(c) }, "p2pml-conn").start()
            }
        }, "p2pml-server").apply { isDaemon = true }.start()
        main.post { onReady.onReady() }
    }

    fun stop() {
        stats.stop()
        server?.close()
        server = null
        emitter.removeAllListeners()
    }

    /** The local URL the player loads for the origin playlist [url]. */
    fun getManifestUrl(url: String): String {
        val s = server ?: throw IllegalStateException("loader not started")
        return "http://127.0.0.1:${s.localPort}/manifest?url=" + URLEncoder.encode(url, "UTF-8")
    }

    private fun local(kind: String, url: String) =
        "http://127.0.0.1:${server?.localPort}/$kind?url=" + URLEncoder.encode(url, "UTF-8")

    private fun serve(c: Socket) = c.use {
        val line = it.getInputStream().bufferedReader().readLine() ?: return
        val target = line.split(' ').getOrNull(1) ?: return
        val path = target.substringBefore('?')
        val url = URLDecoder.decode(target.substringAfter("url=", ""), "UTF-8")
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) { reply(it.getOutputStream(), r.code, "text/plain", ByteArray(0)); return }
                val body = r.body!!.bytes()
                if (path == "/manifest") {
                    reply(it.getOutputStream(), 200, "application/vnd.apple.mpegurl", playlist(url, String(body)).toByteArray())
                } else {
                    emitter.emit(CoreEventMap.OnChunkDownloaded, ChunkDownloadedDetails(body.size.toLong(), "http"))
                    emitter.emit(CoreEventMap.OnSegmentLoaded, SegmentLoadDetails(url, body.size.toLong(), "http"))
                    reply(it.getOutputStream(), 200, r.header("Content-Type") ?: "video/mp2t", body)
                }
            }
        } catch (e: Exception) {
            Logger.w(TAG, "origin ${e.message}")
            main.post { onError.onError(e.message ?: "origin unreachable") }
            reply(it.getOutputStream(), 502, "text/plain", ByteArray(0))
        }
    }

    /** Reads the tag, then points every URI of the playlist back at this server. */
    private fun playlist(base: String, text: String): String {
        P2PManifestMetadata.parse(text)?.let { meta ->
            Logger.d(TAG, "core config ${buildCoreConfigJson("{}", meta)}")
            meta.statsUrl?.let { stats.connect(it) }
        }
        return P2PManifestMetadata.strip(text).lines().joinToString("\n") { l ->
            when {
                l.isBlank() -> l
                l.startsWith("#") -> URI_ATTR.replace(l) { m -> "URI=\"${route(base, m.groupValues[1])}\"" }
                else -> route(base, l)
            }
        }
    }

    private fun route(base: String, uri: String): String {
        val abs = Utils.getAbsoluteUrl(base, uri)
        return local(if (abs.substringBefore('?').endsWith(".m3u8")) "manifest" else "segment", abs)
    }

    private fun reply(o: OutputStream, code: Int, type: String, body: ByteArray) {
        o.write("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        o.write(body)
        o.flush()
    }

    companion object {
        private const val TAG = "P2PMediaLoader"
        private val URI_ATTR = Regex("URI=\"([^\"]+)\"")
    }
}
