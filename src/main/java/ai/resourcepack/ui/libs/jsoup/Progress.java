/*
 * Callback that reports completed and total counts, a percentage, and context supplied by the
 * caller.
 */
package ai.resourcepack.ui.libs.jsoup;

@FunctionalInterface
public interface Progress<ProgressContext> {
    void onProgress(int completed, int total, float percent, ProgressContext context);
}
