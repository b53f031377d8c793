// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.minecraft.world.entity.player.Input;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: {@code java org.bukkit.craftbukkit.Main <plugin jar>}. Loads and enables the
 * plugin, then runs each line of standard input on the server thread, in turn, and stops at its end.
 * A line is a console command ({@code mcgui list}) or one of the host's own:
 * <pre>
 * join &lt;name&gt; [decline]      quit &lt;name&gt;          op &lt;name&gt;    deop &lt;name&gt;
 * as &lt;name&gt; &lt;command&gt;        tp &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [&lt;yaw&gt; &lt;pitch&gt;]
 * swing &lt;name&gt;   use &lt;name&gt;   slot &lt;name&gt; &lt;0-8&gt;   maps &lt;name&gt; &lt;folder&gt;   stop
 * key &lt;name&gt; &lt;swap|drop|forward|back|left|right|jump|sprint&gt;
 * </pre>
 */
public final class Main {

    /** How far a player reaches to click a block. */
    private static final double REACH = 4.5;

    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java " + Main.class.getName() + " <plugin jar> [library jar...]");
            System.exit(2);
        }
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        onServerThread(server, () -> {
            File[] libraries = java.util.Arrays.stream(args, 1, args.length).map(File::new).toArray(File[]::new);
            JavaPlugin plugin = server.loadPlugin(new File(args[0]), libraries);
            if (plugin != null) server.enablePlugin(plugin);
            server.getLogger().info("Done");
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            String command = line.strip();
            if (!command.isEmpty()) onServerThread(server, () -> host(server, command));
        }
        server.shutdown();
        System.exit(0);
    }

    /** Runs the job on the server thread and waits for it; what it throws is logged. */
    private static void onServerThread(CraftServer server, Runnable job) {
        CompletableFuture.runAsync(job, server.getServer()).exceptionally(e -> {
            server.getLogger().log(Level.SEVERE, "The line failed", e.getCause());
            return null;
        }).join();
    }

    /** One line: the host's own, or else a console command. */
    private static void host(CraftServer server, String line) {
        String[] w = line.split("\\s+");
        boolean own = switch (w[0]) {
            case "join", "quit", "op", "deop", "swing", "use" -> w.length >= 2;
            case "slot", "maps", "key" -> w.length == 3;
            case "as" -> w.length >= 3;
            case "tp" -> w.length == 5 || w.length == 7;
            default -> false;
        };
        if (!own) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        String name = w[1];
        switch (w[0]) {
            case "join" -> server.join(name, w.length > 2 && w[2].equals("decline"));
            case "op", "deop" -> {
                boolean op = w[0].equals("op");
                server.setOp(CraftServer.idOf(name), op);
                server.getLogger().info(op ? "Made " + name + " a server operator"
                        : "Made " + name + " no longer a server operator");
            }
            default -> {
                CraftPlayer player = (CraftPlayer) server.getPlayerExact(name);
                if (player == null) {
                    server.getLogger().info("No player named " + name + " is online");
                    return;
                }
                try {
                    act(server, player, w, line);
                } catch (NumberFormatException e) {
                    server.getLogger().info("Not a number in: " + line);
                }
            }
        }
    }

    private static void act(CraftServer server, CraftPlayer player, String[] w, String line) {
        switch (w[0]) {
            case "quit" -> server.quit(player);
            case "as" -> server.dispatchCommand(player, line.split("\\s+", 3)[2]);
            case "tp" -> {
                Location at = player.getLocation();
                at.setX(Double.parseDouble(w[2]));
                at.setY(Double.parseDouble(w[3]));
                at.setZ(Double.parseDouble(w[4]));
                if (w.length == 7) {
                    at.setYaw(Float.parseFloat(w[5]));
                    at.setPitch(Float.parseFloat(w[6]));
                }
                player.setLocation(at);
                if (w.length == 7) player.getHandle().clientSends("rotate", at.getYaw(), at.getPitch());
            }
            case "swing" -> {
                // A left click: at a block within reach, or at the air; then the arm swings.
                player.getHandle().clientSends("swing");
                boolean block = player.rayTraceBlocks(REACH) != null;
                server.callEvent(new PlayerInteractEvent(player,
                        block ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR, EquipmentSlot.HAND));
                server.callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
            }
            case "use" -> {
                player.getHandle().clientSends("use");
                boolean block = player.rayTraceBlocks(REACH) != null;
                server.callEvent(new PlayerInteractEvent(player,
                        block ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
            }
            case "slot" -> {
                int slot = Integer.parseInt(w[2]);
                if (slot < 0 || slot > 8) {
                    server.getLogger().info("Not a hotbar slot: " + slot);
                    return;
                }
                if (slot == player.getHeldSlot()) return;
                player.getHandle().clientSends("slot", slot);
                PlayerItemHeldEvent held = new PlayerItemHeldEvent(player, player.getHeldSlot(), slot);
                server.callEvent(held);
                if (!held.isCancelled()) player.setHeldSlot(slot);
            }
            case "key" -> {
                String k = w[2];
                switch (k) {
                    case "swap" -> {
                        player.getHandle().clientSends("swap");
                        server.callEvent(new PlayerSwapHandItemsEvent(player));
                    }
                    // The player holds nothing, so a real server fires no drop event either.
                    case "drop" -> player.getHandle().clientSends("drop");
                    case "forward", "back", "left", "right", "jump", "sprint" -> {
                        // Pressed, then released.
                        for (boolean down : new boolean[] {true, false}) {
                            Input keys = new Input(down && k.equals("forward"), down && k.equals("back"),
                                    down && k.equals("left"), down && k.equals("right"),
                                    down && k.equals("jump"), down && k.equals("sprint"));
                            player.getHandle().clientSends("input", keys);
                            server.callEvent(new PlayerInputEvent(player, new CraftInput(keys)));
                        }
                    }
                    default -> server.getLogger().info("Not a key: " + k);
                }
            }
            case "maps" -> {
                try {
                    player.getHandle().writeMaps(Path.of(w[2]));
                } catch (Exception e) {
                    server.getLogger().warning("Could not write " + player.getName() + "'s maps to " + w[2] + ": " + e);
                }
            }
        }
    }
}
