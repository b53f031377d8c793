package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * Repaints of pages under hover and press states, kept once and shared by
 * everything that asks for them. A repaint being drawn is tracked, so others
 * asking for it wait on it instead of drawing it again.
 */
public final class SharedRepaints {
	/** What a repaint was drawn for. Two equal keys share a repaint. */
	public record Key(Document doc, Page page, int width, int height, double scale, double scroll,
		BufferedImage picture,
		List<Element> drawnHover, List<Element> drawnPress,
		List<Element> hoverKey, List<Element> pressKey) {}

	/**
	 * What a claim came away with: a kept repaint, a drawing in progress to
	 * wait on, or the caller's own turn to draw ({@link #MINE}).
	 */
	public record Claim(boolean kept, Repaint.Prepared prepared, boolean mine,
		CompletableFuture<Repaint.Prepared> pending, boolean own) {
		/**
		 * The caller holding MINE owns the drawing. Until it calls put, putOwn or abandon, others
		 * claiming the key wait, by default until WAIT_MS runs out.
		 */
		static final Claim MINE = new Claim(false, null, true, null, false);
		/** The wait used when no timeout is given. */
		static final long WAIT_MS = 10000L;

		/** A kept drawing already in hand. */
		public static Claim kept(Repaint.Prepared prepared) {
			return new Claim(true, prepared, false, null, false);
		}

		/** The repaint, waiting for a pending drawing if there is one; null if
		 * that drawing failed, was abandoned, or did not finish in time. */
		public Repaint.Prepared await(long millis) {
			if (kept || pending == null) {
				return prepared;
			}
			try {
				// A wait of zero or less uses the default of 10 s rather than waiting forever.
				return pending.get(millis > 0 ? millis : WAIT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException interrupted) {
				// Restores the interrupt flag so the caller can still see the interrupt.
				Thread.currentThread().interrupt();
				return null;
			} catch (ExecutionException | TimeoutException gone) {
				return null;
			}
		}
	}

	/**
	 * {@code cpuNs} is how long the drawing took. {@code ahead} marks a drawing
	 * made before anyone asked for it and not used yet. {@code own} marks a key
	 * the caller draws itself, kept without a repaint (see {@link #putOwn}).
	 */
	record Entry(Repaint.Prepared prepared, long bytes, boolean ahead, long cpuNs, boolean own) {}

	/** Access-ordered, so {@link #trim()} drops the least recently used first. */
	private final LinkedHashMap<Object, Entry> kept = new LinkedHashMap<>(64, 0.75f, true);
	/** The drawings that are in progress. */
	private final Map<Object, Pending> drawing = new HashMap<>();
	private long bytes;
	/** How many kept entries have a picture in their key; lets {@link #forget}
	 * skip the scan when there are none. */
	private int pictureKeyed;
	private long hits;
	private long drawn;
	/** How many drawings asked for came back without a repaint. */
	private long wholes;
	private long waits;
	private long ahead;
	private long aheadUsed;
	private long savedNs;

	private long maxBytes;

	private static final class Pending {
		final CompletableFuture<Repaint.Prepared> done = new CompletableFuture<>();
		/** How many claims are waiting on the outcome. */
		int waiting;
	}

	public SharedRepaints(long maxBytes) {
		this.maxBytes = Math.max(0, maxBytes);
	}

	public synchronized void limit(long maxBytes) {
		this.maxBytes = Math.max(0, maxBytes);
		trim();
	}

	/**
	 * Looks a repaint up. When it is neither kept nor being drawn, the caller
	 * is given {@link Claim#MINE} and is expected to {@link #put}, {@link #putOwn}
	 * or {@link #abandon} it. {@code wanted} counts the claim as a use.
	 */
	public synchronized Claim claim(Object key, boolean wanted) {
		Entry kept = this.kept.get(key);
		if (kept != null) {
			// Markers and own entries have no repaint, so they are not counted as hits.
			if (wanted && kept.prepared != null) {
				took(key, kept);
			}
			// An own entry comes back as kept with no repaint; the caller tells it apart by own.
			return new Claim(true, kept.prepared, false, null, kept.own);
		}
		Pending drawing = this.drawing.get(key);
		if (drawing != null) {
			if (wanted) {
				drawing.waiting++;
				waits++;
			}
			return new Claim(false, null, false, drawing.done, false);
		}
		// The Pending is registered before MINE is returned, so later claims wait on it instead of
		// drawing again.
		this.drawing.put(key, new Pending());
		return Claim.MINE;
	}

	/** The kept repaint, or null; never starts a drawing. */
	public synchronized Repaint.Prepared take(Object key) {
		Entry entry = kept.get(key);
		if (entry == null || entry.prepared == null) {
			return null;
		}
		took(key, entry);
		return entry.prepared;
	}

	public synchronized boolean known(Object key) {
		return kept.containsKey(key) || drawing.containsKey(key);
	}

	/** Whether anyone is waiting on the drawing in progress for this key. */
	public synchronized boolean awaited(Object key) {
		Pending drawing = this.drawing.get(key);
		return drawing != null && drawing.waiting > 0;
	}

	synchronized Entry peek(Object key) {
		return kept.get(key);
	}

	private void took(Object key, Entry entry) {
		hits++;
		savedNs += entry.cpuNs;
		if (entry.ahead) {
			//A drawing made ahead is counted as used once, then kept as an ordinary one.
			aheadUsed++;
			// Replacing the entry under the same key leaves the byte total and the picture count
			// as they were.
			entry = new Entry(entry.prepared, entry.bytes, false, entry.cpuNs, false);
			kept.put(key, entry);
		}
	}

	/**
	 * Keeps a finished drawing, if it fits the allowance, and hands it to
	 * everyone waiting on it. A null {@code prepared} is kept as a marker.
	 */
	public void put(Object key, Repaint.Prepared prepared, long cpuNs, boolean ahead) {
		//Settled outside the lock.
		if (prepared != null) {
			// Bounds are computed outside the lock so that other claims are not held up, and
			// before the frame reaches any waiter.
			settle(prepared.frame());
		}
		Pending drawing; synchronized (this) {
			drawing = this.drawing.remove(key);
			if (ahead) {
				this.ahead++;
			} else {
				this.drawn++;
			}
			if (prepared == null && !ahead) {
				wholes++;
			}
			//A repaint bigger than the whole allowance is not kept.
			long size = prepared == null ? 256 : prepared.bytes();
			if (size <= maxBytes) {
				boolean wanted = drawing != null && drawing.waiting > 0;
				Entry old = kept.put(key, new Entry(prepared, size,
					ahead && !wanted, cpuNs, false));
				if (old != null) {
					// The old size is subtracted before the new one is added, so bytes stays the
					// sum of the kept entries.
					removed(key, old);
				}
				added(key, size);
				if (ahead && wanted) {
					aheadUsed++;
				}
				trim();
			}
			if (drawing != null && prepared != null) {
				// Each waiter counts as a hit that saved the whole drawing time. For example, 3
				// waiters on a 40 ms drawing save 120 ms.
				hits += drawing.waiting;
				savedNs += drawing.waiting * cpuNs;
			}
		}
		//Waiters are completed after leaving the lock.
		if (drawing != null) {
			// complete may run dependent actions in this thread, so it is called outside the lock.
			drawing.done.complete(prepared);
		}
	}

	/** Gives up a drawing without keeping anything; waiters get null. */
	public void abandon(Object key) {
		Pending drawing; synchronized (this) {
			drawing = this.drawing.remove(key);
		}
		if (drawing != null) {
			drawing.done.complete(null);
		}
	}

	/** Marks the key as drawn by the caller itself; waiters get null. */
	public void putOwn(Object key, boolean ahead) {
		Pending drawing; synchronized (this) {
			drawing = this.drawing.remove(key);
			if (!ahead) {
				drawn++;
			}
			if (256 <= maxBytes) {
				Entry old = kept.put(key, new Entry(null, 256, false, 0, true));
				if (old != null) {
					removed(key, old);
				}
				added(key, 256);
				trim();
			}
		}
		if (drawing != null) {
			drawing.done.complete(null);
		}
	}

	/** Drops every kept repaint keyed on this picture. */
	public synchronized void forget(BufferedImage gone) {
		if (pictureKeyed == 0) {
			return;
		}
		Iterator<Map.Entry<Object, Entry>> it = kept.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Entry> entry = it.next();
			if (entry.getKey() instanceof Key key && key.picture() == gone) {
				removed(entry.getKey(), entry.getValue());
				it.remove();
			}
		}
	}

	/** Drops the repaints of the pages the predicate accepts. */
	public synchronized void invalidate(Predicate<Page> dead) {
		Iterator<Map.Entry<Object, Entry>> it = kept.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Entry> entry = it.next();
			// Every key must be a Key or a Personal.Key. Any other type fails the cast in pageOf.
			if (!dead.test(pageOf(entry.getKey()))) {
				continue;
			}
			removed(entry.getKey(), entry.getValue());
			it.remove();
		}
	}

	private void trim() {
		//The head of the access-ordered map is the least recently used.
		Iterator<Map.Entry<Object, Entry>> it = kept.entrySet().iterator();
		// Entries are dropped until the total fits. An allowance of 0 empties the map.
		while (bytes > maxBytes && it.hasNext()) {
			Map.Entry<Object, Entry> entry = it.next();
			removed(entry.getKey(), entry.getValue());
			it.remove();
		}
	}

	private void added(Object key, long size) {
		bytes += size;
		// Must match removed() exactly, or forget() may skip a scan it needs.
		if (key instanceof Key k && k.picture() != null) pictureKeyed++;
	}

	private void removed(Object key, Entry entry) {
		bytes -= entry.bytes;
		if (key instanceof Key k && k.picture() != null) pictureKeyed--;
	}

	private static Page pageOf(Object key) {
		return key instanceof Key k ? k.page() : ((Personal.Key) key).page();
	}

	/** Computes the bounds of every hit before the frame is kept and shared. */
	private static void settle(HtmlRenderer.Frame frame) {
		for (Painter.Hit hit : frame.hits()) {
			hit.shape().getBounds2D();
			if (hit.clip() != null) {
				hit.clip().getBounds2D();
			}
		}
	}

	public synchronized int size() {
		return kept.size();
	}

	public synchronized long bytes() {
		return bytes;
	}

	public synchronized long hits() {
		return hits;
	}

	public synchronized long drawn() {
		return drawn;
	}

	public synchronized long wholes() {
		return wholes;
	}

	public synchronized long ahead() {
		return ahead;
	}

	public synchronized long aheadUsed() {
		return aheadUsed;
	}

	public synchronized String stats() {
		// Drawings made ahead are not counted as asked for.
		long asked = hits + drawn;
		return String.format(Locale.ROOT,
			"%d hover repaints kept (%.1f MiB); %d of %d hovers (%.0f%%) taken from them, %d of those after waiting, %.1f s of drawing saved; %d drawn whole; %d drawn ahead, %d of them used (%.0f%%)",
			kept.size(), bytes / 1048576.0, hits, asked, asked == 0 ? 0.0 : 100.0 * hits / asked,
			waits, savedNs / 1e9, wholes, ahead, aheadUsed, ahead == 0 ? 0.0 : 100.0 * aheadUsed / ahead);
	}

	public synchronized String json() {
		return String.format(Locale.ROOT,
			"{\"kept\":%d,\"kept_mb\":%.1f,\"taken\":%d,\"drawn\":%d,\"waited\":%d,"
				+ "\"saved_s\":%.2f,\"whole\":%d,\"ahead\":%d,\"ahead_used\":%d}",
			kept.size(), bytes / 1048576.0, hits, drawn, waits, savedNs / 1e9, wholes, ahead, aheadUsed);
	}
}
