package ai.resourcepack.ui.framework.api;

/** The mouse button that clicked a wall or a view. */
public enum Click {
    LEFT,
    RIGHT
}
