package ai.resourcepack.ui;

import ai.resourcepack.ui.libs.common.banner.StartupBanner;

import java.util.logging.Logger;

/**
 * Startup lines: they go to the banner once one collects them, and to the log
 * before that.
 */
public final class StartupNotes {

    /**
     * Volatile, so a banner set on one thread is seen by the threads that log.
     */
    private static volatile StartupBanner banner;

    private StartupNotes() {}

    /** The banner takes the lines from now. */
    static void collect(StartupBanner into) {
        // Passing null sends the lines to the log again.
        banner = into;
    }

    /**
     * Say a line that reports something going well: to the banner as {@code text},
     * or logged as {@code logged} when there is no banner.
     */
    public static void say(Logger log, String key, String text, String logged) {
        // Read once, so the null check and the call use the same banner even if it is swapped in
        // between.
        StartupBanner b = banner;
        if (b != null) {
            b.ok(key, text);
        } else {
            log.info(logged);
        }
    }

    /**
     * Say a line that reports a problem: to the banner as a warning, or logged as a
     * warning when there is no banner.
     */
    public static void warn(Logger log, String key, String text, String logged) {
        StartupBanner b = banner;
        if (b != null) {
            b.warn(key, text);
        } else {
            log.warning(logged);
        }
    }
}
