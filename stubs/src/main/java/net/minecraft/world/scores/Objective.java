// Stand-in for Minecraft's server class net.minecraft.world.scores.Objective; for running MC GUI off-server.
package net.minecraft.world.scores;

/** A scoreboard objective, by its name. */
public class Objective {

    private final String name;

    public Objective(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
