/*
 * Checks that Threads.server passes tasks to the given executor while the plugin is enabled, and
 * throws IllegalStateException once it is disabled, as Threads.global does. Each plugin is a
 * dynamic proxy that answers only isEnabled and getName, so any other call would throw
 * UnsupportedOperationException. Runnable::run runs a task at once on the calling thread, so the
 * flag is set before the assertion.
 */
package ai.resourcepack.ui.framework.platform;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class ThreadsTest {

    /** A plugin that answers only whether it is enabled, and its name. */
    private static Plugin plugin(boolean enabled) {
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isEnabled" -> enabled;
                    case "getName" -> "Test";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void runsOnTheServerThreadUntilThePluginIsDisabled() {
        boolean[] ran = {false};
        Threads.server(plugin(true), Runnable::run).execute(() -> ran[0] = true);
        assertTrue(ran[0]);

        Plugin disabled = plugin(false);
        Executor server = Threads.server(disabled, Runnable::run);
        assertThrows(IllegalStateException.class, () -> server.execute(() -> {}));
        assertThrows(IllegalStateException.class, () -> Threads.global(disabled, () -> {}));
    }
}
