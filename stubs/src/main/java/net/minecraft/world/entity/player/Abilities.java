// Stand-in for Minecraft's server class net.minecraft.world.entity.player.Abilities; for running MC GUI off-server.
package net.minecraft.world.entity.player;

/** What a player may do, and how fast they move. */
public class Abilities {

    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    private float flyingSpeed = 0.05f;
    private float walkingSpeed = 0.1f;

    public void setFlyingSpeed(float flyingSpeed) {
        this.flyingSpeed = flyingSpeed;
    }

    public float getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(float walkingSpeed) {
        this.walkingSpeed = walkingSpeed;
    }
}
