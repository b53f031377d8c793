/*
 * Reads the plugin's configuration once into final fields, giving every key a default and clamping
 * a few numeric ones into range. Because the constructor is private, load is the only way to get
 * an instance, and a changed file takes effect only through a new load.
 */
package ai.resourcepack.ui.framework;

import ai.resourcepack.ui.framework.api.HudParts;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public final class Settings {
    /* How the pack is supplied: we upload it, we host it, something else hosts it, or it is off. */
    public enum PackMode {
        UPLOAD,
        SERVE,
        EXTERNAL,
        OFF
    }

    public final PackMode packMode;
    public final String packBind;
    public final int packPort;
    public final String packPublicUrl;
    public final boolean packRequired;
    public final String packPrompt;
    public final boolean mergeShaders;
    public final int bytesPerSecond;
    public final double viewDistance;
    public final double reach;
    public final boolean sharedCompression;
    public final boolean dither;
    public final int defaultFov;
    public final double pointerSpeed;
    public final boolean clientPointer;
    public final int hoverLayers;
    public final boolean debugPointer;
    public final String shadersNotice;
    public final HudParts hideHud;
    public final int mapIdBase;
    public final int cpuThreads;

    private Settings(FileConfiguration c) {
        // The mode text is upper-cased with the root locale before the lookup, so "serve" becomes
        // SERVE. A value that matches no constant makes valueOf throw IllegalArgumentException,
        // and the whole load fails.
        packMode = PackMode.valueOf(c.getString("resource-pack.mode", "upload").toUpperCase(Locale.ROOT));
        packBind = c.getString("resource-pack.bind", "0.0.0.0");
        packPort = c.getInt("resource-pack.port", 25602);
        packPublicUrl = c.getString("resource-pack.public-url", "");
        packRequired = c.getBoolean("resource-pack.required", false);
        packPrompt = c.getString("resource-pack.prompt", "This server's screens need a small resource pack for full colour.");
        mergeShaders = c.getBoolean("resource-pack.merge-shaders", true);
        // The rate has a floor of 65536 bytes per second. A configured 1000 reads as 65536, while
        // the default of 8000000 passes through unchanged.
        bytesPerSecond = Math.max(65536, c.getInt("screens.max-bytes-per-second-per-player", 8000000));
        viewDistance = c.getDouble("screens.view-distance", 48.0);
        reach = c.getDouble("screens.reach", 8.0);
        sharedCompression = c.getBoolean("screens.shared-compression", true);
        dither = c.getBoolean("screens.dither", true);
        defaultFov = c.getInt("views.default-fov", 70);
        // Pointer speed has a floor of 0.05, so a zero or negative setting reads as 0.05 rather
        // than stopping the pointer or reversing it.
        pointerSpeed = Math.max(0.05, c.getDouble("views.pointer-speed", 1.0));
        clientPointer = c.getBoolean("views.client-pointer", true);
        // Hover layers are clamped to 0..512: -3 reads as 0 and 1000 reads as 512.
        hoverLayers = Math.max(0, Math.min(512, c.getInt("views.hover-layers", 0)));
        debugPointer = c.getBoolean("views.debug-pointer", false);
        shadersNotice = c.getString("views.shaders-notice",
                "This menu can't be shown while shaders are on. Turn them off (Iris: press K; OptiFine: Video Settings, Shaders, OFF), then open it again.");
        // Each of the three HUD parts is hidden by default unless its key is set to false.
        hideHud = new HudParts(
                c.getBoolean("views.hide-hud.scoreboard", true),
                c.getBoolean("views.hide-hud.boss-bars", true),
                c.getBoolean("views.hide-hud.action-bar", true));
        mapIdBase = c.getInt("map-id-base", 2_000_000_000);
        // A negative thread count reads as 0, the same value as the default.
        cpuThreads = Math.max(0, c.getInt("cpu-threads", 0));
    }

    public static Settings load(FileConfiguration c) {
        return new Settings(c);
    }
}
