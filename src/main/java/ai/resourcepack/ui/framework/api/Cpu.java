package ai.resourcepack.ui.framework.api;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/** The shared pool of CPU workers that paint pages, encode tiles and compress maps. */
public final class Cpu {
    private static volatile ForkJoinPool pool;

    private Cpu() {}

    /** Starts the pool with this many workers; 0 for one per core but one, left to the server thread. */
    public static synchronized void configure(int threads) {
        if (pool != null) pool.shutdown();
        pool = start(threads > 0 ? threads : Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /** The pool; one with the default workers if none was configured. After {@link #shutdown} it refuses work. */
    public static ForkJoinPool pool() {
        ForkJoinPool p = pool;
        if (p != null) return p;
        synchronized (Cpu.class) {
            if (pool == null) configure(0);
            return pool;
        }
    }

    /** The workers there are. */
    public static int threads() { return pool().getParallelism(); }

    /** Stops the workers, interrupting what they are doing. */
    public static synchronized void shutdown() {
        if (pool != null) pool.shutdownNow();
    }

    private static ForkJoinPool start(int threads) {
        return new ForkJoinPool(threads, p -> {
            ForkJoinWorkerThread t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p);
            t.setName("MCGUI-cpu-" + t.getPoolIndex());
            return t;
        }, null, false);
    }
}
