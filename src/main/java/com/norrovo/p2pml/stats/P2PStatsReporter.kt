/*
 * Wiring goes attach() to register three listeners, then connect() to open the socket. Chunk
 * events add into two atomic counters, and each segment-loaded event drains those counters into
 * one frame on whichever socket is current. Socket callbacks report back through lost(), which
 * clears state only for the socket they belong to. stop() is one-way: once it runs, connect()
 * returns at once and the HTTP client's executor is shut down.
 */
package com.norrovo.p2pml.stats

import com.norrovo.p2pml.ChunkDownloadedDetails
import com.norrovo.p2pml.ChunkUploadedDetails
import com.norrovo.p2pml.CoreEventMap
import com.norrovo.p2pml.SegmentLoadDetails
import com.norrovo.p2pml.interop.EventListener
import com.norrovo.p2pml.logger.Logger
import com.norrovo.p2pml.utils.EventEmitter
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Reports this client's received (`p2pIn`) and uploaded (`p2pOut`) P2P byte deltas as `{p2pIn,
 * p2pOut}` frames to a WebSocket endpoint. Listens to the core EventEmitter, accumulates, and
 * flushes once per `OnSegmentLoaded`.
 */
class P2PStatsReporter(private val eventEmitter: EventEmitter) {
    /**
     * Owned only by this reporter; stop() shuts down its dispatcher and evicts its pooled
     * connections.
     */
    private val httpClient = OkHttpClient()

    // Touched by callbacks on the OkHttp dispatcher thread and by connect()/stop() on the caller's
    // thread. connect() and lost() are synchronized on `this`; the connection-state fields are
    // volatile so code running outside the lock reads a current value.
    @Volatile private var ws: WebSocket? = null
    /**
     * Set by connect() and cleared only by lost(), so it stays true while the socket is open;
     * together with ws it means "pending or live".
     */
    @Volatile private var connecting = false
    @Volatile private var url: String? = null
    /**
     * Bytes counted since the last flush; getAndSet in flush() takes and zeroes each in one step,
     * so bytes added meanwhile go into the next frame.
     */
    private val p2pIn = AtomicLong(0)
    private val p2pOut = AtomicLong(0)

    @Volatile private var stopped = false

    private val onChunkDownloaded =
        EventListener<ChunkDownloadedDetails> { d ->
            if (d.downloadSource == "p2p") p2pIn.addAndGet(d.bytesLength)
        }

    private val onChunkUploaded =
        EventListener<ChunkUploadedDetails> { d -> p2pOut.addAndGet(d.bytesLength) }

    private val onSegmentLoaded = EventListener<SegmentLoadDetails> { flush() }

    fun attach() {
        eventEmitter.addEventListener(CoreEventMap.OnChunkDownloaded, onChunkDownloaded)
        eventEmitter.addEventListener(CoreEventMap.OnChunkUploaded, onChunkUploaded)
        eventEmitter.addEventListener(CoreEventMap.OnSegmentLoaded, onSegmentLoaded)
    }

    /** (Re)connect to [statsUrl]; no-op if the same url is already connecting or live. */
    @Synchronized
    fun connect(statsUrl: String) {
        if (stopped) return
        // Calling connect with URL A twice while the first socket is pending or open does nothing;
        // after lost() clears both fields, the same URL connects again.
        if (statsUrl == url && (connecting || ws != null)) return
        // Pending totals go to the old socket before it is closed with the normal-closure code.
        ws?.let {
            flush()
            it.close(1000, null)
        }
        // Bytes counted while no socket existed are discarded here, so the new endpoint starts
        // from zero.
        p2pIn.set(0)
        p2pOut.set(0)
        url = statsUrl
        connecting = true
        val request = Request.Builder().url(statsUrl).build()
        // Assigned before onOpen; OkHttp's send() queues frames until the socket opens.
        ws =
            httpClient.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        Logger.d(TAG, "stats socket open")
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        Logger.w(TAG, "stats socket failed: ${t.message}")
                        lost(webSocket)
                    }

                    // Also fires for an old socket that connect() closed; lost() ignores it
                    // because ws already points at the replacement.
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        lost(webSocket)
                    }
                },
            )
    }

    /**
     * Null out [ws] only for the [failed] socket, and only if it is still the current one: a
     * superseded socket's failure must not wipe out the replacement written by a newer connect().
     * Clearing `connecting` together with [ws] lets `connect(same url)` reconnect instead of
     * returning early.
     */
    @Synchronized
    private fun lost(failed: WebSocket) {
        if (ws !== failed) return
        ws = null
        connecting = false
    }

    private fun flush() {
        // ws is read once into a local, so a concurrent lost() cannot null it mid-send; with no
        // socket the counters keep accumulating.
        val w = ws ?: return
        val pIn = p2pIn.getAndSet(0)
        val pOut = p2pOut.getAndSet(0)
        // With 3000 bytes in and 500 out, the frame is {"p2pIn":3000,"p2pOut":500}; 0 and 0 sends
        // nothing.
        if (pIn == 0L && pOut == 0L) return
        if (!w.send("""{"p2pIn":$pIn,"p2pOut":$pOut}""")) {
            // The counters were already reset, so the bytes of a dropped frame are not re-sent.
            Logger.w(TAG, "stats frame dropped (${pIn} in / ${pOut} out)")
        }
    }

    fun stop() {
        if (stopped) return
        stopped = true
        eventEmitter.removeEventListener(CoreEventMap.OnChunkDownloaded, onChunkDownloaded)
        eventEmitter.removeEventListener(CoreEventMap.OnChunkUploaded, onChunkUploaded)
        eventEmitter.removeEventListener(CoreEventMap.OnSegmentLoaded, onSegmentLoaded)
        // Last totals are sent before the socket is closed.
        flush()
        ws?.close(1000, null)
        ws = null
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
    }

    companion object {
        private const val TAG = "P2PStatsReporter"
    }
}
