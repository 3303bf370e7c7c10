package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the app's requests go on in the background; the looper's clock
 * follows real time, so the app's timers fire as they would.
 */
public final class Settle {

    private static final long QUIET_MILLIS = 400;
    private static final long TIMEOUT_MILLIS = 15000;
    private static final long TIMER_MILLIS = 3500;

    private Settle() {}

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            step();
        }
    }

    /**
     * Runs the main looper until nothing has reached it for a while and no timer of its is due
     * within a few seconds.
     */
    public static void quiet() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || timerDueSoon()) quietSince = System.currentTimeMillis();
            step();
        }
    }

    private static boolean timerDueSoon() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < TIMER_MILLIS;
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
