/*
 * Handles the /mcgui command and its tab completion. onCommand takes the subcommand from the first
 * argument, and with no argument it falls to help. It answers stats itself, passes every name in
 * FrameworkCommand.SUBCOMMANDS to the framework command, and handles open, close, place, remove,
 * list, import and reload here. Each subcommand is guarded by a node of the form mcgui.<sub>, and
 * mcgui.<sub>.others is needed to act on another player; close alone needs no node when the sender
 * closes their own page. Placement accepts a look-at form for players and a coordinate form for
 * any sender. onTabComplete applies the same permission rules, so senders are only offered what
 * they may run.
 */
package ai.resourcepack.ui;

import ai.resourcepack.ui.chat.Chat;
import ai.resourcepack.ui.framework.FrameworkCommand;
import ai.resourcepack.ui.framework.api.UIFramework;
import ai.resourcepack.ui.framework.platform.Bedrock;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;
import ai.resourcepack.ui.libs.kyori.adventure.text.event.ClickEvent;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.NamedTextColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * The {@code /mcgui} command: opening pages, putting screens on walls, and handing the
 * framework's own subcommands to the framework command.
 */
final class UiCommand implements TabExecutor {
    private final MCGUIPlugin plugin;
    private final FrameworkCommand framework;
    private final PageImport importer;

    UiCommand(MCGUIPlugin plugin, FrameworkCommand framework) {
        this.plugin = plugin;
        this.framework = framework;
        // One importer is created with the command and reused for every /mcgui import.
        this.importer = new PageImport(plugin);
    }

    /** The permission node that controls one subcommand, e.g. {@code mcgui.open}. */
    static String permissionFor(String sub) {
        return "mcgui." + sub;
    }

    /** The node that grants a subcommand onto another player, e.g. {@code mcgui.open.others}. */
    static String othersPermissionFor(String sub) {
        return permissionFor(sub) + ".others";
    }

    /** Checks {@code node}, writing the "no permission" line to {@code sender} when denied. */
    private static boolean permitted(CommandSender sender, String node) {
        if (sender.hasPermission(node)) return true;
        // The denial is reported here, so callers only have to stop. They still return true to
        // Bukkit, which keeps Bukkit from printing its own usage message.
        say(sender, "You need " + node + " for that.", NamedTextColor.RED);
        return false;
    }

    /** Whether to even list a subcommand for this sender: everyone gets close. */
    private static boolean mayRun(CommandSender sender, String sub) {
        // Used only for listing and completing subcommands; the check for closing another player's
        // page happens when the command runs.
        return sub.equals("close") || sender.hasPermission(permissionFor(sub));
    }

    /** Writes one coloured line to the sender. */
    private static boolean say(CommandSender to, String text, NamedTextColor color) {
        // Passes on Chat.say's result, so a command branch can end with return say(...).
        return Chat.say(to, text, color);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Names are matched lower-cased with the root locale, so "OPEN" works. A bare /mcgui
        // becomes "help", which has no case of its own and reaches the default branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // stats is handled before the framework lookup, so this branch wins if both claim the
        // name.
        if (sub.equals("stats")) {
            if (!permitted(sender, permissionFor(sub))) return true;
            // "/mcgui stats json" sends the raw object as one plain message; any other second
            // argument gives the chat lines.
            if (args.length > 1 && args[1].equalsIgnoreCase("json")) {
                sender.sendMessage(Stats.json(plugin));
            } else {
                List<String> lines = Stats.lines(plugin);
                for (int i = 0; i < lines.size(); i++) {
                    // The first line is the gray heading; the rest become detail lines with
                    // surrounding whitespace stripped.
                    if (i == 0) say(sender, lines.get(i), NamedTextColor.GRAY);
                    else Chat.detail(sender, lines.get(i).strip());
                }
            }
            return true;
        }
        // The framework's own subcommands are handled there.
        if (FrameworkCommand.SUBCOMMANDS.contains(sub)) {
            return framework.onCommand(sender, command, label, args);
        }
        switch (sub) {
            case "open" -> open(sender, args);
            case "close" -> {
                // Without a name, a player closes their own page, while the console must name
                // someone.
                Player target = args.length > 1
                        ? Bukkit.getPlayerExact(args[1]) : (sender instanceof Player p ? p : null);
                if (target == null) return say(sender, "Name a player.", NamedTextColor.RED);
                // Closing one's own page needs no permission at all; closing someone else's needs
                // mcgui.close.others.
                if (target != sender && !permitted(sender, othersPermissionFor("close"))) return true;
                if (!plugin.screens().close(target)) {
                    say(sender, target.getName() + " has no page open.", NamedTextColor.GRAY);
                }
            }
            case "place" -> place(sender, args);
            case "remove" -> remove(sender, args);
            case "list" -> {
                if (!permitted(sender, permissionFor("list"))) return true;
                List<String> names = plugin.pages().names();
                if (names.isEmpty()) {
                    say(sender, "No pages yet: put .html files in " + plugin.pages().root(),
                            NamedTextColor.GRAY);
                } else {
                    Chat.send(sender, Component.text().append(Chat.text("Pages: ")).append(pageList(names)).build());
                }
                // Every wall is listed, even when there are no pages. Each line gives its size,
                // the shared flag, and the world and block position of its top-left corner.
                for (Screens.Wall w : plugin.screens().walls()) {
                    Chat.detail(sender, "Screen '" + w.name + "' shows '" + w.page + "', "
                            + w.cols + "x" + w.rows + (w.shared ? " shared" : "") + " in "
                            + w.topLeft.getWorld().getName() + " at " + w.topLeft.getBlockX()
                            + " " + w.topLeft.getBlockY() + " " + w.topLeft.getBlockZ());
                }
            }
            case "import" -> {
                if (!permitted(sender, permissionFor("import"))) return true;
                // The code must be the second argument; any arguments after it are ignored.
                if (args.length < 2) {
                    return say(sender, "/mcgui import <code>: the code from Send to server on pages.example",
                            NamedTextColor.RED);
                }
                importer.run(sender, args[1]);
            }
            case "reload" -> {
                if (!permitted(sender, permissionFor("reload"))) return true;
                plugin.reload();
                say(sender, "Reloaded the config and every page.", NamedTextColor.GREEN);
            }
            default -> help(sender, label);
        }
        return true;
    }

    // -------------------------------------------------------------------------------------
    // The help lines; an entry with a subcommand shows only to senders with its permission.
    // -------------------------------------------------------------------------------------

    private record Help(String usage, String what, String sub) {}

    /**
     * Order here is the order shown in help. The close entry has a null sub, so every sender sees
     * it.
     */
    private static final List<Help> HELP = List.of(
            new Help("open <page> [player]", "Show a page fullscreen", "open"),
            new Help("close [player]", "Close the page that is open", null),
            new Help("place <page> [cols] [rows] [name] [shared]", "Put a page on the wall you look at", "place"),
            new Help("remove [name]", "Take a wall screen down", "remove"),
            new Help("list", "Every page and screen", "list"),
            new Help("import <code>", "Bring in pages made on pages.example", "import"),
            new Help("reload", "Read the config and every page again", "reload"),
            new Help("test wall|view [cols] [rows]", "A test picture on a wall or fullscreen", "test"),
            new Help("fov <degrees>", "Fit views to your field of view", "fov"),
            new Help("pointer [speed]", "How fast the pointer moves", "pointer"),
            new Help("pack", "Send the resource pack again", "pack"),
            new Help("stats", "What the plugin costs the server", "stats"),
            new Help("clear", "Remove every test wall", "clear"));

    private void help(CommandSender sender, String label) {
        // Rebuilds the root from the label the sender typed and drops a "mcgui:" prefix. For
        // example, "MCGUI:mcgui" becomes "/mcgui", and an alias shows under its own name.
        String root = "/" + label.toLowerCase(Locale.ROOT).replaceFirst("^mcgui:", "");
        Platform.send(sender, Chat.heading("MC GUI", Component.text()
                .append(Chat.text(plugin.getDescription().getVersion() + ", pages made on "))
                .append(Chat.accent("pages.example").clickEvent(ClickEvent.openUrl("https://pages.example/")))
                .build()));
        for (Help h : HELP) {
            // Hides each entry whose mcgui.<sub> node the sender lacks, the same node pattern that
            // permitted checks.
            if (h.sub() != null && !sender.hasPermission(permissionFor(h.sub()))) continue;
            Platform.send(sender, Chat.row(root + " " + h.usage(), h.what()));
        }
    }

    /** The page names as one comma-separated line, each name accented. */
    static Component pageList(List<String> pages) {
        var line = Component.text();
        for (int i = 0; i < pages.size(); i++) {
            if (i > 0) line.append(Chat.text(", "));
            line.append(Chat.accent(pages.get(i)));
        }
        return line.build();
    }

    private void open(CommandSender sender, String[] args) {
        if (!permitted(sender, permissionFor("open"))) return;
        if (args.length < 2) {
            say(sender, "/mcgui open <page> [player]", NamedTextColor.RED);
            return;
        }
        // Opening for another player also needs the "others" permission.
        Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : (sender instanceof Player p ? p : null);
        if (target == null) {
            // The message tells an unknown player name apart from a console sender that named
            // nobody.
            say(sender, args.length > 2 ? "No player called " + args[2] + "." : "Name a player.", NamedTextColor.RED);
            return;
        }
        if (target != sender && !permitted(sender, othersPermissionFor("open"))) return;
        String page = args[1];
        if (!plugin.pages().exists(page)) {
            say(sender, "There is no page called '" + page + "' in "
                    + plugin.pages().root().getFileName() + "/.", NamedTextColor.RED);
            return;
        }
        // When the target is someone else and has no resource pack, each reason goes to the
        // target, and the sender is told whether the target plays Bedrock or lacks the pack. In
        // every other case, reasons go only to the sender.
        Consumer<String> problem = target != sender
                && !UIFramework.get().hasPack(target)
                ? reason -> { say(target, reason, NamedTextColor.RED);
                    say(sender, Bedrock.is(target)
                            ? target.getName() + " plays Bedrock Edition, which cannot show screens."
                            : target.getName() + " has not loaded the resource pack that screens need.",
                            NamedTextColor.RED); }
                : reason -> say(sender, reason, NamedTextColor.RED);
        try {
            // A false result only gets a pointer to the console. Reasons passed to problem, or
            // carried by an IllegalStateException, are shown as they come.
            if (!plugin.screens().open(target, page, problem)) {
                say(sender, "Could not open '" + page + "': see the console.", NamedTextColor.RED);
            }
        } catch (IllegalStateException e) {
            // Report the reason in chat instead of a stack trace.
            problem.accept(e.getMessage());
        }
    }

    private void place(CommandSender sender, String[] args) {
        if (!permitted(sender, permissionFor("place"))) return;
        // Explicit placement: /mcgui place <page> <cols> <rows> <name> <x> <y> <z> <facing> [world] [shared]
        if (args.length >= 9) {
            placeAt(sender, args);
            return;
        }
        if (sender instanceof Player p && args.length >= 2) {
            String page = args[1];
            if (!plugin.pages().exists(page)) {
                say(sender, "There is no page called '" + page + "'.", NamedTextColor.RED);
                return;
            }
            // Size defaults to 4 columns by 3 rows, and number() clamps both to 1..16.
            int cols = number(args, 2, 4);
            int rows = number(args, 3, 3);
            // Without a name, one is built from the normalised page with slashes and dots turned
            // into dashes, plus the wall count plus one. For example, a normalised
            // "menus/shop.html" with two walls already up gives "menus-shop-html-3".
            String name = args.length > 4 ? args[4]
                    : plugin.pages().normalise(page).replace('/', '-').replace('.', '-')
                            + "-" + (plugin.screens().walls().size() + 1);
            boolean shared = args.length > 5 && args[5].equalsIgnoreCase("shared");
            // The block and its face are both looked up within 16 blocks, and the face must be a
            // side, so floors and ceilings are refused.
            Block block = p.getTargetBlockExact(16);
            BlockFace face = Platform.targetFace(p, 16);
            if (block == null || face == null || !WALL.contains(face)) {
                say(sender, "Look at the side of a wall: the block you look at becomes the top-left corner.",
                        NamedTextColor.RED);
                return;
            }
            try {
                // The top-left corner is the block in front of the face looked at, not the wall
                // block itself.
                plugin.screens().place(name, page, block.getRelative(face).getLocation(), face, cols, rows, shared, 0.0);
                say(sender, "Placed '" + name + "' (" + cols + "x" + rows + " maps) showing " + page
                        + ". Look at it and click.", NamedTextColor.GREEN);
            } catch (RuntimeException e) {
                say(sender, "Could not place it: " + e.getMessage(), NamedTextColor.RED);
            }
            return;
        }
        say(sender, "As a player, looking at a wall: /mcgui place <page> [cols] [rows] [name] [shared] "
                + "(or anywhere: /mcgui place <page> <cols> <rows> <name> <x> <y> <z> <facing> [world] [shared])",
                NamedTextColor.RED);
    }

    private void placeAt(CommandSender sender, String[] args) {
        // Argument positions: 1 page, 2 cols, 3 rows, 4 name, 5 to 7 x y z, 8 facing, then an
        // optional world and an optional shared.
        String page = args[1];
        if (!plugin.pages().exists(page)) {
            say(sender, "There is no page called '" + page + "'.", NamedTextColor.RED);
            return;
        }
        try {
            int cols = number(args, 2, 4);
            int rows = number(args, 3, 3);
            String name = args[4];
            // A non-integer coordinate throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it reaches the catch below. An unknown facing from
            // valueOf does the same.
            int x = Integer.parseInt(args[5]);
            int y = Integer.parseInt(args[6]);
            int z = Integer.parseInt(args[7]);
            BlockFace face = BlockFace.valueOf(args[8].toUpperCase(Locale.ROOT));
            if (!WALL.contains(face)) throw new IllegalArgumentException("facing is north, south, east or west");
            // An unknown or missing world name falls back without a message: the sender's own
            // world for a player, the server's first world otherwise.
            World world = args.length > 9 && Bukkit.getWorld(args[9]) != null ? Bukkit.getWorld(args[9])
                    : (sender instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0));
            // Shared is read from the last argument, so it works with or without a world argument.
            boolean shared = args[args.length - 1].equalsIgnoreCase("shared");
            // Unlike the look-at form, the given coordinates are used directly as the top-left
            // block.
            plugin.screens().place(name, page, new Location(world, x, y, z), face, cols, rows, shared, 0.0);
            say(sender, "Placed '" + name + "' at " + x + " " + y + " " + z + " facing "
                    + face.name().toLowerCase(Locale.ROOT) + ".", NamedTextColor.GREEN);
        } catch (IllegalArgumentException e) {
            say(sender, "Could not place it: " + e.getMessage(), NamedTextColor.RED);
        }
    }

    private void remove(CommandSender sender, String[] args) {
        if (!permitted(sender, permissionFor("remove"))) return;
        // Without a name, a player's aim picks the screen. It first tries the block in front of
        // the face looked at, which is where the look-at place puts a corner, then the block
        // itself.
        String name = args.length > 1 ? args[1] : null;
        if (name == null && sender instanceof Player p) {
            Block block = p.getTargetBlockExact(16);
            BlockFace face = Platform.targetFace(p, 16);
            if (block != null && face != null) {
                Screens.Wall w = plugin.screens().wallAt(block.getRelative(face).getLocation());
                if (w == null) w = plugin.screens().wallAt(block.getLocation());
                if (w != null) name = w.name;
            }
        }
        if (name == null) {
            say(sender, "Name the screen, or look at it: /mcgui remove [name]", NamedTextColor.RED);
            return;
        }
        say(sender, plugin.screens().remove(name) ? "Removed '" + name + "'." : "No screen called '" + name + "'.",
                NamedTextColor.GRAY);
    }

    /**
     * Only the four side faces count as walls, so both placement forms refuse UP, DOWN and
     * diagonal faces.
     */
    private static final Set<BlockFace> WALL =
            Set.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST);

    /**
     * Reads args[i] as a size clamped to 1..16, so 40 becomes 16, and 0 or -3 become 1. A missing
     * or non-numeric argument gives the fallback.
     */
    private static int number(String[] args, int i, int fallback) {
        try {
            return args.length > i ? Math.max(1, Math.min(16, Integer.parseInt(args[i]))) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // For the first word, offers the subcommands here that the sender may run plus whatever
        // the framework completes, all filtered by the typed prefix.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            for (String sub : List.of("open", "close", "place", "remove", "list", "reload", "import")) {
                if (mayRun(sender, sub)) subs.add(sub);
            }
            subs.addAll(framework.onTabComplete(sender, command, label, args)); // the framework's own
            return filter(subs, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (FrameworkCommand.SUBCOMMANDS.contains(sub)) return framework.onTabComplete(sender, command, label, args);
        if (!mayRun(sender, sub)) return List.of();
        // The player slot is the third word of open and the second word of close.
        boolean playerArg = args.length == 3 && sub.equals("open") || args.length == 2 && sub.equals("close");
        if (playerArg && !sender.hasPermission(othersPermissionFor(sub))) {
            // Without the "others" permission only the sender's own name completes.
            return sender instanceof Player self ? filter(List.of(self.getName()), args[args.length - 1]) : List.of();
        }
        if (args.length == 2 && (sub.equals("open") || sub.equals("place"))) {
            return filter(plugin.pages().names(), args[1]);
        }
        if (args.length == 2 && sub.equals("remove")) {
            List<String> names = new ArrayList<>();
            for (Screens.Wall w : plugin.screens().walls()) names.add(w.name);
            return filter(names, args[1]);
        }
        // Reached only with the others permission, because without it the check above has already
        // returned. Offers every online player.
        if (args.length == 3 && sub.equals("open") || args.length == 2 && sub.equals("close")) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return filter(names, args[args.length - 1]);
        }
        // The sixth word of the look-at place form is the shared flag.
        if (args.length == 6 && sub.equals("place")) return filter(List.of("shared"), args[5]);
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the options' own spelling and order; an empty
     * prefix keeps every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(o);
        }
        return out;
    }
}
