/*
 * Lets sibling plugins ask each other whether a resource pack UUID belongs to one of them, through
 * the Bukkit services manager. register() publishes a plugin's predicate under the raw Predicate
 * service type. fromSibling() asks the providers registered by other plugins whose class lies
 * under ai.resourcepack., and answers true on the first claim.
 */
package ai.resourcepack.ui.libs.common.shader;

import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

public final class SiblingPacks {

    private SiblingPacks() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void register(Plugin plugin, Predicate<UUID> mine) {
        // The raw Class cast is needed because Predicate.class cannot name Predicate<UUID>.
        Bukkit.getServicesManager().register((Class) Predicate.class, mine, plugin, ServicePriority.Normal);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean fromSibling(Plugin self, UUID pack) {
        if (pack == null) return false;
        for (RegisteredServiceProvider<Predicate> r : Bukkit.getServicesManager().getRegistrations(Predicate.class)) {
            if (r.getPlugin() == self) continue;
            Object provider = r.getProvider();
            // Predicates from unrelated plugins are skipped by class name, and a provider that
            // throws counts as not claiming the pack.
            if (!provider.getClass().getName().startsWith("ai.resourcepack.")) continue;
            try {
                if (((Predicate) provider).test(pack)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }
}
