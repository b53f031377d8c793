package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.html.res.Picture;
import ai.resourcepack.ui.html.res.Pictures;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

/**
 * Player face pictures for image URIs naming a player by name or UUID.
 *
 * <p>Faces are looked up in the background; until one arrives, and when a lookup fails,
 * a stand-in face is shown.
 */
final class Heads {

    private static final java.util.regex.Pattern NAME = java.util.regex.Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile(
            "[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}");

    /** How long a found face is kept before it is looked up again. */
    private static final long KEEP_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /** How long a failed lookup shows the stand-in before it is tried again. */
    private static final long RETRY_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final String SKIN_HOST = "textures.minecraft.net";

    /** The face shown for anyone whose face is not known. */
    static final ai.resourcepack.ui.html.res.Picture STAND_IN =
            ai.resourcepack.ui.html.res.Pictures.of(standIn());

    private record Face(ai.resourcepack.ui.html.res.Picture picture, long until) {}

    private final MCGUIPlugin plugin;
    private final Runnable arrived;
    private final Map<String, Face> faces = new ConcurrentHashMap<>();
    private final Map<String, Boolean> asked = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    Heads(MCGUIPlugin plugin, Runnable arrived) {
        this.plugin = plugin;
        this.arrived = arrived;
    }

    /** The face for the player named after the URI's scheme, or the stand-in until it is
     *  known; an expired or missing face starts a new lookup. */
    ai.resourcepack.ui.html.res.Picture image(String uri) {
        // Takes what follows the first colon, minus a leading //. With no colon the whole string
        // is used.
        String who = uri.substring(uri.indexOf(':') + 1).replaceFirst("^//", "").trim();
        if (!NAME.matcher(who).matches() && !ID.matcher(who).matches()) {
            return STAND_IN;
        }
        // Lower-casing makes names differing only in case share one face and one lookup.
        String key = who.toLowerCase(Locale.ROOT);
        Face face = faces.get(key);
        // An expired face is still returned below while the new lookup runs.
        if (face == null || face.until < System.currentTimeMillis()) {
            fetch(key);
        }
        return face == null ? STAND_IN : face.picture;
    }

    private void fetch(String who) {
        // Only one lookup per key runs at a time; the flag is cleared once its result is stored.
        if (asked.putIfAbsent(who, true) != null || !plugin.isEnabled()) {
            return;
        }
        // An online player's profile is read from the server before asking elsewhere.
        Threads.global(plugin, () -> {
            // NAME allows at most 16 characters and ID at least 32, so a key matches only one of
            // them.
            Player online = ID.matcher(who).matches() ? Bukkit.getPlayer(uuid(who)) : Bukkit.getPlayerExact(who);
            if (online != null && !Threads.owns(online)) {
                // The player's profile is read on the thread that owns the player.
                Threads.on(plugin, online, () -> lookUp(who, online));
            } else {
                lookUp(who, online);
            }
        });
    }

    private void lookUp(String who, Player online) {
        PlayerProfile known = online == null ? null : Platform.profile(online);
        String name = online != null ? online.getName() : NAME.matcher(who).matches() ? who : null;
        // An id is passed only when there is neither an online player nor a valid name.
        UUID id = online == null && name == null ? uuid(who) : null;
        Threads.async(plugin, () -> {
            Picture picture = null;
            try {
                URL skin = known == null ? null : known.getTextures().getSkin();
                if (skin == null) {
                    // Completes the profile, which includes its skin, from the profile service.
                    PlayerProfile looked = Bukkit.createPlayerProfile(id, name)
                            .update().get(15, TimeUnit.SECONDS);
                    if (looked != null) {
                        skin = looked.getTextures().getSkin();
                    }
                }
                if (skin != null) {
                    picture = face(skin);
                }
            } catch (Exception e) {
                if (plugin.isEnabled() && plugin.debug()) {
                    plugin.getLogger().info("No face for " + who + ": " + e);
                }
            }
            long now = System.currentTimeMillis();
            faces.put(who, picture != null
                    ? new Face(picture, now + KEEP_MILLIS) : new Face(STAND_IN, now + RETRY_MILLIS));
            // The face is stored before the flag is cleared, so a call in between never sees
            // neither a face nor a running lookup and starts a second one.
            asked.remove(who);
            if (picture != null && plugin.isEnabled()) {
                // Tells the plugin on the global thread that a new face has arrived.
                Threads.global(plugin, arrived);
            }
        });
    }

    /** The front of the head with the front of the hat drawn over it. Skins are only
     *  fetched from the official texture host. */
    private Picture face(URL url) throws Exception {
        URI uri = url.toURI();
        if (!SKIN_HOST.equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        HttpResponse<byte[]> res = http.send(HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) {
            return null;
        }
        BufferedImage skin = ImageIO.read(Pictures.memory(res.body()));
        // At u of 1 a skin must be at least 64 by 32 to hold the head and hat rows.
        if (skin == null || skin.getWidth() < 64 || skin.getHeight() < 32) {
            return null;
        }
        // For a 128-wide skin u is 2: the face is 16 by 16, read from (16,16), with the hat from
        // (80,16).
        int u = skin.getWidth() / 64; // pixels per skin texel
        BufferedImage out = new BufferedImage(8 * u, 8 * u, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(skin.getSubimage(8 * u, 8 * u, 8 * u, 8 * u), 0, 0, null);
        // The hat is drawn second into an ARGB image, so its transparent pixels let the face show
        // through.
        g.drawImage(skin.getSubimage(40 * u, 8 * u, 8 * u, 8 * u), 0, 0, null);
        g.dispose();
        return Pictures.of(out);
    }

    private static UUID uuid(String s) {
        String hex = s.replace("-", "");
        // The 32 hex digits are split into two halves of 16; they are parsed as unsigned because
        // the top bit may be set.
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                Long.parseUnsignedLong(hex.substring(16), 16));
    }

    /** An eight-by-eight face drawn from the grid below. */
    private static BufferedImage standIn() {
        String[] art = {
                "HHHHHHHH",
                "HHHHHHHH",
                "HSSSSSSH",
                "SSSSSSSS",
                "SEWSSWES",
                "SSSSSSSS",
                "SSSMMSSS",
                "SSSSSSSS",
        };
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                img.setRGB(x, y, switch (art[y].charAt(x)) {
                    case 'H' -> 0xFF4A4A50; // hair
                    case 'E' -> 0xFF2A2A30; // eye
                    case 'W' -> 0xFFE8E8E8; // the white
                    case 'M' -> 0xFF6E6E74;
                    default -> 0xFF9A9AA0;  // skin
                });
            }
        }
        return img;
    }
}
