/*
 * Finds other plugins that ship replacement core shaders, reports clashes with this plugin's
 * shaders, and merges the text shader with one other pack. A scan reads the data folders of every
 * non-sibling plugin, keeping each plugin's shader set and its first text-shader pack; found()
 * publishes them along with a fingerprint of those packs. check() and merge() turn the results
 * into message lines, which announce() logs and sends once and onJoin() replays.
 */
package ai.resourcepack.ui.libs.common.shader;

import ai.resourcepack.ui.libs.common.scheduler.Tasks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ShaderWatch {

    public interface Host {
        String displayName();
        String permission();
        boolean mergeEnabled();
        boolean notifyPlayers();
        void say(Player player, String line);
    }

    private final Plugin plugin;
    private final Host host;
    /**
     * Replaced whole by found() with immutable copies, so other threads see either the old scan or
     * the new one.
     */
    private volatile Map<String, Set<String>> theirs = Map.of();
    /**
     * Holds the first text-shader pack per plugin; canMerge() needs exactly one entry.
     */
    private volatile Map<String, PackSource> theirText = Map.of();
    private volatile String fingerprint = "";
    private Set<String> clashLines = new LinkedHashSet<>();
    /**
     * Keyed by our pack label, so a later merge() for the same label replaces that label's lines.
     */
    private final Map<String, List<String>> mergeLines = new LinkedHashMap<>();
    /**
     * Lines already announced; pruned to union() before each round so a line that disappears and
     * later returns is announced again.
     */
    private final Set<String> said = new HashSet<>();

    public ShaderWatch(Plugin plugin, Host host) {
        this.plugin = plugin;
        this.host = host;
    }

    /**
     * Runs on the calling thread and includes disabled plugins, unlike scanLater().
     */
    public boolean scanNow() {
        return found(read(otherFolders(false)));
    }

    public void scanLater(long delayTicks, Consumer<Boolean> then) {
        // The plugin list is gathered on the global scheduler and the folders are read
        // asynchronously. Then found() and the callback run back on the global scheduler. The
        // enabled checks stop the chain once the plugin is disabled, and the delay is at least one
        // tick.
        Tasks.globalLater(plugin, () -> {
            if (!plugin.isEnabled()) return;
            Map<String, Path> folders = otherFolders(true);
            Tasks.async(plugin, () -> {
                Scan scan = read(folders);
                if (plugin.isEnabled()) Tasks.global(plugin, () -> then.accept(found(scan)));
            });
        }, Math.max(1L, delayTicks));
    }

    private Map<String, Path> otherFolders(boolean enabledOnly) {
        // Name order keeps the fingerprint input stable between scans.
        Map<String, Path> folders = new TreeMap<>();
        for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) {
            if (other == plugin || ours(other)) continue;
            if (enabledOnly && !other.isEnabled()) continue;
            folders.put(other.getName(), other.getDataFolder().toPath());
        }
        return folders;
    }

    /**
     * A plugin without a main class name is never treated as a sibling.
     */
    static boolean ours(Plugin other) {
        String main = other.getDescription().getMain();
        return main != null && main.startsWith("ai.resourcepack.");
    }

    private record Scan(Map<String, Set<String>> shaders, Map<String, PackSource> text) {
    }

    private Scan read(Map<String, Path> folders) {
        Path pluginsFolder = plugin.getDataFolder().toPath().getParent();
        Map<String, Set<String>> found = new TreeMap<>();
        Map<String, PackSource> text = new TreeMap<>();
        for (Map.Entry<String, Path> e : folders.entrySet()) {
            ShaderClashes.Found result = ShaderClashes.scan(e.getValue(), pluginsFolder);
            if (result.shaders().isEmpty()) continue;
            // Labels look like "Name (where)"; owner() and where() later split them at the first "
            // (".
            found.put(e.getKey() + " (" + result.where() + ")", result.shaders());
            if (result.shaders().contains("rendertype_text")) {
                // Only the first pack that really holds a text shader is kept for each plugin.
                for (Path pack : result.packs()) {
                    Optional<PackSource> source = PackSource.read(e.getKey(), pack);
                    if (source.isPresent() && source.get().hasTextShader()) {
                        text.putIfAbsent(e.getKey() + " (" + ShaderClashes.relative(pluginsFolder, pack) + ")",
                                source.get());
                        break;
                    }
                }
            }
        }
        return new Scan(found, text);
    }

    private boolean found(Scan scan) {
        theirs = Map.copyOf(scan.shaders());
        theirText = Map.copyOf(scan.text());
        // Fingerprint input covers only the text-shader packs, as label{file=contentHash;...}. A
        // change confined to other shaders therefore does not make found() return true.
        StringBuilder print = new StringBuilder();
        for (Map.Entry<String, PackSource> e : scan.text().entrySet()) {
            print.append(e.getKey()).append('{');
            for (Map.Entry<String, String> f : e.getValue().files().entrySet()) {
                print.append(f.getKey()).append('=').append(f.getValue().hashCode()).append(';');
            }
            print.append('}');
        }
        String now = hash(print.toString());
        boolean changed = !now.equals(fingerprint);
        fingerprint = now;
        return changed;
    }

    public String fingerprint() {
        return fingerprint;
    }

    public Map<String, Set<String>> found() {
        return theirs;
    }

    public boolean canMerge() {
        // With no partner or several, there is no single pack to merge with.
        return host.mergeEnabled() && theirText.size() == 1;
    }

    public Optional<Map<String, byte[]>> merge(String label, Map<String, byte[]> files, int minFormat) {
        // Also gives up when our own files have no text shader; otherwise the partner is the only
        // theirText entry.
        if (!canMerge() || !ShaderClashes.inFiles(files).contains("rendertype_text")) return Optional.empty();
        Map.Entry<String, PackSource> other = theirText.entrySet().iterator().next();
        String theirLabel = other.getKey();
        MergedShaders.Plan plan = MergedShaders.plan(List.of(PackSource.ofBytes(label, files)), other.getValue(), minFormat);
        String who = owner(theirLabel);
        List<String> lines = new ArrayList<>();
        for (MergedShaders.Outcome refused : plan.refused()) {
            lines.add("Could not merge " + label + "'s text shader with " + who + "'s" + where(theirLabel)
                    + " for " + span(refused.versions()) + ": " + refused.refused()
                    + " On those versions a player sees only whichever of the two packs is higher in their list.");
        }
        Map<String, byte[]> merged = MergedShaders.into(files, plan);
        if (merged != null) {
            lines.add("Merged " + who + "'s text shader" + where(theirLabel) + " into " + label
                    + ", so both draw, for " + String.join(", ", spans(plan)) + ".");
        }
        mergeLines.put(label, lines);
        // Drops announced lines that are no longer current; each line below is then sent only if
        // new, with refusals sent as warnings.
        said.retainAll(union());
        for (String line : lines) announce(line, line.startsWith("Could not"));
        return Optional.ofNullable(merged);
    }

    // Collapses consecutive merged outcomes into version ranges.
    private static List<String> spans(MergedShaders.Plan plan) {
        List<String> out = new ArrayList<>();
        // Example: outcomes merged "1.20", merged "1.20.2 - 1.20.4", refused "1.21", merged
        // "1.21.2" build the run "1.20, 1.20.2 - 1.20.4", which the refusal closes, then "1.21.2".
        // The result is ["1.20 to 1.20.4", "1.21.2"].
        String run = null;
        for (MergedShaders.Outcome o : plan.outcomes()) {
            if (o.merged()) {
                run = (run == null) ? o.versions() : run + ", " + o.versions();
            } else if (run != null) {
                out.add(span(run));
                run = null;
            }
        }
        if (run != null) out.add(span(run));
        return out;
    }

    public void check(Map<String, Set<String>> ours) {
        boolean merging = canMerge();
        Set<String> now = new LinkedHashSet<>();
        for (ShaderClashes.Clash clash : ShaderClashes.find(ours, theirs)) {
            // Text clashes are left to merge() while a single partner exists.
            if (clash.shader().equals("rendertype_text") && merging) continue;
            // A non-text shader can never be merged; a text clash reaching here means merging is
            // off or theirText does not hold exactly one entry.
            String why = !clash.shader().equals("rendertype_text")
                    ? " " + host.displayName() + " merges only the text shader."
                    : (!host.mergeEnabled() ? " Merging is off (shaders.merge in config.yml)."
                        : " More than one other plugin replaces it, and " + host.displayName()
                                + " can merge its own with one of them, not several.");
            now.add(clash.describe() + why);
        }
        // Without a partner, earlier merge lines no longer apply.
        if (!merging) mergeLines.clear();
        clashLines = now;
        said.retainAll(union());
        for (String line : now) announce(line, true);
    }

    private void announce(String line, boolean warning) {
        if (!said.add(line)) return;
        if (warning) plugin.getLogger().warning(line);
        else plugin.getLogger().info(line);
        if (!host.notifyPlayers()) return;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.hasPermission(host.permission())) host.say(player, line);
        }
    }

    private Set<String> union() {
        Set<String> all = new LinkedHashSet<>(clashLines);
        for (List<String> lines : mergeLines.values()) all.addAll(lines);
        return all;
    }

    public void onJoin(Player player) {
        if (!host.notifyPlayers() || !player.hasPermission(host.permission())) return;
        for (String line : union()) host.say(player, line);
    }

    private static String owner(String label) {
        // For "Foo (plugins/Foo/pack.zip)", owner() gives "Foo" and where() gives "
        // (plugins/Foo/pack.zip)". A label without " (" is all owner and no where.
        int at = label.indexOf(" (");
        return at > 0 ? label.substring(0, at) : label;
    }

    private static String where(String label) {
        int at = label.indexOf(" (");
        return at > 0 ? label.substring(at) : "";
    }

    static String span(String versions) {
        // The result runs from the start of the first range to the end of the last; a single
        // "1.21" stays "1.21".
        String[] labels = versions.split(", ");
        String first = labels[0].split(" - ")[0];
        String[] last = labels[labels.length - 1].split(" - ");
        String end = last[last.length - 1];
        return first.equals(end) ? first : first + " to " + end;
    }

    private static String hash(String key) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Six digest bytes give twelve hex characters; the fallback uses the string's own
            // hash.
            for (int i = 0; i < 6; i++) out.append(String.format("%02x", d[i]));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
