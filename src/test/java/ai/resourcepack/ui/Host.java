package ai.resourcepack.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;

/** The stand-in server with MC GUI enabled on it, one for the whole test run. */
public final class Host {

    private static CraftServer server;
    private static MCGUIPlugin plugin;

    private Host() {}

    public static synchronized CraftServer server() {
        if (server == null) {
            server = new CraftServer();
            Bukkit.setServer(server);
        }
        return server;
    }

    /** The plugin, enabled on first use (and again after a test disabled it) with a data folder of its own and the pack served on a free port. */
    public static synchronized MCGUIPlugin plugin() throws Exception {
        if (plugin == null) {
            File data = Files.createTempDirectory("mcgui").resolve("MCGUI").toFile();
            Files.createDirectories(data.toPath().resolve("pages"));
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Files.writeString(data.toPath().resolve("config.yml"), String.join("\n",
                    "update-check: false",
                    "resource-pack:",
                    "  mode: serve",
                    "  bind: 127.0.0.1",
                    "  port: " + port,
                    ""));
            MCGUIPlugin p = server().loadPlugin(MCGUIPlugin.class, data);
            sync(() -> {
                server.enablePlugin(p);
                return null;
            });
            plugin = p;
        }
        if (!plugin.isEnabled()) sync(() -> {
            server.enablePlugin(plugin);
            return null;
        });
        return plugin;
    }

    public static Path pages() {
        try {
            return plugin().pages().root();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the job on the server thread and waits for its result. */
    public static <T> T sync(Callable<T> job) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return job.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, server().getServer()).join();
    }

    public static CraftPlayer join(String name, boolean declinePacks) {
        return sync(() -> server().join(name, declinePacks));
    }

    /** Runs a console command and returns what it printed. */
    public static String console(String command) {
        return printed(() -> server().dispatchCommand(server().getConsoleSender(), command));
    }

    /** Runs the job on the server thread and returns what it printed. */
    public static String printed(Callable<?> job) {
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            sync(job);
        } finally {
            System.setOut(was);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
