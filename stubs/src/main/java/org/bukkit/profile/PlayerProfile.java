// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.profile;

import java.util.concurrent.CompletableFuture;

/** A player's identity and textures. */
public interface PlayerProfile {

    PlayerTextures getTextures();

    /** Completes the profile from the profile service. */
    CompletableFuture<PlayerProfile> update();
}
