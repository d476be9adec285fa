package tv.overcast.player

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import java.util.Locale

/** Engine backed by Media3 ExoPlayer, with optional P2P delivery for live HLS. */
class ExoEngine(
    private val ctx: Context,
    private val userAgent: String,
    private val keepSurface: Boolean = false,
) : Engine {
    override var listener: Engine.Listener? = null
    // The view handed to the UI: the SurfaceView player alone, or a non-focusable FrameLayout
    // holding both the SurfaceView and the TextureView player in texture mode.
    override val view: View
    private val exo: ExoPlayer
    private var p2pLink: P2PLink? = null
    // Session link of the current live HLS stream; ended on re-load, stop and release.
    private var link: String? = null
    // Bumped on every load, stop and release so callbacks from an earlier load are ignored.
    private var gen = 0
    /** The P2P session's swarm stats, for the in-player overlay, or null when no P2P link exists. */
    val p2pStats: P2PLink.Stats?
        get() = p2pLink?.stats

    /** Disables video track selection, leaving audio only. */
    fun disableVideo() {
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            .build()
    }

    // SurfaceView-backed player view, always present.
    private val surfaceView: PlayerView
    // TextureView-backed player view, inflated only in texture mode.
    private val textureView: PlayerView?
    // All player views, so resize mode changes apply to each of them.
    private val players: List<PlayerView>
    // True while exo renders to the SurfaceView, false while it renders to the TextureView.
    private var onSurface: Boolean

    // Whether the current stream is live; a live stream that falls behind its window is
    // restarted at the live edge instead of reporting an error.
    private var live = false

    init {
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)

        // Decoder fallback is on, so a stream the primary decoder rejects can try another one.
        val renderers = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs         = */ 15_000,
                /* maxBufferMs         = */ 50_000,
                /* bufferForPlaybackMs = */  2_000,
                /* rebufferMs          = */  4_000,
            )
            .build()

        val audio = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build()

        exo = ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, upstream)))
            .setLoadControl(load)
            .setAudioAttributes(audio, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // In texture mode both player views share a full-size FrameLayout and playback starts on
        // the TextureView; [surfaceOutput] moves it between the two.
        surfaceView = styled(PlayerView(ctx))
        textureView = if (keepSurface) styled(LayoutInflater.from(ctx)
                .inflate(R.layout.exo_texture_view, null) as PlayerView) else null
        players = listOfNotNull(surfaceView, textureView)
        onSurface = textureView == null
        view = if (textureView == null) {
            surfaceView.player = exo
            surfaceView
        } else {
            FrameLayout(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                isFocusable = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // The SurfaceView stays hidden until playback is moved onto it.
                surfaceView.visibility = View.GONE
                addView(surfaceView)
                addView(textureView)
                textureView.player = exo
            }
        }

        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> listener?.onBuffering(true)
                    Player.STATE_READY -> listener?.onBuffering(false)
                    Player.STATE_ENDED -> { listener?.onBuffering(false); listener?.onEnded() }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                listener?.onPlayingChanged(isPlaying)
            }

            override fun onPlayerError(error: PlaybackException) {
                // A live stream that fell behind its window jumps back to the live edge.
                if (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    exo.seekToDefaultPosition()
                    exo.prepare()
                    return
                }
                listener?.onError(describe(error))
            }
        })
    }

    /** A player view in the shared style: no controller, black background, no focus, full size.
     *  In texture mode it also gets white-on-black caption styling. */
    private fun styled(v: PlayerView) = v.apply {
        useController = false
        setShutterBackgroundColor(Color.BLACK)
        setBackgroundColor(Color.BLACK)
        setKeepContentOnPlayerReset(false)
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Embedded caption styles are ignored in favour of white text with a drop shadow.
        if (keepSurface) subtitleView?.let {
            it.setApplyEmbeddedStyles(false)
            it.setStyle(CaptionStyleCompat(
                Color.WHITE,
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                Color.BLACK,
                null,
            ))
            it.setFractionalTextSize(0.04264f)
        }
    }

    override fun surfaceOutput(on: Boolean) {
        val texture = textureView ?: return
        // Only a real change moves the player between views.
        if (on == onSurface) return
        onSurface = on
        if (on) {
            surfaceView.visibility = if (exo.playbackState == Player.STATE_IDLE) View.INVISIBLE else View.VISIBLE
            PlayerView.switchTargetView(exo, texture, surfaceView)
            texture.visibility = View.GONE
        } else {
            texture.visibility = View.VISIBLE
            PlayerView.switchTargetView(exo, surfaceView, texture)
            surfaceView.visibility = View.GONE
        }
    }

    private fun describe(e: PlaybackException) = when (e.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Could not reach the server."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "The server refused this stream."
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "This stream was not found."
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "This device cannot decode this video."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "This file format is not supported."
        else -> "Playback failed (${e.errorCodeName})."
    }

    override fun load(url: String, startMs: Long, live: Boolean, p2p: Boolean) {
        if (onSurface) textureView?.let { surfaceView.visibility = View.VISIBLE }
        val token = ++gen
        SessionLink.end(link, userAgent); link = null
        val swarm = p2p && live && SessionLink.isHls(url)
        // Leaving the swarm: stop exo before closing the P2P link it may still be reading from.
        if (!swarm && p2pLink?.active == true) {
            exo.stop()
            p2pLink?.close()
        }
        // Live HLS is resolved to a session link first; a resolve that arrives after a newer
        // load or a stop ends its link and is dropped.
        if (live && SessionLink.isHls(url)) SessionLink.resolve(url, userAgent) { reached ->
            if (token != gen) {
                SessionLink.end(reached, userAgent)
                return@resolve
            }
            link = reached
            if (swarm) {
                val p2p = p2pLink ?: P2PLink(ctx, exo).also { p2pLink = it }
                p2p.open(reached) { edge ->
                    if (token == gen) start(edge, startMs, true, true)
                }
            }
            else start(reached, startMs, true)
        } else {
            start(url, startMs, live)
        }
    }

    private fun start(url: String, startMs: Long, live: Boolean, hls: Boolean = SessionLink.isHls(url)) {
        this.live = live
        val item = MediaItem.Builder().setUri(url).apply {
            if (hls)
                setMimeType("application/x-mpegURL")
        }.build()
        exo.setMediaItem(item, /* startPositionMs = */ startMs.coerceAtLeast(0))
        exo.prepare()
        exo.playWhenReady = true
    }

    override fun play() {
        // An idle player (after a stop or an error) must be prepared again.
        if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
        exo.playWhenReady = true
    }

    override fun pause() {
        exo.playWhenReady = false
    }

    override fun stop() {
        if (onSurface) textureView?.let { surfaceView.visibility = View.INVISIBLE }
        gen++
        exo.stop()
        exo.clearMediaItems()
        SessionLink.end(link, userAgent); link = null
        p2pLink?.close()
    }

    override val isPlaying get() = exo.isPlaying || (exo.playWhenReady && exo.playbackState == Player.STATE_BUFFERING)
    override fun seekTo(ms: Long) = exo.seekTo(ms.coerceAtLeast(0))
    override val position get() = exo.currentPosition
    override val videoSize get() = exo.videoSize.let { it.width to it.height }
    override val duration get() = exo.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0) ?: 0L

    private fun tracks(type: Int): List<Engine.Track> = buildList {
        exo.currentTracks.groups.forEachIndexed { gi, group ->
            if (group.type != type) return@forEachIndexed
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                add(
                    Engine.Track(
                        id = "$gi:$ti",
                        label = label(group.getTrackFormat(ti), size + 1),
                        selected = group.isTrackSelected(ti),
                    )
                )
            }
        }
    }

    /** The user-visible track name from its metadata: the stream's label else the language,
     *  plus a channel-layout hint, "Track N" only when neither is known. */
    private fun label(f: Format, n: Int): String {
      val name = f.label?.takeIf { it.isNotBlank() } ?: f.language?.takeIf { it.isNotBlank() && it != "und" }?.let { Locale.forLanguageTag(it).displayLanguage }
      val layout = when (f.channelCount) { 1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"; else -> null }
      return listOfNotNull(name, layout).joinToString(" · ").ifEmpty { "Track $n" }
    }

    override fun audioTracks() = tracks(C.TRACK_TYPE_AUDIO)
    override fun textTracks() = tracks(C.TRACK_TYPE_TEXT)

    private fun select(type: Int, id: String) {
        val (gi, ti) = id.split(':').map(String::toInt)
        val group = exo.currentTracks.groups.getOrNull(gi) ?: return
        // Re-enable the type (selectText(null) disables text) along with the override.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, ti))
            .build()
    }

    override fun selectAudio(id: String) = select(C.TRACK_TYPE_AUDIO, id)

    override fun selectText(id: String?) {
        if (id == null) {
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            return
        }
        select(C.TRACK_TYPE_TEXT, id)
    }

    override fun setFill(fill: Boolean) = players.forEach {
        it.resizeMode = if (fill)
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    override fun setScale(mode: Int) {
        val resize = when (mode) {
            Engine.SCALE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            Engine.SCALE_STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        players.forEach { it.resizeMode = resize }
    }

    override var muted
        get() = exo.volume == 0f
        set(v) { exo.volume = if (v) 0f else 1f }

    override fun release() {
        listener = null
        gen++
        SessionLink.end(link, userAgent); link = null
        p2pLink?.close()
        p2pLink = null
        players.forEach { it.player = null }
        exo.release()
    }
}
