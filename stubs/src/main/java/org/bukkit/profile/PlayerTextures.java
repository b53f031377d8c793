// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.profile;

import java.net.URL;

/** The textures of a player's profile. */
public interface PlayerTextures {

    /** The skin's address, or null when the profile has none. */
    URL getSkin();
}
