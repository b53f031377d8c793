// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit;

/** The movement keys a player's client holds down. */
public interface Input {

    boolean isForward();

    boolean isBackward();

    boolean isLeft();

    boolean isRight();

    boolean isJump();

    boolean isSprint();
}
