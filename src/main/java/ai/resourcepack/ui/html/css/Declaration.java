package ai.resourcepack.ui.html.css;

/** One property declaration: the name, the value without {@code !important}, and that flag. */
public record Declaration(String property, String value, boolean important) {
}
