/*
 * Measures download throughput in the background and exposes the latest result to the UI.
 * measureIfDue refuses to start while another attempt is running or the 15-second window is still
 * open. Otherwise it records the start time and runs a timed download on Async.IO. The worker
 * writes lastMbps and failed, clears running, then posts the caller's callback to Async.MAIN. All
 * state is static and volatile, so readers on the UI thread see what the worker wrote.
 */
package com.brivetor.tv;

import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Download-throughput probe: times a fixed-size download from Cloudflare's speed
 * endpoint and keeps the last reading in Mbps.
 *
 *   A measurement runs at most once every MIN_INTERVAL_MS (15 s) and only when none
 *   is in flight. The reading is static, so it is shared across players and screens.
 *
 *   Failure → `failed()` becomes true while no good reading has been obtained yet.
 */
final class NetMeter {

    /** Cloudflare's speed endpoint, asked for a fixed 2.5 MB payload. */
    private static final String URL = "https://speed.cloudflare.com/__down?bytes=2500000";
    private static final long MIN_INTERVAL_MS = 15_000;   // "at most once every 15 seconds"

    private static volatile double lastMbps;   // last good reading
    private static volatile boolean failed;    // the most recent attempt failed
    private static volatile long lastStart;    // elapsedRealtime of the last attempt start
    private static volatile boolean running;   // an attempt is in flight

    private NetMeter() {}

    /** Measured download speed in Mbps (0 if not yet measured or unreachable). */
    static double mbps() { return lastMbps; }

    /** True when the most recent attempt failed and no good reading exists. */
    static boolean failed() { return failed && lastMbps == 0; }

    /**
     * Kick a measurement if one isn't running and the 15-second window has elapsed.
     * Cheap to call repeatedly (e.g. on the position tick); the gate does the work.
     * @param onDone run on the main thread after each attempt, whatever its outcome.
     */
    static void measureIfDue(final Runnable onDone) {
        final long now = SystemClock.elapsedRealtime();
        if (running) return;
        // A lastStart of 0 means no attempt has run yet, so the first call always passes. For
        // example, a call 9 s after the last start returns here, while one at 16 s proceeds.
        if (lastStart != 0 && now - lastStart < MIN_INTERVAL_MS) return;
        running = true;
        // The window counts from the start of an attempt, not its end, so a slow attempt uses up
        // part of the next window.
        lastStart = now;
        Async.IO.execute(new Runnable() {
            @Override public void run() {
                double got = 0;
                boolean ok = false;
                try {
                    HttpURLConnection c = HttpUtil.open(URL, 5000, 8000);
                    try {
                        InputStream in = c.getInputStream();
                        byte[] buf = new byte[32768];
                        long bytes = 0, t0 = 0;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (t0 == 0) t0 = SystemClock.elapsedRealtime(); // clock from first byte
                            bytes += n;
                        }
                        // Connection setup and server latency are left out of the timing. If no
                        // byte arrived, t0 is still 0, but bytes is also 0 and the size check
                        // below rejects the read.
                        long dtMs = SystemClock.elapsedRealtime() - t0;
                        if (dtMs > 0 && bytes > 200_000) {       // reject a broken / near-empty read
                            // Bits divided by seconds: 2,500,000 bytes in 2,000 ms gives 20 Mb / 2
                            // s = 10 Mbps.
                            got = (bytes * 8.0 / 1_000_000.0) / (dtMs / 1000.0);
                            ok = true;
                        }
                    } finally { c.disconnect(); }
                } catch (Exception e) { ok = false; }
                // A failure keeps the previous good reading, so mbps() still returns the old value
                // and failed() reports true only before any success.
                if (ok) { lastMbps = got; failed = false; } else failed = true;
                // Cleared before the callback is posted, so a measureIfDue call made from onDone
                // is not turned away as still running.
                running = false;
                Async.MAIN.post(onDone);
            }
        });
    }

    /**
     * How many of the 4 bars to light, from the buffered headroom in ms:
     * 1 while buffering or below 1.5 s, 2 below 4 s, 3 below 8 s, else 4.
     */
    static int bars(long bufferedMs, boolean buffering) {
        // For example, 3,000 ms of buffer gives 2 bars and 8,000 ms gives 4; each bound is
        // exclusive.
        if (buffering || bufferedMs < 1500) return 1;
        if (bufferedMs < 4000) return 2;
        if (bufferedMs < 8000) return 3;
        return 4;
    }
}
