/*
 * Polls a condition until it holds. Each round advances the main looper's clock by 100 ms and
 * sleeps 20 ms of real time so other threads can progress. It fails with an AssertionError once
 * the wall-clock deadline has passed.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper (and lets background threads work) until a condition holds. */
public final class Wait {
    private Wait() {}

    public static void until(BooleanSupplier done) throws InterruptedException { until(done, 15000); }

    public static void until(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
