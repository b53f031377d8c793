package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Frames for animation ticks, shared so that views rendering the same key on
 * the same tick render it once and the others show the same canvas.
 * Published entries are swept once they fall more than 100 ticks behind.
 */
final class AnimFrames {
	/**
	 * Identifies a view: the same document and page at the same size, scale,
	 * scroll, hover and press state.
	 */
	record Key(Document doc, Page page, int width, int height, double scale, double scroll,
		   List<Element> hover, List<Element> press) {
		/**
		 * Document and page compare by identity, hover and press lists by their contents.
		 */
		@Override public boolean equals(Object o) {
			return o instanceof Key k && k.doc == doc && k.page == page && k.width == width && k.height == height &&
				k.scale == scale && k.scroll == scroll && k.hover.equals(hover) && k.press.equals(press);
		}
		/**
		 * Hashes only the document's identity and the scroll; keys that differ in the other fields
		 * share a bucket and are told apart by equals.
		 */
		@Override public int hashCode() {
			return System.identityHashCode(doc) * 31 + Double.hashCode(scroll);
		}
	}

	/**
	 * One tick's render slot. Creator claims it with {@link #claim}; later
	 * callers either take it immediately, wait for {@link #publish}, or — if a
	 * newer tick already arrived — give up and render on their own.
	 */
	static final class Shared {
		final Key key;
		final int tick;

		// Null until {@link #publish}; published + null means abandoned or retired.
		private HtmlRenderer.Frame frame;
		private Canvas canvas;
		private Set<Element> moved = Set.of();
		private boolean published;

		// Whether the canvas was shown to another view, and whether the entry was retired.
		private boolean taken, retired;
		private List<Consumer<Shared>> waiting = new ArrayList<>();

		private Shared(Key key, int tick) {
			this.key = key;
			this.tick = tick;
		}
	}

	/**
	 * What {@link #claim} hands back: an entry whose frame was shown, a slot
	 * to render into, or a note that the caller waits for the publisher.
	 */
	record Claim(Shared taken, Shared mine, boolean waits) {}

	private static final Claim WAIT = new Claim(null, null, true);
	private static final Claim OWN = new Claim(null, null, false);

	private final Map<Key, Shared> latest = new HashMap<>();
	private int swept;

	/**
	 * Take the frame already produced for this exact view and tick, or take
	 * the seat for producing it.
	 */
	synchronized Claim claim(Key key, int tick, Canvas into, Consumer<Shared> waiter) {
		Shared s = latest.get(key);
		if (s != null && s.tick == tick) {
			// The waiting list is only added to before publishing; publish and abandon detach it
			// under the same lock.
			if (!s.published) {
				s.waiting.add(waiter);
				return WAIT;
			}
			if (s.frame != null && !s.retired) {
				show(s, into);
				return new Claim(s, null, false);
			}
			// Abandoned or retired: this caller renders on its own and leaves the entry as it is.
			return OWN;
		}
		// A late catch-up re-renders rather than rewriting history.
		if (s != null && s.tick > tick) return OWN;
		Shared mine = new Shared(key, tick);
		// Replaces any older tick's entry for this key; callers already holding the old entry keep
		// using it.
		latest.put(key, mine);
		// Sweeps at most once per 100 ticks, e.g. swept at 200, the next sweep comes at tick 300;
		// a tick going backwards sweeps at once.
		if (tick - swept >= 100 || tick < swept) sweep(tick);
		return new Claim(null, mine, false);
	}

	/**
	 * Show the published frame if it is still there. {@code false} means it
	 * was abandoned or retired while the caller waited, and the caller has to
	 * render for itself.
	 */
	synchronized boolean take(Shared s, Canvas into) {
		if (s.frame == null || s.retired) return false;
		show(s, into);
		return true;
	}

	private void show(Shared s, Canvas into) {
		s.taken = true;
		into.show(s.canvas);
	}

	void publish(Shared s, HtmlRenderer.Frame frame, Canvas canvas, Set<Element> moved) {
		List<Consumer<Shared>> waiting;
		synchronized (this) {
			s.frame = frame;
			s.canvas = canvas;
			s.moved = moved;
			s.published = true;
			waiting = s.waiting;
			s.waiting = null;
		}
		// Waiters run outside the lock, so other claims do not block behind them and a waiter can
		// call take.
		for (Consumer<Shared> w : waiting) w.accept(s);
	}

	/** Wake the waiters without a frame; they render their own. */
	void abandon(Shared s) {
		List<Consumer<Shared>> waiting;
		synchronized (this) {
			// Once published or abandoned, this does nothing, so waiters are woken only once.
			if (s.published) return;
			s.published = true;
			waiting = s.waiting;
			s.waiting = null;
		}
		for (Consumer<Shared> w : waiting) w.accept(s);
	}

	/**
	 * Retire an entry and hand back its frame's image if another view was
	 * shown it, {@code null} otherwise.
	 */
	synchronized BufferedImage retire(Shared s) {
		s.retired = true;
		// An image comes back only when another view was shown this frame.
		BufferedImage shared = s.taken && s.frame != null ? s.frame.image() : null;
		s.frame = null;
		s.canvas = null;
		return shared;
	}

	synchronized HtmlRenderer.Frame frame(Shared s) {
		return s.frame;
	}

	synchronized Set<Element> moved(Shared s) {
		return s.moved;
	}

	/** Forget published keys whose ticks have fallen far behind the current one. */
	private void sweep(int tick) {
		swept = tick;
		Iterator<Shared> it = latest.values().iterator();
		while (it.hasNext()) {
			Shared s = it.next();
			// Unpublished entries are kept however old they are.
			if (s.published && tick - s.tick > 100) it.remove();
		}
	}
}
