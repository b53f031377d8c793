package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.api.Key;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Names for {@link Key} presses as pages read them, and their browser equivalents.
 */
final class Keys {

    private Keys() {}

    /** The name a page's markup uses for the key; hotbar keys are their slot number. */
    static String name(Key key) {
        return switch (key) {
            case UP -> "w";
            case DOWN -> "s";
            case LEFT -> "a";
            case RIGHT -> "d";
            case JUMP -> "space";
            case SPRINT -> "sprint";
            case SWAP_HANDS -> "f";
            case DROP -> "q";
            // Hotbar slots are numbered from one: slot 0 is named "1".
            default -> String.valueOf(key.slot() + 1);
        };
    }

    /** The {@code KeyboardEvent.key} a browser reports for the same press. */
    static String jsKey(Key key) {
        return switch (key) {
            case JUMP -> " ";
            case SPRINT -> "Control";
            default -> name(key);
        };
    }

    /** The {@code KeyboardEvent.code} for the same press, for a page that reads the
     *  physical key rather than what it prints. */
    static String jsCode(Key key) {
        return switch (key) {
            case JUMP -> "Space";
            case SPRINT -> "ControlLeft";
            default -> {
                String n = name(key);
                // A hotbar name becomes "Digit1" and a letter becomes "KeyW".
                yield Character.isDigit(n.charAt(0)) ? "Digit" + n : "Key" + n.toUpperCase(Locale.ROOT);
            }
        };
    }

    /**
     * The key names in a space- or comma-separated attribute, with aliases such as
     * {@code up}, {@code jump} or {@code ctrl} mapped to the names {@link #name} uses.
     * Anything else is returned as it was written.
     */
    static Set<String> names(String attr) {
        // Sorted, and a name given twice or via two aliases appears once.
        Set<String> out = new TreeSet<>();
        // Runs of spaces and commas split the names. A leading separator yields an empty first
        // token, which is skipped.
        for (String k : attr.toLowerCase(Locale.ROOT).split("[ ,]+")) {
            if (k.isEmpty()) continue;
            out.add(switch (k) {
                case "up" -> "w";
                case "down" -> "s";
                case "left" -> "a";
                case "right" -> "d";
                case "jump", " " -> "space";
                case "ctrl", "control" -> "sprint";
                case "swap", "offhand" -> "f";
                case "drop" -> "q";
                default -> k;
            });
        }
        return out;
    }
}
