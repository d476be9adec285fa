package tv.overcast.player

import android.view.View

// Unified playback backend; each player engine implements this so the player can drive whichever one is active.
interface Engine {
    interface Listener {
        fun onPlayingChanged(playing: Boolean)
        fun onBuffering(buffering: Boolean)
        fun onEnded()
        fun onError(message: String)
    }

    data class Track(val id: String, val label: String, val selected: Boolean)

    val view: View                         // video surface view
    val isPlaying: Boolean
    val duration: Long                     // ms
    val position: Long                     // ms
    fun load(url: String, startMs: Long, live: Boolean, p2p: Boolean = false)
    fun play()
    fun pause()
    fun stop() = pause()
    fun release()
    fun seekTo(ms: Long)
    fun setFill(fill: Boolean)             // false=fit, true=crop to fill
    // Tri-state canvas: FIT / ZOOM (crop-to-fill) / STRETCH (fill, aspect ignored). Engines whose surface doesn't
    // support a mode fall back via this two-state setFill; STRETCH needs Engines implementing it directly.
    fun setScale(mode: Int) = setFill(mode == SCALE_ZOOM)
    var muted: Boolean
    // Native video pixel size; (0, 0) when unknown.
    val videoSize: Pair<Int, Int>
        get() = 0 to 0
    fun surfaceOutput(on: Boolean) {}      // detach the video surface for audio-only playback; default no-op
    fun textTracks(): List<Track>
    fun audioTracks(): List<Track>
    fun selectText(id: String?)
    fun selectAudio(id: String)
    var listener: Listener?

    companion object {
        const val EXO = "exo"; const val VLC = "vlc"
        // Tri-state canvas modes.
        const val SCALE_FIT = 0; const val SCALE_ZOOM = 1; const val SCALE_STRETCH = 2
        val NAMES = linkedMapOf(EXO to "ExoPlayer", VLC to "VLC")
        // Time a stream is given after opening to start playing.
        const val START_TIMEOUT_MS = 20000L
    }
}
