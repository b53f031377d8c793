package ai.resourcepack.ui.libs.common.update;

import ai.resourcepack.ui.libs.common.banner.StartupBanner;
import ai.resourcepack.ui.libs.common.scheduler.Tasks;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * A passive "is there a newer release?" check against SpigotMC. It only reports to the console
 * and to players holding the update permission; nothing is downloaded. The network request runs
 * off the main thread.
 *
 * <p>The owning plugin can replace the console and player messages, so this stays reusable and
 * the owner controls the wording and styling of its own update message.
 */
public final class UpdateCheck implements Listener {
	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	private static final long JOIN_DELAY_TICKS = 60L;
	private static final long FIRST_CHECK_TICKS = 200L;
	/**
	 * In ticks at 20 per second: 60 is three seconds, 200 is ten seconds, and 432000 is 21600
	 * seconds, which is six hours.
	 */
	private static final long INTERVAL_TICKS = 432000L;

	private final Plugin plugin;
	private final URI api;
	private final String url;
	private String name;
	private BooleanSupplier enabled = () -> true;
	private String permission;
	private Consumer<Update> console;
	private BiConsumer<Player, Update> player;
	/**
	 * Both are volatile because the async check writes them while main-thread and per-player tasks
	 * read them.
	 */
	private volatile Update available;
	private volatile String shown;

	private Tasks.Handle task;

	private UpdateCheck(Plugin plugin, int resource) {
		this.plugin = plugin;
		this.api = URI.create("https://api.spigotmc.org/legacy/update.php?resource=" + resource);
		this.url = "https://www.spigotmc.org/resources/" + resource + "/";
		this.permission = plugin.getName().toLowerCase(Locale.ROOT) + ".update";
		this.name = plugin.getName();
		this.console = update -> plugin.getServer().getConsoleSender()
				.sendMessage(StartupBanner.updateLine(name, update));
	}

	/** Checks for updates to {@code plugin} against its SpigotMC {@code resource}. */
	public static UpdateCheck spigot(Plugin plugin, int resource) {
		return new UpdateCheck(plugin, resource);
	}

	/** The plugin's display name in messages. Defaults to the plugin name. */
	public UpdateCheck name(String name) {
		this.name = name;
		return this;
	}

	/** Gate the whole check: no network call and nothing reported while this is false. */
	public UpdateCheck enabledWhen(BooleanSupplier enabled) {
		this.enabled = enabled;
		return this;
	}

	/** The permission a player needs to be shown the notice. Defaults to {@code <plugin>.update}. */
	public UpdateCheck permission(String node) {
		this.permission = node;
		return this;
	}

	/** Replaces how the update notice is sent to the console. */
	public UpdateCheck console(Consumer<Update> console) {
		this.console = console;
		return this;
	}

	/** Shows the notice to a player holding the permission, at join and after each newer check. */
	public UpdateCheck player(BiConsumer<Player, Update> player) {
		this.player = player;
		return this;
	}

	/**
	 * Checks after a short delay, then re-checks every six hours, and watches logins.
	 */
	public UpdateCheck start() {
		// Stopping first means a second start() neither registers the listener twice nor leaves
		// the old timer running.
		stop();
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		task = Tasks.asyncTimer(plugin, this::check, FIRST_CHECK_TICKS, INTERVAL_TICKS);
		return this;
	}

	/**
	 * Stops listening and re-checking.
	 */
	public void stop() {
		HandlerList.unregisterAll(this);
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	/** Lookups started by {@link #early}, by plugin name, handed to the next {@link #prefetch()}. */
	private static final Map<String, CompletableFuture<Optional<Update>>> EARLY = new ConcurrentHashMap<>();

	/**
	 * Starts a one-off SpigotMC lookup on {@code plugin} for {@code resource}, unless its
	 * {@code config.yml} turns {@code update-check} off, in which case no HTTP call is made. The
	 * pending result is picked up by the next {@link #prefetch()} for the same plugin.
	 */
	public static void early(Plugin plugin, int resource) {
		File file = new File(plugin.getDataFolder(), "config.yml");
		// A missing config file, or a missing key, counts as enabled.
		boolean on = !file.isFile() || YamlConfiguration.loadConfiguration(file).getBoolean("update-check", true);
		if (on) {
			EARLY.put(plugin.getName(), new UpdateCheck(plugin, resource).prefetch());
		}
	}

	/**
	 * Fetches once, on a dedicated daemon thread, outside {@link #start()}'s schedule, or returns
	 * the lookup {@link #early} already started. Completes with {@link Optional#empty} on any error,
	 * or when the latest release isn't newer than the running one.
	 */
	public CompletableFuture<Optional<Update>> prefetch() {
		// remove() hands an early lookup out only once; any later prefetch() starts its own
		// request. A handed-over lookup ignores enabledWhen(), since early() used its own config
		// gate.
		CompletableFuture<Optional<Update>> asked = EARLY.remove(plugin.getName());
		if (asked != null) return asked;
		CompletableFuture<Optional<Update>> out = new CompletableFuture<>();
		if (!enabled.getAsBoolean()) {
			out.complete(Optional.empty());
			return out;
		}
		Thread t = new Thread(() -> {
			String running = plugin.getDescription().getVersion();
			String latest = fetch(running);
			out.complete(latest != null && Versions.isNewer(latest, running)
					? Optional.of(new Update(running, latest, url)) : Optional.empty());
		}, plugin.getName() + " update check");
		// Daemon, so a hanging request can't hold the JVM open at shutdown.
		t.setDaemon(true);
		t.start();
		return out;
	}

	/** Marks {@code update} as already reported, so the next check doesn't print it to the console. */
	public void shown(Update update) {
		this.shown = update.latest();
	}

	/** The pending update from the last check, if any. */
	public Optional<Update> available() {
		return Optional.ofNullable(available);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onJoin(PlayerJoinEvent event) {
		Player joined = event.getPlayer();
		// Returns before scheduling anything when no player message is set, nothing is pending, or
		// the player lacks the permission.
		if (player == null || available == null || !joined.hasPermission(permission)) {
			return;
		}
		Tasks.onLater(plugin, joined, () -> {
			// The pending update is read again after the delay, because a check in between may
			// have cleared it and the player may have left.
			Update update = available;
			if (update != null && joined.isOnline() && enabled.getAsBoolean()) {
				player.accept(joined, update);
			}
		}, JOIN_DELAY_TICKS);
	}

	private void check() {
		if (!enabled.getAsBoolean()) {
			return;
		}
		String running = plugin.getDescription().getVersion();
		String latest = fetch(running);
		if (latest == null) {
			return;
		}
		// A failed fetch keeps the previous state, but a successful one that is not newer clears
		// it.
		if (!Versions.isNewer(latest, running)) {
			// Back where we started: forget any outstanding update silently.
			available = null;
			return;
		}
		Update update = new Update(running, latest, url);
		available = update;
		// Reporting happens through the global scheduler, and each player is reached through a
		// task of their own.
		Tasks.global(plugin, () -> {
			if (!enabled.getAsBoolean()) {
				return;
			}
			// A shown() mark suppresses the console line once and is then cleared. Players are
			// still notified.
			if (update.latest().equals(shown)) {
				shown = null; // reported already and nothing new since; drop the note silently
			} else {
				console.accept(update);
			}
			if (player == null) {
				return;
			}
			for (Player p : plugin.getServer().getOnlinePlayers()) {
				Tasks.now(plugin, p, () -> {
					if (p.isOnline() && p.hasPermission(permission)) {
						player.accept(p, update);
					}
				});
			}
		});
	}

	/** The published version, or null when the check failed for any reason (silently). */
	private String fetch(String running) {
		try {
			// A fresh client is built for every fetch.
			HttpClient http = HttpClient.newBuilder()
					.connectTimeout(TIMEOUT)
					.followRedirects(HttpClient.Redirect.NORMAL)
					.build();
			HttpRequest request = HttpRequest.newBuilder(api)
					.header("User-Agent", plugin.getName() + "/" + running)
					.timeout(TIMEOUT)
					.GET()
					.build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			// A null body becomes empty, which wellFormed() rejects.
			String body = response.body() == null ? "" : response.body().trim();
			return response.statusCode() == 200 && Versions.wellFormed(body) ? body : null;
		} catch (InterruptedException e) {
			// This restores the interrupt flag so the thread running the check can still see it.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/** A release newer than the running jar. */
	public static final class Update {
		private final String running;
		private final String latest;
		private final String url;

		Update(String running, String latest, String url) {
			this.running = running;
			this.latest = latest;
			this.url = url;
		}

		public String running() {
			return running;
		}

		public String latest() {
			return latest;
		}

		public String url() {
			return url;
		}
	}
}
