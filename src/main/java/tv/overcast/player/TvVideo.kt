package tv.overcast.player

import android.graphics.Color
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/** The video element for web playback: hosts an [Engine] in [holder], placed at a
 *  page-coordinate rect inside the web UI, and reports playback events back to [act]. */
class TvVideo(private val act: TvActivity, private val holder: FrameLayout, private val prefs: Prefs, private val ua: String) {

    private var engine: Engine? = null
    private var engineId = ""
    private var current = ""; private var started = false
    // Start watchdog: if playback hasn't begun 20 s after a load, stop and report an error.
    private val main = Handler(Looper.getMainLooper())
    private val startWatch = Runnable {
        if (!started && current.isNotEmpty()) {
            Log.w("TvVideo", "no playback after ${Engine.START_TIMEOUT_MS} ms ($engineId)")
            // stop() clears current, so the watchdog reports once per load.
            stop(); act.stbEvent(5)
        }
    }

    /** Creates (or recreates, on an engine change) the active engine. */
    private fun ensure(): Engine {
        val want = prefs.engine
        // The existing engine is reused while the preference is unchanged; otherwise its view is
        // removed and it is released before replacing it.
        engine?.let { e -> if (engineId == want) return e
            holder.removeView(e.view); e.release() }

        val eng: Engine = if (want == Engine.VLC) {
            // A VLC start failure (including Throwable such as missing native libs) falls back to
            // ExoPlayer.
            try { VlcEngine(act, ua, keepSurface = true) }
            catch (t: Throwable) { Log.w("TvVideo", "VLC failed to start, using ExoPlayer", t); ExoEngine(act, ua, keepSurface = true) }
        } else ExoEngine(act, ua, keepSurface = true)

        engineId = want
        holder.addView(eng.view, 0, FrameLayout.LayoutParams(-1, -1))
        // Hidden (alpha 0) until playback starts.
        eng.view.alpha = 0f
        // Muted and scale state is carried over so a recreated engine matches the previous
        // settings.
        eng.muted = muted; eng.setScale(scale); eng.surfaceOutput(true)
        eng.listener = object : Engine.Listener {
            override fun onPlayingChanged(playing: Boolean) {
                // Only the first playing transition after a load reveals the view and reports
                // event 4; later pause/resume cycles do not.
                if (playing && !started) {
                    started = true; main.removeCallbacks(startWatch)
                    engine?.view?.alpha = 1f; act.stbEvent(4)
                }
            }
            override fun onEnded() { act.stbEvent(1) }
            // Errors cancel the watchdog so event 5 is not reported a second time.
            override fun onError(message: String) {
                main.removeCallbacks(startWatch); act.stbEvent(5)
            }
            override fun onBuffering(buffering: Boolean) {}
        }
        engine = eng
        return eng
    }

    /** Plays the first http(s) URL of a play command, starting at its optional `position:`
     *  (seconds). */
    fun play(cmd: String) {
        val parts = cmd.trim().split(Regex("\\s+"))
        if (parts.isEmpty()) return
        val url = parts.firstOrNull { it.startsWith("http://") || it.startsWith("https://") } ?: return
        val position = parts.firstOrNull { it.startsWith("position:") }?.substringAfter(':')?.toDoubleOrNull() ?: 0.0
        // Archive URLs count as non-live even under /live/.
        val live = "/live/" in url && "/archive/" !in url
        // ensure() runs before the state reset, so an engine swap happens before this load.
        val eng = ensure()
        current = url; started = false
        holder.setBackgroundColor(Color.BLACK); holder.visibility = View.VISIBLE
        act.keepScreenOn(true)
        // The watchdog is re-armed for every load, replacing any pending one.
        main.removeCallbacks(startWatch); main.postDelayed(startWatch, Engine.START_TIMEOUT_MS)
        val ms = (position * 1000).toLong()
        // Load failures reuse the watchdog path: stop and report event 5.
        try { eng.load(url, ms, live, prefs.liveFormatNow == Prefs.LIVE_P2P) }
        catch (e: Exception) { Log.w("TvVideo", "load failed", e); stop(); act.stbEvent(5) }
    }

    /** Hides and stops the engine (keeping it for the next play). */
    fun stop() { main.removeCallbacks(startWatch); current = ""; started = false; engine?.let { it.stop(); it.view.alpha = 0f }; holder.setBackgroundColor(Color.TRANSPARENT); act.keepScreenOn(false) }

    /** Creates the engine ahead of the first play. */
    fun warm() { ensure() }
    /** Pauses the engine. */
    fun pause() {
        engine?.pause()
    }
    /** Resumes the engine without re-showing it. */
    fun resume() { engine?.play() }

    /** Whether the engine is currently playing. */
    fun isPlaying() = engine?.isPlaying == true
    /** Current playback position in milliseconds. */
    val positionMs: Long get() = engine?.position ?: 0L
    /** Current stream duration in milliseconds. */
    val durationMs: Long get() = engine?.duration ?: 0L
    /** Current video size, or 0 x 0 without an engine. */
    val videoSize: Pair<Int, Int> get() = engine?.videoSize ?: (0 to 0)

    private var scale = Engine.SCALE_FIT   // applied to new engines
    var muted = false
        set(v) { field = v; engine?.muted = v }

    /** Seeks to an absolute position in milliseconds. */
    fun seekTo(ms: Long) { engine?.seekTo(ms) }

    /** Maps the box's playback scaling mode onto the engine's scale setting; unknown modes
     *  fall back to FIT. */
    fun scale(boxMode: Int) {
        // Box mode 0 maps to STRETCH; modes 2–4 map to ZOOM; e.g. mode 7 maps to FIT.
        scale = when (boxMode) { 0 -> Engine.SCALE_STRETCH; 2, 3, 4 -> Engine.SCALE_ZOOM; else -> Engine.SCALE_FIT }
        engine?.setScale(scale)
    }

    fun audioTracks(): List<Engine.Track> = engine?.audioTracks().orEmpty()
    fun textTracks(): List<Engine.Track> = engine?.textTracks().orEmpty()
    /** Index into audioTracks() / textTracks(); a negative index disables subtitles. */
    fun selectAudio(i: Int) { engine?.selectAudio(audioTracks().getOrNull(i)?.id ?: return) }
    fun selectText(i: Int) {
        // A negative index passes null to turn subtitles off; a positive out-of-range index does
        // nothing.
        if (i < 0) engine?.selectText(null) else engine?.selectText(textTracks().getOrNull(i)?.id ?: return)
    }
    /** Full screen: the holder fills its parent, without rounded corners. */
    fun fullScreen() {
        holder.layoutParams = FrameLayout.LayoutParams(-1, -1)
        round(0f)
    }

    /** Rounds the holder's corners with an outline clip of radius [r] px; 0 or less removes
     *  the clip. */
    private fun round(r: Float) {
        if (r <= 0f) {
            holder.clipToOutline = false
            // BACKGROUND restores the default outline provider used before rounding.
            holder.outlineProvider = ViewOutlineProvider.BACKGROUND
            return
        }
        holder.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) =
                o.setRoundRect(0, 0, v.width, v.height, r)
        }
        holder.clipToOutline = true
        holder.invalidateOutline()
    }

    /** Places the video over an element's page-coordinate rect (CSS px of the WebView page at
     *  [pageW]x[pageH]). A zero or negative size goes full screen. */
    fun window(x: Int, y: Int, w: Int, h: Int, pageW: Int, pageH: Int) {
        val overlay = holder.parent as? ViewGroup ?: return
        // Page sizes are clamped to at least 1 so a zero page size cannot divide by zero.
        val sx = overlay.width.toFloat() / pageW.coerceAtLeast(1)
        val sy = overlay.height.toFloat() / pageH.coerceAtLeast(1)
        // Scales are computed before the size check, but a non-positive size still goes full
        // screen.
        if (w <= 0 || h <= 0) { fullScreen(); return }
        // Page CSS px map to holder px; e.g. page 1280 over a 1920-wide overlay gives sx 1.5, so w
        // 400 becomes 600.
        holder.layoutParams = FrameLayout.LayoutParams((w * sx).toInt(), (h * sy).toInt()).also {
            it.leftMargin = (x * sx).toInt(); it.topMargin = (y * sy).toInt()
        }
        // For a 1280-wide page with sx 1.5, the radius is 9.6 * 1 * 1.5 = 14.4 px.
        round(9.6f * pageW / 1280f * sx)   // 9.6 px at a 1280-wide page, scaled to holder px
    }

    fun release() { stop()
        // The listener is detached first so no late callbacks reach the activity during release.
        engine?.let { it.listener = null; holder.removeView(it.view); it.release() }
        engine = null; engineId = ""
    }
}
