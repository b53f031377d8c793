package ai.resourcepack.ui;

import ai.resourcepack.ui.event.PageClickEvent;
import ai.resourcepack.ui.event.PageOpenEvent;
import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.HoverLayers;
import ai.resourcepack.ui.framework.api.Key;
import ai.resourcepack.ui.framework.api.Pointer;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.html.HoverAhead;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.html.ParkedPicture;
import ai.resourcepack.ui.html.Personal;
import ai.resourcepack.ui.html.PooledPicture;
import ai.resourcepack.ui.html.RenderAbandoned;
import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.Repaint;
import ai.resourcepack.ui.html.ScrollCache;
import ai.resourcepack.ui.html.SharedRepaints;
import ai.resourcepack.ui.html.css.CssParser;
import ai.resourcepack.ui.html.css.Declaration;
import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.css.Stylesheet;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.style.Motion;
import ai.resourcepack.ui.libs.jsoup.nodes.Attribute;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;
import ai.resourcepack.ui.script.Script;
import ai.resourcepack.ui.script.ScriptEngine;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One page shown on one canvas: for one viewer, or for everyone at a shared wall. Opens
 * pages from the page store, draws them, and follows the pointer, clicks, scrolls and keys.
 *
 * <p>All drawing happens on the render threads, one job at a time per session; every picture
 * it shows is left as it was once shown, so other sessions and the hover speculation can read
 * it while the next one is drawn. Pictures, documents, repaints and animation frames are
 * shared with other sessions of the same page wherever they come out the same.
 */
final class Session {

    /** Hover targets pre-painted ahead of the pointer in one pass. */
    private static final int AHEAD = 6;

    /** Ticks a clicked element shows pressed. */
    private static final long PRESS_TICKS = 4;

    /** Ticks without input before the picture is parked. */
    private static final long PARK_TICKS = 600;

    /** How long a scroll cache is kept without being scrolled in. */
    private static final long SCROLL_KEEP_NANOS = 10_000_000_000L;

    /** What an element does when clicked, besides carrying data for the click event. */
    private static final String ACTIVE = "a[href], button, input, select, textarea, [data-event], "
            + "[data-command], [data-console], [data-message], [data-close], [data-key]";

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /* What the next job has to do. */
    private static final int WHOLE = 1, STATE = 2, SCROLL = 4, MOTION = 8, PRESENT = 16, PARK = 32;

    private final MCGUIPlugin plugin;
    private final Renders renderers;
    final Canvas canvas;
    final UUID viewer;

    /** The height pages are laid out for, in CSS pixels, unless a page names its own. */
    private final double height;

    /** The wall this session is on; null in a fullscreen view. */
    String screen;

    /** Asks the holder to close the page. */
    Runnable close = () -> {
    };

    /** Tells the holder which pointer the page shows where the pointer is. */
    Consumer<Pointer> pointerShape = shape -> {
    };

    /** Held while the canvas is drawn into, by this session and by the page's script. */
    private final ReentrantLock lock = new ReentrantLock();
    private final PooledPicture pictures = new PooledPicture();
    private final HoverAhead ahead;
    private final Deque<String> history = new ArrayDeque<>();
    /** Speculation waiting for a turn, one a session. */
    private final Runnable retry = this::speculate;
    private ClientHovers hovers;

    /* The page (everything below is guarded by this). */
    private String name;
    private Page page;
    private Placeholders.Filled filled;
    private Document doc;
    private double scale = 1;
    private String fragment;
    private Script script;
    private Motion motion = new Motion();
    /** A copy of the motion after the last picture, for the speculation. */
    private Motion settled;
    private long opened;
    /** The page load this session waits for; a later open supersedes it. */
    private Object ticket;
    /** The player whose click or page the page's commands run for. */
    private Player actor;

    /* The pointer. */
    private int px = -1, py = -1;
    private double vx, vy;
    private long movedAt;
    private Element hover, press, pointed;
    private Pointer shape;
    private long pressUntil;
    private double scroll;

    /* The picture. */
    private HtmlRenderer.Frame frame;
    private boolean frameMine;
    private List<Element> drawnHover = List.of(), drawnPress = List.of();
    private boolean showing;
    private ParkedPicture parked;
    private boolean parkAsked;
    private ScrollCache cache;
    private List<List<Element>> cacheKeys;
    /** Whether the page was just opened, so a first picture may be shared. */
    private boolean fresh;
    /** The first picture waited for, and the one handed over (null when its drawer gave up). */
    private Object waitedFor, handedFor;
    private FirstPictures.Picture handed;
    private AnimFrames.Shared published, awaited;
    private HoverAhead.Job aheadJob;

    private int pending;
    private boolean running, disposed;
    private long tick, lastInput;

    Session(MCGUIPlugin plugin, Renders renderers, Canvas canvas, UUID viewer, double height) {
        this.plugin = plugin;
        this.renderers = renderers;
        this.canvas = canvas;
        this.viewer = viewer;
        this.height = height;
        this.ahead = new HoverAhead(AHEAD, plugin.repaints());
    }

    /* --- what the holder asks ------------------------------------------------------ */

    /**
     * Opens a page, scrolled to the element with the {@code fragment} id when one is given;
     * with {@code remember}, the page shown now is kept for {@link #goBack}. False when there
     * is no such page. A page not loaded yet shows once it is.
     */
    boolean open(String page, String fragment, boolean remember) {
        PageStore store = plugin.pages();
        String n = store.normalise(page);
        if (n == null || !store.exists(n)) {
            return false;
        }
        Object mine = new Object();
        synchronized (this) {
            if (disposed) {
                return false;
            }
            if (remember && name != null && !name.equals(n)) {
                history.push(name);
            }
            ticket = mine;
        }
        Page loaded = store.loaded(n);
        if (loaded != null) {
            show(n, loaded, fragment, mine);
            return true;
        }
        store.load(n).thenAcceptAsync(p -> {
            if (p != null) {
                show(n, p, fragment, mine);
            }
        }, thread());
        return true;
    }

    /** The page's name; null before any page was opened. */
    synchronized String pageName() {
        return name;
    }

    synchronized Page page() {
        return page;
    }

    /** Whether the canvas shows a page yet. */
    synchronized boolean showing() {
        return showing;
    }

    /** The pointer moved to this canvas pixel. */
    void pointer(int x, int y) {
        Script s;
        double top;
        boolean changed;
        Pointer was;
        Pointer now;
        synchronized (this) {
            was = shape;
            long at = System.nanoTime();
            double dt = (at - movedAt) / 1e9;
            if (px >= 0 && dt > 0 && dt < 0.5) {
                vx = (x - px) / scale / dt;
                vy = (y - py) / scale / dt;
            } else {
                vx = vy = 0;
            }
            movedAt = at;
            px = x;
            py = y;
            lastInput = tick;
            s = script;
            top = frame == null ? scroll : frame.scrollY();
            Element e = frame == null || frame.document() != doc ? null : frame.elementAt(x / scale, y / scale);
            changed = point(e);
            now = shape;
        }
        if (now != was) {
            pointerShape.accept(now);
        }
        if (s != null) {
            s.pointer(x / scale, y / scale + top);
        }
        if (changed) {
            want(STATE, Renders.Kind.SHOW);
        } else {
            speculate();
        }
    }

    /** The pointer left the canvas. */
    void pointerGone() {
        boolean changed;
        synchronized (this) {
            px = py = -1;
            changed = point(null);
        }
        ahead.again();
        if (changed) {
            want(STATE, Renders.Kind.SHOW);
        }
    }

    /** A click on a wall, by this viewer. */
    void click(int x, int y, Player viewer) {
        Element e;
        String n;
        Script s;
        double top;
        synchronized (this) {
            if (frame == null || page == null || frame.document() != doc) {
                return;
            }
            e = frame.elementAt(x / scale, y / scale);
            n = name;
            s = script;
            top = frame.scrollY();
            lastInput = tick;
        }
        Element target = e == null ? null : e.closest(ACTIVE);
        if (e != null && viewer != null) {
            Element of = target != null ? target : e;
            Map<String, String> attributes = new HashMap<>();
            for (Attribute a : of.attributes()) {
                attributes.put(a.getKey(), a.getValue());
            }
            PageClickEvent event = new PageClickEvent(viewer, n, screen, of.normalName(), attributes,
                    of.text(), Forms.values(of, of));
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
        }
        synchronized (this) {
            actor = viewer;
        }
        if (s != null) {
            s.click(x / scale, y / scale + top, false);
        }
        if (e != null) {
            synchronized (this) {
                press = target != null ? target : e;
                pressUntil = tick + PRESS_TICKS;
            }
            want(STATE, Renders.Kind.SHOW);
        }
        if (target != null) {
            Rectangle2D box = frameBounds(target);
            act(target, viewer, box == null ? 0.5 : (x / scale - box.getX()) / box.getWidth());
        }
    }

    /** A click in a fullscreen view. */
    void click(int x, int y) {
        click(x, y, player());
    }

    /** Scrolls by whole map rows, one a notch; negative is up. */
    void scroll(int notches) {
        synchronized (this) {
            if (frame == null) {
                return;
            }
            lastInput = tick;
            double to = scroll + notches * ScrollCache.TILE / scale;
            scroll = Math.max(0, Math.min(to, frame.maxScroll()));
        }
        want(SCROLL, Renders.Kind.SHOW);
    }

    /** Hands the key to the page's script; true when the page has one, which takes it. */
    boolean scriptKey(Key key, boolean down) {
        Script s;
        synchronized (this) {
            s = script;
        }
        if (s == null) {
            return false;
        }
        s.key(Keys.jsKey(key), Keys.jsCode(key), down);
        return true;
    }

    /** Presses the element whose {@code data-key} names the key; false when none does. */
    boolean key(String name) {
        Element target = null;
        synchronized (this) {
            if (doc == null) {
                return false;
            }
            lastInput = tick;
            for (Element e : doc.select("[data-key]")) {
                if (Keys.names(e.attr("data-key")).contains(name)) {
                    target = e;
                    break;
                }
            }
        }
        if (target == null) {
            return false;
        }
        act(target, player(), 0.5);
        return true;
    }

    /** Goes back to the page shown before; false when there is none. */
    boolean goBack() {
        while (true) {
            String back;
            synchronized (this) {
                back = history.poll();
            }
            if (back == null) {
                return false;
            }
            if (open(back, null, false)) {
                return true;
            }
        }
    }

    /** The hotbar slots, 0 to 8, whose number keys the page's {@code data-key}s name. */
    synchronized Set<Integer> numberKeys() {
        Set<Integer> out = new TreeSet<>();
        if (doc != null) {
            for (Element e : doc.select("[data-key]")) {
                for (String k : Keys.names(e.attr("data-key"))) {
                    if (k.length() == 1 && k.charAt(0) >= '1' && k.charAt(0) <= '9') {
                        out.add(k.charAt(0) - '1');
                    }
                }
            }
        }
        return out;
    }

    /** The view's hover layers, for hovers armed ahead of the pointer. */
    synchronized void layers(HoverLayers layers) {
        hovers = layers == null ? null : new ClientHovers(layers);
    }

    /** A page changed on disk: the one shown is opened again. */
    void reloaded(String page) {
        String n;
        synchronized (this) {
            n = name;
        }
        if (page.equals(n)) {
            thread().execute(() -> open(n, null, false));
        }
    }

    /** Whether the page shows pictures that arrive later, such as players' faces. */
    synchronized boolean schemed() {
        return page != null && page.schemed();
    }

    /** Such a picture has arrived: the page is drawn again. */
    void pictureArrived() {
        want(WHOLE, Renders.Kind.SHOW);
    }

    /** Moves the page on by a tick: animations, a press letting go, idle pictures put away. */
    void tick(long n) {
        int what = 0;
        synchronized (this) {
            tick = n;
            if (disposed || !showing) {
                return;
            }
            if (press != null && n >= pressUntil) {
                press = null;
                what |= STATE;
            }
            if (motion.active()) {
                what |= MOTION;
            }
            if (cache != null && cache.idleNanos() > SCROLL_KEEP_NANOS) {
                cache = null;
            }
            if (parked == null && !parkAsked && frameMine && n - lastInput > PARK_TICKS && !motion.active()) {
                parkAsked = true;
                what |= PARK;
            }
        }
        if ((what & STATE) != 0) {
            want(what, Renders.Kind.SHOW);
        } else if ((what & MOTION) != 0) {
            want(what, Renders.Kind.MOTION);
        } else if (what != 0) {
            want(what, Renders.Kind.PARK);
        }
    }

    /** Lets everything go: the script, the pictures, the hovers armed. */
    void dispose() {
        Script s;
        HoverAhead.Job job;
        retire();
        synchronized (this) {
            disposed = true;
            s = script;
            script = null;
            job = aheadJob;
            cache = null;
            ticket = null;
            pictures.start(null);
            if (hovers != null) {
                hovers.reset();
            }
        }
        if (s != null) {
            s.stop();
        }
        if (job != null) {
            job.cancel();
        }
        ahead.letGo();
    }

    /* --- opening ------------------------------------------------------------------- */

    /** Makes the loaded page the one shown, filled in for the viewer, and asks for its picture. */
    private void show(String n, Page p, String fragment, Object mine) {
        Player player = player();
        Placeholders.Filled filled = Placeholders.fill(p.document, player);
        Document d = filled.copy();
        double s = canvas.height() / Screens.designHeight(p, height);
        Script started = ScriptEngine.start(p, canvas, lock, s, plugin.getLogger(), n, host());
        Script old;
        boolean current;
        synchronized (this) {
            current = !disposed && ticket == mine;
            old = current ? script : started;
            if (current) {
                script = started;
                opening(n, p, filled, d, fragment, s, player);
            }
        }
        if (old != null) {
            old.stop();
        }
        if (!current) {
            return;
        }
        ahead.letGo();
        copyOf(d, p, filled);
        if (player != null) {
            Bukkit.getPluginManager().callEvent(new PageOpenEvent(player, n, screen));
        }
        want(WHOLE, Renders.Kind.PICTURE);
    }

    /** The page opened becomes the one shown, from its top, with nothing hovered. */
    private void opening(String n, Page p, Placeholders.Filled filled, Document d, String fragment, double s,
            Player player) {
        this.name = n;
        this.page = p;
        this.filled = filled;
        this.doc = d;
        this.fragment = fragment;
        this.scale = s;
        this.fresh = true;
        this.waitedFor = null;
        this.scroll = 0;
        this.hover = this.press = this.pointed = null;
        this.motion = new Motion();
        this.opened = this.lastInput = tick;
        this.actor = player;
        this.cache = null;
        canvas.dither(p.dither() != null ? p.dither() : canvas.ditherByDefault());
        canvas.transparency(p.overlay());
    }

    /**
     * Registers a personal document's parts, so first pictures and repaints are shared with
     * viewers whose values differ; any other document is the same for every viewer.
     */
    private void copyOf(Document d, Page p, Placeholders.Filled filled) {
        if (!filled.personal()) {
            ahead.personal(null);
            return;
        }
        Placeholders.Parts parts = filled.parts(d);
        ahead.personal(Personal.of(d, p, filled.template(), parts.text(), parts.attrs()));
    }

    /** What the page's script is given to reach the server. */
    private Script.Host host() {
        return new Script.Host() {
            @Override
            public void command(String command) {
                Player p = actor();
                if (p != null) {
                    Threads.on(plugin, p, () -> dispatch(p, Placeholders.apply(command, p)));
                }
            }

            @Override
            public void sound(String id) {
                Player p = actor();
                if (p != null) {
                    Threads.on(plugin, p, () -> Sounds.play(p, id));
                }
            }

            @Override
            public String player() {
                Player p = actor();
                return p == null ? null : p.getName();
            }

            @Override
            public void redraw() {
                want(PRESENT, Renders.Kind.SHOW);
            }
        };
    }

    /* --- clicking ------------------------------------------------------------------ */

    /**
     * Does what the element is for: follows a link, closes, submits or resets a form, moves a
     * control, runs its commands. {@code at} is where along the element the click landed,
     * from 0 to 1, for sliders.
     */
    private void act(Element e, Player player, double at) {
        Element a = e.closest("a[href]");
        Element sound = e.closest("[data-sound]");
        Sounds.play(player, sound != null ? sound.attr("data-sound") : Sounds.CLICK);
        if (a != null) {
            follow(a.attr("href"));
            return;
        }
        if (e.hasAttr("data-close")) {
            close.run();
            return;
        }
        Element form = Forms.submitted(e);
        if (form != null) {
            if (Forms.isReset(e)) {
                change(e, el -> Forms.reset(el.closest("form"), original(el.closest("form"))));
            } else {
                run(form, Forms.values(form, e), player);
            }
            return;
        }
        String type = e.attr("type").toLowerCase(Locale.ROOT);
        if (Forms.isSelect(e)) {
            change(e, Forms::next);
        } else if (Forms.isSlider(e)) {
            change(e, el -> Forms.slide(el, at));
        } else if (e.normalName().equals("input") && !e.hasAttr("disabled")
                && (type.equals("checkbox") || type.equals("radio"))) {
            change(e, el -> check(el, type));
        } else {
            run(e, Forms.values(e, e), player);
        }
    }

    /** Opens the page a link leads to, or scrolls to its fragment on this page. */
    private void follow(String href) {
        String from;
        synchronized (this) {
            from = name;
        }
        String to = plugin.pages().resolveLink(from, href);
        if (to == null) {
            return;
        }
        int hash = href.indexOf('#');
        String fragment = hash >= 0 && hash < href.length() - 1 ? href.substring(hash + 1) : null;
        if (!to.equals(from)) {
            open(to, fragment, true);
        } else if (fragment != null) {
            synchronized (this) {
                this.fragment = fragment;
            }
            want(SCROLL, Renders.Kind.SHOW);
        }
    }

    /** Ticks a checkbox on or off, or a radio button on and its group off. */
    private static void check(Element e, String type) {
        if (type.equals("checkbox")) {
            if (e.hasAttr("checked")) {
                e.removeAttr("checked");
            } else {
                e.attr("checked", "");
            }
            return;
        }
        Element scope = e.closest("form") != null ? e.closest("form") : e.ownerDocument();
        for (Element other : scope.select("input[type=radio]")) {
            if (other.attr("name").equals(e.attr("name"))) {
                other.removeAttr("checked");
            }
        }
        e.attr("checked", "");
    }

    /** The form as the page had it when it opened, filled in for the viewer. */
    private Element original(Element form) {
        Placeholders.Filled f;
        synchronized (this) {
            f = filled;
        }
        int at = form.ownerDocument().select("form").indexOf(form);
        List<Element> forms = f.copy().select("form");
        return at >= 0 && at < forms.size() ? forms.get(at) : form;
    }

    /**
     * Changes a control in a copy of the document, which then becomes the one shown: the
     * document drawn, and perhaps shared with other sessions, is never changed.
     */
    private void change(Element e, Consumer<Element> how) {
        synchronized (this) {
            int at = indexOf(doc, e);
            if (at < 0) {
                return;
            }
            Document d = doc.clone();
            how.accept(d.getAllElements().get(at));
            hover = moved(hover, d);
            press = moved(press, d);
            pointed = null;
            doc = d;
            cache = null;
            fresh = false;
        }
        ahead.personal(null); // a document of this viewer's own
        want(WHOLE, Renders.Kind.SHOW);
    }

    /** The element at the same place in another copy of the document. */
    private Element moved(Element e, Document to) {
        int at = e == null ? -1 : indexOf(doc, e);
        return at < 0 ? null : to.getAllElements().get(at);
    }

    private static int indexOf(Document d, Element e) {
        return d == null || e.ownerDocument() != d ? -1 : d.getAllElements().indexOf(e);
    }

    /**
     * Runs the element's {@code data-command} as the player, {@code data-console} as the
     * console, and sends its {@code data-message} to the player, each with the placeholders
     * and the form's values filled in.
     */
    private void run(Element holder, Map<String, String> values, Player player) {
        if (holder.hasAttr("data-console")) {
            String command = Placeholders.command(holder.attr("data-console"), player, plugin.getLogger());
            if (command != null && safe(command, values)) {
                String line = Forms.fill(command, values);
                CommandSender console = Bukkit.getServer().getConsoleSender();
                if (Threads.folia()) {
                    Threads.global(plugin, () -> dispatch(console, line));
                } else {
                    dispatch(console, line);
                }
            }
        }
        if (player == null) {
            return;
        }
        if (holder.hasAttr("data-command")) {
            dispatch(player, Forms.fill(Placeholders.apply(holder.attr("data-command"), player), values));
        }
        if (holder.hasAttr("data-message")) {
            player.sendMessage(Forms.fill(Placeholders.apply(holder.attr("data-message"), player), values));
        }
    }

    /** False, with a warning, when a form value the console command takes could split it. */
    private boolean safe(String command, Map<String, String> values) {
        for (Map.Entry<String, String> v : values.entrySet()) {
            if (command.contains("{form." + v.getKey() + "}") && v.getValue().chars().anyMatch(c ->
                    Character.isWhitespace(c) || Character.isSpaceChar(c) || c == ';')) {
                plugin.getLogger().warning("Not running console command '" + command + "': {form."
                        + v.getKey() + "} is '" + v.getValue() + "', which has a space or ';' in it");
                return false;
            }
        }
        return true;
    }

    private static void dispatch(CommandSender sender, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        if (!line.isBlank()) {
            Bukkit.dispatchCommand(sender, line);
        }
    }

    /* --- the pointer --------------------------------------------------------------- */

    /** Takes the element under the pointer, and its pointer shape; true when that needs a repaint. */
    private boolean point(Element e) {
        hover = e;
        if (page == null) {
            return false;
        }
        if (e != pointed) {
            pointed = e;
            shape = e == null ? Pointer.ARROW
                    : cursor(page, e, HtmlRenderer.state(e, press), canvas.width() / scale, canvas.height() / scale);
        }
        List<Element> key = key(e, false);
        HoverAhead.Job job = aheadJob;
        if (job != null) {
            job.wanted(job.of(page, doc, scroll), key, key(press, true));
        }
        if (frame == null) {
            return false;
        }
        boolean shown = hovers != null && px >= 0 ? hovers.shows(frame, px, py, key, drawnHover)
                : key.equals(drawnHover);
        return !shown;
    }

    private List<Element> key(Element e, boolean press) {
        return e == null || page == null ? List.of() : page.styles.stateKey(e, press);
    }

    /** The shape the page's {@code cursor} gives the element, inherited from its ancestors. */
    private static Pointer cursor(Page p, Element e, Selector.State state, double vw, double vh) {
        for (Element x = e; x != null && !(x instanceof Document); x = x.parent()) {
            String v = declared(p, x, state, vw, vh);
            if (v != null && !v.equalsIgnoreCase("inherit")) {
                return pointer(v);
            }
        }
        return Pointer.ARROW;
    }

    /** The {@code cursor} that wins on the element itself, or null when none is declared. */
    private static String declared(Page p, Element x, Selector.State state, double vw, double vh) {
        String value = null;
        long best = -1;
        boolean quirks = x.ownerDocument() != null && x.ownerDocument().quirksMode() == Document.QuirksMode.quirks;
        Stylesheet[] sheets = {Page.UA, p.styles};
        for (int origin = 0; origin < 2; origin++) {
            for (Stylesheet.Rule r : sheets[origin].rules()) {
                if (r.selector().pseudoElement != null || r.media() != null && !r.media().matches(vw, vh)) {
                    continue;
                }
                for (Declaration d : r.declarations()) {
                    if (d.property().equals("cursor") && r.selector().matches(x, state, quirks)) {
                        long rank = (d.important() ? 4L - origin : origin) << 52
                                | (long) r.selector().specificity << 20 | r.order();
                        if (rank >= best) {
                            best = rank;
                            value = d.value();
                        }
                    }
                }
            }
        }
        if (x.hasAttr("style")) {
            for (Declaration d : CssParser.declarations(x.attr("style"), p.uri)) {
                if (d.property().equals("cursor") && (d.important() || best < 3L << 52) && best < 4L << 52) {
                    value = d.value();
                }
            }
        }
        return value;
    }

    /** The first shape of a {@code cursor} value this server has: a custom cursor, or the hand. */
    private static Pointer pointer(String value) {
        for (String v : Values.splitCommas(value)) {
            String s = v.trim();
            if (s.toLowerCase(Locale.ROOT).startsWith("url(")) {
                String url = s.substring(4, s.lastIndexOf(')') > 4 ? s.lastIndexOf(')') : s.length())
                        .replace("\"", "").replace("'", "").trim();
                String file = url.substring(url.lastIndexOf('/') + 1);
                Pointer custom = Pointer.custom(file.toLowerCase(Locale.ROOT).endsWith(".png")
                        ? file.substring(0, file.length() - 4) : file);
                if (custom != null) {
                    return custom;
                }
            } else {
                return s.equalsIgnoreCase("pointer") ? Pointer.HAND : Pointer.ARROW;
            }
        }
        return Pointer.ARROW;
    }

    /* --- drawing ------------------------------------------------------------------- */

    /** Asks for a job; one runs at a time, and picks up whatever was asked meanwhile. */
    private void want(int what, Renders.Kind kind) {
        synchronized (this) {
            if (disposed) {
                return;
            }
            pending |= what;
            if (running) {
                return;
            }
            running = true;
        }
        if (kind.ordinal() <= Renders.Kind.PICTURE.ordinal()) {
            HoverAhead.makeRoom();
        }
        renderers.execute(kind, this::work);
    }

    private void work() {
        while (true) {
            int what;
            synchronized (this) {
                what = pending;
                pending = 0;
                if (what == 0 || disposed || page == null) {
                    running = false;
                    break;
                }
            }
            try {
                step(what);
            } catch (RenderAbandoned e) {
                plugin.getLogger().warning("Page '" + pageName() + "' could not be drawn: " + e.getMessage());
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Page '" + pageName() + "' could not be drawn", e);
            } finally {
                Motion.clear();
            }
        }
        speculate();
    }

    /** One job: draws whatever changed since the picture shown. */
    private void step(int what) {
        Page p;
        Document d;
        double top;
        Element h, pr;
        HtmlRenderer.Frame before;
        String to;
        synchronized (this) {
            p = page;
            d = doc;
            top = scroll;
            h = hover;
            pr = press;
            before = frame != null && frame.page() == p && frame.document() == d ? frame : null;
            to = fragment;
            motion.moment((tick - opened) / 20.0, tick / 20.0);
            Motion.set(motion);
        }
        retire();
        if ((what & PARK) != 0 && (what & ~PARK) == 0) {
            park();
            return;
        }
        if (before != null && parked != null) {
            before = unpark(before);
        }
        Selector.State state = HtmlRenderer.state(h, pr);
        List<Element> hk = key(h, false), pk = key(pr, true);
        if ((what & WHOLE) != 0 || before == null) {
            whole(p, d, top, state, hk, pk);
        } else if (to != null) {
            toFragment(before);
        } else if (before.scrollY() != Math.max(0, Math.min(top, before.maxScroll()))) {
            scrolled(p, d, top, state, hk, pk, before);
        } else if ((what & MOTION) != 0) {
            moved(p, d, state, hk, pk, before);
        } else if (!hk.equals(drawnHover) || !pk.equals(drawnPress)) {
            hovered(p, d, state, hk, pk, before);
        } else if ((what & PRESENT) != 0) {
            present(before, null, 0);
        }
    }

    /** Draws the page whole: from a first picture another session drew, or afresh. */
    private void whole(Page p, Document d, double top, Selector.State state, List<Element> hk, List<Element> pk) {
        FirstPictures pics = plugin.firstPictures();
        FirstPictures.Key key = null;
        boolean first;
        synchronized (this) {
            first = fresh && top == 0 && hk.isEmpty() && pk.isEmpty();
        }
        if (first) {
            FirstPictures.Key asked;
            FirstPictures.Picture got;
            boolean answered;
            synchronized (this) {
                String fill = filled.personal() ? FirstPictures.Key.PERSONAL + filled.template() : filled.key();
                asked = new FirstPictures.Key(name, p, canvas.cols(), canvas.rows(), scale, fill);
                // handed over by its drawer: the picture, or null when the drawer gave up
                answered = asked.equals(handedFor);
                got = answered ? handed : null;
                handedFor = null;
                handed = null;
                if (!answered && asked.equals(waitedFor)) {
                    return; // still drawn elsewhere
                }
                waitedFor = asked;
            }
            if (!answered) {
                FirstPictures.Claim c = pics.claim(asked, pic -> {
                    synchronized (this) {
                        handedFor = asked;
                        handed = pic;
                    }
                    want(WHOLE, Renders.Kind.PICTURE);
                });
                if (c.mine()) {
                    key = asked;
                } else if (c.picture() == null) {
                    return; // another session draws it
                }
                got = c.picture();
            }
            synchronized (this) {
                fresh = false;
                waitedFor = null;
            }
            if (got != null && take(p, d, got, state)) {
                return;
            }
        }
        boolean published = false;
        try {
            HtmlRenderer.Frame f = render(p, d, top, state);
            shown(f, hk, pk, null, 0);
            if (key != null) {
                Motion m = motion.copy();
                pics.publish(key, FirstPictures.Picture.of(key, FirstPictures.own(f), canvas.copy(), m));
                published = true;
            }
        } finally {
            if (key != null && !published) {
                pics.abandon(key);
            }
        }
        toFragment(f());
    }

    /**
     * Shows a first picture another session drew. The same document is taken along; a personal
     * page keeps its own and has its own values written over the picture. False when it has
     * to be drawn afresh.
     */
    private boolean take(Page p, Document d, FirstPictures.Picture got, Selector.State state) {
        Motion m = got.motion == null ? new Motion() : got.motion.copyAt((tick - opened) / 20.0);
        if (!got.key.personal()) {
            synchronized (this) {
                if (doc != d) {
                    return true; // the page changed meanwhile; the next job draws that
                }
                doc = got.document();
                motion = m;
                pictures.start(frame);
                pictures.shown(got.frame);
                frame = got.frame;
                frameMine = false;
                drawnHover = drawnPress = List.of();
                showing = true;
                replaced();
            }
            lock.lock();
            try {
                canvas.show(got.canvas);
            } finally {
                lock.unlock();
            }
            placed(got.frame);
            toFragment(got.frame);
            return true;
        }
        Personal.Copy mine = Personal.copy(d);
        HtmlRenderer.Frame f = mine == null || got.copy == null ? null : Personal.retarget(got.frame, got.copy, mine);
        if (f == null) {
            return false;
        }
        HtmlRenderer.Frame own = own(f);
        Repaint.Result r = Repaint.retext(p, d, canvas.width(), canvas.height(), scale, 0, state, own,
                mine.personal(), HtmlRenderer.DEFAULT_TIMEOUT_MS);
        if (r.frame() == null) {
            synchronized (this) {
                pictures.failed(frame);
            }
            return false;
        }
        synchronized (this) {
            motion = m;
        }
        shown(r.frame(), List.of(), List.of(), null, 0);
        toFragment(r.frame());
        return true;
    }

    /** Scrolls to the element the link's fragment names, once the page is drawn. */
    private void toFragment(HtmlRenderer.Frame f) {
        synchronized (this) {
            if (fragment == null || f == null) {
                return;
            }
            Element e = f.document().getElementById(fragment);
            fragment = null;
            double top = e == null ? Double.NaN : f.topOf(e);
            if (Double.isNaN(top)) {
                return;
            }
            scroll = ScrollCache.snap(Math.max(0, Math.min(top, f.maxScroll())), scale);
        }
        want(SCROLL, Renders.Kind.SHOW);
    }

    /** Scrolls, copying the view out of a taller picture and moving whole map rows where it can. */
    private void scrolled(Page p, Document d, double top, Selector.State state, List<Element> hk,
            List<Element> pk, HtmlRenderer.Frame before) {
        double to = Math.max(0, Math.min(top, before.maxScroll()));
        ScrollCache c;
        synchronized (this) {
            c = cache;
        }
        int w = canvas.width(), hgt = canvas.height();
        if (c == null || !c.of(p, d, w, hgt, scale) || !List.of(hk, pk).equals(cacheKeys) || !c.covers(to)) {
            c = ScrollCache.paint(p, d, w, hgt, scale, to, before.maxScroll(), state, ScrollCache.VIEWS,
                    HtmlRenderer.DEFAULT_TIMEOUT_MS, c, null);
            synchronized (this) {
                cache = c;
                cacheKeys = List.of(hk, pk);
            }
        }
        if (c == null || !c.covers(to)) {
            shown(render(p, d, to, state), hk, pk, null, 0);
            return;
        }
        HtmlRenderer.Frame f = own(c.frame(to));
        shown(f, hk, pk, null, ScrollCache.tileRows(before.scrollY(), f.scrollY(), scale, canvas.rows()));
    }

    /** The next animation frame: taken from a session that drew the same one this tick, or drawn. */
    private void moved(Page p, Document d, Selector.State state, List<Element> hk, List<Element> pk,
            HtmlRenderer.Frame before) {
        AnimFrames frames = plugin.animFrames();
        AnimFrames.Shared mine = null;
        int now;
        AnimFrames.Shared waited;
        synchronized (this) {
            now = (int) tick;
            waited = awaited;
            awaited = null;
        }
        if (!motion.personal()) {
            if (waited != null && waited.tick == now) {
                if (frames.take(waited, canvas)) {
                    adopt(frames.frame(waited), hk, pk);
                    return;
                }
            } else {
                AnimFrames.Key key = new AnimFrames.Key(d, p, canvas.width(), canvas.height(), scale,
                        before.scrollY(), hk, pk);
                AnimFrames.Claim c = frames.claim(key, now, canvas, s -> {
                    synchronized (this) {
                        awaited = s;
                    }
                    want(MOTION, Renders.Kind.MOTION);
                });
                if (c.taken() != null) {
                    adopt(frames.frame(c.taken()), hk, pk);
                    return;
                }
                if (c.waits()) {
                    return;
                }
                mine = c.mine();
            }
        }
        boolean done = false;
        try {
            HtmlRenderer.Frame f = render(p, d, before.scrollY(), state);
            shown(f, hk, pk, null, 0);
            if (mine != null) {
                frames.publish(mine, f, canvas.copy(), motion.moved());
                synchronized (this) {
                    published = mine;
                }
                done = true;
            }
        } finally {
            if (mine != null && !done) {
                frames.abandon(mine);
            }
        }
    }

    /** Shows an animation frame another session drew; the canvas already shows it. */
    private void adopt(HtmlRenderer.Frame f, List<Element> hk, List<Element> pk) {
        if (f == null) {
            return;
        }
        synchronized (this) {
            pictures.start(frame);
            pictures.shown(f);
            frame = f;
            frameMine = false;
            drawnHover = hk;
            drawnPress = pk;
            replaced();
        }
        placed(f);
    }

    /** Retires the animation frame this session shared, keeping its picture out of the pool when
     *  another session shows it. */
    private void retire() {
        AnimFrames.Shared s;
        synchronized (this) {
            s = published;
            published = null;
        }
        if (s != null) {
            BufferedImage taken = plugin.animFrames().retire(s);
            if (taken != null) {
                synchronized (this) {
                    pictures.share(taken);
                    if (frame != null && frame.image() == taken) {
                        frameMine = false;
                    }
                }
            }
        }
    }

    /**
     * A hover or press changed: the pixels that change are taken from a repaint shared with the
     * other sessions, or painted and shared; the page is drawn whole when that cannot be done.
     */
    private void hovered(Page p, Document d, Selector.State state, List<Element> hk, List<Element> pk,
            HtmlRenderer.Frame before) {
        SharedRepaints.Key key = HoverAhead.key(before, drawnHover, drawnPress, hk, pk);
        SharedRepaints.Claim c = ahead.claim(key, before, hk, true);
        HtmlRenderer.Frame copy = own(before);
        Repaint.Prepared prepared;
        if (c.mine()) {
            boolean put = false;
            long cpu = THREADS.getCurrentThreadCpuTime();
            try {
                prepared = Repaint.prepare(p, d, canvas.width(), canvas.height(), scale, before.scrollY(), state,
                        copy, changed(hk, pk), RenderBudget.of(HtmlRenderer.DEFAULT_TIMEOUT_MS));
                ahead.shared().put(key, prepared, THREADS.getCurrentThreadCpuTime() - cpu, false);
                put = true;
            } finally {
                if (!put) {
                    ahead.shared().abandon(key);
                }
            }
        } else {
            prepared = c.await(HtmlRenderer.DEFAULT_TIMEOUT_MS);
        }
        if (prepared == null) {
            synchronized (this) {
                pictures.failed(frame);
            }
            shown(render(p, d, before.scrollY(), state), hk, pk, null, 0);
            return;
        }
        Repaint.Result r = prepared.apply(copy);
        if (prepared.motion() != null) {
            Motion m = prepared.motion().copyAt((tick - opened) / 20.0);
            synchronized (this) {
                motion = m;
            }
        }
        shown(r.frame(), hk, pk, List.of(prepared.at()), 0);
    }

    /** The elements whose hover or press differs from the picture shown. */
    private Set<Element> changed(List<Element> hk, List<Element> pk) {
        Set<Element> out = Collections.newSetFromMap(new IdentityHashMap<>());
        differ(drawnHover, hk, out);
        differ(hk, drawnHover, out);
        differ(drawnPress, pk, out);
        differ(pk, drawnPress, out);
        return out;
    }

    private static void differ(List<Element> a, List<Element> b, Set<Element> out) {
        for (Element e : a) {
            if (!b.contains(e)) {
                out.add(e);
            }
        }
    }

    /** Renders the page whole into a picture of the pool. */
    private HtmlRenderer.Frame render(Page p, Document d, double top, Selector.State state) {
        BufferedImage into;
        synchronized (this) {
            pictures.start(frame);
            into = pictures.take(canvas.width(), canvas.height());
        }
        try {
            return HtmlRenderer.render(p, d, into, scale, top, state, HtmlRenderer.DEFAULT_TIMEOUT_MS);
        } catch (RuntimeException e) {
            synchronized (this) {
                pictures.failed(frame);
            }
            throw e;
        }
    }

    /** A copy of the frame in a picture of the pool, to be painted over. */
    private HtmlRenderer.Frame own(HtmlRenderer.Frame f) {
        BufferedImage into;
        synchronized (this) {
            pictures.start(frame);
            into = pictures.take(canvas.width(), canvas.height());
        }
        return FirstPictures.own(f, into);
    }

    /** The frame is the one shown now: it goes on the canvas, and the one before is let go. */
    private void shown(HtmlRenderer.Frame f, List<Element> hk, List<Element> pk, List<Rectangle> areas, int rows) {
        synchronized (this) {
            pictures.shown(f);
            frame = f;
            frameMine = true;
            drawnHover = hk;
            drawnPress = pk;
            showing = true;
            replaced();
        }
        present(f, areas, rows);
        placed(f);
    }

    /**
     * The picture shown was replaced: the hovers armed and the speculation over it stop, and a
     * picture parked or a park asked for goes with it. Called under the lock.
     */
    private void replaced() {
        parkAsked = false;
        parked = null;
        settled = motion.copy();
        if (aheadJob != null) {
            aheadJob.cancel();
        }
        if (hovers != null) {
            hovers.reset();
        }
    }

    /** Tells the script where the page now is. */
    private void placed(HtmlRenderer.Frame f) {
        Script s;
        synchronized (this) {
            s = script;
        }
        if (s != null) {
            s.placed(f);
        }
    }

    /** Draws the picture, with the script's layer over it, into the canvas. */
    private void present(HtmlRenderer.Frame f, List<Rectangle> areas, int rows) {
        Script s;
        synchronized (this) {
            s = script;
        }
        lock.lock();
        try {
            BufferedImage img = s == null ? f.image() : s.over(f.image(), 0, 0);
            if (s != null || areas == null && rows == 0) {
                canvas.draw(img, 0, 0);
            } else if (rows != 0) {
                canvas.scroll(rows, img, 0, 0);
            } else {
                canvas.draw(img, 0, 0, areas);
            }
        } finally {
            lock.unlock();
        }
    }

    /** The current frame's picture put away as shared blocks, until it is needed again. */
    private void park() {
        HtmlRenderer.Frame f;
        synchronized (this) {
            f = frame;
            if (parked != null || !frameMine || f == null || !ParkedPicture.parks(f.image()) || aheadJob != null) {
                return;
            }
        }
        ParkedPicture pp = ParkedPicture.of(f.image());
        synchronized (this) {
            parked = pp;
            pictures.start(null);
            frame = new HtmlRenderer.Frame(null, f.scale(), f.viewportWidth(), f.viewportHeight(),
                    f.pageHeight(), f.scrollY(), f.hits(), f.styles(), f.document(), f.page());
        }
    }

    /** The parked picture back in a picture of the pool. */
    private HtmlRenderer.Frame unpark(HtmlRenderer.Frame f) {
        BufferedImage img;
        synchronized (this) {
            img = pictures.take(canvas.width(), canvas.height());
        }
        parked.unpark(img);
        HtmlRenderer.Frame back = new HtmlRenderer.Frame(img, f.scale(), f.viewportWidth(), f.viewportHeight(),
                f.pageHeight(), f.scrollY(), f.hits(), f.styles(), f.document(), f.page());
        synchronized (this) {
            pictures.shown(back);
            parked = null;
            if (frame == f) {
                frame = back;
            }
        }
        return back;
    }

    /* --- ahead of the pointer ------------------------------------------------------ */

    /**
     * Pre-paints the hovers the pointer is heading for while nothing else is drawn, and arms
     * them in the view's hover layers. Its picture is shared from then on, so it stays as it is.
     */
    private void speculate() {
        HtmlRenderer.Frame f;
        HoverAhead.Job job;
        Motion m;
        List<Element> dh;
        List<Element> dp;
        List<Element> pk;
        ClientHovers layers;
        int x, y;
        synchronized (this) {
            if (disposed || running || aheadJob != null || !ahead.on() || px < 0 || frame == null
                    || frame.image() == null || frame.document() != doc || frame.page() != page
                    || ahead.done(frame, px / scale, py / scale) || !HoverAhead.quiet()) {
                return;
            }
            if (!HoverAhead.claim(retry)) {
                return;
            }
            f = frame;
            dh = drawnHover;
            dp = drawnPress;
            pk = key(press, true);
            x = px;
            y = py;
            job = ahead.job(page, doc, canvas.width(), canvas.height(), scale, f, dh, dp, key(hover, false),
                    press, pk, x / scale, y / scale, vx, vy, HtmlRenderer.DEFAULT_TIMEOUT_MS);
            aheadJob = job;
            m = settled == null ? null : settled.copy();
            layers = hovers;
            pictures.share(f.image());
            frameMine = false;
        }
        renderers.execute(Renders.Kind.AHEAD, () -> {
            if (m != null) {
                Motion.set(m);
            }
            try {
                ahead.run(job);
                if (layers != null && !job.stopped()) {
                    layers.arm(f, dh, ahead.ready(f, dh, dp, pk, k -> layers.wants(f, k)), x, y, job::stopped);
                }
            } catch (RuntimeException e) {
                if (plugin.debug()) {
                    plugin.getLogger().log(Level.INFO, "Hover speculation stopped", e);
                }
            } finally {
                Motion.clear();
                HoverAhead.release();
                synchronized (this) {
                    if (aheadJob == job) {
                        aheadJob = null;
                    }
                }
            }
        });
    }

    /* --- helpers ------------------------------------------------------------------- */

    /** The viewer, when online; null at a shared wall. */
    private Player player() {
        return viewer == null ? null : Bukkit.getPlayer(viewer);
    }

    /** Where the viewer's page is opened: the viewer's thread, or at a shared wall the server's. */
    private Executor thread() {
        Player player = player();
        return player != null ? Threads.player(plugin, player, plugin.serverThread())
                : Threads.server(plugin, plugin.serverThread());
    }

    /** Who the page's script acts for: the viewer, or at a shared wall the last to click it. */
    private synchronized Player actor() {
        Player p = player();
        return p != null ? p : actor;
    }

    /** Where the element is drawn in the current frame, in page pixels. */
    private synchronized Rectangle2D frameBounds(Element e) {
        return frame == null ? null : frame.boundsOf(e);
    }

    /** The current frame, under the lock. */
    private synchronized HtmlRenderer.Frame f() {
        return frame;
    }
}
