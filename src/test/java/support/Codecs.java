/*
 * Registers one H.264 decoder and one AAC decoder with Robolectric's codec list and codec shadows,
 * so a player under test finds a decoder for each MIME type. Call register before building a
 * player that has to decode.
 */
package support;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The host's media decoders, which Robolectric provides as codec shadows: H.264 and AAC. */
public final class Codecs {
    private Codecs() {}

    public static void register() {
        add("video/avc", "robo.avc.decoder");
        add("audio/mp4a-latm", "robo.aac.decoder");
    }

    private static void add(String mime, String name) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(f).setIsEncoder(false)
                .setColorFormats(mime.startsWith("video/") ? new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps).build());
        // The input and output buffers are 64 KiB each.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> {
                    // Each access unit becomes one frame's worth of silent PCM or blank picture.
                    in.position(in.limit());
                    // Moving position to limit marks the whole input as consumed. The output gets
                    // at most 4096 zero bytes, or fewer if it has less room.
                    out.put(new byte[Math.min(out.remaining(), 4096)]);
                }));
    }
}
