package ai.resourcepack.ui.libs.common.quick;

import ai.resourcepack.ui.libs.common.datapack.DataPackFolder;
import ai.resourcepack.ui.libs.common.datapack.DataPackMeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.World;

/**
 * Writes the datapack holding the quick-action dialogs and the {@code minecraft:quick_actions}
 * dialog tag that lists them, under a world's datapacks folder.
 */
public final class QuickActionPack {

    /** The vanilla quick-actions dialog tag, relative to the pack root. */
    static final String TAG = "data/minecraft/tags/dialog/quick_actions.json";

    /** The data pack format written into the pack's metadata. */
    private static final int FORMAT = 80;

    private QuickActionPack() {
    }

    /**
     * Writes the tag and the dialogs it references, deleting anything else the pack holds. With no
     * dialogs, the pack is removed.
     *
     * @param dialogs dialog id to its dialog JSON
     * @return true if anything on disk changed
     */
    public static boolean write(World world, String pack, String description, Map<String, String> dialogs)
            throws IOException {
        return write(DataPackFolder.of(world, pack), description, dialogs);
    }

    static boolean write(Path root, String description, Map<String, String> dialogs) throws IOException {
        // Normalized once so the startsWith guard and the keep set compare paths in the same form.
        root = root.toAbsolutePath().normalize();
        if (dialogs.isEmpty()) {
            if (!Files.exists(root)) {
                return false;
            }
            // With no dialogs the whole folder goes, pack.mcmeta included.
            deleteTree(root);
            return true;
        }

        // file to content, for every file this write owns
        final Map<Path, String> wanted = new LinkedHashMap<>();
        final JsonArray values = new JsonArray();
        for (Map.Entry<String, String> dialog : dialogs.entrySet()) {
            final String id = dialog.getKey();
            final int colon = id.indexOf(':');
            // A dialog id names a namespaced file under data/; anything else is refused.
            if (colon <= 0 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.contains("..")) {
                throw new IllegalArgumentException("not a dialog id: " + id);
            }
            // For example, "mypack:menu/main" maps to data/mypack/dialog/menu/main.json.
            final Path file = root.resolve("data").resolve(id.substring(0, colon)).resolve("dialog")
                    .resolve(id.substring(colon + 1) + ".json").normalize();
            // Second guard, after normalizing: the resolved file must still lie under the pack
            // root.
            if (!file.startsWith(root)) {
                throw new IllegalArgumentException("not a path inside the pack: " + id);
            }
            wanted.put(file, dialog.getValue());
            final JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            // required=false: a missing dialog does not make the tag fail to load.
            entry.addProperty("required", false);
            values.add(entry);
        }
        // replace=false: the entries are added to the tag instead of replacing other packs' entries.
        final JsonObject tag = new JsonObject();
        tag.addProperty("replace", false);
        tag.add("values", values);
        wanted.put(root.resolve(TAG), tag + "\n");
        wanted.put(root.resolve("pack.mcmeta"), DataPackMeta.mcmeta(description, FORMAT));

        // Writes come before removal, so wanted files are never deleted. The result is true if any
        // file was written or removed.
        boolean changed = false;
        for (Map.Entry<Path, String> file : wanted.entrySet()) {
            changed |= writeIfDifferent(file.getKey(), file.getValue());
        }
        changed |= removeOthers(root, wanted.keySet());
        return changed;
    }

    private static boolean writeIfDifferent(Path file, String content) throws IOException {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Files whose bytes already match are left alone, so repeating a write with the same input
        // returns false.
        if (Files.isRegularFile(file) && Arrays.equals(Files.readAllBytes(file), bytes)) {
            return false;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return true;
    }

    /** Deletes every file but {@code keep}, then the directories left empty. */
    private static boolean removeOthers(Path root, Set<Path> keep) throws IOException {
        final List<Path> stale = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Paths from walking the normalized root compare directly with the normalized keys in
            // keep.
            files.filter(Files::isRegularFile)
                    .filter(file -> !keep.contains(file.normalize()))
                    .forEach(stale::add);
        }
        for (Path file : stale) {
            Files.delete(file);
        }
        final List<Path> dirs;
        try (Stream<Path> all = Files.walk(root)) {
            dirs = all.filter(Files::isDirectory)
                    .filter(dir -> !dir.equals(root))
                    .sorted(Comparator.comparingInt(Path::getNameCount).reversed())
                    .toList();
        }
        for (Path dir : dirs) {
            try (Stream<Path> in = Files.list(dir)) {
                if (in.findAny().isEmpty()) {
                    Files.delete(dir);
                }
            }
        }
        // Removing only empty directories does not count as a change.
        return !stale.isEmpty();
    }

    private static void deleteTree(Path root) throws IOException {
        final List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest first, so each directory is empty when it is deleted and the root goes last.
            all = walk.sorted(Comparator.comparingInt(Path::getNameCount).reversed()).toList();
        }
        for (Path path : all) {
            Files.delete(path);
        }
    }
}
