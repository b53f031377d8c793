// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
