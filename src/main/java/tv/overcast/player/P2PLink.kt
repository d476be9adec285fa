package tv.overcast.player

import android.content.Context
import android.util.Log

import androidx.media3.exoplayer.ExoPlayer

import com.norrovo.p2pml.CoreEventMap
import com.norrovo.p2pml.P2PMediaLoader

import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Drives a [P2PMediaLoader] session for P2P HLS. When the loader fails or can't start, the
 * player is handed the raw stream URL instead; on [close] the loader is stopped and torn down.
 */
class P2PLink(private val ctx: Context, private val exo: ExoPlayer? = null) {
    private var loader: P2PMediaLoader? = null
    private var ready = false
    private var pending: ((String) -> Unit)? = null
    private var pendingUrl = ""

    /**
     * Running P2P counters: bytes by download source ("p2p" = peers, anything else counts as
     * http), bytes uploaded to peers, and connected peers (reset when a loader starts).
     */
    val stats = Stats()

    class Stats {
        val http = AtomicLong()
        val p2p = AtomicLong()
        val uploaded = AtomicLong()
        val peers = AtomicInteger()
    }

    /** True only while a P2P engine is active for the current session. */
    val active: Boolean get() = loader != null

    /**
     * Open [url] through the P2P engine. [then] receives the URL the player should load: the
     * engine's local manifest URL once it is ready, or the raw [url] if the engine can't be used.
     */
    fun open(url: String, then: (String) -> Unit) {
        val l = loader ?: start()
        if (l == null) { then(url); return }                  // no engine: play the raw url
        if (ready) { then(local(l, url)); return }            // engine live: redirect right away
        pending = then; pendingUrl = url                      // engine still coming up: wait (abort → raw)
    }

    fun close() {
        pending = null; ready = false
        val l = loader ?: return
        loader = null
        try { l.stop() } catch (e: Exception) { Log.w(TAG, "stop: ${e.message}") }
    }

    private fun local(l: P2PMediaLoader, url: String): String =
        try { l.getManifestUrl(url) } catch (e: Exception) {
            // The engine couldn't map the url — send the player to the raw url.
            Log.w(TAG, "manifest url: ${e.message}"); url
        }

    /** Create and start a loader; returns null unless it can be used. */
    private fun start(): P2PMediaLoader? {
        var l: P2PMediaLoader? = null
        l = P2PMediaLoader(
            { if (loader === l) { ready = true; pending?.let { p -> pending = null; p(local(l!!, pendingUrl)) } } },
            { err -> Log.w(TAG, "P2P loader failed: $err")            // abort → play the raw url instead
                if (loader === l) { val p = pending; val u = pendingUrl; close(); p?.invoke(u) } },
            p2pServerPort = freePort(),
            dynamicPeerSeekingEnabled = false,
        )
        loader = l
        stats.peers.set(0)
        l!!.addEventListener(CoreEventMap.OnChunkDownloaded) { e ->
            (if (e.downloadSource == "p2p") stats.p2p else stats.http).addAndGet(e.bytesLength)
        }
        l!!.addEventListener(CoreEventMap.OnChunkUploaded) { e -> stats.uploaded.addAndGet(e.bytesLength) }
        l!!.addEventListener(CoreEventMap.OnPeerConnect) { stats.peers.incrementAndGet() }
        l!!.addEventListener(CoreEventMap.OnPeerClose) { stats.peers.updateAndGet { (it - 1).coerceAtLeast(0) } }
        try {
            // Attach to the player when one was given.
            if (exo != null) l!!.start(ctx, exo) else l!!.start(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "P2P loader did not start: ${e.message}")
            // Couldn't start — tear it down so the caller plays the raw url.
            if (loader === l) close()
        }
        return if (loader === l) l else null
    }

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    companion object { private const val TAG = "P2PLink" }
}
