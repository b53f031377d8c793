// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The server: its thread and scheduler, the one world, the players online, the plugins with their
 * events, commands, permissions and services. Everything is in memory; the console is standard output.
 */
public final class CraftServer implements Server, PluginManager, ServicesManager {

    /** Where a player joins: in front of the wall, looking north at it. */
    private static final Location SPAWN = new Location(null, 0.5, 64, 8.5, 180, 0);

    private final Logger logger = Logger.getLogger("Server");
    private final CraftScheduler scheduler;
    private final CraftWorld world = new CraftWorld(this);
    private final Unsafe unsafe = new Unsafe();
    private final Scoreboard scoreboard = new Scoreboard() { };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // True for every name here; in CraftBukkit the console is an op, so a permission a
            // plugin declares with default false is false for it.
            return true;
        }
    };
    private final Map<UUID, CraftPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<UUID> deopped = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new HashMap<>();

    public CraftServer() {
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        Handler out = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) print(getFormatter().format(record));
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        };
        out.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String line = (record.getLevel() == Level.INFO ? "" : record.getLevel() + " ")
                        + "[" + record.getLoggerName() + "] " + formatMessage(record);
                if (record.getThrown() == null) return line;
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                return line + System.lineSeparator() + trace.toString().stripTrailing();
            }
        });
        logger.addHandler(out);
        scheduler = new CraftScheduler(logger);
    }

    /** Prints a line on the console, without its colour codes. */
    public void print(String line) {
        System.out.println(line.replaceAll("(?i)\u00a7[0-9a-fk-orx]", ""));
    }

    // The server ———————————————————————————————————————————————————————————————————

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.11)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.11-R0.1-SNAPSHOT";
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The server thread, as an executor: what it is given runs there between ticks. */
    public Executor getServer() {
        return scheduler;
    }

    @Override
    public Unsafe getUnsafe() {
        return unsafe;
    }

    /** The server's internals that plugins reach reflectively. */
    public static final class Unsafe implements UnsafeValues {

        private final AtomicInteger entityIds = new AtomicInteger();

        /** A fresh entity id, never given out before. */
        public int nextEntityId() {
            return entityIds.incrementAndGet();
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public int getPort() {
        return 25565;
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public String getResourcePack() {
        return "";
    }

    @Override
    public World getWorld(String name) {
        // Matches the name exactly here; CraftBukkit's lookup ignores case, so "World" finds a
        // world named "world" there.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        // Immutable here, so adding to or removing from it throws; CraftBukkit returns a new
        // modifiable list.
        return List.of(world);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isServerThread();
    }

    @Override
    public Iterator<KeyedBossBar> getBossBars() {
        // Always empty here; CraftBukkit iterates the keyed boss bars that plugins and commands
        // have created.
        return Collections.emptyIterator();
    }

    public Scoreboard getMainScoreboard() {
        return scoreboard;
    }

    /** A profile with no textures: the stand-in has no profile service to complete it from. */
    @Override
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        // The profile made here keeps neither the id nor the name it was checked for, whereas
        // CraftBukkit's profile returns both.
        return new PlayerProfile() {
            @Override
            public PlayerTextures getTextures() {
                return () -> null;
            }

            @Override
            public CompletableFuture<PlayerProfile> update() {
                return CompletableFuture.completedFuture(this);
            }
        };
    }

    // Players ————————————————————————————————————————————————————————————————————

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // A snapshot: joins and quits after the call do not show in it, unlike the live
            // unmodifiable view CraftBukkit returns.
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean isOp() {
                return CraftServer.this.isOp(id);
            }

            @Override
            public PlayerProfile getPlayerProfile() {
                return createPlayerProfile(id, null);
            }
        };
    }

    /** The id an offline-mode server gives the name. */
    public static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Players are ops unless told otherwise. */
    public boolean isOp(UUID id) {
        return !deopped.contains(id);
    }

    public void setOp(UUID id, boolean op) {
        if (op) deopped.remove(id);
        else deopped.add(id);
    }

    /** Whether a plugin declares the permission as had by every player who is not an op. */
    public boolean grantedByDefault(String permission) {
        Permission declared = permissions.get(permission.toLowerCase(Locale.ROOT));
        return declared != null && declared.getDefault().getValue(false);
    }

    /**
     * A player joins, at 0.5 64 8.5 looking north at the wall: their connection opens, then the join
     * event. Returns null when someone of that name is online already.
     */
    public CraftPlayer join(String name, boolean declinePacks) {
        // A login under a name already online is refused here; Minecraft's server instead
        // disconnects the player already online and lets the new login through.
        if (getPlayerExact(name) != null) {
            logger.info(name + " is already online");
            return null;
        }
        UUID id = idOf(name);
        ServerPlayer handle = new ServerPlayer(id, name);
        Location spawn = SPAWN.clone();
        spawn.setWorld(world);
        CraftPlayer player = new CraftPlayer(this, handle, unsafe.nextEntityId(), id, name, spawn);
        handle.declinePacks = declinePacks;
        handle.connect();
        players.put(id, player);
        callEvent(new PlayerJoinEvent(player));
        logger.info(name + " joined the game");
        return player;
    }

    /** A player leaves: their connection closes, then the quit event, then they are gone. */
    public void quit(CraftPlayer player) {
        player.getHandle().disconnect();
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        logger.info(player.getName() + " left the game");
    }

    // Plugins ————————————————————————————————————————————————————————————————————

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    /**
     * Loads the plugin the jar holds and calls its {@code onLoad}; its data folder is
     * {@code plugins/<name>}. Returns null, after one line on the console, when it cannot be loaded.
     */
    public JavaPlugin loadPlugin(File jar, File... libraries) {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry yml = file.getEntry("plugin.yml");
            if (yml == null) {
                logger.severe("Could not load '" + jar.getPath() + "': the jar holds no plugin.yml");
                return null;
            }
            try (InputStreamReader in = new InputStreamReader(file.getInputStream(yml), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(in);
            }
        } catch (Exception e) {
            logger.severe("Could not load '" + jar.getPath() + "': " + e);
            return null;
        }
        JavaPlugin plugin;
        try {
            // The data folder is taken under the working directory whatever folder the jar is in;
            // Bukkit's loader puts it beside the jar, in the jar's own folder.
            plugin = JavaPluginLoader.loadPlugin(this, jar, description,
                    new File("plugins", description.getName()), CraftServer.class.getClassLoader(), libraries);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            logger.severe("Could not load '" + jar.getPath() + "': main class " + description.getMain() + " not found");
            return null;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Could not load '" + jar.getPath() + "'", e);
            return null;
        }
        return loaded(plugin, jar.getPath());
    }

    /**
     * Makes the plugin whose main class is already on the class path, with the plugin.yml beside it, and
     * calls its {@code onLoad}. For tests.
     */
    public <T extends JavaPlugin> T loadPlugin(Class<T> main, File dataFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStreamReader in = new InputStreamReader(
                main.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(in);
        }
        return loaded(JavaPluginLoader.loadPlugin(this, main, description, dataFolder), main.getName());
    }

    private <T extends JavaPlugin> T loaded(T plugin, String where) {
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error initializing plugin '" + where + "'", e);
        }
        return plugin;
    }

    /** Registers the plugin's commands and permissions from its plugin.yml, then enables it. */
    public void enablePlugin(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        description.getCommands().forEach((name, details) -> {
            Object aliases = details.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) for (Object a : list) aliasList.add(String.valueOf(a));
            else if (aliases != null) aliasList.add(String.valueOf(aliases));
            Object permission = details.get("permission");
            Object usage = details.get("usage");
            PluginCommand command = new PluginCommand(name, aliasList,
                    permission == null ? null : permission.toString(),
                    usage == null ? "/" + name : usage.toString(), plugin);
            // The put overwrites, so a later plugin's command of the same name replaces the
            // earlier one here, whereas Bukkit's command map keeps the first and reaches the later
            // only through its plugin-prefixed label.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliasList) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        });
        // A permission declared twice is replaced silently here; Bukkit's plugin manager refuses
        // the duplicate with IllegalArgumentException and the server logs it as a warning.
        for (Permission p : description.getPermissions()) permissions.put(p.getName().toLowerCase(Locale.ROOT), p);
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            JavaPluginLoader.enablePlugin(plugin);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getFullName()
                    + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** Disables the plugin, then drops its tasks, services and event handlers. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.disablePlugin((JavaPlugin) plugin);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", e);
        }
        scheduler.cancelTasks(plugin);
        synchronized (services) {
            for (List<RegisteredServiceProvider<?>> list : services.values()) list.removeIf(r -> r.getPlugin() == plugin);
        }
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Disables every plugin, lets every player go and stops the server thread. Not on the server thread. */
    public void shutdown() {
        CompletableFuture.runAsync(() -> {
            for (Plugin p : getPlugins()) disablePlugin(p);
            for (Player p : getOnlinePlayers()) quit((CraftPlayer) p);
        }, scheduler).join();
        scheduler.shutdown();
    }

    // Events —————————————————————————————————————————————————————————————————————

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Throws IllegalStateException here; Bukkit's plugin manager throws
            // IllegalPluginAccessException, so a catch for that type misses it.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid "
                        + "EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            HandlerList handlers = handlerList(params[0]);
            // Logged and skipped here, the listener's other handlers still registering; Bukkit
            // throws IllegalPluginAccessException with this message instead.
            if (handlers == null) {
                plugin.getLogger().severe("Unable to find handler list for event " + params[0].getName()
                        + ". Static getHandlerList method required!");
                continue;
            }
            method.setAccessible(true);
            handlers.register(new RegisteredListener(listener, method, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The handler list an event class, or the nearest of its superclasses, declares. */
    private static HandlerList handlerList(Class<?> event) {
        for (Class<?> c = event; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method get = c.getDeclaredMethod("getHandlerList");
                get.setAccessible(true);
                return (HandlerList) get.invoke(null);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    /** Calls the event's handlers by priority; a synchronous event only on the server thread. */
    @Override
    public void callEvent(Event event) {
        // An asynchronous event called on the server thread is let through here; Bukkit's plugin
        // manager throws IllegalStateException for it.
        if (!event.isAsynchronous() && !isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.getPlugin().isEnabled()) continue;
            try {
                handler.callEvent(event);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.getPlugin().getDescription().getFullName(), e);
            }
        }
    }

    // Commands ———————————————————————————————————————————————————————————————————

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line for the sender, as typed (a leading slash is dropped): checks the
     * command's permission, and shows its usage when it answers false.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        // The limit of -1 keeps trailing empty words: "/give a " gives args ["a", ""], where
        // Bukkit's command map splits without a limit and passes ["a"].
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        try {
            if (!command.execute(sender, label, args)) {
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // Services ———————————————————————————————————————————————————————————————————

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        synchronized (services) {
            List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, s -> new ArrayList<>());
            // No ServiceRegisterEvent is fired here, unlike Bukkit's services manager, which calls
            // one for each registration.
            list.add(new RegisteredServiceProvider<>(provider, priority, plugin));
            list.sort((a, b) -> b.getPriority().compareTo(a.getPriority()));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        synchronized (services) {
            List<RegisteredServiceProvider<T>> out = new ArrayList<>();
            for (RegisteredServiceProvider<?> r : services.getOrDefault(service, List.of())) {
                out.add((RegisteredServiceProvider<T>) r);
            }
            return out;
        }
    }
}
