package ai.resourcepack.ui.libs.common.shader;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Plans merged text shaders release by release and writes them into a pack
 * as overlays. For each release the outcome is either the merged files or
 * the reason the merge was refused.
 */
public final class MergedShaders {

	/**
	 * Order matters: the JSON program is planned after both stages, and it is skipped entirely
	 * above LAST_PROGRAM_JSON_FORMAT.
	 */
	private static final String[] EXTENSIONS = { "vsh", "fsh", "json" };

	/** Last pack format whose core shaders come with a JSON program file. */
	static final int LAST_PROGRAM_JSON_FORMAT = 46;

	/** The outcome for one version that gets text. */
	public record Outcome(int minFormat, int maxFormat, String versions,
		Map<String, String> files, String refused) {
		public boolean merged() {
			return refused == null;
		}
	}

	/** The outcomes across every version worth supporting. */
	public record Plan(List<Outcome> outcomes) {

		/** Just the versions we will add text for. */
		public List<Outcome> merged() {
			return outcomes.stream().filter(Outcome::merged).toList();
		}

		public List<Outcome> refused() {
			return outcomes.stream().filter(o -> !o.merged()).toList();
		}

		public boolean isEmpty() {
			return merged().isEmpty();
		}
	}

	private MergedShaders() {}

	/** A pack format and the game versions that use it. */
	public record Release(int format, String label) {}

	/**
	 * Must stay in ascending format order, because join only fuses neighbouring outcomes and takes
	 * the range's minimum from the first of them.
	 */
	public static final List<Release> RELEASES = List.of(
		/* 13 */ new Release(13, "1.19.4"),
		/* 15 */ new Release(15, "1.20 - 1.20.1"),
		/* 18 */ new Release(18, "1.20.2"),
		/* 22 */ new Release(22, "1.20.3 - 1.20.4"),
		/* 32 */ new Release(32, "1.20.5 - 1.20.6"),
		/* 34 */ new Release(34, "1.21 - 1.21.1"),
		/* 42 */ new Release(42, "1.21.2 - 1.21.3"),
		/* 46 */ new Release(46, "1.21.4"),
		/* 55 */ new Release(55, "1.21.5"),
		/* 63 */ new Release(63, "1.21.6"),
		/* 64 */ new Release(64, "1.21.7 - 1.21.8"),
		/* 69 */ new Release(69, "1.21.9 - 1.21.10"),
		/* 75 */ new Release(75, "1.21.11"),
		/* 84 */ new Release(84, "26.1"),
		/* 88 */ new Release(88, "26.2"),
		/* 97 */ new Release(97, "26.3")
	);

	/** Highest pack format whose clients read the older range objects. */
	static final int LAST_OLD_PACK_FORMAT = 64;

	/** Prefix of the overlay directories holding merged shaders. */
	static final String DIRECTORY = "rpe_merged_v";

	/** Plans for every known release. */
	public static Plan plan(List<PackSource> ours, PackSource theirs) {
		return plan(ours, theirs, 0);
	}

	/** Plans for every known release at or above {@code minFormat}. */
	public static Plan plan(List<PackSource> ours, PackSource theirs, int minFormat) {
		List<Outcome> raw = new ArrayList<>();
		for (Release release: RELEASES) {
			if (release.format() < minFormat) continue;
			Outcome one = forFormat(release.format(), release.label(), ours, theirs);
			// A null outcome means one side lacks the text shader, so that release is left out of
			// the plan rather than refused.
			if (one != null) raw.add(one);
		}
		return new Plan(join(raw));
	}

	/** One version's outcome, or null if there is no text shader there. */
	static Outcome forFormat(int format, String label, List<PackSource> ours, PackSource theirs) {
		String name = ShaderMerge.textShaderName(format);
		Map<String, String> mine = new LinkedHashMap<>();
		Map<String, String> other = new LinkedHashMap<>();
		for (String ext : EXTENSIONS) {
			// newer formats have no JSON program file
			if (ext.equals("json") && format > LAST_PROGRAM_JSON_FORMAT) continue;
			String path = ShaderMerge.corePath(name, ext);
			// When several of our sources ship the file, the last one listed wins.
			topOf(ours, path , format).ifPresent(text -> mine.put(ext, text));
			theirs.resolve(path, format).ifPresent(text -> other.put(ext, text));
		}
		// Nothing to merge unless both sides have the shader.
		if (mine.isEmpty() || other.isEmpty()) return null;
		// Names the shaders can import at this format: the other pack's files,
		// then ours, then the game's own includes.
		GlslScan.Includes includes = includesFor(format, ours, theirs);
		try {
			// Refuse when the other pack's own stages already declare something twice.
			for (String ext: new String[] { "vsh", "fsh" }) {
				if (!other.containsKey(ext)) continue;
				List<String> twice = GlslScan.of(other.get(ext), includes).declaredTwice();
				if (!twice.isEmpty()) throw new ShaderMerge.Refused("the other pack's own "
					+ (ext.equals("vsh") ? "vertex" : "fragment") + " shader cannot compile on this"
					+ " version: it declares " + String.join(", ", twice)
					+ ". That is a bug in the plugin that made it; an update may fix it.");
			}
			Map<String, String> files = new LinkedHashMap<>();
			// Both stages number their added locations from the same point,
			// past what either of the other pack's stages already uses.
			int offset = Math.max(ShaderMerge.nextLocation(other.get("vsh"), ShaderMerge.Stage.VERTEX),
				ShaderMerge.nextLocation(other.get("fsh"), ShaderMerge.Stage.FRAGMENT));
			String vsh = stage(other.get("vsh"), mine.get("vsh"), ShaderMerge.Stage.VERTEX,
				includes, offset);
			String fsh = stage(other.get("fsh"), mine.get("fsh"), ShaderMerge.Stage.FRAGMENT,
				includes, offset);
			// A vertex/fragment pair that cannot link is refused.
			if (vsh != null && fsh != null) {
				List<String> missing = ShaderMerge.unlinked(vsh, fsh);
				if (!missing.isEmpty()) throw new ShaderMerge.Refused(
					"the fragment stage reads " + String.join(", ", missing)
					+ ", which the vertex stage it would be paired with does not"
					+ " write.");
			}
			// If both sides have a program file they are merged; otherwise ours is used when
			// present, else theirs. It stays null when neither side has one.
			String json = mine.containsKey("json") && other.containsKey("json")
				? ShaderMerge.mergeProgram(other.get("json"), mine.get("json"))
				: mine.getOrDefault("json", other.get("json"));
			if (vsh != null) files.put(ShaderMerge.corePath(name, "vsh"), vsh);
			if (fsh != null) files.put(ShaderMerge.corePath(name, "fsh"), fsh);
			if (json != null) files.put(ShaderMerge.corePath(name, "json"), json);
			// Each outcome covers one format here; join widens the ranges later.
			return new Outcome(format, format, label, files, null);
		} catch (ShaderMerge.Refused refused) {
			// A refused outcome carries no files, so join groups refusals by their reason alone.
			return new Outcome(format, format, label, Map.of(), refused.getMessage());
		}
	}

	/**
	 * One stage's text for this version: both sides merged, or ours alone if
	 * it carries merge markers, or theirs alone.
	 */
	private static String stage(String theirs, String ours, ShaderMerge.Stage stage,
			GlslScan.Includes includes, int locationStart) throws ShaderMerge.Refused {
		if (theirs != null && ours != null) return ShaderMerge.mergeStage(theirs, ours, stage,
			includes, locationStart);
		if (ours != null && ShaderMerge.marked(ours)) return ours;
		// Refused so that an unmarked shader of ours never goes out on its own.
		if (ours != null) throw new ShaderMerge.Refused("Studio's shader has"
			+ " no merge markers: it was built before shaders could be merged."
			+ " Push or export the pack again.");
		// This is null when neither side ships this stage; forFormat then writes no file for it.
		return theirs;
	}

	/**
	 * Names each include declares at this format, looked up in the other
	 * pack, then in ours, then in the game's own includes. Results are
	 * memoized, and import cycles are cut off.
	 */
	static GlslScan.Includes includesFor(int format, List<PackSource> ours,
			PackSource theirs) {
		// Shared by every lookup through this Includes, and keyed by file name only; that works
		// because the format is fixed for the instance.
		Map<String, Set<String>> memo = new HashMap<>();
		return new GlslScan.Includes() {
			@Override
			public Set<String> namesOf(String file) {
				return namesOf(file, new HashSet<>());
			}

			private Set<String> namesOf(String file, Set<String> visiting) {
				// Uses containsKey, not get, because an unknown game include is memoized as null.
				if (memo.containsKey(file)) return memo.get(file);
				// A file reached again while it is still being visited ends the cycle with no
				// names, and that result is not memoized.
				if (!visiting.add(file)) return Set.of();
				String path = "assets/minecraft/shaders/include/" + file;
				Optional<String> text = theirs.resolve(path, format);
				if (text.isEmpty()) text = topOf(ours, path, format);
				Set<String> names = new LinkedHashSet<>();
				if (text.isPresent()) {
					GlslScan scan = GlslScan.of(text.get(), f -> namesOf(f, visiting));
					for (GlslScan.Declaration d: scan.declarations()) names.add(d.name());
					// names from imported files count too
					for (GlslScan.Import i: scan.imports()) {
						Set<String> more = namesOf(i.file(), visiting);
						if (more != null) names.addAll(more);
					}
				} else {
					// the game's include for this format; unknown ones give null
					Map<String, VanillaIncludes.Include> vanilla = VanillaIncludes.BY_FORMAT.get(format);
					VanillaIncludes.Include include = vanilla == null ? null : vanilla.get(file);
					// Null tells callers the include is unknown; they skip it rather than add
					// nothing.
					if (include == null) { memo.put(file, null); return null; }
					names.addAll(include.names());
					for (String more: include.imports()) {
						Set<String> m = namesOf(more, visiting);
						if (m != null) names.addAll(m);
					}
				}
				memo.put(file, names);
				return names;
			}
		};
	}

	/** The newest of our own files that covers this format, or none. */
	private static Optional<String> topOf(List<PackSource> ours, String path, int format) {
		for (int i = ours.size() - 1; i >= 0; i--) {
			Optional<String> found = ours.get(i).resolve(path, format);
			if (found.isPresent()) return found;
		}
		return Optional.empty();
	}

	/** Versions with the same files and the same reason are the same fact. */
	private static List<Outcome> join(List<Outcome> raw) {
		List<Outcome> out = new ArrayList<>();
		for (Outcome o: raw) {
			Outcome last = out.isEmpty() ? null : out.get(out.size() - 1);
			if (last != null && last.files().equals(o.files())
				&& Objects.equals(last.refused(), o.refused())) {
				// Example: outcomes 34..34 and 42..42 with identical files become 34..42, labelled
				// "1.21 - 1.21.1, 1.21.2 - 1.21.3".
				out.set(out.size() - 1, new Outcome(last.minFormat(), o.maxFormat(),
					last.versions() + ", " + o.versions(), last.files(), last.refused()));
			} else out.add(o);
		}
		return out;
	}

	/**
	 * Folds the plan into the pack: one overlay per version that gets text,
	 * and the pack's declared range widened to cover them. Refused versions
	 * change nothing. Null means there is nothing to do.
	 */
	public static Map<String, byte[]> into(Map<String, byte[]> files, Plan plan) {
		// Null is returned even when refused outcomes exist, since refusals write nothing.
		if (plan.isEmpty()) return null;
		// Works on a copy, so the caller's map is left unchanged.
		Map<String, byte[]> out = new LinkedHashMap<>(files);
		JsonObject meta;
		try {
			byte[] raw = files.get("pack.mcmeta");
			meta = raw == null ? new JsonObject()
				: JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) { meta = new JsonObject(); }
		JsonObject pack = meta.has("pack") && meta.get("pack").isJsonObject()
			? meta.getAsJsonObject("pack") : new JsonObject();
		int packFormat = packFormatOf(pack);
		JsonArray overlays = new JsonArray();
		if (meta.has("overlays") && meta.get("overlays").isJsonObject()
			&& meta.getAsJsonObject("overlays").get("entries") instanceof JsonArray existing) {
			// Existing entries come first. PackSource resolves the last listed overlay first, so
			// the entries added below win where ranges overlap.
			overlays.addAll(existing);
		}
		// The range the pack covers, widened by its overlays and the merged outcomes.
		int[] own = declaredRange(pack, packFormat);
		int min = own[0], max = own[1];
		for (JsonElement e: overlays) {
			int[] range = overlayRange(e);
			if (range != null) { min = Math.min(min, range[0]); max = Math.max(max, range[1]); }
		}
		for (Outcome o: plan.merged()) { min = Math.min(min, o.minFormat()); max = Math.max(max, o.maxFormat()); }
		// Older clients need the older range objects as well.
		boolean old = min <= LAST_OLD_PACK_FORMAT;
		for (Outcome o: plan.merged()) {
			// Example: an outcome starting at 34 goes to rpe_merged_v34.
			String directory = DIRECTORY + o.minFormat();
			JsonObject entry = new JsonObject();
			if (old) {
				JsonObject formats = new JsonObject();
				formats.addProperty("min_inclusive", o.minFormat());
				formats.addProperty("max_inclusive", o.maxFormat());
				entry.add("formats", formats);
			}
			entry.addProperty("min_format", o.minFormat());
			entry.addProperty("max_format", o.maxFormat());
			entry.addProperty("directory", directory);
			overlays.add(entry);
			for (Map.Entry<String, String> f: o.files().entrySet())
				out.put(directory + "/" + f.getKey(), f.getValue().getBytes(StandardCharsets.UTF_8));
		}
		JsonObject newPack = pack.deepCopy();
		// The value may be the fallback from packFormatOf when the pack declared neither key.
		if (!newPack.has("pack_format")) newPack.addProperty("pack_format", packFormat);
		// Rewrite the range keys when the range widened, or when a pack reaching
		// newer formats lacks min_format; the description is kept and moved last.
		if (min < own[0] || max > own[1] || (max > LAST_OLD_PACK_FORMAT && !newPack.has("min_format"))) {
			JsonElement description = newPack.remove("description");
			newPack.remove("supported_formats"); newPack.remove("min_format");
			newPack.remove("max_format");
			if (old) {
				JsonObject range = new JsonObject();
				range.addProperty("min_inclusive", min); range.addProperty("max_inclusive", max);
				newPack.add("supported_formats", range);
			}
			newPack.addProperty("min_format", min); newPack.addProperty("max_format", max);
			// A missing description is written as an empty string, so the key always exists after
			// a rewrite.
			newPack.add("description", description == null ? new JsonPrimitive("") : description);
		}
		meta.add("pack", newPack);
		JsonObject entries = new JsonObject();
		entries.add("entries", overlays);
		// Replaces the whole overlays object; only the entries key remains.
		meta.add("overlays", entries);
		// Without disableHtmlEscaping, characters such as < and = in text would be written as
		// unicode escapes.
		out.put("pack.mcmeta", new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
			.create().toJson(meta).getBytes(StandardCharsets.UTF_8));
		return out;
	}

	private static int packFormatOf(JsonObject pack) {
		try {
			if (pack.has("pack_format")) return pack.get("pack_format").getAsInt();
			// A pack with neither pack_format nor min_format, or with unreadable values, falls
			// back to LAST_PROGRAM_JSON_FORMAT.
			if (!pack.has("min_format")) return LAST_PROGRAM_JSON_FORMAT;
			return major(pack.get("min_format"));
		} catch (RuntimeException e) { return LAST_PROGRAM_JSON_FORMAT; }
	}

	/** An overlay's range, or null when it cannot be read. */
	static int[] overlayRange(JsonElement element) {
		if (!element.isJsonObject()) return null;
		JsonObject entry = element.getAsJsonObject();
		try {
			// min_format/max_format take precedence over formats.
			if (entry.has("min_format") && entry.has("max_format"))
				return new int[] { major(entry.get("min_format")), major(entry.get("max_format")) };
			JsonElement f = entry.get("formats");
			if (f == null) return null;
			// A single number covers just that format; for example, 34 gives 34..34.
			if (f.isJsonPrimitive()) return new int[] { f.getAsInt(), f.getAsInt() };
			if (f.isJsonArray() && f.getAsJsonArray().size() == 2)
				return new int[] { f.getAsJsonArray().get(0).getAsInt(),
					f.getAsJsonArray().get(1).getAsInt() };
			if (!f.isJsonObject()) return null;
			return new int[] { f.getAsJsonObject().get("min_inclusive").getAsInt(),
				f.getAsJsonObject().get("max_inclusive").getAsInt() };
		} catch (RuntimeException e) { return null; }
	}

	/**
	 * The range the pack declares. A min_format/max_format pair is taken as
	 * written; otherwise supported_formats, widened to include the pack format.
	 */
	static int[] declaredRange(JsonObject pack, int packFormat) {
		int min = packFormat, max = packFormat;
		try {
			// A min_format/max_format pair is not widened by the pack format.
			if (pack.has("min_format") && pack.has("max_format"))
				return new int[] { major(pack.get("min_format")), major(pack.get("max_format")) };
			JsonElement s = pack.get("supported_formats");
			if (s == null) return new int[] { min, max };
			if (s.isJsonPrimitive()) min = max = s.getAsInt();
			else if (s.isJsonArray() && s.getAsJsonArray().size() == 2) {
				min = s.getAsJsonArray().get(0).getAsInt();
				max = s.getAsJsonArray().get(1).getAsInt();
			} else if (s.isJsonObject()) {
				min = s.getAsJsonObject().get("min_inclusive").getAsInt();
				max = s.getAsJsonObject().get("max_inclusive").getAsInt();
			}
		} catch (RuntimeException ignored) {}
		// Example: supported_formats [34, 42] with pack_format 46 gives 34..46.
		return new int[] { Math.min(min, packFormat), Math.max(max, packFormat) };
	}

	private static int major(JsonElement format) {
		// An array form counts only its first element; for example, [69, 0] reads as 69.
		return format.isJsonArray() ? format.getAsJsonArray().get(0).getAsInt() : format.getAsInt();
	}
}
