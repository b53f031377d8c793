package ai.resourcepack.ui.libs.common.quick;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A {@link Player} standing in for a player who is not online, carrying only an identity.
 *
 * <p>It answers its UUID and name, says it is offline and has no permissions, takes operator
 * status from the {@link OfflinePlayer}, delegates any other {@link OfflinePlayer} method to it, and
 * returns null or zero for everything else.
 */
public interface StandIn {

    /** The offline player this stand-in is backed by. */
    OfflinePlayer offline();

    /**
     * The player to format placeholders for: the backing offline player for a stand-in, the player
     * itself otherwise.
     */
    static OfflinePlayer forPlaceholders(Player viewer) {
        return viewer instanceof StandIn standIn ? standIn.offline() : viewer;
    }

    /** A stand-in with the given identity. */
    static Player of(UUID id, String name) {
        // Looked up once when the StandIn is made, and every delegated call goes to this same
        // object.
        final OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        return (Player) Proxy.newProxyInstance(
                StandIn.class.getClassLoader(),
                new Class<?>[]{Player.class, StandIn.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "offline":
                            return offline;
                        case "getUniqueId":
                            return id;
                        case "getName", "getDisplayName", "getPlayerListName":
                            // Overloads with a non-String return type get null.
                            return method.getReturnType() == String.class ? name : null;
                        // getPlayer returns null, since its return type is not boolean.
                        case "isOnline", "hasPermission", "isPermissionSet", "getPlayer":
                            // never online and never permitted
                            return method.getReturnType() == boolean.class ? false : null;
                        case "isOp":
                            return offline.isOp();
                        case "getServer":
                            return Bukkit.getServer();
                        case "equals":
                            // Equal only to itself, while hashCode follows the UUID. Two instances
                            // for one id are unequal but hash alike.
                            return proxy == args[0];
                        case "hashCode":
                            return id.hashCode();
                        case "toString":
                            return "StandIn{" + name + "}";
                        default:
                            // OfflinePlayer methods go to the offline player; the rest answer nothing.
                            final Method offlineMethod = offlineMethod(method);
                            if (offlineMethod != null) {
                                try {
                                    return offlineMethod.invoke(offline, args);
                                } catch (ReflectiveOperationException | RuntimeException e) {
                                    // A failing delegate answers with the neutral value instead of
                                    // throwing into the caller.
                                    return nothing(method.getReturnType());
                                }
                            }
                            return nothing(method.getReturnType());
                    }
                });
    }

    private static Method offlineMethod(Method called) {
        try {
            // Matched by name and exact parameter types, so only methods OfflinePlayer declares or
            // inherits are delegated.
            return OfflinePlayer.class.getMethod(called.getName(), called.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object nothing(Class<?> returnType) {
        // Reference types and void get null. Primitives need a boxed zero, since a proxy returning
        // null for a primitive return throws NullPointerException.
        if (!returnType.isPrimitive() || returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == char.class) {
            return '\0';
        }
        if (returnType == long.class) {
            return 0L;
        }
        if (returnType == float.class) {
            return 0f;
        }
        if (returnType == double.class) {
            return 0d;
        }
        if (returnType == byte.class) {
            return (byte) 0;
        }
        if (returnType == short.class) {
            return (short) 0;
        }
        // int is the only primitive left at this point.
        return 0;
    }
}
