package ai.resourcepack.ui;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * Plays the sound a page asks for, given as "id [volume] [pitch]".
 */
final class Sounds {

    /** The default click: sound id, volume, pitch. */
    static final String CLICK = "ui.button.click 0.25 1";

    /** A sound id, with an optional namespace. */
    private static final Pattern ID = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /** UI where the server has that category, MASTER otherwise. */
    private static final SoundCategory CATEGORY = category();

    private Sounds() {}

    /**
     * Plays the spec to the player. Nothing is played for {@code null}, "none" or an
     * id that is not valid; the volume is kept within 0-10 and the pitch within 0.5-2.
     */
    static void play(Player p, String spec) {
        if (p == null || spec == null) {
            return;
        }
        // Words past the third are ignored.
        String[] w = spec.trim().split("\\s+");
        // Lower-cased before matching, which is why the pattern has only lower-case letters.
        String id = w[0].toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.equals("none") || !ID.matcher(id).matches()) {
            return;
        }
        // Example: "ui.button.click 0.25 1" gives volume 0.25 and pitch 1; "x 20 0.1" gives 10 and
        // 0.5. Words that do not parse give 1.
        float volume = w.length > 1 ? number(w[1], 1, 0, 10) : 1;
        float pitch = w.length > 2 ? number(w[2], 1, 0.5f, 2) : 1;
        p.playSound(p, id, CATEGORY, volume, pitch);
    }

    private static float number(String s, float otherwise, float min, float max) {
        try {
            float v = Float.parseFloat(s);
            // "NaN" and "Infinity" parse as floats, so they are caught here and give the default.
            return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : otherwise;
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static SoundCategory category() {
        try {
            // Looked up by name, so a server without a UI category falls back to MASTER instead of
            // failing.
            return SoundCategory.valueOf("UI");
        } catch (IllegalArgumentException e) {
            return SoundCategory.MASTER;
        }
    }
}
