// Stand-in for Minecraft's server class net.minecraft.world.scores.Scoreboard; for running MC GUI off-server.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.Map;

/** A scoreboard: which objective each slot shows. */
public class Scoreboard {

    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);

    public synchronized void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displays.remove(slot);
        else displays.put(slot, objective);
    }

    /** The objective shown in the slot, or null. */
    public synchronized Objective getDisplayObjective(DisplaySlot slot) {
        return displays.get(slot);
    }
}
