/*
 * Assembles configured ExoPlayer instances for live, VOD, guest and relay playback. Each public
 * entry point fills in defaults and falls through a chain of private overloads to the last create.
 * That method builds an HTTP data source, optionally closing connections or teeing into RelayHub.
 * It adds a media source factory with a fast-failing retry policy and a load control from four
 * buffer values. The renderers factory may wrap the audio sink with an AudioShift offset. isBusy
 * separately inspects playback errors for an HTTP 429.
 */
package com.brivetor.tv;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TeeDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds IPTV-appropriate ExoPlayer instances.
 */
final class PlayerFactory {
    private PlayerFactory() {}

    /**
     * True if the failure (or any cause in its chain) is an HTTP 429 — a provider
     * "Too Many Requests", typically its per-account connection limit.
     */
    static boolean isBusy(PlaybackException e) {
        // The loop walks the whole cause chain because the HTTP exception arrives as a cause, not
        // as the PlaybackException itself; a chain with no 429 ends at null and returns false.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException
                    && ((HttpDataSource.InvalidResponseCodeException) t).responseCode == 429) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default player: 5 s back and 15 s forward seek steps, keep-alive connections, no audio
     * shift, no relay, and the standard buffer preset.
     */
    static ExoPlayer create(Context ctx) { return create(ctx, 5_000L, 15_000L); }

    /**
     * A player that POPULATES the broadcast relay. Like {@link #create(Context)} but it
     * tees every downloaded byte into {@link RelayHub} and uses the relay buffer preset.
     */
    static ExoPlayer createRelaying(Context ctx) { return create(ctx, 5_000L, 15_000L, false, null, true); }

    /**
     * A player for guest mode: plain data source, larger buffers
     * (15 s min, 30 s max, 2 s to start, 4 s after a rebuffer).
     */
    static ExoPlayer createGuest(Context ctx) {
        // Same 5 s and 15 s seek steps as the default player; only the buffer preset differs, with
        // larger min and max than the standard 5 s and 20 s.
        return create(ctx, 5_000L, 15_000L, false, null, false,
                new int[]{ 15_000, 30_000, 2_000, 4_000 });
    }

    static ExoPlayer create(Context ctx, long seekBackMs, long seekForwardMs) {
        return create(ctx, seekBackMs, seekForwardMs, false);
    }

    /**
     * A player for VOD: same buffering, but every HTTP request asks the server to
     * close its connection afterwards.
     */
    static ExoPlayer createVod(Context ctx, long seekBackMs, long seekForwardMs) {
        // No AudioShift is passed here, so the renderers factory is left unwrapped.
        return create(ctx, seekBackMs, seekForwardMs, true, null);
    }

    static ExoPlayer createVod(Context ctx, long seekBackMs, long seekForwardMs, AudioShift shift) {
        return create(ctx, seekBackMs, seekForwardMs, true, shift);
    }

    /** @param vod send "Connection: close" on every request. */
    private static ExoPlayer create(Context ctx, long seekBackMs, long seekForwardMs, boolean vod) {
        return create(ctx, seekBackMs, seekForwardMs, vod, null);
    }

    /**
     * @param audioShift if non-null, the audio sink's position is shifted by
     *        {@link AudioShift#offsetUs}; video and subtitles follow the audio clock.
     *        When null no wrapper audio sink is created at all.
     */
    private static ExoPlayer create(Context ctx, long seekBackMs, long seekForwardMs, boolean vod,
                                    AudioShift audioShift) {
        // publishForRelay is false on this path, so only createRelaying ever builds a teeing
        // player.
        return create(ctx, seekBackMs, seekForwardMs, vod, audioShift, false);
    }

    /**
     * @param publishForRelay populate {@link RelayHub} from this player's downloads (see
     *        {@link #createRelaying(Context)}) and use the relay buffer preset.
     */
    private static ExoPlayer create(Context ctx, long seekBackMs, long seekForwardMs, boolean vod,
                                    AudioShift audioShift, boolean publishForRelay) {
        // {min, max, bufferForPlayback, bufferForPlaybackAfterRebuffer}
        int[] bufferMs = publishForRelay
                ? new int[]{ 10_000, 10_000, 1_500, 3_000 }
                : new int[]{ 5_000, 20_000, 1_500, 3_000 };
        // With min equal to max, the relay preset resumes loading as soon as the buffer drops
        // below 10 s. The standard preset fills to 20 s and resumes only below 5 s.
        return create(ctx, seekBackMs, seekForwardMs, vod, audioShift, publishForRelay, bufferMs);
    }

    /**
     * @param bufferMs the four LoadControl values
     *        {min, max, bufferForPlayback, bufferForPlaybackAfterRebuffer}.
     */
    private static ExoPlayer create(Context ctx, long seekBackMs, long seekForwardMs, boolean vod,
                                    AudioShift audioShift, boolean publishForRelay, int[] bufferMs) {
        // The 10 s connect and read timeouts and the fixed user agent apply to every playlist and
        // segment request from this factory.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 6.0.1) IPTVTV/1.0")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(10_000)
                // Follow redirects that switch between http and https.
                .setAllowCrossProtocolRedirects(true);
        if (vod) {
            // Close each connection after use so no idle keep-alive sockets linger
            // against the provider's per-account connection limit.
            Map<String, String> headers = new HashMap<>();
            headers.put("Connection", "close");
            // Default request properties apply to every data source this factory creates, so every
            // request of the stream carries the header.
            http.setDefaultRequestProperties(headers);
        }

        // For the relay leader every byte read from the HTTP source is also teed
        // into the relay; each connection gets its own TeeDataSource.
        DataSource.Factory upstream = http;
        if (publishForRelay) {
            upstream = () -> new TeeDataSource(http.createDataSource(), new RelayHub.Sink());
        }

        // DefaultDataSource sends http and https URIs to upstream and serves local schemes such as
        // file or asset itself, so only network bytes pass through the relay tee.
        DefaultMediaSourceFactory msf = new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(ctx, upstream))
                .setLoadErrorHandlingPolicy(new FastFailPolicy());

        // The 16 MB byte target also limits loading. For example, at 8 Mbps it holds about
        // 134,217,728 bits / 8,000,000 ≈ 16.8 s, so a high-bitrate stream can stop filling before
        // it reaches bufferMs[1].
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(bufferMs[0], bufferMs[1], bufferMs[2], bufferMs[3])
                .setTargetBufferBytes(16 * 1024 * 1024)
                .build();

        // The audio sink may shift its clock; ForwardingAudioSink makes the
        // subclass a one-method change because it forwards everything else.
        DefaultRenderersFactory rf = (audioShift == null
                ? new DefaultRenderersFactory(ctx)
                : new DefaultRenderersFactory(ctx) {
                    @Override protected AudioSink buildAudioSink(Context c, boolean enableFloatOutput,
                                                                 boolean enableAudioTrackPlaybackParams) {
                        AudioSink base = super.buildAudioSink(c, enableFloatOutput, enableAudioTrackPlaybackParams);
                        // A null base sink is returned unchanged instead of being wrapped.
                        if (base == null) return null;
                        return new ForwardingAudioSink(base) {
                            @Override public long getCurrentPositionUs(boolean sourceEnded) {
                                // offsetUs is read on every call, so a new value takes effect
                                // without rebuilding the player. For example, a position of
                                // 1,000,000 µs with an offset of -1,500,000 reports 0, and with
                                // +200,000 reports 1,200,000.
                                long p = super.getCurrentPositionUs(sourceEnded);
                                // Leave the "position not set" sentinel untouched; otherwise
                                // apply the current offset, never going below zero.
                                return p == AudioSink.CURRENT_POSITION_NOT_SET
                                        ? p : Math.max(0L, p + audioShift.offsetUs);
                            }
                        };
                    }
                })
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        ExoPlayer player = new ExoPlayer.Builder(ctx, rf)
                .setMediaSourceFactory(msf)
                .setLoadControl(lc)
                .setSeekBackIncrementMs(seekBackMs)
                .setSeekForwardIncrementMs(seekForwardMs)
                .build();
        // Passing true lets ExoPlayer request audio focus itself and react when another app takes
        // it.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);   // handleAudioFocus=true
        return player;
    }

    /**
     * Audio clock offset for a player whose audio sink is wrapped
     * (see {@link #createVod(Context, long, long, AudioShift)}).
     */
    static final class AudioShift {
        /**
         * volatile so that a value written on any thread is seen by the playback thread, which
         * reads it inside getCurrentPositionUs.
         */
        volatile long offsetUs; // microseconds added to the audio sink position
    }

    /**
     * Gives up at once on a definitive HTTP 4xx answer (except 408 Request Timeout);
     * every other error keeps the default retry delay.
     */
    private static final class FastFailPolicy extends DefaultLoadErrorHandlingPolicy {

        /** Minimum number of retries for a loadable before the error is reported. */
        @Override public int getMinimumLoadableRetryCount(int dataType) {
            // A loadable that keeps hitting retryable errors is retried at least twice before the
            // error reaches the player.
            return 2;
        }

        @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            IOException e = loadErrorInfo.exception;
            if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
                // A 4xx means the provider refused or dropped this stream; retrying
                // won't help. 408 is a transient timeout and is still retried.
                if (code >= 400 && code < 500 && code != 408) {
                    // Returning C.TIME_UNSET makes the error fatal. A 403 or 404 therefore fails
                    // playback at once, while 408, 5xx and network errors follow the default
                    // policy's retry delay.
                    return C.TIME_UNSET; // definitive: no retry at all
                }
            }
            // Everything else.
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }
}
