package ai.resourcepack.ui.chat;

import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;
import ai.resourcepack.ui.libs.kyori.adventure.text.TextComponent;
import ai.resourcepack.ui.libs.kyori.adventure.text.event.ClickEvent;
import ai.resourcepack.ui.libs.kyori.adventure.text.event.HoverEvent;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.NamedTextColor;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.TextColor;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.TextDecoration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The style every chat line from the plugin shares: the name in its prefix, the
 * highlighted pieces in the accent, the body text in its own colour, and any
 * command a reply mentions clickable. The colours and the prefix name come from
 * the settings.
 */
public final class Chat {

    private static final String NAME = "MCGUI";

    private static final TextColor BRAND = TextColor.color(0x3670F8);
    private static final TextColor DARK_GREY = TextColor.color(0x555555);
    private static final TextColor GREY = TextColor.color(0xAAAAAA);
    private static final TextColor RED = TextColor.color(0xFF5555);
    private static final TextColor GREEN = TextColor.color(0x55FF55);
    private static final TextColor YELLOW = TextColor.color(0xFFFF55);
    private static final TextColor WHITE = TextColor.color(0xFFFFFF);

    private Chat() {}

    /** The prefix name and the colours every line is drawn with. */
    private record Style(String name, TextColor prefix, TextColor brackets, TextColor body, TextColor accent,
                         TextColor command, TextColor error, TextColor success, TextColor warning) { }

    /**
     * Replaced whole, never changed in place, so readers see an old or a new style and never a
     * mix. Methods that read several colours copy it to a local first, so one line keeps one style
     * even if configure runs meanwhile.
     */
    private static volatile Style style = new Style(NAME, BRAND, DARK_GREY, GREY, BRAND, WHITE, RED, GREEN, YELLOW);

    /** A plugin command: the alias, an optional word, then any placeholders or option lists. */
    private static final Pattern COMMAND = Pattern.compile(
            "/(?:mcgui|gui|ui)\\b(?: [a-z]+)?(?: (?:<[^>\\s]+>|\\[[^\\]\\s]+\\]|[A-Za-z0-9_]+(?:\\|[A-Za-z0-9_]+)+))*");

    /** A piece of text in single quotes. */
    private static final Pattern QUOTED = Pattern.compile("'([^'\\s][^']*)'");

    /** Build the style from the settings. */
    public static void configure(ConfigurationSection s) {
        // No section restores every default, so a reload without settings clears colours set
        // earlier.
        if (s == null) {
            style = new Style(NAME, BRAND, DARK_GREY, GREY, BRAND, WHITE, RED, GREEN, YELLOW);
            return;
        }
        // A blank or whitespace-only prefix falls back to the default name rather than printing
        // empty brackets.
        String name = s.getString("prefix", NAME).trim();
        // May be null; colour() then returns each fallback, so a missing colour block means all
        // defaults.
        ConfigurationSection c = s.getConfigurationSection("colour");
        style = new Style(name.isEmpty() ? NAME : name,
                colour(c, "prefix", BRAND), colour(c, "brackets", DARK_GREY), colour(c, "body", GREY),
                colour(c, "accent", BRAND), colour(c, "command", WHITE),
                colour(c, "error", RED), colour(c, "success", GREEN), colour(c, "warning", YELLOW));
    }

    private static TextColor colour(ConfigurationSection c, String key, TextColor fallback) {
        String hex = c == null ? null : c.getString(key);
        if (hex == null) return fallback;
        // Both "3670F8" and "#3670F8" are accepted. A string that does not parse as hex gives null
        // here and the fallback is kept.
        TextColor parsed = TextColor.fromHexString(hex.trim().startsWith("#") ? hex.trim() : "#" + hex.trim());
        return parsed == null ? fallback : parsed;
    }

    /** The colour replies are written in. */
    public static TextColor body() {
        return style.body;
    }

    /** The accent colour. */
    public static TextColor accent() {
        return style.accent;
    }

    /** A line's prefix: the name in its colour, in brackets. */
    public static Component prefix() {
        // One read of the style, so the brackets and the name always come from the same settings.
        Style s = style;
        return Component.text()
                .append(Component.text("[", s.brackets))
                .append(Component.text(s.name, s.prefix))
                .append(Component.text("] ", s.brackets))
                .build();
    }

    /** A detail line beneath a reply: two spaces in, the body colour, commands clickable. */
    public static void detail(CommandSender to, String text) {
        Platform.send(to, Component.text()
                .append(Component.text("  "))
                .append(words(text, style.body))
                .build());
    }

    /** A help heading: the title bold in the accent, what follows in the body colour. */
    public static Component heading(String title, Component after) {
        Style s = style;
        return Component.text()
                .append(Component.text(title, s.accent, TextDecoration.BOLD))
                .append(after == null ? Component.empty() : Component.text("  ").append(after.colorIfAbsent(s.body)))
                .build();
    }

    /** A help row: the suggest-on-click command, then what it does, in the body colour. */
    public static Component row(String command, String what) {
        Style s = style;
        return Component.text()
                .append(Component.text("  "))
                .append(command(command))
                .append(Component.text(" - " + what, s.body))
                .build();
    }

    /** Send a prefixed reply coloured by its kind; always returns true. */
    public static boolean say(CommandSender to, String text, NamedTextColor kind) {
        Style s = style;
        // Only the RED, GREEN and YELLOW constants map to the configured colours. Any other kind,
        // including null, is written in the body colour.
        TextColor color = kind == NamedTextColor.RED ? s.error
                : kind == NamedTextColor.GREEN ? s.success
                : kind == NamedTextColor.YELLOW ? s.warning
                : s.body;
        Platform.send(to, Component.text()
                .append(prefix())
                .append(words(text, color))
                .build());
        return true;
    }

    /** Send a composed line behind the prefix. */
    public static void send(CommandSender to, Component message) {
        Platform.send(to, Component.text()
                .append(prefix())
                .append(message)
                .build());
    }

    /** A highlighted piece of a reply, in the accent. */
    public static Component accent(String text) {
        return Component.text(text, style.accent);
    }

    /** A piece of a success line, in the success colour. */
    public static Component success(String text) {
        return Component.text(text, style.success);
    }

    /** A piece of code, in the command colour. */
    public static Component code(String text) {
        return Component.text(text, style.command);
    }

    /** A reply's plain prose, in the body colour. */
    public static Component text(String text) {
        return Component.text(text, style.body);
    }

    /**
     * A command shown in chat: clicking puts it in the chat box to finish there,
     * hovering says so. The suggestion stops before the first placeholder or
     * option list.
     */
    public static Component command(String command) {
        // The click suggests the trimmed fillable() text, not the full command shown.
        return Component.text(command, style.command)
                .clickEvent(ClickEvent.suggestCommand(fillable(command)))
                .hoverEvent(HoverEvent.showText(Component.text("Click to put it in the chat box", style.body)));
    }

    /** A suggestion to finish, not a command to run: everything from the first placeholder or option list is dropped. */
    private static String fillable(String command) {
        // For example, "/gui open <page>" cuts at '<' and gives "/gui open ". For "/gui mode
        // on|off", the cut at '|' also drops "on", giving "/gui mode ".
        int cut = command.length();
        for (char c : new char[] {'<', '[', '|'}) {
            int i = command.indexOf(c);
            if (i >= 0) cut = Math.min(cut, i);
        }
        // With no placeholder or list, the command is suggested unchanged, with no trailing space
        // added.
        if (cut == command.length()) return command;
        String head = command.substring(0, cut);
        int space = head.lastIndexOf(' ');
        // a one-of-these argument: what was typed before the dropped pipes was a value, so it goes too
        if (command.charAt(cut) == '|' && space >= 0) head = head.substring(0, space + 1);
        // A trailing space is kept or added so the player can type the next argument straight
        // away.
        return head.endsWith(" ") ? head : head + " ";
    }

    /** Split a line into text and commands, each command clickable. */
    static Component words(String text, TextColor body) {
        TextComponent.Builder out = Component.text();
        // COMMAND matches an alias, an optional lowercase word, then only <x>, [x] or a|b groups.
        // For example, "Run /gui open <page> now" matches "/gui open <page>", and " now" stays
        // prose.
        Matcher m = COMMAND.matcher(text);
        int at = 0;
        while (m.find()) {
            // Only the prose between commands is searched for quotes, so a quote inside a matched
            // command is never turned into an accent.
            out.append(quoted(text.substring(at, m.start()), body));
            out.append(command(m.group()));
            at = m.end();
        }
        // The rest after the last command, or the whole line when none matched. It may be empty.
        out.append(quoted(text.substring(at), body));
        return out.build();
    }

    /**
     * Text in the given colour, except what sits in 'single quotes', which goes
     * in the accent without the quotes.
     */
    private static Component quoted(String text, TextColor body) {
        TextComponent.Builder out = Component.text();
        // The opening quote must be followed by a character that is neither a space nor a quote.
        // So "''" and "' x'" stay plain text.
        Matcher m = QUOTED.matcher(text);
        int at = 0;
        while (m.find()) {
            out.append(Component.text(text.substring(at, m.start()), body));
            // Quoted text always takes the accent, whatever body colour was passed in.
            out.append(Component.text(m.group(1), style.accent));
            at = m.end();
        }
        out.append(Component.text(text.substring(at), body));
        return out.build();
    }
}
