/*
 * Turns Media3 player analytics callbacks into one-line ZapTrace marks. Each network load, format
 * change, decoder setup, state change, first rendered frame and error is logged with the current
 * zap number and the milliseconds elapsed since ZapTrace.begin. The class keeps no state of its
 * own, and every mark is dropped while ZapTrace is disabled.
 */
package com.brivetor.tv;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

/**
 * Écoute tout le pipeline : requêtes réseau (avec redirections), ouverture
 * des décodeurs, état du lecteur, première image rendue, erreurs. Les timings
 * sont notés en ms relatifs au début du zap.
 */
final class ZapAnalytics implements AnalyticsListener {

    /**
     * Only media and manifest loads get names; other data types appear as "type" followed by the
     * raw constant.
     */
    private static String type(int dataType) {
        if (dataType == C.DATA_TYPE_MEDIA) return "média";
        if (dataType == C.DATA_TYPE_MANIFEST) return "playlist";
        return "type" + dataType;
    }

    @Override public void onLoadStarted(EventTime t, LoadEventInfo load, MediaLoadData media) {
        ZapTrace.mark("réseau: début chargement " + type(media.dataType));
    }

    @Override public void onLoadCompleted(EventTime t, LoadEventInfo load, MediaLoadData media) {
        // load.uri is the URI the data finally came from and dataSpec.uri is the one requested, so
        // a difference means the request was redirected.
        boolean redirected = !load.uri.equals(load.dataSpec.uri);
        ZapTrace.mark("réseau: chargement terminé " + type(media.dataType)
                + " " + load.loadDurationMs + "ms " + load.bytesLoaded + "o"
                + " redirigé=" + redirected);
    }

    @Override public void onLoadError(EventTime t, LoadEventInfo load, MediaLoadData media,
                                      IOException error, boolean wasCanceled) {
        // Only InvalidResponseCodeException carries a status code; other IO errors log just their
        // class name.
        String http = error instanceof HttpDataSource.InvalidResponseCodeException
                ? " HTTP " + ((HttpDataSource.InvalidResponseCodeException) error).responseCode : "";
        ZapTrace.mark("réseau: ERREUR " + type(media.dataType) + " "
                + error.getClass().getSimpleName() + http + " annulé=" + wasCanceled);
    }

    @Override public void onDownstreamFormatChanged(EventTime t, MediaLoadData media) {
        // Audio formats have no dimensions, so they log as -1x-1, the value of Format.NO_VALUE.
        if (media.trackFormat != null) {
            ZapTrace.mark("format " + media.trackFormat.sampleMimeType
                    + " " + media.trackFormat.width + "x" + media.trackFormat.height);
        }
    }

    @Override public void onVideoDecoderInitialized(EventTime t, String name, long init, long load) {
        // In the AnalyticsListener signature the last long is the initialization duration and the
        // one before it is a timestamp, so load holds the duration.
        ZapTrace.mark("décodeur vidéo " + name + " init=" + load + "ms");
    }

    @Override public void onAudioDecoderInitialized(EventTime t, String name, long init, long load) {
        ZapTrace.mark("décodeur audio " + name + " init=" + load + "ms");
    }

    @Override public void onPlaybackStateChanged(EventTime t, int state) {
        String name;
        switch (state) {
            case Player.STATE_IDLE:      name = "IDLE"; break;
            case Player.STATE_BUFFERING: name = "BUFFERING"; break;
            case Player.STATE_READY:     name = "READY"; break;
            // Any state value not listed above is also reported as ENDED.
            default:                     name = "ENDED"; break;
        }
        ZapTrace.mark("lecteur: état " + name);
    }

    @Override public void onRenderedFirstFrame(EventTime t, Object output, long renderTimeMs) {
        ZapTrace.mark(">>> PREMIÈRE IMAGE RENDUE <<<");
    }

    @Override public void onPlayerError(EventTime t, PlaybackException error) {
        ZapTrace.mark("lecteur: ERREUR " + error.getErrorCodeName());
    }
}
