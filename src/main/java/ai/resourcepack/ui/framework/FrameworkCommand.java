/*
 * Handles the /mcgui command and its tab completion. onCommand lowercases the first argument and,
 * for words in SUBCOMMANDS, checks the mcgui.<sub> node before dispatching. The handlers then read
 * or set per-player settings through framework.views(), open or place a Demo test screen, or drive
 * another player's open View. The test and debug handlers, when aimed at another player, also need
 * the matching .others node. Walls placed by test are kept in testWalls until clear removes them.
 * Demo paints itself with Java2D into a Canvas, repaints when hover or clicks change, and serves
 * as both wall and view content.
 */
package ai.resourcepack.ui.framework;

import ai.resourcepack.ui.chat.Chat;
import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.Click;
import ai.resourcepack.ui.framework.api.HoverLayers;
import ai.resourcepack.ui.framework.api.Pointer;
import ai.resourcepack.ui.framework.api.View;
import ai.resourcepack.ui.framework.api.ViewContent;
import ai.resourcepack.ui.framework.api.ViewOptions;
import ai.resourcepack.ui.framework.api.WallContent;
import ai.resourcepack.ui.framework.api.WallScreen;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.world.MapWall;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.NamedTextColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /mcgui} : tests and diagnostics. The commands of your own content live in your plugin's
 * {@code plugin.yml} as always; this is the framework's own.
 *
 * <ul>
 *   <li>{@code /mcgui test wall [cols] [rows] [player]}: place a test screen flat against the wall you're looking at.
 *       Its top-left corner is the wall block you're targeting; the screen spreads right and down from there. Defaults
 *       4 by 3.</li>
 *   <li>{@code /mcgui test view [cols] [rows] [player]}: open the test in the closable view. Defaults 8 by 5.</li>
 *   <li>{@code /mcgui pack}: send yourself the resource pack.</li>
 *   <li>{@code /mcgui clear}: remove the wall screens this session's test placed.</li>
 *   <li>{@code /mcgui debug <player> point <x> <y>} drives a player's open view from outside: pointer, hover, click.
 *   {@code ... click} clicks at the current pointer and {@code ... close} closes the view.</li>
 * </ul>
 */
public final class FrameworkCommand implements TabExecutor {

    private final Framework framework;
    /**
     * Holds every wall screen placed by test wall, in placement order. Only clear empties it, and
     * it removes each screen first.
     */
    private final List<WallScreen> testWalls = new ArrayList<>();

    public FrameworkCommand(Framework framework) {
        this.framework = framework;
    }

    /** Each subcommand's own node. {@link #onCommand} gates its handler on it. */
    public static final java.util.List<String> SUBCOMMANDS =
            java.util.List.of("test", "fov", "pointer", "pack", "stats", "clear", "debug");

    /**
     * The subcommand is used as given, so callers pass it lowercased; "test" gives mcgui.test.
     */
    static String permissionFor(String sub) {
        return "mcgui." + sub;
    }

    /** The {@code .others} form: the same action aimed at another player. */
    static String othersPermissionFor(String sub) {
        // For example, "debug" gives mcgui.debug.others.
        return permissionFor(sub) + ".others";
    }

    /**
     * On failure it tells the sender which node is missing. Callers return at once on false, and
     * onCommand still reports the command as handled.
     */
    private static boolean permitted(CommandSender sender, String node) {
        if (sender.hasPermission(node)) return true;
        say(sender, "You need " + node + " for that.", NamedTextColor.RED);
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the word is "help". It is not in SUBCOMMANDS, so it skips the
        // permission check and reaches the default usage line. The root locale keeps lowercasing
        // independent of the server's language.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Only listed words are gated; anything else goes to the default usage line unchecked.
        // onCommand then returns true, so Bukkit prints no usage of its own.
        if (SUBCOMMANDS.contains(sub) && !permitted(sender, permissionFor(sub))) return true;
        switch (sub) {
            case "test" -> test(sender, args);
            case "fov" -> {
                if (!(sender instanceof Player p)) return say(sender, "Only players have a field of view.", NamedTextColor.RED);
                if (args.length < 2) {
                    return say(sender, "Your FOV here is " + framework.views().fovOf(p)
                            + ". Set it with /mcgui fov <degrees> to match your video settings.", NamedTextColor.GRAY);
                }
                try {
                    int fov = Integer.parseInt(args[1]);
                    // Out-of-range values reuse the parse-failure path, so both get one message:
                    // 120 fails here and 90 passes.
                    if (fov < 30 || fov > 110) throw new NumberFormatException();
                    framework.views().setFov(p, fov);
                    say(sender, "Views now fit a " + fov + "° field of view.", NamedTextColor.GREEN);
                } catch (NumberFormatException e) {
                    say(sender, "FOV is a whole number from 30 to 110.", NamedTextColor.RED);
                }
            }
            case "pointer" -> pointer(sender, args);
            case "pack" -> {
                // Does nothing for the console, or when the framework has no pack.
                if (sender instanceof Player p && framework.pack() != null) framework.pack().send(p);
            }
            case "debug" -> debug(sender, args);
            case "clear" -> {
                // Removes each screen before reporting the count, then empties the list, so a
                // second clear reports 0.
                testWalls.forEach(WallScreen::remove);
                say(sender, "Removed " + testWalls.size() + " test wall(s).", NamedTextColor.GREEN);
                testWalls.clear();
            }
            default -> say(sender, "/mcgui test wall|view [cols] [rows] · fov <degrees> · pointer [speed] · pack · stats · clear", NamedTextColor.GRAY);
        }
        return true;
    }

    /** Reads or sets the player's view pointer speed, from 0.25 to 4. */
    private void pointer(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            say(sender, "Only players have a mouse.", NamedTextColor.RED);
            return;
        }
        if (args.length < 2) {
            // NaN marks a sensitivity not read yet, and the text then asks the player to look up
            // and down.
            double sensitivity = framework.views().sensitivityOf(p);
            // The known value is shown as sensitivity times 200 percent, so 0.5 reads as 100%.
            String read = Double.isNaN(sensitivity)
                    ? "Your mouse sensitivity is not known yet: look up and down a little."
                    : "Your mouse sensitivity reads as " + Math.round(sensitivity * 200)
                    + "%, so a view moves the pointer as far per bit of mouse travel whatever it is.";
            say(sender, String.format(Locale.ROOT,
                    "Your pointer speed is %.2f. %s Set it with /mcgui pointer <0.25 to 4> (1 is the server's).",
                    framework.views().pointerSpeedOf(p), read), NamedTextColor.GRAY);
            return;
        }
        try {
            double speed = Double.parseDouble(args[1]);
            // The comparisons are negated so that NaN, which fails every comparison, is rejected
            // too. 0.25 and 4 themselves pass.
            if (!(speed >= 0.25) || !(speed <= 4.0)) throw new NumberFormatException();
            framework.views().setPointerSpeed(p, speed);
            say(sender, String.format(Locale.ROOT, "Your pointer speed is now %.2f, from the next view you open.", speed), NamedTextColor.GREEN);
        } catch (NumberFormatException e) {
            say(sender, "Pointer speed is a number from 0.25 to 4.", NamedTextColor.RED);
        }
    }

    private void test(CommandSender sender, String[] args) {
        // A fifth argument names the target by exact name; otherwise the sender is the target if
        // it is a player. The console must therefore name one, and an unknown name leaves p null.
        Player p = args.length > 4 ? Bukkit.getPlayerExact(args[4])
                : (sender instanceof Player self ? self : null);
        if (p == null) {
            say(sender, "Run this as a player, or name one: /mcgui test wall|view <cols> <rows> <player>.", NamedTextColor.RED);
            return;
        }
        // Targeting anyone but the sender also needs mcgui.test.others.
        if (p != sender && !permitted(sender, othersPermissionFor("test"))) return;
        // Any second word other than view, or none at all, places a wall.
        boolean view = args.length > 1 && args[1].equalsIgnoreCase("view");
        // The sizes pass through the 1..16 parse. View defaults to 8 by 5 maps and wall to 4 by 3,
        // so "test wall 20" gives 16 by 3.
        int cols = parse(args, 2, view ? 8 : 4);
        int rows = parse(args, 3, view ? 5 : 3);
        // Each run builds its own Demo, so each test screen keeps its own hover state and click
        // count.
        Demo demo = new Demo(framework.canvas(cols, rows));
        if (view) {
            try {
                // openView can refuse with IllegalStateException, and its message goes back to the
                // sender.
                framework.openView(p, demo, ViewOptions.DEFAULT);
            } catch (IllegalStateException e) {
                say(sender, e.getMessage(), NamedTextColor.RED);
            }
            return;
        }
        // Both the block and its face are looked up within 12 blocks of the target player, not of
        // the sender.
        Block block = p.getTargetBlockExact(12);
        BlockFace face = Platform.targetFace(p, 12);
        // A face outside MapWall.HORIZONTAL, or nothing in reach, gets the same hint.
        if (block == null || face == null || !MapWall.HORIZONTAL.contains(face)) {
            say(sender, "Look at the side of a wall: that block becomes the top-left corner.", NamedTextColor.RED);
            return;
        }
        // The screen is anchored at the neighbouring block across the targeted face. The returned
        // WallScreen is kept so clear can remove it.
        testWalls.add(framework.placeWall(block.getRelative(face).getLocation(), face, cols, rows, demo));
        say(sender, "Placed a " + cols + "x" + rows + " test screen. Look at it and click the button.", NamedTextColor.GREEN);
    }

    private void debug(CommandSender sender, String[] args) {
        // A missing or offline name leaves p null, which falls through to the usage message.
        Player p = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
        // Tracing is the one /mcgui debug that needs no open view: arm it before anything opens, then trigger the open.
        if (p != null && args.length > 2 && args[2].equalsIgnoreCase("trace")) {
            if (p != sender && !permitted(sender, othersPermissionFor("debug"))) return;
            // With no on/off word, the trace toggles. Any word other than on turns it off.
            boolean on = args.length > 3 ? args[3].equalsIgnoreCase("on") : !OpenTrace.traced(p.getUniqueId());
            OpenTrace.trace(p.getUniqueId(), on);
            say(sender, on
                            ? "Each page or view " + p.getName() + " opens now logs one line, \"Open trace: ...\", in the"
                            + " server's console (until /mcgui debug " + p.getName() + " trace off or a restart)."
                            : "No longer tracing " + p.getName() + "'s opens.", NamedTextColor.GRAY);
            return;
        }
        View view = p == null ? null : framework.viewOf(p);
        // Every action besides trace needs both an open view and an action word.
        if (view == null || args.length < 3) {
            say(sender, "/mcgui debug <player> trace on|off | point <x> <y> | click [right] | scroll <n>"
                    + " | speed | layer <l> <t> <r> <b> [rrggbb] | layer clear | close (all but trace need an open view)", NamedTextColor.RED);
            return;
        }
        // As for trace, aiming at another player needs mcgui.debug.others.
        if (p != sender && !permitted(sender, othersPermissionFor("debug"))) return;
        switch (args[2].toLowerCase(Locale.ROOT)) {
            // Coordinates default to 0 and are clamped to plus or minus 16384.
            case "point" -> framework.views().debugPoint(p, parse(args, 3, 0, 16384), parse(args, 4, 0, 16384));
            // Any fourth word makes it a right click, and it lands at the view's current pointer.
            case "click" -> view.content().click(view, view.pointerX(), view.pointerY(), args.length > 3 ? Click.RIGHT : Click.LEFT);
            // The amount defaults to 1 and is clamped to plus or minus 64.
            case "scroll" -> view.content().scroll(view, view.pointerX(), view.pointerY(), parse(args, 3, 1, 64));
            case "speed" -> say(sender, framework.views().pointerSpeedReport(p), NamedTextColor.GRAY);
            case "close" -> view.close();
            case "layer" -> say(sender, debugLayer(view, args), NamedTextColor.GRAY);
            default -> say(sender, "point, click, scroll, speed, layer or close", NamedTextColor.RED);
        }
        // Runs after every action, including close and an unknown word, to echo the pointer state.
        say(sender, "pointer " + view.pointerX() + "," + view.pointerY() + " shown=" + view.shown(), NamedTextColor.GRAY);
    }

    /** Arms or clears a solid-colour hover layer on an open view. */
    private static String debugLayer(View view, String[] args) {
        HoverLayers layers = view.layers();
        // A null result means the view has no hover layers; the message lists what they need.
        if (layers == null) return "This view has no hover layers (views.hover-layers, the pack and a client-placed pointer).";
        if (args.length > 3 && args[3].equalsIgnoreCase("clear")) {
            layers.clear();
            return "Hover layers cleared.";
        }
        if (args.length < 7) return "layer <left> <top> <right> <bottom> [rrggbb]";
        // Left and top round down to even with & ~1, while right and bottom round up, so 3 5 10 11
        // becomes 2,4 to 10,12.
        int l = parse(args, 3, 0, 65536) & ~1, t = parse(args, 4, 0, 65536) & ~1;
        int r = (parse(args, 5, 0, 65536) + 1) & ~1, b = (parse(args, 6, 0, 65536) + 1) & ~1;
        // Inverted or zero-size input stops here, before any array is sized: 4 4 4 9 gives r = 4 =
        // l.
        if (r <= l || b <= t) return "An empty rectangle.";
        int rgb;
        try {
            // The optional colour is read as hex and defaults to 0xFF3030.
            rgb = args.length > 7 ? Integer.parseInt(args[7], 16) : 0xFF3030;
        } catch (NumberFormatException e) {
            return "Not a colour: " + args[7];
        }
        // Holds one packed int per pixel, width times height, filled below with the alpha byte set
        // to FF.
        int[] px = new int[(r - l) * (b - t)];
        Arrays.fill(px, 0xFF000000 | rgb);
        // The layer's name comes from its top-left corner, and the image prepared from px is
        // passed straight to arm.
        boolean ok = layers.arm("debug " + l + "," + t, new int[]{l, t, r, b}, null, 1,
                layers.prepare(px, l, t, r - l, b - t, () -> false));
        return ok ? "Armed a layer over " + l + "," + t + " to " + r + "," + b
                + " (" + layers.used() + " of " + layers.capacity() + " maps)"
                : "Not enough layer maps free (" + layers.used() + " of " + layers.capacity() + ")";
    }

    /** A debug argument, clamped to [-max, max]; the fallback when missing or not a number. */
    private static int parse(String[] args, int i, int fallback, int max) {
        try {
            // Clamps with min then max, so with max 64, 100 becomes 64 and -100 becomes -64. A
            // missing or non-numeric argument returns the fallback unclamped.
            return args.length > i ? Math.max(-max, Math.min(max, Integer.parseInt(args[i]))) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A command argument, clamped to 1..16; the fallback when missing or not a number. */
    private static int parse(String[] args, int i, int fallback) {
        try {
            // 0 becomes 1 and 40 becomes 16; the fallback is returned as given.
            return args.length > i ? Math.max(1, Math.min(16, Integer.parseInt(args[i]))) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns Chat.say's result, which lets onCommand's switch arms return it directly.
     */
    private static boolean say(org.bukkit.command.CommandSender sender, String text, NamedTextColor color) {
        return Chat.say(sender, text, color);
    }

    @Override
    public java.util.List<String> onTabComplete(org.bukkit.command.CommandSender sender,
                                                org.bukkit.command.Command command,
                                                String label, String[] args) {
        if (args.length == 1) {
            java.util.List<String> out = new java.util.ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                // The first word lists each subcommand the sender holds mcgui.<sub> for, filtered
                // by the typed prefix regardless of case.
                if (sender.hasPermission(permissionFor(sub)) && sub.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(sub);
            }
            return out;
        }
        // The second word offers wall and view only after test; every other position offers
        // nothing.
        if (args.length == 2 && args[0].equalsIgnoreCase("test") && sender.hasPermission(permissionFor("test"))) {
            return java.util.List.of("wall", "view");
        }
        return java.util.List.of();
    }

    /** The test content: a gradient, a title and a button, drawn with plain Java2D. */
    private static final class Demo implements WallContent, ViewContent {
        private final Canvas canvas;
        private final Rectangle button;
        /**
         * The hover state last drawn, compared in hover() to skip redundant repaints.
         */
        private boolean hover;
        /**
         * One count shared by every wall viewer and view click, since a single Demo serves them
         * all.
         */
        private int clicks;

        Demo(Canvas canvas) {
            this.canvas = canvas;
            int w = canvas.width(), h = canvas.height();
            // The button is a third of the width, centred, starting three fifths down, and a
            // seventh of the height tall. On a 512 by 384 canvas that is x 171, y 230, 170 by 54.
            button = new Rectangle(w / 2 - w / 6, h * 3 / 5, w / 3, h / 7);
            // Draws once at construction, so the canvas holds content before anyone looks.
            draw();
        }

        /**
         * Repaints the whole image from scratch each time and hands it to the canvas at 0,0. Sizes
         * and positions scale with width and height.
         */
        private void draw() {
            int w = canvas.width(), h = canvas.height();
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(0x1E3A8A), w, h, new Color(0x9333EA)));
            g.fillRect(0, 0, w, h);
            // Each one-pixel column sets hue x/w, sweeping 0 to just under 1. This draws a rainbow
            // strip one third down and a twentieth of the height tall.
            for (int x = 0; x < w; x++) {
                g.setColor(Color.getHSBColor(x / (float) w, 1f, 1f));
                g.fillRect(x, h / 3, 1, h / 20);
            }
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, h / 9));
            centre(g, "MC GUI", w / 2, h / 4);
            g.setFont(new Font("SansSerif", Font.PLAIN, h / 22));
            centre(g, canvas.cols() + " x " + canvas.rows() + " maps, " + w + " x " + h + " pixels", w / 2, h / 2);
            g.setColor(hover ? new Color(0x22C55E) : new Color(0x16A34A));
            g.fillRoundRect(button.x, button.y, button.width, button.height, h / 30, h / 30);
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, h / 20));
            // The label switches from Click me to a count with singular or plural. The h/60 term
            // lowers the baseline toward the button's middle.
            centre(g, clicks == 0 ? "Click me" : "Clicked " + clicks + (clicks == 1 ? " time" : " times"),
                    button.x + button.width / 2, button.y + button.height / 2 + h / 60);
            // Releases the Graphics2D before the finished image goes to the canvas.
            g.dispose();
            canvas.draw(img, 0, 0);
        }

        private static void centre(Graphics2D g, String text, int x, int y) {
            // Centres horizontally only; y is the text baseline.
            g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
        }

        private void hover(boolean now) {
            if (now == hover) return; // nothing changed: skip the redraw
            hover = now;
            draw();
        }

        // WallContent.
        @Override public Canvas canvas(Player viewer) { return canvas; }
        @Override public Canvas canvas() { return canvas; }
        /**
         * Hover follows whether the looked-at point is inside the button.
         */
        @Override public void look(Player viewer, int x, int y) { hover(button.contains(x, y)); }
        @Override public void lookAway(Player viewer) { hover(false); }
        @Override public void click(Player viewer, int x, int y, Click click) {
            // Clicks outside the button are ignored; left and right clicks count alike.
            if (!button.contains(x, y)) return;
            clicks++;
            draw();
        }

        // ViewContent.
        @Override public void pointer(View view, int x, int y) {
            boolean on = button.contains(x, y);
            // Shows a hand over the button and an arrow elsewhere, set on every move.
            view.pointer(on ? Pointer.HAND : Pointer.ARROW);
            hover(on);
        }

        @Override public void click(View view, int x, int y, Click click) {
            // Reuses the wall click with the view's player, so view and wall clicks add to the
            // same total.
            click(view.player(), x, y, click);
        }
    }
}
