package ai.resourcepack.ui.framework.platform;

import ai.resourcepack.ui.libs.common.scheduler.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Where work runs, on Paper and Spigot (one server thread) and on Folia (a thread per region), on top of
 * {@link Tasks}. Work for a disabled plugin is refused with an {@link IllegalStateException}.
 */
public final class Threads {
    /** Whether {@link Platform#tick()} reads the ticks counted here: on Folia, which has no server tick. */
    private static volatile boolean foliaTicks;
    private static volatile int ticks;

    private Threads() {}

    /** Called first at enable: on Folia the tick counter is the one {@link #countTick()} keeps. */
    public static void useFoliaTicks() { foliaTicks = folia(); }

    /** Counts a tick; the global tick calls it every tick on Folia. */
    public static void countTick() { ticks++; }

    /** The ticks counted on Folia, or -1 when the server's own counter is used. */
    static int counted() { return foliaTicks ? ticks : -1; }

    public static boolean folia() { return Tasks.folia(); }

    /** Whether the calling thread may touch this entity. */
    public static boolean owns(Entity entity) { return Tasks.owns(entity); }

    /** Runs on the server thread (Folia: the global region's). */
    public static Tasks.Handle global(Plugin plugin, Runnable task) {
        return Tasks.global(enabled(plugin), task);
    }

    /** Runs on the thread that owns the entity. */
    public static Tasks.Handle on(Plugin plugin, Entity entity, Runnable task) {
        return Tasks.on(enabled(plugin), entity, task);
    }

    public static Tasks.Handle async(Plugin plugin, Runnable task) {
        return Tasks.async(enabled(plugin), task);
    }

    public static Tasks.Handle globalTimer(Plugin plugin, Runnable task, long delay, long period) {
        return Tasks.globalTimer(enabled(plugin), task, delay, period);
    }

    public static Tasks.Handle asyncTimer(Plugin plugin, Runnable task, long delay, long period) {
        return Tasks.asyncTimer(enabled(plugin), task, delay, period);
    }

    /** Runs work on the server thread: the server's own executor, or on Folia the global region. */
    public static Executor server(Plugin plugin, Executor serverThread) {
        if (folia()) return task -> global(plugin, task);
        return task -> {
            enabled(plugin);
            serverThread.execute(task);
        };
    }

    /** Runs work on the player's thread: the server thread, or on Folia the player's region. */
    public static Executor player(Plugin plugin, Player player, Executor serverThread) {
        return folia() ? task -> on(plugin, player, task) : server(plugin, serverThread);
    }

    public static void register(Listener listener, Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }

    private static Plugin enabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled");
        return plugin;
    }

    /**
     * A tick for each player on their own region's thread, on Folia only: elsewhere the global tick already
     * reaches every player.
     */
    public static final class PlayerTicks implements Listener {
        private final Plugin plugin;
        private final Consumer<Player> tick;
        private final Map<UUID, Tasks.Handle> running = new ConcurrentHashMap<>();

        private PlayerTicks(Plugin plugin, Consumer<Player> tick) {
            this.plugin = plugin;
            this.tick = tick;
        }

        /** Ticks every player online now and every one who joins, until {@link #stop}. */
        public static PlayerTicks start(Plugin plugin, Consumer<Player> tick) {
            PlayerTicks t = new PlayerTicks(plugin, tick);
            if (!folia()) return t;
            register(t, plugin);
            for (Player p : Bukkit.getOnlinePlayers()) t.begin(p);
            return t;
        }

        private void begin(Player p) {
            Tasks.Handle was = running.put(p.getUniqueId(),
                    Tasks.onTimer(enabled(plugin), p, () -> tick.accept(p), 1, 1));
            if (was != null) was.cancel();
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent e) { begin(e.getPlayer()); }

        @EventHandler
        public void onQuit(PlayerQuitEvent e) {
            Tasks.Handle was = running.remove(e.getPlayer().getUniqueId());
            if (was != null) was.cancel();
        }

        public void stop() {
            HandlerList.unregisterAll(this);
            running.values().forEach(Tasks.Handle::cancel);
            running.clear();
        }
    }
}
