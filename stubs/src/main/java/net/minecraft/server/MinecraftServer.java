// Stand-in for Minecraft's server class net.minecraft.server.MinecraftServer (as CraftBukkit patches it); for running MC GUI off-server.
package net.minecraft.server;

/** The game server; CraftBukkit keeps its tick counter here. */
public class MinecraftServer {

    /** The ticks the server thread has run; the stand-in's scheduler counts them. */
    public static volatile int currentTick;
}
