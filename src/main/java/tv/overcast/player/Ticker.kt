package tv.overcast.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Remote key ticks: a short click with a descending pitch glide, synthesised once at
 *  construction into two static AudioTracks (tap / held). A static AudioTrack restarts from
 *  frame 0 on `stop() + play()`. Replays run on a dedicated HandlerThread, not the main
 *  looper. */
class Ticker {
    private val rate = 48000
    private val tap = track(synth(end = 0.032, ramp = 0.025, peak = 0.06))
    private val held = track(synth(end = 0.012, ramp = 0.010, peak = 0.045))
    private val thread = HandlerThread("ticker").apply { start() }
    private val handler = Handler(thread.looper)

    /** Never blocks the caller: the replay is queued to the ticker thread. */
    fun tick(isHeld: Boolean) {
        val t = if (isHeld) held else tap
        // A track that failed to build stays null and its ticks are skipped.
        if (t == null) return
        handler.post {
            try {
                // Stopping first lets a tick cut short the previous one; reloadStaticData rewinds
                // to frame 0 before play.
                t.stop()
                t.reloadStaticData()
                t.play()
            } catch (e: Exception) {}
        }
    }

    fun release() {
        handler.post {
            tap?.release(); held?.release()
            // quitSafely runs after the releases because they are queued on this same thread.
            thread.quitSafely()
        }
    }

    /** A sine whose pitch glides 3200→1800 Hz over [ramp] seconds, inside a 2 ms exponential
     *  attack / exponential decay envelope that ends at [end], padded 8 ms past the tail. */
    private fun synth(end: Double, ramp: Double, peak: Double): ShortArray {
        // The tap uses (0.032 + 0.008) * 48000 = 1920 samples; the held tick uses 960.
        val n = ((end + 0.008) * rate).toInt()
        val din = 0.002
        val out = ShortArray(n)
        var ph = 0.0
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            // At t = ramp the exponent reaches 1 and the pitch stays at 1800 Hz from then on.
            val glide = 3200.0 * Math.pow(1800.0 / 3200.0, min(t / ramp, 1.0))
            val env = when {
                // The attack climbs exponentially from 0.0001 up to peak over 2 ms; an exponential
                // curve cannot begin at zero.
                t < din -> 0.0001 * Math.pow(peak / 0.0001, t / din)
                // The decay runs from peak down to 0.0001 at [end], then the padding stays silent.
                t < end -> peak * Math.pow(0.0001 / peak, (t - din) / (end - din))
                else -> 0.0
            }
            out[i] = (sin(ph) * env * 32767).toInt().toShort()
            // Phase is accumulated rather than computed from t so the gliding frequency stays
            // continuous without clicks.
            ph += 2 * PI * glide / rate
        }
        return out
    }

    private fun track(pcm: ShortArray): AudioTrack? = try {
        val b = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
        // Request the low-latency path where the API offers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        val t = b.build()
        t.write(pcm, 0, pcm.size)
        t
    } catch (e: Exception) { null }   // no tick rather than a crash
}
