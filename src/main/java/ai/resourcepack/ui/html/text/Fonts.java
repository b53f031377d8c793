package ai.resourcepack.ui.html.text;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Font families for HTML text through AWT: the bundled Inter, Source Serif 4, JetBrains Mono,
 * Monocraft and Macs Minecraft faces, aliases for common CSS family names, a page's own
 * {@code @font-face} faces, glyph fallback, and cached line metrics per font.
 */
public final class Fonts {

    /** Anti-aliased context with fractional metrics, used for all measuring. */
    public static final FontRenderContext FRC = new FontRenderContext(
            null, true, true);

    /** One loaded face with its CSS weight and whether it is italic. */
    private record Face(Font font, int weight, boolean italic) {}

    /**
     * Keys are lower-cased family names. aliases and fallbacks are filled only while an instance
     * is being built, before it is handed out, and are only read afterwards.
     */
    private final Map<String, List<Face>> families = new ConcurrentHashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<Font, Metrics> metrics = new ConcurrentHashMap<>();
    private final Map<String, Font> sized = new ConcurrentHashMap<>();
    private final List<Font> fallbacks = new ArrayList<>();

    /**
     * volatile, so that the double-checked read in bundled() sees a fully built instance.
     */
    private static volatile Fonts bundled;
    private static volatile Path spill;
    private static volatile String bundledProblem;

    /** The faces that ship with the pack. Built once, shared by every view. */
    public static Fonts bundled() {
        // The field is read once, so the unsynchronised path returns exactly the value it checked.
        Fonts b = bundled;
        if (b == null) synchronized (Fonts.class) {
            if (bundled == null) bundled = loadBundled();
            b = bundled;
        }
        return b;
    }

    /**
     * Directory where font data is written to disk when AWT cannot read it from memory.
     */
    public static void spillTo(Path dir) { spill = dir; }

    /** Why the bundled set came back without all of its faces, if it did. */
    public static String bundledProblem() { return bundledProblem; }

    /**
     * Creates a TrueType font from bytes; if reading from memory fails, it is read from a file
     * named by the data's hash in the spill directory.
     */
    private static Font truetype(byte[] data) throws IOException, FontFormatException {
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
        } catch (IOException e) {
            Path dir = spill;
            // Without a spill directory, the original read failure is passed on.
            if (dir == null) throw e;
            // The file is named by content hash, so equal data always maps to the same file.
            Path file = dir.resolve(HexFormat.of().formatHex(sha256(data)) + ".ttf");
            // An existing file is reused only if its size matches; a new one is written to a
            // temporary file and renamed into place once complete.
            if (Files.isRegularFile(file) && Files.size(file) == data.length) {
                return Font.createFont(Font.TRUETYPE_FONT, file.toFile());
            }
            Files.createDirectories(dir);
            // The temporary name is unique within the directory, so concurrent writers do not
            // collide. The atomic move means a reader never sees a half-written file.
            Path part = Files.createTempFile(dir, file.getFileName().toString(), ".part");
            try {
                Files.write(part, data);
                Files.move(part, file,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file no longer exists. This only removes
                // what a failed write or move left behind.
                Files.deleteIfExists(part);
            }
            return Font.createFont(Font.TRUETYPE_FONT, file.toFile());
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support SHA-256, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    private static Fonts loadBundled() {
        Fonts f = new Fonts();
        f.load("inter", "Inter-Light.ttf", 300, false);
        f.load("inter", "Inter-Regular.ttf", 400, false);
        f.load("inter", "Inter-Italic.ttf", 400, true);
        f.load("inter", "Inter-Medium.ttf", 500, false);
        f.load("inter", "Inter-SemiBold.ttf", 600, false);
        f.load("inter", "Inter-Bold.ttf", 700, false);
        f.load("inter", "Inter-BoldItalic.ttf", 700, true);
        f.load("inter", "Inter-ExtraBold.ttf", 800, false);
        f.load("inter", "Inter-Black.ttf", 900, false);
        f.load("source serif 4", "SourceSerif4-Regular.ttf", 400, false);
        f.load("source serif 4", "SourceSerif4-It.ttf", 400, true);
        f.load("source serif 4", "SourceSerif4-Bold.ttf", 700, false);
        f.load("jetbrains mono", "JetBrainsMono-Regular.ttf", 400, false);
        f.load("jetbrains mono", "JetBrainsMono-Bold.ttf", 700, false);
        f.load("monocraft", "Monocraft.ttf", 400, false);
        f.load("monocraft", "Monocraft-Bold.ttf", 700, false);
        f.load("macs minecraft", "MacsMinecraft-Regular.ttf", 400, false);
        f.load("macs minecraft", "MacsMinecraft-Italic.ttf", 400, true);
        f.load("macs minecraft", "MacsMinecraft-Bold.ttf", 700, false);
        f.load("macs minecraft", "MacsMinecraft-BoldItalic.ttf", 700, true);

        // Common CSS family names map onto the bundled families.
        for (String n : new String[]{"sans-serif", "system-ui", "-apple-system", "blinkmacsystemfont",
                "segoe ui", "segoe ui variable", "roboto", "helvetica", "helvetica neue", "arial",
                "ui-sans-serif", "noto sans", "ubuntu", "cantarell", "oxygen", "fira sans",
                "droid sans", "liberation sans", "verdana", "tahoma", "trebuchet ms",
                "sf pro display", "sf pro text", "-webkit-system-font", "cursive", "fantasy",
                "emoji", "math", "fangsong", "apple color emoji", "segoe ui emoji",
                "segoe ui symbol", "noto color emoji"})
            f.aliases.put(n, "inter");
        for (String n : new String[]{
                "serif", "georgia", "times", "times new roman", "ui-serif",
                "cambria", "garamond", "palatino", "book antiqua", "liberation serif",
                "source serif pro", "merriweather"})
            f.aliases.put(n, "source serif 4");
        for (String n : new String[]{
                "monospace", "ui-monospace", "menlo", "monaco", "consolas", "courier", "courier new",
                "sfmono-regular", "sf mono", "fira code", "fira mono", "source code pro",
                "liberation mono", "dejavu sans mono", "cascadia code", "cascadia mono",
                "roboto mono", "ibm plex mono"})
            f.aliases.put(n, "jetbrains mono");
        for (String n : new String[]{
                "minecraft", "minecraftia", "mojangles",
                "minecraft-font", "minecraftfont",
                "minecraft ten", "mac's minecraft", "macsminecraft"})
            f.aliases.put(n, "macs minecraft");

        // Logical-font stand-ins so that no bundled family comes back empty.
        f.standIn("inter", Font.SANS_SERIF);
        f.standIn("source serif 4", Font.SERIF);
        f.standIn("jetbrains mono", Font.MONOSPACED);
        f.standIn("monocraft", Font.MONOSPACED);
        f.standIn("macs minecraft", Font.SANS_SERIF);

        // Glyph fallback chain: the regular face of each bundled family, then Dialog.
        for (String fam : new String[]{"inter", "jetbrains mono", "source serif 4",
                "macs minecraft", "monocraft"})
            f.fallbacks.add(pick(f.families.get(fam), 400, false).font);
        // Dialog comes last, for code points that none of the bundled faces can show.
        f.fallbacks.add(new Font(Font.DIALOG, Font.PLAIN, 1));
        return f;
    }

    private void standIn(String family, String logical) {
        if (!families.containsKey(family))
            add(family, new Font(logical, Font.PLAIN, 1), 400, false);
    }

    private void load(String family, String file, int weight, boolean italic) {
        try (InputStream in = Fonts.class.getResourceAsStream("/fonts/" + file)) {
            // A missing resource is not recorded in bundledProblem; only read or decode failures
            // are.
            if (in == null) return; // a missing face is skipped
            add(family, truetype(in.readAllBytes()), weight, italic);
        } catch (IOException | FontFormatException e) {
            // Keep only the first failure.
            if (bundledProblem == null) bundledProblem = file + ": " + e;
        }
    }

    private void add(String family, Font font, int weight, boolean italic) {
        families.computeIfAbsent(family.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                .add(new Face(font, weight, italic));
    }

    /** A copy of these fonts with the page's {@code @font-face} faces added; this one if there are none. */
    public Fonts withPageFonts(List<PageFont> faces) {
        if (faces.isEmpty()) return this;
        Fonts f = new Fonts();
        // Each family list is copied, so page faces never reach the shared bundled set. The sized,
        // metrics and derived caches start empty.
        families.forEach((k, v) -> f.families.put(k, new ArrayList<>(v)));
        f.aliases.putAll(aliases);
        // Page faces join families but not the glyph fallback chain.
        f.fallbacks.addAll(fallbacks);
        for (PageFont pf : faces) {
            try {
                Font font = truetype(pf.data());
                String key = pf.family().toLowerCase(Locale.ROOT);
                // A declared family takes precedence over an alias of the same name.
                f.aliases.remove(key);
                f.add(key, font, pf.weight(), pf.italic());
            } catch (IOException | FontFormatException ignored) {
                // Faces that cannot be decoded are skipped.
            }
        }
        return f;
    }

    /** A {@code @font-face} block: one declared family, one weight and style, the font file's bytes. */
    public record PageFont(String family, int weight, boolean italic, byte[] data) {}

    private record Derived(Font fallback, Font like) {}

    /**
     * The first available family in the list at the given size, with italic and bold synthesised
     * when no matching face exists. Results are cached.
     */
    public Font font(List<String> familyList, int weight, boolean italic, double size) {
        // The key uses the family list exactly as given, so lists that differ only in case or
        // spacing are cached separately. The size is rounded to float, as deriveFont takes it.
        String key = String.join(",", familyList) + "|" + weight + "|" + italic + "|" + (float) size;
        Font cached = sized.get(key);
        // Concurrent misses may both build the font. They produce equal results, and the last put
        // wins.
        if (cached != null) return cached;

        Face face = null;
        for (String fam : familyList) {
            String name = fam.toLowerCase(Locale.ROOT).trim();
            List<Face> faces = families.get(name);
            if (faces == null) {
                String alias = aliases.get(name);
                if (alias != null) faces = families.get(alias);
            }
            if (faces != null && !faces.isEmpty()) {
                face = pick(faces, weight, italic);
                break;
            }
        }
        if (face == null) face = pick(families.get("source serif 4"), weight, italic);

        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        attrs.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
        Font f = face.font.deriveFont((float) size).deriveFont(attrs);
        // Synthetic italic: because AWT's y axis points down, a shear of -0.2 leans glyphs to the
        // right by about 11 degrees.
        if (italic && !face.italic) f = f.deriveFont(AffineTransform.getShearInstance(-0.2, 0));
        // Bold is synthesised only when 600 or more is asked for and the chosen face is lighter
        // than 600. For example, Source Serif 4 at 600 picks its 700 face and needs none.
        if (weight >= 600 && face.weight < 600) f = f.deriveFont(Map.of(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD));

        sized.put(key, f);
        return f;
    }

    /**
     * Faces of the requested style are preferred; if there are none, every face competes. The
     * lowest score wins, in CSS weight-matching order. Above 500: heavier faces ascending, then
     * lighter descending. Below 400: lighter descending, then heavier. From 400 to 500: faces up
     * to 500 first, then lighter, then heavier. For example, asking for 450 from 300, 400, 500 and
     * 700 scores 650, 550, 50 and 1750, and picks 500.
     */
    private static Face pick(List<Face> faces, int weight, boolean italic) {
        List<Face> style = new ArrayList<>();
        for (Face f : faces) if (f.italic == italic) style.add(f);
        if (style.isEmpty()) style = faces;
        Face best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Face f : style) {
            int d = f.weight - weight;
            int score = d == 0 ? 0
                    : weight > 500 ? (d > 0 ? d : 1000 - d)
                    : weight < 400 ? (d < 0 ? -d : 1000 + d)
                    : f.weight >= weight && f.weight <= 500 ? d
                    : d < 0 ? 500 - d : 1500 + d;
            // Strict less-than keeps the earlier face on a tie.
            if (score < bestScore) { bestScore = score; best = f; }
        }
        return best;
    }

    /**
     * The first fallback font that can display {@code cp}, derived with the attributes of
     * {@code like} except its family; null if none can.
     */
    public Font fallbackFor(int cp, Font like) {
        for (Font f : fallbacks) {
            if (!f.canDisplay(cp)) continue;
            // Cached per fallback and requesting font, so each pair is derived only once.
            return derived.computeIfAbsent(new Derived(f, like), k -> {
                Map<TextAttribute, Object> attrs = new HashMap<>();
                like.getAttributes().forEach((a, v) -> {
                    // FAMILY is dropped so the fallback keeps its own family while taking size,
                    // weight, transform and the other attributes. Null-valued attributes are
                    // skipped.
                    if (v != null && a != TextAttribute.FAMILY) attrs.put(a, v);
                });
                return f.deriveFont(attrs);
            });
        }
        return null;
    }

    private final Map<Derived, Font> derived = new ConcurrentHashMap<>();

    public record Metrics(double ascent, double descent, double normalLineHeight, double xHeight) {}

    public Metrics metrics(Font font) {
        return metrics.computeIfAbsent(font, f -> {
            LineMetrics lm = f.getLineMetrics("Hxg", FRC);
            double ascent = lm.getAscent();
            double descent = lm.getDescent();
            // x-height is the visual height of "x". When that height is zero, half the ascent is
            // used instead.
            double x = f.createGlyphVector(FRC, "x").getVisualBounds().getHeight();
            return new Metrics(ascent, descent, ascent + descent + lm.getLeading(),
                    x > 0 ? x : ascent * 0.5);
        });
    }
}
