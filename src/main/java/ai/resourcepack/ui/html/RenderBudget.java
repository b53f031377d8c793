package ai.resourcepack.ui.html;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The time a render is allowed. It is measured on the CPU clock of the thread
 * that made the budget where that clock is available, and on the wall
 * otherwise. The wall may run to {@link #WALL_TIMES} times the budget.
 * {@link #check()} reads the clock only once the budget could have run out.
 */
public final class RenderBudget {
	/** Never expires. */
	public static final RenderBudget NONE = new RenderBudget(0);
	/** How many budgets of wall time a render may take. */
	static final int WALL_TIMES = 5;
	/** Renders given up for taking too long. */
	private static final AtomicLong TIMED_OUT = new AtomicLong();
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
	/** The thread CPU clock is supported and turned on. */
	private static final boolean CPU = THREADS.isThreadCpuTimeSupported() &&
		THREADS.isThreadCpuTimeEnabled();
	private final long start = System.nanoTime();
	private final long limitNs;
	private final long millis;
	private final long owner;
	private final long ownerCpu;
	private volatile boolean cancelled;
	private volatile boolean timedOut;
	/** The earliest time the budget could be spent; no reading before it. */
	private volatile long nextLook;

	private RenderBudget(long millis) {
		this.millis = millis;
		limitNs = millis > 0 ? millis * 1_000_000L : Long.MAX_VALUE;
		owner = Thread.currentThread().threadId();
		// -1 means no CPU reading was taken, so look() measures wall time against the budget
		// instead.
		ownerCpu = millis > 0 && CPU ? THREADS.getCurrentThreadCpuTime() : -1;
		nextLook = millis > 0 ? start + limitNs : Long.MAX_VALUE;
	}

	public static RenderBudget of(long millis) {
		return millis > 0 ? new RenderBudget(millis) : NONE;
	}

	/** A budget of its own even without a time limit, so it can be cancelled. */
	static RenderBudget cancellable(long millis) {
		return new RenderBudget(Math.max(0L, millis));
	}

	boolean cancelled() {
		return cancelled;
	}

	/** Throws {@link RenderAbandoned} once the render is cancelled or out of time. */
	public void check() {
		if (cancelled) {
			throw abandoned();
		}
		long look = nextLook;
		// Long.MAX_VALUE marks a budget with no time limit, so only cancelling can stop it. Clock
		// values are compared by their difference, which stays correct if nanoTime wraps around.
		if (look == Long.MAX_VALUE || System.nanoTime() - look < 0) {
			return;
		}
		look();
	}

	/** Reads the clocks and either sets the next reading or gives the render up. */
	private synchronized void look() {
		if (cancelled) {
			throw abandoned();
		}
		long now = System.nanoTime();
		long wall = now - start;
		long cpu = ownerCpu < 0 ? -1 : THREADS.getThreadCpuTime(owner);
		// When no CPU time can be read, the wall stands in for it, so the plain budget applies
		// rather than five times it.
		cpu = cpu < 0 ? wall : cpu - ownerCpu;
		// For example, a 200 ms budget allows 200 ms of CPU time and 1 s of wall time.
		long wallLimit = WALL_TIMES * limitNs;
		if (cpu < limitNs && wall < wallLimit) {
			//Look again when the first of the two limits could be reached.
			nextLook = now + Math.min(limitNs - cpu, wallLimit - wall);
			return;
		}
		timedOut = true;
		cancelled = true;
		TIMED_OUT.incrementAndGet();
		throw abandoned();
	}

	/** Asks the render to stop at its next {@link #check()}. */
	public void cancel() {
		// NONE is shared by every render without a limit, so cancelling it would stop all of them.
		if (this != NONE) {
			cancelled = true;
		}
	}

	private RenderAbandoned abandoned() {
		return new RenderAbandoned(timedOut
			? "took longer than " + millis + " ms to draw (render-timeout)"
			: "the render was given up");
	}

	public static long timedOut() {
		return TIMED_OUT.get();
	}
}
