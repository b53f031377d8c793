package ai.resourcepack.ui.framework.api;

/** Why a view closed. */
public enum CloseReason {
    /** Closed by its content, its player or the engine while the server runs on. */
    CLOSED,
    /** The engine is shutting down. */
    SHUTDOWN
}
