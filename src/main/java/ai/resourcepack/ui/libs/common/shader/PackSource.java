package ai.resourcepack.ui.libs.common.shader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.ZipFile;

/**
 * A resource pack's shader files and metadata, with its overlays.
 *
 * <p>A file is resolved through the overlays covering a format, the last
 * listed overlay first, and falls back to the base tree.
 */
public final class PackSource {

	/** One entry of {@code overlays.entries}, decoded min before max. */
	public record Overlay(String directory, int min, int max) {
		/**
		 * Inclusive at both ends.
		 */
		boolean covers(int format) { return format >= min && format <= max; }
	}

	private final String name;
	private final Map<String, String> files;
	private final List<Overlay> overlays;

	private PackSource(String name, Map<String, String> files) {
		this.name = name;
		this.files = files;
		// Overlays are parsed once here, so later edits to the files map do not change them.
		this.overlays = parseOverlays(files.get("pack.mcmeta"));
	}

	/** A pack whose whole tree is already in hand, pack.mcmeta included. */
	public static PackSource of(String name, Map<String, String> files) {
		// Copied into a sorted map and not filtered; every path passed in is kept.
		return new PackSource(name, new TreeMap<>(files));
	}

	/** A pack from raw file bytes, keeping only the files that matter here. */
	public static PackSource ofBytes(String name, Map<String, byte[]> files) {
		Map<String, String> text = new TreeMap<>();
		for (var e: files.entrySet()) {
			// Backslash separators are normalised so the path lookups below match.
			String path = e.getKey().replace('\\', '/');
			if (wanted(path)) text.put(path, new String(e.getValue(), StandardCharsets.UTF_8));
		}
		return new PackSource(name, text);
	}

	/** zip or directory; empty when there is no readable pack at that place. */
	public static Optional<PackSource> read(String name, Path location) {
		try {
			if (Files.isDirectory(location)) return Optional.of(fromFolder(name, location));
			if (Files.isRegularFile(location)) return Optional.of(fromZip(name, location));
		} catch (IOException | RuntimeException e) { return Optional.empty(); }
		return Optional.empty();
	}

	private static PackSource fromZip(String name, Path zip) throws IOException {
		Map<String, String> files = new TreeMap<>();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			var entries = file.entries();
			while (entries.hasMoreElements()) {
				var entry = entries.nextElement();
				String path = entry.getName().replace('\\', '/');
				// Entries of 4 MiB or more are skipped. An unknown size reads as -1 in ZipEntry,
				// so such entries pass this check.
				if (!entry.isDirectory() && wanted(path) && entry.getSize() < 4 * 1024 * 1024) {
					try (InputStream in = file.getInputStream(entry)) {
						files.put(path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
		}
		return new PackSource(name, files);
	}

	private static PackSource fromFolder(String name, Path root) throws IOException {
		Map<String, String> files = new TreeMap<>();
		// Files nested deeper than eight levels below the root are not seen; a core shader inside
		// an overlay directory sits six levels down.
		try (var walk = Files.walk(root, 8)) {
			for (Path file: (Iterable<Path>) walk::iterator) {
				String path = root.relativize(file).toString().replace('\\', '/');
				if (Files.isRegularFile(file) && wanted(path) && Files.size(file) < 4 * 1024 * 1024)
					files.put(path, Files.readString(file, StandardCharsets.UTF_8));
			}
		}
		return new PackSource(name, files);
	}

	/** What matters: metadata, core shaders, and the includes they could import. */
	private static boolean wanted(String path) {
		// Uses contains rather than startsWith so the same files inside overlay directories are
		// kept too.
		return path.equals("pack.mcmeta")
			|| path.contains("assets/minecraft/shaders/core/")
			|| path.contains("assets/minecraft/shaders/include/");
	}

	public String name() { return name; }

	public List<Overlay> overlays() { return overlays; }

	/** Every file it carries, paths relative to the pack root. */
	public Map<String, String> files() { return files; }

	/**
	 * The pack's file at {@code path} as seen at {@code format}: the last
	 * covering overlay that ships it, else the base tree.
	 */
	public Optional<String> resolve(String path, int format) {
		// Overlays are checked last to first, and only those that actually ship the path count, so
		// a covering overlay without the file falls through.
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay o = overlays.get(i);
			if (o.covers(format)) {
				String text = files.get(o.directory() + "/" + path);
				if (text != null) return Optional.of(text);
			}
		}
		return Optional.ofNullable(files.get(path));
	}

	/** Whether it carries a text shader, in the base tree or one directory down. */
	public boolean hasTextShader() {
		for (String path: files.keySet())
			if (path.matches("(?:[^/]+/)?assets/minecraft/shaders/core/(?:rendertype_text|text)\\.(?:vsh|fsh|json)"))
				return true;
		return false;
	}

	private static List<Overlay> parseOverlays(String mcmeta) {
		List<Overlay> out = new ArrayList<>();
		if (mcmeta == null) return out;
		try {
			JsonObject root = JsonParser.parseString(mcmeta).getAsJsonObject();
			if (!root.has("overlays") || !root.get("overlays").isJsonObject()) return out;
			JsonElement list = root.getAsJsonObject("overlays").get("entries");
			if (list == null || !list.isJsonArray()) return out;
			for (JsonElement e: list.getAsJsonArray()) {
				// Entries with no directory or an unreadable range are skipped. A parse error
				// keeps the overlays read so far.
				if (e.isJsonObject() && e.getAsJsonObject().has("directory")) {
					int[] range = range(e.getAsJsonObject());
					if (range != null)
						out.add(new Overlay(e.getAsJsonObject().get("directory").getAsString(), range[0], range[1]));
				}
			}
		} catch (RuntimeException ignored) {}
		return out;
	}

	/** min and max exactly as written; null for what this did not understand. */
	static int[] range(JsonObject o) {
		try {
			if (o.has("min_format") && o.has("max_format"))
				return new int[] { major(o.get("min_format")), major(o.get("max_format")) };
			JsonElement f = o.get("formats");
			if (f == null) return null;
			if (f.isJsonPrimitive()) return new int[] { f.getAsInt(), f.getAsInt() };
			if (f.isJsonArray()) {
				JsonArray a = f.getAsJsonArray();
				// An array of any other length is treated as not understood.
				return a.size() == 2 ? new int[] { a.get(0).getAsInt(), a.get(1).getAsInt() } : null;
			}
			if (!f.isJsonObject()) return null;
			return new int[] { f.getAsJsonObject().get("min_inclusive").getAsInt(),
				f.getAsJsonObject().get("max_inclusive").getAsInt() };
		} catch (RuntimeException ignored) { return null; }
	}

	private static int major(JsonElement e) {
		return e.isJsonArray() ? e.getAsJsonArray().get(0).getAsInt() : e.getAsInt();
	}
}
