/*
 * Sums wall time and this thread's allocation per tick into a ring of WINDOW slots, indexed by the
 * tick modulo WINDOW. A caller brackets each pass with begin and then end(tick) on the same
 * thread, since the meter keeps one pair of start values and allocation is read per thread.
 * Several passes in one tick add into that tick's slot. summary(now) then reports statistics over
 * the slots whose tick lies within the last WINDOW ticks.
 */
package ai.resourcepack.ui.framework;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Locale;

/** Time and allocation spent per tick, over the last WINDOW ticks. */
public final class TickMeter {
    public static final int WINDOW = 200;

    private static final ThreadMXBean THREADS = threads();

    private final long[] nanos = new long[WINDOW], bytes = new long[WINDOW];
    private final int[] tickOf = new int[WINDOW];
    private long startNanos, startBytes;

    public TickMeter() {
        // MIN_VALUE marks a slot that was never written, so end clears that slot the first time it
        // is used.
        Arrays.fill(tickOf, Integer.MIN_VALUE);
    }

    private static ThreadMXBean threads() {
        if (!(ManagementFactory.getThreadMXBean() instanceof ThreadMXBean t)
                || !t.isThreadAllocatedMemorySupported()) {
            return null; // allocation then reads as zero; timing still works
        }
        if (!t.isThreadAllocatedMemoryEnabled()) {
            // This switches allocation measurement on for the whole JVM if it was off.
            t.setThreadAllocatedMemoryEnabled(true);
        }
        return t;
    }

    /** Allocation per thread can only be read on that thread, which is where a pass runs. */
    static long allocated() {
        return THREADS == null ? 0 : THREADS.getCurrentThreadAllocatedBytes();
    }

    public void begin() {
        startNanos = System.nanoTime();
        startBytes = allocated();
    }

    public void end(int tick) {
        long dt = System.nanoTime() - startNanos;
        long db = allocated() - startBytes;
        // floorMod keeps negative ticks in range: tick -1 maps to slot 199, and tick 205 maps to
        // slot 5.
        int i = Math.floorMod(tick, WINDOW);
        // If the slot still holds an older tick, for example 5 when 205 arrives, its sums restart
        // at zero. A repeated tick keeps accumulating instead.
        if (tickOf[i] != tick) {
            tickOf[i] = tick;
            nanos[i] = 0;
            bytes[i] = 0;
        }
        nanos[i] += dt;
        bytes[i] += db;
    }

    /** Costs of the ticks in the last WINDOW, with a JSON form. */
    public record Summary(int ticks, double meanMicros, double p50Micros, double p99Micros,
            double maxMicros, double meanBytes, long maxBytes) {
        public String json() {
            return String.format(Locale.ROOT,
                    "{\"ticks\":%d,\"mean_us\":%.2f,\"p50_us\":%.2f,\"p99_us\":%.2f,\"max_us\":%.2f,"
                            + "\"mean_bytes\":%.1f,\"max_bytes\":%d}",
                    ticks, meanMicros, p50Micros, p99Micros, maxMicros, meanBytes, maxBytes);
        }
    }

    public Summary summary(int now) {
        long[] t = new long[WINDOW];
        int n = 0;
        long sumT = 0, sumB = 0, maxB = 0;
        for (int i = 0; i < WINDOW; i++) {
            // Only ticks in (now - WINDOW, now] are counted. With now at 300, ticks 101..300
            // count, and stale or later slots are skipped.
            if (tickOf[i] <= now && tickOf[i] > now - WINDOW) {
                t[n++] = nanos[i];
                sumT += nanos[i];
                sumB += bytes[i];
                maxB = Math.max(maxB, bytes[i]);
            }
        }
        if (n == 0) {
            return new Summary(0, 0, 0, 0, 0, 0, 0);
        }
        Arrays.sort(t, 0, n);
        // Nanoseconds are divided by 1e3 to give microseconds. p50 takes the lower median, so n=4
        // uses index 1. p99 uses index ceil(0.99n)-1, so n=200 gives index 197 and n=1 gives index
        // 0.
        return new Summary(n,
                sumT / 1e3 / n,
                t[(n - 1) / 2] / 1e3,
                t[Math.min(n - 1, (int) Math.ceil(0.99 * n) - 1)] / 1e3,
                t[n - 1] / 1e3,
                sumB / (double) n,
                maxB);
    }
}
