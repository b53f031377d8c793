package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.html.paint.PixelPool;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import com.sun.management.ThreadMXBean;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Speculative hover repainting ahead of the cursor.
 *
 * <p>The hover targets the cursor is heading towards are ranked by a sweep
 * around its projected position, and the best of them are pre-painted into the
 * shared store.  Speculation only runs while no real paint is running and
 * while its CPU time stays within a {@link #budget budget}.</p>
 */
public final class HoverAhead {

   /** Jobs running now, so {@link #makeRoom} can stop them. */
   private final static Set<Job> RUNNING = ConcurrentHashMap.newKeySet();

   /** Concurrent speculative renders allowed. */
   final static int AT_ONCE = 1;
   /**
    * Speculative turns taken now, kept at or below AT_ONCE by claim.
    */
   private final static AtomicInteger STARTED = new AtomicInteger();
   /** Renders parked on the budget or on {@link #AT_ONCE}, tried when a turn may be free. */
   private final static Set<Runnable> WAITING = ConcurrentHashMap.newKeySet();
   /** Core fraction the speculator may spend. */
   private static double share = 1;
   /** Most CPU time the speculator may bank, in nanoseconds. */
   static final long BURST_NS = 500_000_000L;
   /** Banked CPU time, accrued at {@link #share} and drawn down by {@link #spend}. */
   private static double credit = BURST_NS;
   /**
    * When credit was last accrued, in System.nanoTime units.
    */
   private static long creditAt = System.nanoTime();
   /** Cumulative CPU time charged to the speculator. */
   private static long spent;

   /** Sets the fraction of a core the speculator may spend, clamped to [0, 1], and refills the bank. */
   public static synchronized void budget(double cores) {
      share = Math.max(0, Math.min(1, cores));
      credit = BURST_NS;
      creditAt = System.nanoTime();
   }

   /** Accrues credit for the time elapsed and says whether any is left. */
   static synchronized boolean affordable() {
      long now = System.nanoTime();
      // Credit grows by wall time times share and is capped at BURST_NS. For example, share 0.25
      // over 100 ms adds 25 ms. spend can drive it below zero; at share 0.5, a 200 ms overdraft
      // takes 400 ms of wall time to pay back.
      credit = Math.min(BURST_NS, credit + (now - creditAt) * share);
      creditAt = now;
      // A share of 0 never affords a turn, however much credit is banked.
      return share > 0 && credit > 0;
   }

   /** Charges CPU time against the bank. */
   private static synchronized void spend(long ns) {
      credit -= ns;
      spent += ns;
   }

   /** Charges CPU time spent elsewhere to the speculator. */
   public static void charge(long ns) {
      spend(ns);
   }

   /** Cumulative time charged to the speculator. */
   public static synchronized long spentNs() {
      return spent;
   }

   /**
    * Takes one of the {@link #AT_ONCE} speculative turns if the budget allows.
    *
    * <p>Otherwise returns false and registers {@code retry}, to be run when a
    * turn may be free again ({@link #release}, {@link #wake}).</p>
    */
   public static boolean claim(Runnable retry) {
      if (!affordable()) {
         WAITING.add(retry);
         return false;
      }
      // Takes a turn only while fewer than AT_ONCE are taken, retrying when another thread changes
      // the count first, so the count never exceeds AT_ONCE.
      for (int n; (n = STARTED.get()) < AT_ONCE; ) {
         if (STARTED.compareAndSet(n, n + 1)) return true;
      }
      WAITING.add(retry);
      return false;
   }

   /** Gives back a turn and offers it to a waiter. */
   public static void release() {
      STARTED.decrementAndGet();
      offer();
   }

   /** Offers a turn to a waiter if one is free and the budget allows. */
   public static void wake() {
      if (!WAITING.isEmpty() && STARTED.get() < AT_ONCE && affordable()) offer();
   }

   /** Offers a turn to one waiter, which either starts or registers again. */
   private static void offer() {
      // Removing before running lets only one caller run a given waiter. The waiter may add itself
      // back through claim, which iteration over the concurrent set tolerates.
      for (var r : WAITING) if (WAITING.remove(r)) { r.run(); return; }
   }
   /** Shared store this feeds. */
   private final SharedRepaints shared;
   /** Most useful pre-paints per pass; {@code 0} turns it off. */
   public final int most;

   /** Installed copy profile for the live document, or {@code null}. */
   private volatile Personal.Copy copy;

   /** Last frame a speculation pass finished a sweep for, and where the cursor was. */
   private HtmlRenderer.Frame doneOf;
   private double doneX, doneY;

   /** Frame the targets are known for. */
   private HtmlRenderer.Frame targetsOf;
   private List<Target> targets = List.of();

   /** State keys pre-painted for the current frame. */
   private final List<List<Element>> mine = new ArrayList<>();

   public final AtomicLong
           prepared = new AtomicLong(),
           abandoned = new AtomicLong(),
           taken = new AtomicLong(),
           /** CPU time the speculator consumed. */
           cpuNs = new AtomicLong(),
           /** Bytes the speculator allocated. */
           allocBytes = new AtomicLong(),
           usedNs = new AtomicLong(),
           /**
            * Why a target moved to had no pre-paint: no pass ran for the frame,
            * the pass did not rank it, or it was ranked but not prepared.
            */
           missNoJob = new AtomicLong(),
           missNotPicked = new AtomicLong(),
           missUnfinished = new AtomicLong();

   /** The frame {@link #picked} answers for. */
   private HtmlRenderer.Frame pickedOf;
   /** Targets the speculation passes for {@link #pickedOf} ranked. */
   private List<List<Element>> picked = List.of();

   /** This JVM's thread bean, for per-thread CPU time and allocation. */
   private final static ThreadMXBean THREADS =
           (ThreadMXBean) ManagementFactory.getThreadMXBean();
   /** Whether {@link #rank} appends every other target, nearest first. */
   private final boolean everyTarget;

   /** Smallest reach of the sweep around the cursor, in pixels. */
   static final double REACH = 56;
   /** Seconds of motion the sweep looks ahead. */
   static final double REPORT = 0.05;
   /** Spacing of the sweep's rings and samples, in pixels. */
   static final double STEP = 6;

   /** Hover key, an element with it and its pointer areas, in view pixels. */
   private record Target(List<Element> key, Element element, List<Rectangle2D> boxes) { }

   /** A speculative pre-paint ready for a hover key, with the areas it applies to. */
   public record Ready(List<Element> hoverKey, List<Rectangle2D> boxes, Repaint.Prepared prepared) { }

   public HoverAhead(int most, SharedRepaints shared) { this(most, shared, false); }

   HoverAhead(int most, SharedRepaints shared, boolean everyTarget) {
      this.most = Math.max(0, most);
      this.shared = shared;
      this.everyTarget = everyTarget;
   }

   public boolean on() { return most > 0; }

   public SharedRepaints shared() { return shared; }

   /** Whether no paint is running, so a speculation pass may paint now. */
   public static boolean quiet() { return HtmlRenderer.painting() == 0; }

   /**
    * Makes way for a real render: a job whose current pre-paint is awaited
    * finishes that one and stops, every other job is cancelled.
    */
   public static void makeRoom() {
      for (var j : RUNNING) {
         var k = j.drawingKey;
         // A job whose current key is awaited in the store finishes that target, so its waiter is
         // served. Every other job is cancelled.
         if (k != null && j.ahead.shared.awaited(k)) j.last = true;
         else j.budget.cancel();
      }
   }

   /** Cache key of a frame for a given drawn hover and press. */
   public static SharedRepaints.Key key(HtmlRenderer.Frame before, List<Element> drawnHover, List<Element> drawnPress,
                                        List<Element> hoverKey, List<Element> pressKey) {
      var img = before.image();
      var page = before.page();
      // The picture only joins the key for schemed or moving pages.
      return new SharedRepaints.Key(before.document(), page,
              img.getWidth(), img.getHeight(), before.scale(), before.scrollY(),
              page.schemed() || page.moves() ? img : null,
              drawnHover, drawnPress, hoverKey, pressKey);
   }

   /** Whether a speculation pass already covered this frame near this cursor position. */
   public synchronized boolean done(HtmlRenderer.Frame f, double x, double y) {
      // Counts as covered within 8 pixels on each axis of the last finished sweep's cursor.
      return doneOf == f && Math.abs(x - doneX) < 8 && Math.abs(y - doneY) < 8;
   }

   /** Forgets the last pass, so the next heading speculates afresh. */
   public synchronized void again() { doneOf = null; }

   /** Takes the pre-paint stored for this transition, counting the hit or miss. */
   public Repaint.Prepared take(HtmlRenderer.Frame before, List<Element> drawnHover,
                                List<Element> drawnPress, List<Element> hoverKey, List<Element> pressKey) {
      var p = shared.take(key(before, drawnHover, drawnPress, hoverKey, pressKey));
      counted(before, hoverKey, p);
      return p;
   }

   /** Claims {@code key} in the shared store, counting the hit or miss when {@code count} is set. */
   public SharedRepaints.Claim claim(Object key, HtmlRenderer.Frame before, List<Element> hoverKey,
                                     boolean count) {
      var c = shared.claim(key, count);
      if (count) counted(before, hoverKey, c.kept() ? c.prepared() : null);
      return c;
   }

   private void counted(HtmlRenderer.Frame before, List<Element> hoverKey, Repaint.Prepared p) {
      if (p != null) taken.incrementAndGet();
      else synchronized (this) {
         (pickedOf != before ? missNoJob
                 : picked.contains(hoverKey) ? missUnfinished : missNotPicked)
                 .incrementAndGet();
      }
   }

   /** Forgets the pre-paints kept for the last frame speculated on. */
   public void drop() {
      HtmlRenderer.Frame of;
      synchronized (this) {
         // The last finished sweep's frame is preferred; pickedOf covers passes that ranked
         // targets but did not finish.
         of = doneOf != null ? doneOf : pickedOf;
         doneOf = null;
         mine.clear();
      }
      if (of != null && of.image() != null) shared.forget(of.image());
   }

   /** Drops everything, so the next move speculates from scratch. */
   public void letGo() {
      drop();
      synchronized (this) { targetsOf = null; targets = List.of(); pickedOf = null; picked = List.of(); }
   }

   /** State keys pre-painted for the current frame. */
   synchronized List<List<Element>> keys() { return new ArrayList<>(mine); }

   /**
    * Pre-paints ready for {@code before}'s targets whose key is {@code wanted}.
    * With a copy profile, an entry stored under the shared key is used only
    * when it is clear for the live document, translated to it.
    */
   public List<Ready> ready(HtmlRenderer.Frame before, List<Element> drawnHover,
                            List<Element> drawnPress, List<Element> pressKey,
                            Predicate<List<Element>> wanted) {
      var out = new ArrayList<Ready>();
      var c = copyOf(before.document());
      for (var t : targets(before)) {
         if (!wanted.test(t.key)) continue;
         var e = shared.peek(key(before, drawnHover, drawnPress, t.key, pressKey));
         // An exact-key hit is used as is. Otherwise the share-key entry is used only if it is
         // clear for this document, and it is translated to it.
         if (e == null && c != null) {
            e = shared.peek(shareKey(c, before, drawnHover, drawnPress, t.key, pressKey));
            var p = e == null ? null : e.prepared();
            var from = p == null ? null : Personal.copy(p.frame().document());
            p = from != null && Personal.clear(c, before, p)
                    ? Personal.translate(p, from, c, before) : null;
            if (p != null) out.add(new Ready(t.key, t.boxes, p));
            continue;
         }
         if (e != null && e.prepared() != null)
            out.add(new Ready(t.key, t.boxes, e.prepared()));
      }
      return out;
   }

   /** A private copy of {@code before}'s picture for pre-paints to draw into. */
   private static HtmlRenderer.Frame scratch(HtmlRenderer.Frame before) {
      var from = before.image();
      // Only premultiplied ARGB comes from the pool. Either way the copy assumes an int-backed
      // raster of width * height pixels.
      var to = from.getType() == BufferedImage.TYPE_INT_ARGB_PRE
              ? PixelPool.picture(from.getWidth(), from.getHeight())
              : new BufferedImage(from.getWidth(), from.getHeight(), from.getType());
      System.arraycopy(((DataBufferInt) from.getRaster().getDataBuffer()).getData(), 0,
              ((DataBufferInt) to.getRaster().getDataBuffer()).getData(), 0,
              from.getWidth() * from.getHeight());
      return new HtmlRenderer.Frame(to, before.scale(), before.viewportWidth(),
              before.viewportHeight(), before.pageHeight(), before.scrollY(),
              before.hits(), before.styles(), before.document(), before.page());
   }

   /** A cancellable speculation pass for the cursor at ({@code x}, {@code y}) moving at ({@code vx}, {@code vy}). */
   public Job job(Page page, Document doc, int width, int height, double scale,
                  HtmlRenderer.Frame before,
                  List<Element> drawnHover, List<Element> drawnPress,
                  List<Element> hoverKey, Element pressed, List<Element> pressKey,
                  double x, double y, double vx, double vy, long timeoutMs) {
      return job(page, doc, width, height, scale, before, drawnHover, drawnPress,
              hoverKey, pressed, pressKey, x, y, vx, vy, timeoutMs, copy);
   }

   /** As {@link #job}, with a copy profile; one profiled for another document is dropped. */
   private Job job(Page page, Document doc, int width, int height, double scale,
                   HtmlRenderer.Frame before,
                   List<Element> drawnHover, List<Element> drawnPress,
                   List<Element> hoverKey, Element pressed, List<Element> pressKey,
                   double x, double y, double vx, double vy, long timeoutMs,
                   Personal.Copy copy) {
      return new Job(this, page, doc, width, height, scale, before, drawnHover, drawnPress,
              hoverKey, pressed, pressKey, x, y, vx, vy,
              RenderBudget.cancellable(timeoutMs),
              copy != null && copy.doc == doc ? copy : null);
   }

   /** Installs the live document's copy profile. */
   public void personal(Personal.Copy c) { copy = c; }

   private Personal.Copy copyOf(Document doc) {
      var c = copy;
      return c != null && c.doc == doc ? c : null;
   }

   /**
    * Key a speculation is shared under: the personal key when the profile
    * gives one, the exact key otherwise.
    */
   public static Object shareKey(Personal.Copy copy, HtmlRenderer.Frame before,
                                 List<Element> drawnHover, List<Element> drawnPress,
                                 List<Element> hoverKey, List<Element> pressKey) {
      var k = copy == null ? null
              : Personal.key(copy, before, drawnHover, drawnPress, hoverKey, pressKey);
      return k != null ? k : key(before, drawnHover, drawnPress, hoverKey, pressKey);
   }

   /** A speculation pass and its inputs. */
   public static final class Job {
      final HoverAhead ahead;
      final Page page;
      final Document doc;
      final int width, height;
      final double scale, x, y, vx, vy;
      final HtmlRenderer.Frame before;
      final List<Element> drawnHover, drawnPress, hoverKey, pressKey;
      final Element pressed;
      /** Deadline and cancellation of the pass. */
      final RenderBudget budget;
      /** Copy profile for {@link #doc}, or {@code null}. */
      final Personal.Copy copy;
      /** Hover key being painted now, or {@code null} between targets. */
      private volatile List<Element> drawing;
      /** Store key being painted now, or {@code null} between targets. */
      private volatile Object drawingKey;
      /**
       * Set to let the pass finish the target it is drawing and then stop.
       */
      private volatile boolean last;

      private Job(HoverAhead ahead, Page page, Document doc, int width, int height, double scale,
                  HtmlRenderer.Frame before,
                  List<Element> drawnHover, List<Element> drawnPress,
                  List<Element> hoverKey, Element pressed, List<Element> pressKey,
                  double x, double y, double vx, double vy, RenderBudget budget, Personal.Copy copy) {
         this.ahead = ahead;
         this.page = page; this.doc = doc; this.width = width; this.height = height; this.scale = scale;
         this.before = before; this.drawnHover = drawnHover; this.drawnPress = drawnPress;
         this.hoverKey = hoverKey; this.pressed = pressed; this.pressKey = pressKey;
         this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.budget = budget; this.copy = copy;
      }

      /** Whether this pass is for {@code p}, {@code d} and {@code scroll} clamped to the frame's range. */
      public boolean of(Page p, Document d, double scroll) {
         return p == page && d == doc
                 && Math.abs(Math.max(0, Math.min(scroll, before.maxScroll())) - before.scrollY())
                 < 0.01;
      }

      /** Lets the pass finish its current target if that is the wanted state; cancels it otherwise. */
      public void wanted(boolean same, List<Element> hoverKey, List<Element> pressKey) {
         var d = drawing;
         // Finishing is allowed only when the target being drawn is exactly the wanted hover and
         // press state.
         if (same && d != null && d.equals(hoverKey)
                  && this.pressKey.equals(pressKey)) last = true;
         else budget.cancel();
      }

      /** Ends the pass unconditionally. */
      public void cancel() { budget.cancel(); }

      /** Whether the pass is cancelled or finishing its last target. */
      public boolean stopped() { return budget.cancelled() || last; }
   }

   /** Pre-paints {@code job}'s ranked targets until enough are useful, or it is stopped. */
   public void run(Job job) {
      RUNNING.add(job);
      boolean finished = false;
      long cpu0 = THREADS.getCurrentThreadCpuTime();
      long alloc0 = THREADS.getCurrentThreadAllocatedBytes();
      HtmlRenderer.Frame base = null;
      var drew = new ArrayList<List<Element>>();
      try {
         var ranked = rank(job, targets(job.before));
         // Stopped before the sweep had an answer: the frame stays unsettled.
         if (ranked == null) return;
         synchronized (this) {
            // Picked keys pile up across passes on the same frame and restart when the frame
            // changes.
            if (pickedOf != job.before) { picked = new ArrayList<>(); }
            pickedOf = job.before;
            for (var t : ranked)
               if (!picked.contains(t.key)) picked.add(t.key);
         }
         int useful = 0, tried = 0;
         for (var t : ranked) {
            // Stops after most useful pre-paints or 2 * most paints tried. With most = 3, at most
            // 6 targets are painted.
            if (useful >= most || tried >= 2 * most) break;
            // A stopped, interrupted or over-budget pass leaves the frame unsettled.
            if (job.budget.cancelled() || job.last || !quiet()) {
               return;
            }
            // The budget is checked before every target, so one pass can end partway when credit
            // runs out.
            if (!affordable()) return;
            var moved = changed(job.drawnHover, job.drawnPress, t.key, job.pressKey);
            // Identical states change no element, so there is nothing to paint.
            if (moved.isEmpty()) continue;
            var key = shareKey(job.copy, job.before, job.drawnHover, job.drawnPress,
                    t.key, job.pressKey);
            // With a personal key, the exact key may already hold the pre-paint.
            var own = key instanceof Personal.Key
                    ? key(job.before, job.drawnHover, job.drawnPress, t.key, job.pressKey) : null;
            // A pre-paint already stored under the exact key makes this target useful without
            // painting.
            if (own != null && shared.known(own)) { useful++; continue; }
            var kept = shared.peek(key);
            // A kept own-marker asks for the pre-paint under the exact key.
            var forOwn = kept != null && kept.own() && own != null;
            // Skips when a pre-paint is already kept under the share key and no exact-key fill is
            // asked for, or when nothing is kept and another pass holds the claim. Otherwise this
            // pass owns the claim or must fill the exact key.
            if (kept != null && !forOwn || kept == null && !shared.claim(key, false).mine()) {
               // Stored or claimed elsewhere: only a non-empty pre-paint counts as useful.
               if (kept != null && (kept.prepared() == null || empty(kept.prepared()))) continue;
               useful++;
               continue;
            }
            tried++;
            // An own-marker fill took no claim on the share key, so there is nothing to abandon.
            boolean settled = forOwn;
            long c0 = THREADS.getCurrentThreadCpuTime();
            try {
               // One scratch copy is made per pass, only once a paint is actually needed.
               if (base == null) base = scratch(job.before);
               job.drawingKey = key;
               job.drawing = t.key;
               var p = Repaint.prepare(job.page, job.doc, job.width, job.height, job.scale,
                       job.before.scrollY(), HtmlRenderer.state(t.element, job.pressed),
                       base, moved, job.budget);
               long cpu = THREADS.getCurrentThreadCpuTime() - c0;
               prepared.incrementAndGet();
               // Three stores: the exact key for an own-marker; an own-marker plus the exact key
               // when the pre-paint is not clear to share; otherwise the share key, in shared form
               // when a personal key is used.
               if (forOwn)
                  shared.put(own, p, cpu, true);
               else if (own != null && p != null
                        && !Personal.clear(job.copy, job.before, p)) {
                  // Not clear to share: mark the shared key and store under the exact key.
                  shared.putOwn(key, true);
                  shared.put(own, p, cpu, true);
               } else shared.put(key, own != null && p != null
                       ? Personal.share(p, job.before) : p, cpu, true);
               settled = true;
               drew.add(t.key);
               // A null or pixel-free pre-paint is stored but not counted as useful.
               if (p != null && !empty(p)) useful++;
            } catch (RenderAbandoned e) {
               abandoned.incrementAndGet();
               // The finally blocks still release the claim, the scratch picture and the job's
               // RUNNING entry.
               return;
            } finally {
               job.drawing = null;
               job.drawingKey = null;
               // Releases a claim that was never filled.
               if (!settled) shared.abandon(key);
               // CPU time is charged even when the paint throws or is abandoned.
               spend(THREADS.getCurrentThreadCpuTime() - c0);
            }
         }
         finished = true;
      } finally {
         RUNNING.remove(job);
         // Only pooled pictures go back to the pool, because scratch takes from it only for this
         // type.
         if (base != null && base.image().getType() == BufferedImage.TYPE_INT_ARGB_PRE)
            PixelPool.givePicture(base.image());
         cpuNs.addAndGet(THREADS.getCurrentThreadCpuTime() - cpu0);
         allocBytes.addAndGet(THREADS.getCurrentThreadAllocatedBytes() - alloc0);
         synchronized (this) {
            // Keys from an earlier frame are discarded before this pass's keys are added.
            if (doneOf != job.before) mine.clear();
            mine.addAll(drew);
            // Only a finished sweep settles its frame.
            if (finished) { doneOf = job.before; doneX = job.x; doneY = job.y; }
         }
      }
   }

   /** Whether a pre-paint changed no pixels. */
   private static boolean empty(Repaint.Prepared p) { return p.pixels().length == 0; }

   /** Elements whose hover or press state differs between the two states. */
   static Set<Element> changed(List<Element> drawnHover, List<Element> drawnPress,
                               List<Element> hoverKey, List<Element> pressKey) {
      // The set compares elements by identity.
      var changed = Collections.<Element>newSetFromMap(new IdentityHashMap<>());
      for (var e : drawnHover) if (!hoverKey.contains(e)) changed.add(e);
      for (var e : hoverKey) if (!drawnHover.contains(e)) changed.add(e);
      for (var e : drawnPress) if (!pressKey.contains(e)) changed.add(e);
      for (var e : pressKey) if (!drawnPress.contains(e)) changed.add(e);
      return changed;
   }

   /** Memoised per drawn frame, so a speculation pass is pure cursor geometry. */
   private synchronized List<Target> targets(HtmlRenderer.Frame f) {
      if (targetsOf == f) return targets;
      var keyOf = new IdentityHashMap<Element, List<Element>>();
      var byKey = new LinkedHashMap<List<Element>, Target>();
      var view = new Rectangle2D.Double(0, 0, f.viewportWidth(), f.viewportHeight());
      for (var h : f.hits()) {
         if (!h.pointer()) continue;
         var b = h.shape().getBounds2D();
         // Shift page coordinates into the view by subtracting the frame's scroll.
         var box = new Rectangle2D.Double(b.getX(), b.getY() - f.scrollY(), b.getWidth(), b.getHeight());
         if (h.clip() != null) {
            var c = h.clip().getBounds2D();
            // Clips the box in place. A box clipped away entirely is dropped below.
            Rectangle2D.intersect(box, new Rectangle2D.Double(c.getX(), c.getY() - f.scrollY(),
                    c.getWidth(), c.getHeight()), box);
         }
         if (box.isEmpty() || !box.intersects(view)) continue;
         // The state key is computed once per element, even when the element has several hit
         // areas.
         var key = keyOf.computeIfAbsent(h.element(), e -> f.page().styles.stateKey(e, false));
         byKey.computeIfAbsent(key, k -> new Target(k, h.element(), new ArrayList<>())).boxes.add(box);
      }
      // The empty key stands for "no hover ruleset", always representable.
      byKey.putIfAbsent(List.of(), new Target(List.of(), null, List.of()));
      targetsOf = f;
      // An immutable snapshot, so callers may iterate it outside the lock.
      targets = List.copyOf(byKey.values());
      return targets;
   }

   /**
    * The hover targets the cursor may reach next, other than its current one:
    * ranked by how many samples of a sweep around its projected position hit
    * them, then by the nearest such sample.  With {@link #everyTarget} the
    * remaining targets follow, nearest first.  Null when the job stops partway.
    */
   private List<Target> rank(Job job, List<Target> all) {
      var f = job.before;
      double speed = Math.hypot(job.vx, job.vy);
      // The look-ahead covers three quarters of the travel during REPORT, never less than REACH.
      // At 2000 px/s that is 0.75 * 2000 * 0.05 = 75 px; at rest it is 56.
      double horizon = Math.max(REACH, .75 * speed * REPORT);
      // Capped at the viewport diagonal, but never below REACH.
      double reach = Math.min(horizon, Math.max(REACH,
              Math.hypot(f.viewportWidth(), f.viewportHeight())));
      double step = STEP;
      // The sweep is centred half the look-ahead's travel ahead of the cursor.
      double cx = job.x + .5 * job.vx * REPORT, cy = job.y + .5 * job.vy * REPORT;
      var byKey = new HashMap<List<Element>, Target>();
      for (var t : all) byKey.put(t.key, t);
      var keyOf = new IdentityHashMap<Element, List<Element>>();
      // Per key: samples hit in the sweep, then the nearest distance it is hit at.
      var score = new LinkedHashMap<List<Element>, double[]>();
      // Rings run at radii 3, 9, 15 and so on, one STEP apart.
      for (double r = STEP / 2; r <= reach; r += step) {
         if (job.stopped()) return null;
         // Samples are about STEP apart along the ring, at least 6. At r = 3 the rule gives 6, and
         // at r = 57 it gives 60.
         int n = Math.max(6, (int) Math.round(2 * Math.PI * r / step));
         // Alternate rings are offset by half a sample.
         for (int a = 0; a < n; a++) {
            // (int)(r / step) alternates between 0 and 1 on successive rings (r = 3 gives 0, r = 9
            // gives 1).
            double ang = 2 * Math.PI * (a + .5 * ((int) (r / step) & 1)) / n;
            double x = cx + r * Math.cos(ang), y = cy + r * Math.sin(ang);
            // Samples outside the viewport are skipped.
            if (x < 0 || y < 0 || x >= f.viewportWidth() || y >= f.viewportHeight()) continue;
            Element e = f.elementAt(x, y);
            // Empty space maps to the empty key, the no-hover target.
            List<Element> key = e == null ? List.of()
                    : keyOf.computeIfAbsent(e, k -> f.page().styles.stateKey(k, false));
            // The current hover and keys that are not targets, such as non-pointer or off-view
            // ones, are not scored.
            if (key.equals(job.hoverKey) || !byKey.containsKey(key)) continue;
            // The distance is measured from the actual cursor, not from the sweep centre.
            double d = Math.hypot(x - job.x, y - job.y);
            double[] s = score.computeIfAbsent(key, k -> new double[]{0, Double.MAX_VALUE});
            s[0]++;
            s[1] = Math.min(s[1], d);
         }
      }
      var ranked = new ArrayList<>(score.entrySet());
      // More hits rank first. Among equal hits, the nearer hit wins.
      ranked.sort((p, q) -> p.getValue()[0] != q.getValue()[0]
              ? Double.compare(q.getValue()[0], p.getValue()[0])
              : Double.compare(p.getValue()[1], q.getValue()[1]));
      var out = new ArrayList<Target>(ranked.size());
      for (var e : ranked)
         out.add(byKey.get(e.getKey()));
      if (everyTarget) {
         var rest = new ArrayList<Target>();
         for (var t : all)
            if (!t.key.equals(job.hoverKey) && !score.containsKey(t.key)) rest.add(t);
         rest.sort(Comparator.comparingDouble(t -> distance(t, job.x, job.y)));
         out.addAll(rest);
      }
      return out;
   }

   /** Nearest a target's pointer areas come to the point (0 inside them). */
   private static double distance(Target t, double x, double y) {
      // A target without boxes, such as the empty key, counts as distance 0 and sorts first.
      double best = t.boxes.isEmpty() ? 0 : Double.MAX_VALUE;
      for (var b : t.boxes) {
         double nx = Math.max(b.getMinX(), Math.min(x, b.getMaxX()));
         double ny = Math.max(b.getMinY(), Math.min(y, b.getMaxY()));
         best = Math.min(best, Math.hypot(nx - x, ny - y));
      }
      return best;
   }


}
