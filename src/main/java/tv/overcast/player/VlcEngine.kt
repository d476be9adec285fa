package tv.overcast.player

import android.content.Context
import android.net.Uri
import android.view.View
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Whether libVLC's native libraries load on this device; loaded here first, since LibVLC itself
 * ends the process when they are missing.
 */
fun vlcAvailable(ctx: Context): Boolean = vlcLoads

private val vlcLoads: Boolean by lazy {
    try {
        System.loadLibrary("c++_shared"); System.loadLibrary("vlc"); System.loadLibrary("vlcjni"); true
    } catch (t: Throwable) { false }
}

/** Engine backed by libVLC; [keepSurface] keeps the video on a TextureView so it can sit under the web UI. */
class VlcEngine(ctx: Context, userAgent: String, private val keepSurface: Boolean = false) : Engine {
    private val vlc = LibVLC(ctx, arrayListOf("--http-reconnect", "--network-caching=1500")).apply {
        setUserAgent(userAgent, userAgent)
    }
    private val mp = MediaPlayer(vlc)
    private val layout = VLCVideoLayout(ctx)
    override val view: View get() = layout
    override var listener: Engine.Listener? = null

    init {
        mp.attachViews(layout, null, true, keepSurface)
        mp.setEventListener { e ->
            when (e.type) {
                MediaPlayer.Event.Playing -> { listener?.onBuffering(false); listener?.onPlayingChanged(true) }
                MediaPlayer.Event.Paused, MediaPlayer.Event.Stopped -> listener?.onPlayingChanged(false)
                MediaPlayer.Event.Buffering -> listener?.onBuffering(e.buffering < 100f)
                MediaPlayer.Event.EndReached -> listener?.onEnded()
                MediaPlayer.Event.EncounteredError -> listener?.onError("Playback failed.")
            }
        }
    }

    override val isPlaying get() = mp.isPlaying
    override val duration get() = mp.length.coerceAtLeast(0)
    override val position get() = mp.time.coerceAtLeast(0)

    override fun load(url: String, startMs: Long, live: Boolean, p2p: Boolean) {
        val media = Media(vlc, Uri.parse(url))
        if (startMs > 0) media.addOption(":start-time=${startMs / 1000.0}")
        mp.media = media
        media.release()
        mp.play()
    }

    override fun play() = mp.play()
    override fun pause() = mp.pause()
    override fun stop() = mp.stop()
    override fun seekTo(ms: Long) { mp.time = ms.coerceAtLeast(0) }

    override fun setFill(fill: Boolean) {
        mp.videoScale = if (fill) MediaPlayer.ScaleType.SURFACE_FIT_SCREEN else MediaPlayer.ScaleType.SURFACE_BEST_FIT
    }

    override fun setScale(mode: Int) {
        mp.videoScale = when (mode) {
            Engine.SCALE_ZOOM -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            Engine.SCALE_STRETCH -> MediaPlayer.ScaleType.SURFACE_FILL
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
    }

    override var muted = false
        set(v) { field = v; mp.volume = if (v) 0 else 100 }

    private fun tracks(list: Array<MediaPlayer.TrackDescription>?, current: Int) =
        list.orEmpty().filter { it.id >= 0 }.map { Engine.Track(it.id.toString(), it.name, it.id == current) }

    override fun audioTracks() = tracks(mp.audioTracks, mp.audioTrack)
    override fun textTracks() = tracks(mp.spuTracks, mp.spuTrack)
    override fun selectAudio(id: String) { mp.audioTrack = id.toInt() }
    override fun selectText(id: String?) { mp.spuTrack = id?.toInt() ?: -1 }

    override fun release() {
        listener = null
        mp.stop()
        mp.detachViews()
        mp.release()
        vlc.release()
    }
}
