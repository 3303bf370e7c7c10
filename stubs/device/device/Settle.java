package device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.valrorio.appviewer.TestMeridianApplication;

/**
 * Runs the main looper while the app's requests go on in the background; the looper's clock
 * follows real time, so the app's timers fire as they would. The app counts as settled when it
 * has asked the stand-in server for nothing for a while (its screens redraw all the time).
 */
public final class Settle {

    private static final long QUIET_MILLIS = 400;
    private static final long TIMEOUT_MILLIS = 15000;

    private Settle() {}

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            step();
        }
    }

    /** Runs the main looper until the app has asked the server for nothing for a while. */
    public static void quiet() {
        quiet(null);
    }

    /** As quiet(), drawing a frame of the screen at each step, as a phone's display does. */
    public static void quiet(Runnable frame) {
        long start = System.currentTimeMillis();
        do {
            step();
            if (frame != null) frame.run();
        } while ((System.currentTimeMillis() - start < QUIET_MILLIS || TestMeridianApplication.server.busyWithin(QUIET_MILLIS))
                && System.currentTimeMillis() - start < TIMEOUT_MILLIS);
    }

    /** Runs what is due, then moves the looper's clock on by the real time that passed. */
    private static void step() {
        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
    }
}
