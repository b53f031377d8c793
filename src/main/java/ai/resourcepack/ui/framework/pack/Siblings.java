package ai.resourcepack.ui.framework.pack;

import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;

/** A service through which plugins of this framework ask each other whether a pack id is theirs. */
public final class Siblings implements Predicate<UUID> {

    private Siblings() {}

    @Override
    public boolean test(UUID pack) {
        return ResourcePack.PACK_ID.equals(pack);
    }

    public static void register(Plugin plugin) {
        // Registered under the JDK's Predicate, so other plugins of this framework can call it
        // whatever class loader they use. Any plugin's Predicate shows up too, hence the filtering
        // below.
        Bukkit.getServicesManager().register(Predicate.class, new Siblings(), plugin, ServicePriority.Normal);
    }

    /** Whether another plugin of this framework owns this pack id. */
    public static boolean fromSibling(Plugin self, UUID pack) {
        if (pack == null) return false;
        for (RegisteredServiceProvider<Predicate> r
                : Bukkit.getServicesManager().getRegistrations(Predicate.class)) {
            Object provider = r.getProvider();
            /* Only providers of other plugins, and only those from this framework's package. */
            if (r.getPlugin() == self || !provider.getClass().getName().startsWith("ai.resourcepack.")) continue;
            try {
                if (((Predicate) provider).test(pack)) return true;
            } catch (RuntimeException ignored) {}
        }
        return false;
    }
}
