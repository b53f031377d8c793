package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.css.CssParser;
import ai.resourcepack.ui.html.css.Declaration;
import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.css.Shorthands;
import ai.resourcepack.ui.html.css.Stylesheet;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.res.AnimatedPicture;
import ai.resourcepack.ui.html.res.Picture;
import ai.resourcepack.ui.html.res.Pictures;
import ai.resourcepack.ui.html.res.Resources;
import ai.resourcepack.ui.html.style.Styler;
import ai.resourcepack.ui.html.text.Fonts;
import ai.resourcepack.ui.html.text.TextShaper;
import ai.resourcepack.ui.libs.jsoup.Jsoup;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One loaded page: the parsed {@code .html} file, its style sheets, its fonts and the pictures it shows.
 *
 * <p>Pictures and fonts are read from {@code file:} and {@code data:} URIs; a picture of any other scheme, such
 * as a player's face, is asked of the {@link Loader} the plugin hands the page. The page as a whole is set up
 * by {@code <meta>} tags named {@code ui:...}: {@code ui:height}, {@code ui:overlay}, {@code ui:overlay-blur}
 * and {@code ui:dither}.
 */
public final class Page implements Resources {

    /** What the plugin gives a page for the pictures it cannot read from files, such as player faces. */
    @FunctionalInterface
    public interface Loader {

        /** The picture for a URI of another scheme than {@code file:} and {@code data:}, or null. */
        Picture image(String uri);
    }

    /** The user-agent style sheet, one instance shared by every page. */
    public static final Stylesheet UA = CssParser.parse(Styler.UA_CSS, null, u -> null);

    /** A {@code url()} in a linked style sheet, quoted or not. */
    private static final Pattern LINKED_URL = Pattern.compile("url\\(\\s*(['\"]?)(.*?)\\1\\s*\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A {@code url()} as the CSS parser writes it once resolved. */
    private static final Pattern URL = Pattern.compile("url\\(\"([^\"]*)\"\\)");

    /** The page file, and its URI, which references on the page are resolved against. */
    public final Path file;
    public final URI uri;
    public final Document document;
    /** The page's {@code <style>} blocks and linked style sheets, in document order, as one sheet. */
    public final Stylesheet styles;
    /** Text measuring and drawing with the page's {@code @font-face} fonts besides the bundled ones. */
    public final TextShaper shaper;
    /** Every file the page read: itself, its style sheets, fonts and pictures. */
    public final List<Path> dependencies = new CopyOnWriteArrayList<>();
    /** What went wrong reading it, one message each. */
    public final List<String> problems = new CopyOnWriteArrayList<>();

    private final Loader loader;
    /** The pictures read from files and data, by the URI asked for; empty when there was none. */
    private final Map<String, Optional<Picture>> pictures = new ConcurrentHashMap<>();
    /** The {@code <meta>} contents by lower-cased name, the first of each name. */
    private final Map<String, String> metas = new HashMap<>();
    private final boolean schemed, moves, scripted, siblingStates, animatedPictures;

    private Page(Path file, Loader loader, boolean force) throws IOException {
        this.file = file;
        this.uri = file.toUri();
        this.loader = loader;
        dependencies.add(file);
        document = Jsoup.parse(text(file, force), uri.toString());
        StringBuilder css = new StringBuilder();
        for (Element e : document.select("style, link")) {
            if (e.normalName().equals("style")) {
                css.append(e.data()).append('\n');
            } else if (List.of(e.attr("rel").toLowerCase(Locale.ROOT).split("\\s+")).contains("stylesheet")
                    && !e.attr("href").isBlank()) {
                css.append(linked(CssParser.resolve(uri, e.attr("href")), force)).append('\n');
            }
        }
        styles = CssParser.parse(css.toString(), uri, this::bytes);
        shaper = new TextShaper(Fonts.bundled().withPageFonts(styles.fonts));
        for (Element m : document.select("meta[name]")) {
            metas.putIfAbsent(m.attr("name").toLowerCase(Locale.ROOT), m.attr("content"));
        }
        scripted = document.selectFirst("script") != null;

        // Every picture the page shows is read now, so its file is among the dependencies.
        Set<String> shown = new LinkedHashSet<>();
        List<List<Declaration>> blocks = new ArrayList<>();
        for (Stylesheet.Rule r : styles.rules()) {
            blocks.add(r.declarations());
        }
        for (Element e : document.getAllElements()) {
            String src = switch (e.normalName()) {
                case "img" -> e.attr("src").isBlank() && e.hasAttr("srcset")
                        ? e.attr("srcset").trim().split("[\\s,]")[0] : e.attr("src");
                case "video" -> e.attr("poster");
                case "object", "embed" -> e.hasAttr("data") ? e.attr("data") : e.attr("src");
                default -> "";
            };
            if (!src.isBlank()) {
                shown.add(CssParser.resolve(uri, src));
            }
            if (e.hasAttr("style")) {
                blocks.add(CssParser.declarations(e.attr("style"), uri));
            }
        }
        boolean moving = false;
        for (List<Declaration> block : blocks) {
            Map<String, String> values = new HashMap<>();
            for (Declaration d : block) {
                Shorthands.expand(d.property(), d.value(), values::put);
            }
            moving |= moves(values);
            for (String property : List.of("background-image", "content")) {
                Matcher m = URL.matcher(values.getOrDefault(property, ""));
                while (m.find()) {
                    shown.add(m.group(1));
                }
            }
        }
        boolean schemed = false, animated = false;
        for (String at : shown) {
            schemed |= !local(at);
            animated |= image(at) instanceof AnimatedPicture;
        }
        this.schemed = schemed;
        this.animatedPictures = animated;
        this.moves = moving || animated;
        this.siblingStates = siblingStates(document, styles);
    }

    /**
     * Reads and parses the page in {@code file}.
     *
     * @throws CharacterCodingException when the page, or a style sheet it links, is not UTF-8 text
     */
    public static Page load(Path file, Loader loader) throws IOException {
        return load(file, loader, false);
    }

    /**
     * As {@link #load(Path, Loader)}; with {@code force}, text that is not UTF-8 is read all the same, its bad
     * bytes replaced, and the problems say so.
     */
    public static Page load(Path file, Loader loader, boolean force) throws IOException {
        return new Page(file, loader, force);
    }

    /** The content of the page's {@code <meta name=...>}, or null when it has none. */
    public String meta(String name) {
        return metas.get(name.toLowerCase(Locale.ROOT));
    }

    /** Whether the page is drawn over the game ({@code ui:overlay}), transparent where it paints nothing. */
    public boolean overlay() {
        return Boolean.TRUE.equals(flag("ui:overlay"));
    }

    /** How much the game behind an overlay is blurred, in pixels ({@code ui:overlay-blur}); 0 for none. */
    public double overlayBlur() {
        String v = meta("ui:overlay-blur");
        try {
            return v == null ? 0 : Double.parseDouble(v.trim().replace("px", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the page's colours are dithered ({@code ui:dither}), or null to leave it to the default. */
    public Boolean dither() {
        return flag("ui:dither");
    }

    /** Whether the page shows pictures that its {@link Loader} gives, which can change when one arrives. */
    public boolean schemed() {
        return schemed;
    }

    /** Whether the page moves by itself: CSS animations, transitions, or animated pictures. */
    public boolean moves() {
        return moves;
    }

    /** Whether the page has a script. */
    public boolean scripted() {
        return scripted;
    }

    /** Whether the hover or press state of an element restyles others beside it, as {@code li:hover + li} does. */
    public boolean siblingStates() {
        return siblingStates;
    }

    /** Whether the page shows an animated picture. */
    public boolean animatedPictures() {
        return animatedPictures;
    }

    /** The picture at {@code uri}, resolved against the page; read once from a file or data, else asked of the loader. */
    @Override
    public Picture image(String uri) {
        Optional<Picture> known = pictures.get(uri);
        if (known != null) {
            return known.orElse(null);
        }
        String at = CssParser.resolve(this.uri, uri);
        if (!local(at)) {
            return loader.image(at);
        }
        return pictures.computeIfAbsent(uri, k -> {
            byte[] data = bytes(at);
            Picture p = data == null ? null : Pictures.decode(data, at.startsWith("data:") ? null : at);
            if (data != null && p == null) {
                problems.add("Could not decode the picture " + at);
            }
            return Optional.ofNullable(p);
        }).orElse(null);
    }

    @Override
    public Picture svg(String markup) {
        return Pictures.svg(markup);
    }

    /** A yes-or-no meta: null when absent, false for "false", "no", "off" or "0", true for anything else. */
    private Boolean flag(String name) {
        String v = meta(name);
        return v == null ? null : !Set.of("false", "no", "off", "0").contains(v.trim().toLowerCase(Locale.ROOT));
    }

    /** A file's text as UTF-8; forced, bytes that are not become U+FFFD and a problem says so. */
    private String text(Path p, boolean force) throws IOException {
        byte[] data = Files.readAllBytes(p);
        try {
            return withoutBom(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString());
        } catch (CharacterCodingException e) {
            if (!force) {
                throw e;
            }
            problems.add(p + " is not UTF-8 text; the bytes that do not decode were replaced");
            return withoutBom(new String(data, StandardCharsets.UTF_8));
        }
    }

    /** The text without the byte order mark an editor may have saved at its start. */
    private static String withoutBom(String text) {
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** A linked style sheet's text with its {@code url()}s made absolute, or nothing when it cannot be read. */
    private String linked(String href, boolean force) throws CharacterCodingException {
        Path p = path(href);
        if (p == null) {
            problems.add("The style sheet " + href + " is not a file; it was left out");
            return "";
        }
        dependencies.add(p);
        String css;
        try {
            css = text(p, force);
        } catch (CharacterCodingException e) {
            throw e;
        } catch (IOException e) {
            problems.add("Could not read the style sheet " + p + ": " + e);
            return "";
        }
        URI base = p.toUri();
        return LINKED_URL.matcher(css).replaceAll(
                m -> Matcher.quoteReplacement("url(\"" + CssParser.resolve(base, m.group(2)) + "\")"));
    }

    /** The bytes of a {@code file:} or {@code data:} URI, the file counted as read; null when there are none. */
    private byte[] bytes(String at) {
        if (at.regionMatches(true, 0, "data:", 0, 5)) {
            int comma = at.indexOf(',');
            try {
                return comma < 0 ? null : at.substring(0, comma).toLowerCase(Locale.ROOT).endsWith(";base64")
                        ? Base64.getMimeDecoder().decode(at.substring(comma + 1))
                        : URLDecoder.decode(at.substring(comma + 1).replace("+", "%2B"), StandardCharsets.UTF_8)
                                .getBytes(StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                problems.add("Could not read a data: URI: " + e.getMessage());
                return null;
            }
        }
        Path p = path(at);
        if (p == null) {
            problems.add("Could not read " + at + ": it is not a file");
            return null;
        }
        dependencies.add(p);
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            problems.add("Could not read " + p + ": " + e);
            return null;
        }
    }

    /** The file a {@code file:} URI names, its query and fragment dropped; null for anything else. */
    private static Path path(String at) {
        if (!at.regionMatches(true, 0, "file:", 0, 5)) {
            return null;
        }
        try {
            return Path.of(URI.create(at.replaceFirst("[?#].*", "")));
        } catch (IllegalArgumentException | FileSystemNotFoundException e) {
            return null;
        }
    }

    /** Whether the page reads this resolved URI itself rather than asking its loader. */
    private static boolean local(String at) {
        return at.regionMatches(true, 0, "file:", 0, 5) || at.regionMatches(true, 0, "data:", 0, 5);
    }

    /** Whether a declaration block names an animation or a transition with a positive duration. */
    private static boolean moves(Map<String, String> values) {
        String name = values.get("animation-name");
        if (name != null && !name.trim().equalsIgnoreCase("none")) {
            return true;
        }
        for (String t : Values.splitCommas(values.getOrDefault("transition-duration", ""))) {
            Double d = Values.number(t.toLowerCase(Locale.ROOT).replaceFirst("m?s$", ""));
            if (d != null && d > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether some rule matches an element by the hover or press state of another element than the element
     * itself, its ancestors and its descendants: the state then restyles boxes besides those whose state changed.
     */
    private static boolean siblingStates(Document doc, Stylesheet sheet) {
        List<Element> all = doc.getAllElements();
        Set<Element> every = Collections.newSetFromMap(new IdentityHashMap<>());
        every.addAll(all);
        Selector.State everything = new Selector.State(every, every);
        boolean quirks = doc.quirksMode() == Document.QuirksMode.quirks;
        for (Element e : all) {
            Set<Element> near = Collections.newSetFromMap(new IdentityHashMap<>());
            near.addAll(e.getAllElements());
            for (Element p = e.parent(); p != null; p = p.parent()) {
                near.add(p);
            }
            Selector.State own = new Selector.State(near, near);
            for (Stylesheet.Rule r : sheet.rules()) {
                if (r.selector().matches(e, own, quirks) != r.selector().matches(e, everything, quirks)) {
                    return true;
                }
            }
        }
        return false;
    }
}
