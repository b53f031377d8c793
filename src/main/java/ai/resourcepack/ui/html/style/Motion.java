/*
 * Computes CSS animation and transition values during a style pass and records which elements
 * moved. A pass runs between begin and end: begin fixes the viewer and page clocks, or the held
 * time, for the whole pass. apply then runs animate and then transition on one element's computed
 * property map and writes the blended values back into it. end publishes whether anything moved
 * and which boxes did. State that carries over between passes is keyed by element index: the last
 * declared value of each transitioned property, the running transitions, and the start times of
 * finite animations. All blending goes through mix, which breaks both values into number, colour
 * and text tokens and blends them token by token.
 */
package ai.resourcepack.ui.html.style;

import ai.resourcepack.ui.html.css.Stylesheet;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.res.AnimatedPicture;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The moment computed styles are read at, for CSS animations and transitions.
 *
 * One object walks a whole document from one clock, so every element in it sits at the same moment. Animations that repeat
 * forever, and pictures that loop forever, are read from the page's clock instead of the viewer's.
 */
public final class Motion {
    /**
     * Filled by set and emptied by clear; each thread sees only the Motion it set, so style passes
     * on different threads never share one through current.
     */
    private static final ThreadLocal<Motion> CURRENT = new ThreadLocal<>();
    /**
     * When not null, begin reads both clocks from this value; when null, begin uses the clocks
     * last given to moment.
     */
    private Double stopped;

    /** Every box this pass moved. */
    private Set<Element> movingNow = newSet();
    /** The boxes the last finished pass moved. */
    private Set<Element> moved = Set.of();

    /** Per element index: the last declared value of each transitioned property. */
    private final Map<Integer, Map<String, String>> last = new HashMap<>();
    /** Per element index: the transitions still running. */
    private final Map<Integer, Map<String, Run>> running = new HashMap<>();
    /** Per element index: when each finite animation began. */
    private final Map<Integer, Map<String, Double>> began = new HashMap<>();

    /**
     * One running transition. start is on the viewer's clock and already includes the delay;
     * duration is in seconds; easing is applied to the clamped progress.
     */
    private record Run(String from, String to, double start, double duration, Easing easing) {}

    /**
     * No held time, so each pass reads the clocks last stored by moment.
     */
    public Motion() {
        this(null);
    }

    private Motion(Double stopped) {
        this.stopped = stopped;
    }

    /** A motion held at one time. */
    public static Motion at(double seconds) {
        // Every pass reads both clocks at these seconds until stopAt changes the held time.
        return new Motion(seconds);
    }

    /** Hold every later pass at one time. */
    public void stopAt(double seconds) {
        // Takes effect at the next begin; a pass that is already open keeps its clocks.
        stopped = seconds;
    }

    /** Where the document is, in the two clocks a motion is asked at: the viewer's and the page's. */
    private double viewerAt, pageAt;

    /**
     * Only stores the two clocks; they take effect when begin next opens a pass, and they are
     * ignored while a held time is set.
     */
    public void moment(double viewer, double page) { viewerAt = viewer; pageAt = page; }

    /** The motion for the style pass on this thread, or null outside one. */
    public static Motion current() { return CURRENT.get(); }
    /**
     * A Motion that is set stays visible to later work on the same thread until clear removes it.
     */
    public static void set(Motion m) { CURRENT.set(m); }
    public static void clear() { CURRENT.remove(); }

    /** Whether the last pass animated anything at all. */
    private volatile boolean active;

    /** Whether the last pass moved anything on the viewer's clock rather than the page's. */
    private volatile boolean personal;

    /**
     * Both flags are volatile, so a thread other than the styling one reads the values that end
     * last wrote, without locking.
     */
    public boolean active() { return active; }
    public boolean personal() { return personal; }

    /** The boxes the last finished pass moved. */
    public Set<Element> moved() { return moved; }

    /** Finished style passes. */
    private int passes;
    /**
     * True once end has run at least once; animate also checks passes == 0 so that finite
     * animations first seen in the first pass start at zero.
     */
    public boolean styled() { return passes > 0; }
    /** Whether any transition or animation state is kept for this element index. */
    boolean tracks(int at) { return last.containsKey(at) || running.containsKey(at) || began.containsKey(at); }

    /** A layout kept from one pass for the next; only kept while something is moving. */
    private Object layout;
    /**
     * Hands over the kept layout only once: a second call returns null until keepLayout stores
     * another.
     */
    public Object takeLayout() { Object l = layout; layout = null; return l; }
    /**
     * Reads active from the last finished pass, so the layout is dropped when that pass moved
     * nothing.
     */
    public void keepLayout(Object l) { layout = active ? l : null; }

    /** A copy at the same clock, with its own state maps. */
    public Motion copy() {
        // The held time, clocks, counters and the published moved set are carried over as they
        // are, and the three state maps get new inner maps. Later passes on either object
        // therefore add or remove entries without touching the other.
        Motion m = new Motion(stopped);
        m.viewerAt = viewerAt; m.pageAt = pageAt;
        m.now = now; m.pageNow = pageNow; m.passes = passes; m.active = active; m.personal = personal; m.moved = moved;
        for (Map.Entry<Integer, Map<String, String>> e : last.entrySet()) m.last.put(e.getKey(), new HashMap<>(e.getValue()));
        for (Map.Entry<Integer, Map<String, Run>> e : running.entrySet()) {
            // A new inner map per element, so putting or removing transitions on the copy leaves
            // this object's map as it was.
            Map<String, Run> r = new HashMap<>();
            for (Map.Entry<String, Run> ee : e.getValue().entrySet()) {
                Run x = ee.getValue(); r.put(ee.getKey(), new Run(x.from, x.to, x.start, x.duration, x.easing));
            }
            m.running.put(e.getKey(), r);
        }
        for (Map.Entry<Integer, Map<String, Double>> e : began.entrySet()) m.began.put(e.getKey(), new HashMap<>(e.getValue()));
        return m;
    }

    /** The viewer's clock for the current pass. */
    private double now;

    /** The page's clock for the current pass. */
    private double pageNow;

    /**
     * A copy moved to another viewer clock. Every transition and animation start shifts by the same distance, so what was
     * running stays where it was relative to its start.
     */
    public Motion copyAt(double viewer) {
        Motion m = copy();
        // Example: now is 2.0 and viewer is 5.0, so by is 3.0. A transition that started at 1.5
        // moves to 4.5 and is still 0.5 s in at the copy's now.
        double by = viewer - now;
        // No shift, so the plain copy is returned.
        if (by == 0) return m;
        // the page's clock is left untouched
        m.now = viewer;
        for (Map<String, Motion.Run> runs : m.running.values())
            for (Map.Entry<String, Motion.Run> e : runs.entrySet()) {
                Motion.Run r = e.getValue();
                e.setValue(new Motion.Run(r.from, r.to, r.start + by, r.duration, r.easing));
            }
        for (Map<String, Double> b : m.began.values())
            b.replaceAll((k, v) -> v + by);
        return m;
    }

    /** Open a pass at the held time if there is one, else at the current clocks. */
    void begin() { now = stopped != null ? stopped : viewerAt; pageNow = stopped != null ? stopped : pageAt; moving = false; personalPass = false; movingNow = newSet(); }

    /** Close a pass and publish what it moved. */
    void end() { passes++; active = moving; personal = personalPass; moved = Collections.unmodifiableSet(movingNow); }

    /** The clock a picture is read from: the page's for one that loops forever, the viewer's otherwise. */
    public double pictureAt(boolean forever) { return forever ? pageNow : now; }

    /** Marks the box as moving while its picture is still playing. */
    void picture(Element e, AnimatedPicture picture) {
        // A picture that is no longer playing neither marks its box nor makes the pass active.
        if (!picture.playing(pictureAt(picture.forever()))) return;
        // A picture that loops forever runs on the page's clock, so by itself it leaves the pass
        // not personal.
        moved(picture.forever());
        movingNow.add(e);
    }

    /**
     * Backed by identity, so two elements that compare equal are still kept as separate boxes.
     */
    private static Set<Element> newSet() { return Collections.newSetFromMap(new IdentityHashMap<>()); }

    /**
     * Per-pass flags that begin resets. apply also saves and restores moving around each element
     * so it can tell which element moved.
     */
    private boolean moving, personalPass;

    /** Note that something moved this pass; anything not on the page's clock makes the pass personal. */
    private void moved(boolean forever) { moving = true; if (!forever) personalPass = true; }

    /** Whether a declaration block names an animation or a transition with a positive duration. */
    static boolean moves(Map<String, String> d) {
        // Reads only the longhand keys. An animation-name of none, in any letter case, counts as
        // no animation.
        if (d == null) return false;
        String name = d.get("animation-name");
        if (name != null && !name.trim().equalsIgnoreCase("none")) return true;
        String duration = d.get("transition-duration");
        if (duration == null) return false;
        // Example: "0s, 0.3s" moves because its second entry is positive; entries that time cannot
        // read give 0 and do not count.
        for (String t : split(duration)) if (time(t) > 0) return true;
        return false;
    }

    /** Run animations and transitions for one element's computed style, writing the animated values into it. */
    void apply(int at, Element e, Map<String, String> all, Stylesheet sheet) {
        // A snapshot of the cascade's values taken before any animation writes into all. Keyframe
        // gaps and transition targets read from it, so an animated value never becomes its own
        // target.
        Map<String, String> base = new HashMap<>(all);
        // The outer flag is saved and cleared so that, after animate and transition, moving tells
        // whether this element alone moved; the last line merges the saved value back.
        boolean was = moving;
        moving = false;
        // Animations run first, and any running transition then overwrites the same property in
        // all, so the transition's value wins.
        animate(at, all, base, sheet);
        transition(at, all, base);
        if (moving) movingNow.add(e);
        moving |= was;
    }

    /**
     * The properties that an "all" transition watches; any other property transitions only when it
     * is named.
     */
    private static final Set<String> ALL = Set.of("color", "background-color", "opacity", "transform", "border-color",
            "border-top-color", "border-right-color", "border-bottom-color", "border-left-color", "width", "height",
            "top", "right", "bottom", "left", "margin-top", "margin-right", "margin-bottom", "margin-left",
            "padding-top", "padding-right", "padding-bottom", "padding-left", "box-shadow", "text-shadow", "filter",
            "letter-spacing", "font-size", "border-radius", "outline-color", "fill", "stroke", "fill-opacity",
            "stroke-opacity", "stroke-width", "clip-path");

    // What an unset property computes to.
    private static final Map<String, String> INITIAL = Map.ofEntries(
            Map.entry("opacity", "1"), Map.entry("transform", "none"), Map.entry("filter", "none"),
            Map.entry("background-color", "rgba(0, 0, 0, 0)"), Map.entry("box-shadow", "none"),
            Map.entry("text-shadow", "none"), Map.entry("letter-spacing", "0px"), Map.entry("border-radius", "0px"),
            Map.entry("margin-top", "0px"), Map.entry("margin-right", "0px"), Map.entry("margin-bottom", "0px"),
            Map.entry("margin-left", "0px"), Map.entry("padding-top", "0px"), Map.entry("padding-right", "0px"),
            Map.entry("padding-bottom", "0px"), Map.entry("padding-left", "0px"));

    private void animate(int at, Map<String, String> all, Map<String, String> base, Stylesheet sheet) {
        // Each longhand is a comma list that lines up with the names by index; shorter lists
        // repeat through at, so a single "1s" applies to every name.
        List<String> names = split(all.getOrDefault("animation-name", "none"));
        List<String> durations = split(all.getOrDefault("animation-duration", "0s"));
        List<String> delays = split(all.getOrDefault("animation-delay", "0s"));
        List<String> counts = split(all.getOrDefault("animation-iteration-count", "1"));
        List<String> directions = split(all.getOrDefault("animation-direction", "normal"));
        List<String> fills = split(all.getOrDefault("animation-fill-mode", "none"));
        List<String> easings = split(all.getOrDefault("animation-timing-function", "ease"));
        List<String> states = split(all.getOrDefault("animation-play-state", "running"));
        // Start times kept from earlier passes, looked up by animation name.
        Map<String, Double> began = this.began.get(at);
        // Rebuilt on every call from the names still listed, so a finite animation that is removed
        // and later added again starts over.
        Map<String, Double> still = null; // only finite ones keep a start
        for (int i = 0; i < names.size(); i++) {
            String name = unquote(names.get(i));
            // Names with no keyframes, or an empty keyframe list, are skipped and keep no start
            // time.
            List<Stylesheet.Keyframe> frames = sheet == null ? null : sheet.keyframes.get(name);
            if (frames == null || frames.isEmpty()) continue;
            double duration = time(at(durations, i)), delay = time(at(delays, i));
            String count = at(counts, i).toLowerCase(Locale.ROOT);
            // A count that does not parse falls back to 1; "infinite" in any letter case means
            // endless.
            double iterations = count.equals("infinite") ? Double.POSITIVE_INFINITY : number(count, 1);
            // A finite animation is timed from when it first applied; an infinite one runs on the page's clock.
            boolean forever = Double.isInfinite(iterations);
            double start;
            // Infinite animations read pageNow from a start of zero, so every element with the
            // same timing stays in step.
            if (forever) start = 0;
            else {
                Double b = began == null ? null : began.get(name);
                // A kept start always wins, so styling the element again does not restart an
                // animation that is already running.
                start = b != null ? b : passes == 0 ? 0 : now; // the first pass starts at zero
                (still == null ? still = new HashMap<>() : still).put(name, start);
            }
            String direction = at(directions, i).toLowerCase(Locale.ROOT);
            String fill = at(fills, i).toLowerCase(Locale.ROOT);
            Easing easing = Easing.parse(at(easings, i));
            // A paused animation is read as if zero seconds had passed, so with a positive delay
            // it falls into the before-the-delay branch.
            boolean paused = at(states, i).equalsIgnoreCase("paused");
            double progress;
            // Example: a finite animation with start 2, now 3.5 and delay 0.5 gives t = 1.0.
            double t = paused ? 0 : (forever ? pageNow : now - start) - delay;
            // A zero duration or a count of zero or less shows the end value only with forwards or
            // both fill, and it never marks the pass as moving.
            if (duration <= 0 || iterations <= 0) {
                if (!fill.equals("forwards") && !fill.equals("both")) continue;
                progress = end(iterations, direction);
            } else if (t < 0) {
                moved(forever);
                if (!fill.equals("backwards") && !fill.equals("both")) continue; // no value before the delay
                progress = directed(0, 0, direction);
            } else if (t / duration >= iterations) {
                if (!fill.equals("forwards") && !fill.equals("both")) continue; // back to the cascade's value
                progress = end(iterations, direction);
            } else {
                moved(forever);
                // Example: t 2.5 with duration 1 gives whole 2.5, iteration 2 and fraction 0.5.
                // Under alternate, iteration 2 is even, so progress stays 0.5.
                double whole = t / duration;
                long iteration = (long) Math.floor(whole);
                progress = directed(whole - iteration, iteration, direction);
            }
            // Each name writes over the properties set by earlier names in the list, so for a
            // shared property the last name wins.
            frame(frames, progress, easing, all, base);
        }
        if (still == null) this.began.remove(at);
        else this.began.put(at, still);
    }

    /**
     * Where a finished animation rests: at the far end of its last iteration, after its direction is applied.
     */
    private static double end(double iterations, String direction) {
        // Example: 2.5 iterations gives last 2 and fraction 0.5, so the animation rests halfway
        // through its third iteration. With 2 iterations, last is 1 and the fraction 0 becomes 1;
        // under alternate that reversed iteration rests at 0.
        double whole = Double.isInfinite(iterations) ? 1 : Math.max(iterations, 0);
        long last = (long) Math.ceil(whole) - 1;
        double frac = whole - Math.floor(whole);
        return directed(frac == 0 ? 1 : frac, Math.max(last, 0), direction);
    }

    /**
     * Expects a lower-case direction, as its callers pass. Any other value plays forward; under
     * alternate-reverse, iteration 0 runs backwards.
     */
    private static double directed(double frac, long iteration, String direction) {
        boolean reverse = switch (direction) {
            case "reverse" -> true;
            case "alternate" -> iteration % 2 == 1;
            case "alternate-reverse" -> iteration % 2 == 0;
            default -> false;
        };
        return reverse ? 1 - frac : frac;
    }

    /**
     * For each property named in any keyframe, collects the keyframes that set it in list order
     * and adds the element's own value at a missing 0% or 100% end. It then blends the two
     * keyframes around progress. The segment search below relies on the keyframes being in
     * ascending offset order.
     */
    private static void frame(List<Stylesheet.Keyframe> frames, double progress, Easing easing, Map<String, String> all, Map<String, String> base) {
        Set<String> props = new HashSet<>();
        for (Stylesheet.Keyframe k : frames) props.addAll(k.values().keySet());
        // A timing function inside a keyframe sets the easing of the segment that starts there; it
        // is not a value to animate.
        props.remove("animation-timing-function");
        for (String prop : props) {
            List<double[]> at = new ArrayList<>();
            List<String> values = new ArrayList<>();
            List<Easing> eases = new ArrayList<>();
            for (Stylesheet.Keyframe k : frames) {
                String v = k.values().get(prop);
                if (v == null) continue;
                String own = k.values().get("animation-timing-function");
                at.add(new double[]{k.offset()});
                values.add(v);
                // The keyframe's own timing function, if it has one, eases the segment from this
                // keyframe to the next.
                eases.add(own != null ? Easing.parse(own) : easing);
            }
            // Keyframes that don't cover 0% or 100% use the element's own value, or the initial one, at the missing end.
            String own = base.get(prop);
            // Properties with no base value and no initial value, colour for example, get no added
            // end, so the nearest keyframe's value holds.
            if (own == null) own = INITIAL.get(prop);
            if (own != null && at.get(0)[0] > 0) { at.add(0, new double[]{0}); values.add(0, own); eases.add(0, easing); }
            if (own != null && at.get(at.size() - 1)[0] < 1) { at.add(new double[]{1}); values.add(own); eases.add(easing); }
            String value;
            // Progress at or beyond the outer offsets clamps to the first or last value.
            if (progress <= at.get(0)[0]) value = values.get(0);
            else if (progress >= at.get(at.size() - 1)[0]) value = values.get(values.size() - 1);
            else {
                int i = 0;
                while (i + 1 < at.size() && at.get(i + 1)[0] < progress) i++;
                double from = at.get(i)[0], to = at.get(i + 1)[0];
                // Two keyframes at the same offset give t = 1, which takes the later value.
                double t = to > from ? (progress - from) / (to - from) : 1;
                value = mix(prop, values.get(i), values.get(i + 1), eases.get(i).at(t));
            }
            all.put(prop, value);
        }
    }

    private void transition(int at, Map<String, String> all, Map<String, String> base) {
        String duration = all.get("transition-duration");
        // before holds the last declared value of each watched property; runs holds the
        // transitions still going. Both are created lazily, only when needed.
        Map<String, String> before = last.get(at);
        Map<String, Run> runs = running.get(at);
        // Without transition-duration no new transition starts, but transitions already running
        // are still applied below.
        if (duration != null) {
            List<String> props = split(all.getOrDefault("transition-property", "all"));
            List<String> durations = split(duration);
            List<String> delays = split(all.getOrDefault("transition-delay", "0s"));
            List<String> easings = split(all.getOrDefault("transition-timing-function", "ease"));
            for (int i = 0; i < props.size(); i++) {
                String p = props.get(i).toLowerCase(Locale.ROOT);
                double d = time(at(durations, i));
                // An entry that is none, or whose duration is zero or less, is skipped.
                if (d <= 0 || p.equals("none")) continue;
                for (String prop : p.equals("all") ? ALL : Set.of(p)) {
                    // The target comes from the cascade snapshot or from the initial value; a
                    // property with neither is not watched.
                    String target = declared(base, prop);
                    if (target == null) continue;
                    if (before == null) last.put(at, before = new HashMap<>());
                    String was = before.put(prop, target);
                    // The first time a property is seen, its value is only recorded; a run starts
                    // only when the recorded value differs. Example: opacity 1 and then 0.5 starts
                    // a run from 1 to 0.5.
                    if (was == null || was.equals(target)) continue;
                    Run run = runs == null ? null : runs.get(prop);
                    String from = run != null ? value(prop, run) : was; // a reversal starts where the original had reached
                    if (runs == null) this.running.put(at, runs = new HashMap<>());
                    // The start includes the delay, and value clamps negative progress to 0, so
                    // the from value shows until the delay has passed.
                    runs.put(prop, new Run(from, target, now + time(at(delays, i)), d, Easing.parse(at(easings, i))));
                }
            }
        }
        // Remembered values follow the current declared ones, so the next change starts from there.
        if (before != null) for (Map.Entry<String, String> e : before.entrySet()) {
            // This also covers properties whose transition entry has since been dropped, so a
            // later transition compares against the latest declared value.
            String target = declared(base, e.getKey());
            if (target != null) e.setValue(target);
        }
        if (runs == null) return;
        // Finished runs drop out; by then all already holds the declared target from the cascade.
        runs.entrySet().removeIf(entry -> now >= entry.getValue().start + entry.getValue().duration);
        if (runs.isEmpty()) { this.running.remove(at); return; }
        for (Map.Entry<String, Run> e : runs.entrySet()) {
            all.put(e.getKey(), value(e.getKey(), e.getValue()));
            // Transitions always count as motion on the viewer's clock, which makes the pass
            // personal.
            moved(false);
        }
    }

    /**
     * The cascade value, else the initial value; null when the property has neither.
     */
    private static String declared(Map<String, String> d, String prop) {
        String v = d.get(prop);
        return v != null ? v : INITIAL.get(prop);
    }

    private String value(String prop, Run r) {
        // Example: start 1, duration 0.5 and now 1.25 give t = 0.5 before easing. The clamp covers
        // the delay and any overshoot.
        double t = (now - r.start) / r.duration;
        return mix(prop, r.from, r.to, r.easing.at(Math.max(0, Math.min(1, t))));
    }

    /** Interpolate between two computed values. Unequal shapes snap rather than invent a transform that is in neither. */
    static String mix(String prop, String a, String b, double t) {
        if (t <= 0 || a.equals(b)) return a; // before its start a transition already shows what starts it
        if (t >= 1) return b;
        // A none transform is the identity for the list it is moving to, so a cleared animation still animates there.
        if (prop.equals("transform")) {
            // Example: "none" to "translate(10px)" becomes "translate(0px)" to "translate(10px)",
            // which a linear easing at t 0.5 blends to "translate(5px)".
            if (a.trim().equalsIgnoreCase("none")) a = identity(b);
            if (b.trim().equalsIgnoreCase("none")) b = identity(a);
        }
        List<Token> x = tokens(a), y = tokens(b);
        // When the token counts differ, the whole value snaps at t = 0.5 instead of blending.
        if (x.size() != y.size()) return t < 0.5 ? a : b;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < x.size(); i++) {
            Token p = x.get(i), q = y.get(i);
            if (p instanceof Num || q instanceof Num) {
                Num numA = p instanceof Num n ? n : null, numB = q instanceof Num n ? n : null;
                if (numA == null || numB == null) return t < 0.5 ? a : b;
                // A side without a unit takes the other side's unit, so "0" to "10px" at t 0.5
                // gives "5px".
                String unit = numA.unit.isEmpty() ? numB.unit : numB.unit.isEmpty() ? numA.unit : numA.unit;
                // Different units are not converted; the whole value snaps.
                if (!numA.unit.isEmpty() && !numB.unit.isEmpty() && !numA.unit.equalsIgnoreCase(numB.unit)) return t < 0.5 ? a : b;
                out.append(format(numA.value + (numB.value - numA.value) * t)).append(unit);
            } else if (p instanceof Col && q instanceof Col) {
                int ca = ((Col) p).argb, cb = ((Col) q).argb;
                // Alpha is blended on the 0 to 255 scale and then divided down to 0 to 1; the red,
                // green and blue channels are rounded to whole numbers.
                double alpha = (((ca >>> 24) + ((cb >>> 24) - (ca >>> 24)) * t)) / 255;
                out.append("rgba(").append(channel(ca, cb, 16, t)).append(", ").append(channel(ca, cb, 8, t))
                        .append(", ").append(channel(ca, cb, 0, t)).append(", ").append(format(alpha)).append(')');
            } else if (p instanceof Text ta && q instanceof Text tb && ta.text.equalsIgnoreCase(tb.text)) {
                // Text must match without regard to letter case, and the output keeps a's
                // spelling.
                out.append(ta.text);
            } else return t < 0.5 ? a : b;
        }
        return out.toString();
    }

    /**
     * Shifts of 16, 8 and 0 pick red, green and blue out of an ARGB int; the mask removes any sign
     * bits that >> carries in.
     */
    private static long channel(int a, int b, int shift, double t) {
        int x = a >> shift & 0xff, y = b >> shift & 0xff;
        return Math.round(x + (y - x) * t);
    }

    /** The same function over its identity, for an animation to move between. */
    private static String identity(String like) {
        StringBuilder out = new StringBuilder();
        String fn = "";
        for (Token tk : tokens(like)) {
            if (tk instanceof Text tx) {
                out.append(tx.text);
                int open = tx.text.lastIndexOf('(');
                // Remembers the function that the next number sits in: the name between the last
                // ')' before the '(' and the '(' itself. A ')' after that '(' closes it, so fn
                // resets.
                if (open >= 0) fn = tx.text.substring(tx.text.lastIndexOf(')', open) + 1, open).trim().toLowerCase(Locale.ROOT);
                if (tx.text.lastIndexOf(')') > open) fn = "";
            } else if (tk instanceof Num n) {
                // Example: "scale(2) rotate(45deg)" becomes "scale(1) rotate(0deg)": scale
                // arguments become 1 with no unit, and every other number becomes 0 with its unit
                // kept.
                out.append(fn.startsWith("scale") ? "1" : "0").append(fn.startsWith("scale") ? "" : n.unit);
            } else out.append("rgba(0, 0, 0, 0)");
        }
        return out.toString();
    }

    /**
     * A value is read as a sequence of numbers with units, colours, and any text in between.
     */
    private sealed interface Token {}
    private record Num(double value, String unit) implements Token {}
    private record Col(int argb) implements Token {}
    private record Text(String text) implements Token {}

    /**
     * Scans left to right, trying a colour, then a word, then a number, and adds each character
     * that none of them claims to the text being built.
     */
    private static List<Token> tokens(String s) {
        List<Token> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0, n = s.length();
        // Runs of whitespace collapse to one space, so "1px  2px" and "1px 2px" give matching
        // tokens.
        BiConsumer<List<Token>, StringBuilder> flush = (l, b) -> {
            if (!b.isEmpty()) l.add(new Text(b.toString().replaceAll("\\s+", " ")));
            b.setLength(0);
        };
        while (i < n) {
            char c = s.charAt(i);
            int j;
            // A '#' and the hex digits after it become a colour token when Values.color returns
            // one; otherwise the '#' falls through to plain text.
            if (c == '#') {
                j = i + 1; while (j < n && Character.digit(s.charAt(j), 16) >= 0) j++;
                Integer col = Values.color(s.substring(i, j), 0xFF000000);
                if (col != null) { flush.accept(out, text); out.add(new Col(col)); i = j; continue; }
            }
            // A word, including one that starts with a single '-' followed by a letter.
            if (Character.isLetter(c) || (c == '-' && i + 1 < n && Character.isLetter(s.charAt(i + 1)))) {
                j = i; while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '-' || s.charAt(j) == '_')) j++;
                String word = s.substring(i, j);
                if (j < n && s.charAt(j) == '(') {
                    String lower = word.toLowerCase(Locale.ROOT);
                    // An rgb or hsl call up to the first ')' becomes one colour token; other
                    // functions keep their name and '(' as text, so their arguments become tokens
                    // of their own.
                    if (lower.startsWith("rgb") || lower.startsWith("hsl")) {
                        int close = s.indexOf(')', j);
                        if (close > 0) {
                            Integer col = Values.color(s.substring(i, close + 1), 0xFF000000);
                            if (col != null) { flush.accept(out, text); out.add(new Col(col)); i = close + 1; continue; }
                        }
                    }
                    text.append(word).append('('); i = j + 1; continue;
                }
                // currentcolor stays text, so it is never blended.
                Integer col = word.equalsIgnoreCase("currentcolor") ? null : Values.color(word, 0xFF000000);
                if (col != null) { flush.accept(out, text); out.add(new Col(col)); } else text.append(word);
                i = j; continue;
            }
            if (Character.isDigit(c) || (c == '-' || c == '+' || c == '.') && i + 1 < n && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '.')) {
                j = i + 1; while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                // Accepts an exponent such as "1e-3" or "2E5".
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n && (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-')) {
                    j += 2; while (j < n && Character.isDigit(s.charAt(j))) j++;
                }
                // Letters or '%' right after the number form its unit: "50%" is 50 with unit "%".
                int u = j; while (u < n && (Character.isLetter(s.charAt(u)) || s.charAt(u) == '%')) u++;
                try {
                    double v = Double.parseDouble(s.substring(i, j));
                    flush.accept(out, text);
                    out.add(new Num(v, s.substring(j, u)));
                    i = u; continue;
                } catch (NumberFormatException ignored) {}
            }
            text.append(c); i++;
        }
        flush.accept(out, text);
        return out;
    }

    private static String format(double v) {
        // Values within 1e-9 of a whole number print as integers, so 2.0000000001 gives "2".
        if (Math.abs(v - Math.rint(v)) < 1e-9) return Long.toString(Math.round(v));
        String s = String.format(Locale.ROOT, "%.4f", v);
        // Otherwise four decimals with trailing zeros removed: 0.125 gives "0.125" and 0.5 gives
        // "0.5".
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    // --- shorthands ---------------------------------------------------------------------------------

    public static void expandAnimation(String value, BiConsumer<String, String> out) {
        // Sorts each comma entry word by word: the first time is the duration and any later one
        // the delay; an unknown word becomes the name. Example: "spin 2s linear 1s infinite" gives
        // name spin, duration 2s, delay 1s and count infinite.
        List<String> name = new ArrayList<>(), duration = new ArrayList<>(), easing = new ArrayList<>(), delay = new ArrayList<>(),
                count = new ArrayList<>(), direction = new ArrayList<>(), fill = new ArrayList<>(), state = new ArrayList<>();
        for (String one : split(value)) {
            String n = "none", d = null, e = "ease", de = null, c = "1", di = "normal", f = "none", s = "running";
            for (String part : words(one)) {
                String l = part.toLowerCase(Locale.ROOT);
                if (isTime(l)) { if (d == null) d = l; else de = l; }
                else if (Easing.isEasing(l)) e = part;
                else if (l.equals("infinite") || l.matches("[0-9.]+")) c = l;
                else if (Set.of("normal", "reverse", "alternate", "alternate-reverse").contains(l)) di = l;
                else if (Set.of("forwards", "backwards", "both").contains(l)) f = l;
                else if (l.equals("running") || l.equals("paused")) s = l;
                else n = part;
            }
            // Every list gets exactly one item per entry, with 0s for missing times, so the
            // longhands line up by index.
            name.add(n); duration.add(d == null ? "0s" : d); easing.add(e); delay.add(de == null ? "0s" : de);
            count.add(c); direction.add(di); fill.add(f); state.add(s);
        }
        out.accept("animation-name", String.join(", ", name));
        out.accept("animation-duration", String.join(", ", duration));
        out.accept("animation-timing-function", String.join(", ", easing));
        out.accept("animation-delay", String.join(", ", delay));
        out.accept("animation-iteration-count", String.join(", ", count));
        out.accept("animation-direction", String.join(", ", direction));
        out.accept("animation-fill-mode", String.join(", ", fill));
        out.accept("animation-play-state", String.join(", ", state));
    }

    public static void expandTransition(String value, BiConsumer<String, String> out) {
        // Example: "opacity 0.3s ease-in 0.1s" gives property opacity, duration 0.3s, easing
        // ease-in and delay 0.1s; any word that is not a time or an easing becomes the property,
        // in lower case.
        List<String> prop = new ArrayList<>(), duration = new ArrayList<>(), easing = new ArrayList<>(), delay = new ArrayList<>();
        for (String one : split(value)) {
            String p = "all", d = null, e = "ease", de = null;
            for (String part : words(one)) {
                String l = part.toLowerCase(Locale.ROOT);
                if (isTime(l)) { if (d == null) d = l; else de = l; }
                else if (Easing.isEasing(l)) e = part;
                else p = l;
            }
            prop.add(p); duration.add(d == null ? "0s" : d); easing.add(e); delay.add(de == null ? "0s" : de);
        }
        out.accept("transition-property", String.join(", ", prop));
        out.accept("transition-duration", String.join(", ", duration));
        out.accept("transition-timing-function", String.join(", ", easing));
        out.accept("transition-delay", String.join(", ", delay));
    }

    /** A comma list, respecting parentheses so shadows and functions are not torn apart. */
    static List<String> split(String s) {
        // Example: "rgba(0,0,0,.5) 0 1px, red" splits into two items. Items are trimmed, and an
        // empty string gives one empty item.
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(s.substring(from, i).trim()); from = i + 1; }
        }
        out.add(s.substring(from).trim());
        return out;
    }

    private static List<String> words(String s) {
        // Splits on whitespace outside parentheses, so "cubic-bezier(0.1, 0.7, 1, 0.1)" stays one
        // word.
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder w = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (Character.isWhitespace(c) && depth == 0) { if (!w.isEmpty()) out.add(w.toString()); w.setLength(0); }
            else w.append(c);
        }
        if (!w.isEmpty()) out.add(w.toString());
        return out;
    }

    /**
     * Wraps the index around, so a list of two serves entries 0, 1, 0, 1 and so on.
     */
    private static String at(List<String> list, int i) { return list.get(i % list.size()); }
    /**
     * Needs a unit, so a bare "0" is not a time, while "-1s" and ".5ms" are.
     */
    private static boolean isTime(String s) { return s.matches("[+-]?[0-9]*\\.?[0-9]+m?s"); }

    static double time(String s) {
        // "ms" is checked before "s" because it also ends in "s"; "250ms" gives 0.25. Unitless or
        // unreadable input gives 0.
        String l = s.trim().toLowerCase(Locale.ROOT);
        try {
            if (l.endsWith("ms")) return Double.parseDouble(l.substring(0, l.length() - 2)) / 1000;
            if (l.endsWith("s")) return Double.parseDouble(l.substring(0, l.length() - 1));
        } catch (NumberFormatException ignored) {}
        return 0;
    }

    private static double number(String s, double otherwise) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return otherwise; }
    }

    private static String unquote(String s) {
        // Checks only the first character for a quote, then strips the first and last characters.
        return s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'') ? s.substring(1, s.length() - 1) : s;
    }

    // --- timing functions ---------------------------------------------------------------------------

    record Easing(double x1, double y1, double x2, double y2, int steps, boolean jumpStart) {
        /**
         * Its control points lie on the diagonal, so at returns t unchanged.
         */
        static final Easing LINEAR = new Easing(0, 0, 1, 1, 0, false);
        static final Easing EASE = new Easing(0.25, 0.1, 0.25, 1, 0, false);

        /**
         * Expects lower-case input, as both shorthand expanders pass.
         */
        static boolean isEasing(String s) {
            return Set.of("linear", "ease", "ease-in", "ease-out", "ease-in-out", "step-start", "step-end").contains(s)
                    || s.startsWith("cubic-bezier(") || s.startsWith("steps(");
        }

        static Easing parse(String s) {
            String l = s.trim().toLowerCase(Locale.ROOT);
            return switch (l) {
                case "linear" -> LINEAR;
                case "ease" -> EASE;
                case "ease-in" -> new Easing(0.42, 0, 1, 1, 0, false);
                case "ease-out" -> new Easing(0, 0, 0.58, 1, 0, false);
                case "ease-in-out" -> new Easing(0.42, 0, 0.58, 1, 0, false);
                // One step that jumps at the start: at(0.1) gives 1, while step-end gives 0 until
                // t reaches 1.
                case "step-start" -> new Easing(0, 0, 0, 0, 1, true);
                case "step-end" -> new Easing(0, 0, 0, 0, 1, false);
                default -> {
                    int open = l.indexOf('('), close = l.lastIndexOf(')');
                    // Anything unrecognised falls back to ease.
                    if (open < 0 || close < open) yield EASE;
                    String[] args = l.substring(open + 1, close).split(",");
                    try {
                        // The x control points are clamped to 0 to 1, which keeps x rising with u
                        // for the search in at; the y values may go outside that range for
                        // overshoot.
                        if (l.startsWith("cubic-bezier") && args.length == 4)
                            yield new Easing(Math.max(0, Math.min(1, Double.parseDouble(args[0].trim()))),
                                    Double.parseDouble(args[1].trim()),
                                    Math.max(0, Math.min(1, Double.parseDouble(args[2].trim()))),
                                    Double.parseDouble(args[3].trim()), 0, false);
                        if (l.startsWith("steps")) {
                            // At least one step; a second argument of start or jump-start jumps at
                            // the start, and anything else jumps at the end.
                            int n = Math.max(1, Integer.parseInt(args[0].trim()));
                            boolean start = args.length > 1 && (args[1].trim().equals("start") || args[1].trim().equals("jump-start"));
                            yield new Easing(0, 0, 0, 0, n, start);
                        }
                    } catch (NumberFormatException ignored) {}
                    yield EASE;
                }
            };
        }

        double at(double t) {
            if (steps > 0) {
                // Example: 4 steps at t 0.3 gives floor(1.2) = 1, so 0.25; with jumpStart, ceil
                // gives 2, so 0.5.
                double s = jumpStart ? Math.ceil(t * steps) : Math.floor(t * steps);
                return Math.max(0, Math.min(1, s / steps));
            }
            // Control points on the diagonal make the curve the straight line, so no search is
            // needed.
            if (x1 == y1 && x2 == y2) return t;
            // Bisects for the u whose x equals t, for at most 40 halvings or until within 1e-6,
            // then returns the curve's y at that u.
            double lo = 0, hi = 1, u = t;
            for (int i = 0; i < 40; i++) {
                u = (lo + hi) / 2;
                double x = bezier(u, x1, x2);
                if (Math.abs(x - t) < 1e-6) break;
                if (x < t) lo = u; else hi = u;
            }
            return bezier(u, y1, y2);
        }

        private static double bezier(double u, double p1, double p2) {
            // One coordinate of a cubic Bezier whose end points are fixed at 0 and 1, with p1 and
            // p2 as the inner control values.
            double v = 1 - u;
            return 3 * v * v * u * p1 + 3 * v * u * u * p2 + u * u * u;
        }
    }
}
