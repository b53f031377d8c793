package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.libs.jsoup.nodes.Attribute;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;
import ai.resourcepack.ui.libs.jsoup.nodes.Node;
import ai.resourcepack.ui.libs.jsoup.nodes.TextNode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Resolves the {@code {…}} placeholder codes into a screen's displayed text. */
public final class Placeholders {
    /**
     * PlaceholderAPI's setPlaceholders is looked up once and cached. It stays null when the plugin
     * is not enabled or the lookup fails.
     */
    private Placeholders() {}

    private static Method papi;
    private static boolean probed;

    private static Method papi() {
        if (!probed) {
            // Set before the lookup, so a failed lookup is not retried until reset() is called.
            probed = true;
            try {
                if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
                            .getMethod("setPlaceholders", OfflinePlayer.class, String.class);
                }
            } catch (ReflectiveOperationException e) {
                papi = null;
            }
        }
        return papi;
    }

    /** Forgets the PlaceholderAPI probe so the next call checks again. */
    public static void reset() {
        probed = false;
        papi = null;
    }

    /**
     * A document's placeholders resolved for one viewer.
     *
     * @param values placeholders in document order, resolved for the viewer
     * @param key the resolved values joined together
     * @param personal true when some value differs from what an anonymous viewer gets
     * @param personalAt one flag per placeholder, in document order, marking the values
     *     that differ for this viewer
     * @param template like {@code key}, but with the viewer-specific values replaced by a
     *     marker; null when no value is viewer-specific
     */
    public record Filled(Document source, List<String> values, String key, boolean personal,
            BitSet personalAt, String template) {

        /** A fresh copy of the source document with its placeholders resolved in place. */
        public Document copy() {
            Document copy = source.clone();
            Iterator<String> next = values.iterator();
            // Consumes values in the order fill() produced them, so this walk must visit the same
            // slots in the same order. If the source changed since fill(), next.next() can run out
            // and throw NoSuchElementException.
            walk(copy, (owner, attr, text) -> next.next(), true);
            return copy;
        }

        /**
         * The elements of {@code copy} whose text or attributes hold a viewer-specific
         * value, found by walking the source and the copy together. Empty when nothing
         * is personal.
         */
        public Parts parts(Document copy) {
            Set<Element> text = Collections
                    .newSetFromMap(new IdentityHashMap<>());
            Map<Element, List<String>> attrs = new IdentityHashMap<>();
            // The slot counter lives in a one-element array so every level of the recursion
            // advances the same index into personalAt.
            if (personal) parts(source, copy, new int[]{0}, text, attrs);
            return new Parts(text, attrs);
        }

        private void parts(Node src, Node copy, int[] at,
                Set<Element> text, Map<Element, List<String>> attrs) {
            if (src instanceof TextNode t) {
                String v = t.getWholeText();
                // The counter advances only for text that walk() would visit, and it advances even
                // when the copy's parent is not an Element. This keeps the index aligned with the
                // bits set in fill().
                if ((v.indexOf('{') >= 0 || v.indexOf('%') >= 0)
                        && personalAt.get(at[0]++) && copy.parent() instanceof Element p) {
                    text.add(p);
                }
                return;
            }
            if (src instanceof Element e) {
                String tag = e.normalName();
                // Same skips as walk(): no slots are counted inside style or script elements.
                if (tag.equals("style") || tag.equals("script")) return;
                if (e.attributesSize() > 0) for (Attribute a : e.attributes()) {
                    String v = a.getValue();
                    if ((v.indexOf('{') < 0 && v.indexOf('%') < 0)
                            || a.getKey().equals("style")) continue;
                    if (personalAt.get(at[0]++)) {
                        attrs.computeIfAbsent((Element) copy, k -> new ArrayList<>())
                                .add(a.getKey());
                    }
                }
            }
            int n = src.childNodeSize();
            // Walks the copy by child index, so the copy must have the source's exact shape, as
            // one fresh from copy() does.
            for (int i = 0; i < n; i++) parts(src.childNode(i), copy.childNode(i), at, text, attrs);
        }
    }

    /**
     * The result of {@link Filled#parts}: elements with viewer-specific text, and the
     * names of their viewer-specific attributes.
     */
    public record Parts(Set<Element> text, Map<Element, List<String>> attrs) {}

    private interface Visitor {
        String visit(Element owner, String attr, String text);
    }

    /** Resolves the placeholders in {@code doc} for {@code player} (null = anyone). */
    public static Filled fill(Document doc, Player player) {
        // With no viewer, nothing can differ from the anonymous result, so the second resolution
        // is skipped.
        return fill(doc, t -> apply(t, player),
                player == null ? null : t -> apply(t, null));
    }

    static Filled fill(Document doc, UnaryOperator<String> fill, UnaryOperator<String> anyone) {
        List<String> values = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        StringBuilder template = new StringBuilder();
        BitSet personal = new BitSet();
        walk(doc, (owner, attr, text) -> {
            String out = fill.apply(text);
            // The '\0' separator keeps adjacent values apart, so "ab","c" and "a","bc" give
            // different keys.
            key.append(out).append('\0');
            // A 0x01 character marks a slot whose value differs per viewer.
            if (anyone != null && !out.equals(anyone.apply(text))) {
                // Set before values.add, so bit i refers to value i.
                personal.set(values.size());
                template.append('\1').append('\0');
            } else {
                template.append(out).append('\0');
            }
            values.add(out);
            return out;
        }, false);
        // A template is built only when at least one slot is personal.
        boolean any = !personal.isEmpty();
        return new Filled(doc, values, key.toString(), any, personal, any ? template.toString() : null);
    }

    /**
     * Visits every text node and attribute holding a placeholder, in document order,
     * skipping style and script elements and style attributes. {@code owner} is the
     * element holding the node (null for a text node not under an element), {@code write}
     * decides whether the result replaces it.
     */
    private static void walk(Node node, Visitor value, boolean write) {
        if (node instanceof TextNode t) {
            String text = t.getWholeText();
            if (text.indexOf('{') >= 0 || text.indexOf('%') >= 0) {
                // Attributes are visited with a null attr only for text nodes.
                String out = value.visit(t.parent() instanceof Element p ? p : null, null, text);
                if (write) t.text(out);
            }
            return;
        }
        if (node instanceof Element e) {
            String tag = e.normalName();
            if (tag.equals("style") || tag.equals("script")) return;
            if (e.attributesSize() > 0) {
                for (Attribute a : e.attributes()) {
                    String v = a.getValue();
                    if ((v.indexOf('{') < 0 && v.indexOf('%') < 0)
                            || a.getKey().equals("style")) continue;
                    String out = value.visit(e, a.getKey(), v);
                    if (write) a.setValue(out);
                }
            }
        }
        int n = node.childNodeSize();
        for (int i = 0; i < n; i++) walk(node.childNode(i), value, write);
    }

    /**
     * Built-in codes are replaced first. PlaceholderAPI then sees the already-replaced text, and
     * only for a real player and only when a '%' is left.
     */
    public static String apply(String text, Player player) {
        String out = text;
        if (out.indexOf('{') >= 0) {
            out = put(out, "{online}", () -> String.valueOf(Bukkit.getOnlinePlayers().size()));
            out = put(out, "{max}", () -> String.valueOf(Bukkit.getMaxPlayers()));
            out = put(out, "{server}", () -> Bukkit.getServer().getName());
            if (player != null) {
                out = put(out, "{player}", player::getName);
                out = put(out, "{name}", player::getName);
                out = put(out, "{display_name}", () -> plain(player));
                out = put(out, "{uuid}", () -> player.getUniqueId().toString());
                out = put(out, "{world}", () -> player.getWorld().getName());
                out = put(out, "{x}", () -> String.valueOf(player.getLocation().getBlockX()));
                out = put(out, "{y}", () -> String.valueOf(player.getLocation().getBlockY()));
                out = put(out, "{z}", () -> String.valueOf(player.getLocation().getBlockZ()));
                // Health is rounded up, so 0.5 shows as 1 and 19.2 shows as 20.
                out = put(out, "{health}", () -> String.valueOf((int) Math.ceil(player.getHealth())));
                out = put(out, "{level}", () -> String.valueOf(player.getLevel()));
                out = put(out, "{gamemode}", () -> player.getGameMode().name().toLowerCase());
            }
        }
        Method m = papi();
        if (m != null && player != null && out.indexOf('%') >= 0) {
            try {
                // setPlaceholders is static, hence the null target. Any failure keeps the text
                // with its built-in codes already replaced.
                out = (String) m.invoke(null, player, out);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // keep the text as-is
            }
        }
        return out;
    }

    /** The placeholder tokens: {@code {…}} and PlaceholderAPI's {@code %…%}. */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\{[a-z_]+}|%[^%\\s_]+_[^%]*%|%[^%\\s]+%");

    /**
     * Expands the placeholders of a console {@code command:} for one player, or null when
     * the command must not run: a placeholder whose value contains a space or a semicolon
     * could add arguments or separate a command.
     */
    public static String command(String command, Player player, Logger log) {
        // Tokens are "{online}"-style codes or "%…%" codes such as "%player_name%". Each one is
        // resolved on its own so its value can be checked before it joins the command.
        Matcher m = PLACEHOLDER.matcher(command);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String value = apply(token, player);
            // Anything that can split a console command: Java whitespace, the no-break
            // spaces that Character.isSpaceChar sees beyond it, and the separator.
            if (!value.equals(token) && value.chars().anyMatch(c ->
                    Character.isWhitespace(c) || Character.isSpaceChar(c) || c == ';')) {
                log.warning("Not running console command '" + command + "': " + token
                        + " is '" + value + "', which has a space or ';' in it");
                return null;
            }
            // quoteReplacement keeps '$' and '\' in values literal instead of treating them as
            // group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The player's display name as plain text. */
    private static String plain(Player p) {
        return Platform.displayName(p);
    }

    private static String put(String text, String token, Supplier<String> value) {
        // The supplier runs only when the token is present, and it replaces every occurrence.
        return text.contains(token) ? text.replace(token, value.get()) : text;
    }
}
