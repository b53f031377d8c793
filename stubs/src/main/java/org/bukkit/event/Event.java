// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event;

/** Something that happened on the server, handed to the handlers of its {@link HandlerList}. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether the event may be fired off the server thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();
}
