package ai.resourcepack.ui.html;

/**
 * Thrown when a render is given up before it finishes.
 */
public final class RenderAbandoned extends RuntimeException {

    /**
     * Unchecked, so it can pass through rendering code without being declared.
     */
    public RenderAbandoned(String message) { super(message); }
}
