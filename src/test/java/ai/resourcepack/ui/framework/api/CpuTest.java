/*
 * Configures Cpu with two threads and checks that submitted work runs on a ForkJoinPool worker of
 * Cpu's own pool, and that the pool rejects work after shutdown.
 */
package ai.resourcepack.ui.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

class CpuTest {

    @Test
    void runsWorkOnItsOwnWorkersUntilShutDown() throws Exception {
        Cpu.configure(2);
        assertEquals(2, Cpu.threads());
        // Submitting Thread::currentThread returns the thread that ran it, whose pool must be
        // Cpu.pool().
        ForkJoinWorkerThread worker = (ForkJoinWorkerThread) Cpu.pool().submit(Thread::currentThread).get();
        assertSame(Cpu.pool(), worker.getPool());
        Cpu.shutdown();
        // After shutdown, execute throws RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> Cpu.pool().execute(() -> {}));
    }
}
