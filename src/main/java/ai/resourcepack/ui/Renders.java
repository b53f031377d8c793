package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.api.Cpu;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Hands render jobs to the shared pool in priority order, never more at a time than the
 * pool has threads, and keeps recent wait and run times per kind.
 */
class Renders implements Executor {
    /**
     * Declaration order is priority: dispatch() polls the queues from SHOW down to PARK.
     */
    enum Kind { SHOW, PICTURE, WARM, MOTION, AHEAD, PARK }
    private static final Kind[] KINDS = Kind.values();

    /** Recent times kept per kind. */
    private static final int KEEP = 512;

    /**
     * running counts jobs queued here plus jobs handed to the pool; close() waits for it to reach
     * 0. inPool counts only the jobs handed to the pool and is capped at the pool's parallelism.
     */
    private int running;
    private int inPool;
    private boolean closed;
    private final ArrayDeque<Runnable>[] waiting = new ArrayDeque[KINDS.length];
    private final long[][] waits = new long[KINDS.length][KEEP];
    private final long[][] runs = new long[KINDS.length][KEEP];
    private final long[] count = new long[KINDS.length];

    Renders() {
        for (int k = 0; k < KINDS.length; k++) waiting[k] = new ArrayDeque<>();
    }

    @Override
    public void execute(Runnable job) {
        // Work submitted through the plain Executor interface is ranked as PICTURE.
        execute(Kind.PICTURE, job);
    }

    /** Queues {@code job} with the priority of {@code kind}; does nothing once closed. */
    public void execute(Kind kind, Runnable job) {
        // Taken at submission, so the recorded wait covers time queued here and in the pool.
        long queued = System.nanoTime();
        Runnable run = () -> {
            long start = System.nanoTime();
            try {
                synchronized (this) {
                    // A job already in the pool when close() ran still reaches the finally block,
                    // which records its times and releases its counts.
                    if (closed) return;    // closed while waiting
                }
                job.run();
            } finally {
                long end = System.nanoTime();
                synchronized (this) {
                    int k = kind.ordinal();
                    // Ring index into the last KEEP samples: job 600 of a kind lands in slot 600 %
                    // 512 = 88.
                    int i = (int) (count[k]++ % KEEP);
                    waits[k][i] = start - queued;
                    runs[k][i] = end - start;
                    inPool--;
                    if (--running == 0) notifyAll();
                }
                // Called outside the lock. The slot just freed lets the next waiting job in.
                dispatch();
            }
        };
        synchronized (this) {
            if (closed) return;
            // Counted in the same lock as the enqueue, so close() can subtract the queue sizes
            // exactly.
            running++;
            waiting[kind.ordinal()].add(run);
        }
        dispatch();
    }

    private void dispatch() {
        int threads = Cpu.pool().getParallelism();
        while (true) {
            Runnable next = null;
            synchronized (this) {
                if (closed || inPool >= threads) return;
                for (ArrayDeque<Runnable> q : waiting) {
                    if ((next = q.poll()) != null) break;
                }
                if (next == null) return;
                // The slot is reserved under the lock so concurrent dispatches cannot exceed the
                // thread count.
                inPool++;
            }
            try {
                Cpu.pool().execute(next);
            } catch (RuntimeException e) {
                // Rejected: release the reserved slot and the running count.
                synchronized (this) {
                    inPool--;
                    if (--running == 0) notifyAll();
                }
                // The polled job is lost; its counts were released above.
                throw e;
            }
        }
    }

    /** Whether no work is pending and the pool has a thread to spare. */
    boolean idle() {
        ForkJoinPool pool = Cpu.pool();
        return !queued() && pool.getRunningThreadCount() < pool.getParallelism();
    }

    /** Whether any render is waiting here or any task is queued in the shared pool. */
    boolean queued() {
        synchronized (this) {
            for (ArrayDeque<Runnable> q : waiting) if (!q.isEmpty()) return true;
        }
        ForkJoinPool pool = Cpu.pool();
        return pool.getQueuedSubmissionCount() > 0 || pool.getQueuedTaskCount() > 0;
    }

    /** The render times for one kind as a JSON object. */
    synchronized String times(Kind kind) {
        int k = kind.ordinal();
        // Until KEEP samples exist, only the filled entries count. After wrap-around, order is
        // arbitrary, which the sort makes irrelevant.
        int n = (int) Math.min(count[k], KEEP);
        long[] w = Arrays.copyOf(waits[k], n);
        long[] r = Arrays.copyOf(runs[k], n);
        Arrays.sort(w);
        Arrays.sort(r);
        return String.format(Locale.ROOT,
                "{\"jobs\":%d,\"wait_ms\":[%.1f,%.1f,%.1f],\"run_ms\":[%.1f,%.1f,%.1f]}",
                count[k], at(w, 0.5), at(w, 0.99), at(w, 1.0),
                at(r, 0.5), at(r, 0.99), at(r, 1.0));
    }

    /** The q-quantile of an ascending sample, in milliseconds. */
    private static double at(long[] sorted, double q) {
        if (sorted.length == 0) return 0;
        // Nearest rank: with 512 samples, q=0.99 gives ceil(506.88)-1 = index 506 and q=0.5 gives
        // index 255. The clamp keeps one sample valid for every q.
        int i = Math.min(sorted.length - 1, Math.max(0, (int) Math.ceil(q * sorted.length) - 1));
        // Nanoseconds to milliseconds.
        return sorted[i] / 1e6;
    }

    /**
     * Stops admitting work, drops the waiting jobs and waits up to {@code timeout} for the
     * jobs already in the pool to finish.
     */
    void close(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            closed = true;
            for (ArrayDeque<Runnable> q : waiting) {
                // Dropped jobs never run, so they leave the running count here.
                running -= q.size(); q.clear();
            }
            if (running == 0) notifyAll();
            long left;
            // timedWait releases the monitor so finishing jobs can decrement running. The loop
            // recomputes the time left after each wakeup and returns quietly at the deadline even
            // if jobs remain.
            while (running > 0 && (left = end - System.nanoTime()) > 0) {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
    }
}
