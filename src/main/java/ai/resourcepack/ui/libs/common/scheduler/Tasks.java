/*
 * Gives plugins one set of scheduling calls that route to Folia's region, entity and async
 * schedulers when those exist, and to the Bukkit scheduler otherwise. The choice is made once,
 * when the nested Folia helper is built into FOLIA at class init; every public method then
 * branches on whether that field is null. On Folia, each call goes through reflectively resolved
 * methods and wraps the returned task object in a Handle whose cancel invokes that task's own
 * cancel. Off Folia, entity-bound calls ignore the entity and fall through to the main-thread
 * methods.
 */
package ai.resourcepack.ui.libs.common.scheduler;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One scheduling surface that works on both Paper and Folia.
 *
 * <p>The Folia branch speaks to {@code io.papermc.paper.threadedregions.scheduler} through
 * reflection rather than importing it, so this class still loads on a plain Paper server.
 * The reflective methods are resolved once at class init.
 */
public final class Tasks {

    /** Something that can be cancelled; what every scheduling call hands back. */
    public interface Handle {

        /**
         * No-op handle, returned when a Folia scheduler call hands back null, so callers can call
         * cancel without a null check.
         */
        Handle NONE = () -> {};

        void cancel();
    }

    private Tasks() {}

    /**
     * Null when the Folia marker class is absent. If that class is present but a scheduler method
     * cannot be resolved, find throws and initialisation of Tasks fails, so no call here ever sees
     * a half-built helper.
     */
    private static final Folia FOLIA = Folia.find();

    public static boolean folia() {
        return FOLIA != null;
    }

    /** True when the calling thread may touch this entity directly. Off Folia, true on the primary thread. */
    public static boolean owns(Entity entity) {
        // On Folia this asks Bukkit.isOwnedByCurrentRegion reflectively; otherwise every entity
        // counts as owned by the primary thread.
        return FOLIA != null ? FOLIA.owns(entity) : Bukkit.isPrimaryThread();
    }

    /** True when the calling thread may touch the world globally. Off Folia, true on the primary thread. */
    public static boolean global() {
        return FOLIA != null ? FOLIA.isGlobal() : Bukkit.isPrimaryThread();
    }

    // === the sync thread ===================================================

    public static Handle global(Plugin plugin, Runnable task) {
        return globalLater(plugin, task, 0L);
    }

    public static Handle globalLater(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA != null) {
            return FOLIA.globalLater(plugin, task, delayTicks);
        }
        // A delay of zero or less takes runTask, which Bukkit runs on the next tick; the Folia
        // branch gets the same effect by raising the delay to 1.
        BukkitTask t = delayTicks <= 0
                ? Bukkit.getScheduler().runTask(plugin, task)
                : Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        // The method reference binds this BukkitTask, so cancelling the Handle cancels exactly the
        // task scheduled here.
        return t::cancel;
    }

    public static Handle globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) {
            return FOLIA.globalTimer(plugin, task, delayTicks, periodTicks);
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    // === an entity's own region ============================================

    /**
     * Run on the owning thread. On Folia this schedules onto the entity's own scheduler;
     * elsewhere it runs on the main thread.
     */
    public static Handle on(Plugin plugin, Entity entity, Runnable task) {
        return onLater(plugin, entity, task, 0L);
    }

    /** Run now when the caller already owns the entity, else schedule onto it. */
    public static void now(Plugin plugin, Entity entity, Runnable task) {
        if (owns(entity)) {
            // Runs inline and synchronously, so the task has finished before now returns. The
            // scheduled branch's Handle is dropped, so neither path can be cancelled from here.
            task.run();
        } else {
            on(plugin, entity, task);
        }
    }

    public static Handle onLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        if (FOLIA != null) {
            return FOLIA.entityLater(plugin, entity, task, delayTicks);
        }
        // Off Folia the entity plays no part: the task runs on the primary thread with the same
        // delay rules as globalLater.
        return globalLater(plugin, task, delayTicks);
    }

    public static Handle onTimer(Plugin plugin, Entity entity, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) {
            return FOLIA.entityTimer(plugin, entity, task, delayTicks, periodTicks);
        }
        return globalTimer(plugin, task, delayTicks, periodTicks);
    }

    // === off the server thread =============================================

    public static Handle async(Plugin plugin, Runnable task) {
        if (FOLIA != null) {
            return FOLIA.asyncNow(plugin, task);
        }
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    public static Handle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA != null) {
            return FOLIA.asyncTimer(plugin, task, delayTicks, periodTicks);
        }
        // Bukkit's async timer takes ticks directly, so this branch needs no millisecond
        // conversion.
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }

    // === the Folia side ====================================================

    private static final class Folia {

        /**
         * These scheduler instances are fetched once from Bukkit. The entity scheduler is not
         * cached, because it is fetched per entity on each call.
         */
        private final Object globalScheduler;
        private final Object asyncScheduler;

        private final Method globalRunDelayed;
        private final Method globalRunAtFixedRate;
        private final Method getEntityScheduler;
        private final Method entityRunDelayed;
        private final Method entityRunAtFixedRate;
        private final Method asyncRunNow;
        private final Method asyncRunAtFixedRate;
        private final Method cancel;
        private final Method ownsEntity;
        private final Method isGlobal;

        /**
         * Resolves every method up front, so a missing one throws here as NoSuchMethodException or
         * ClassNotFoundException instead of at first use; find turns that into an
         * IllegalStateException.
         */
        private Folia() throws ReflectiveOperationException {
            globalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);

            Class<?> global = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            Class<?> entity = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
            Class<?> async = Class.forName("io.papermc.paper.threadedregions.scheduler.AsyncScheduler");
            Class<?> task = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");

            globalRunDelayed = global.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            globalRunAtFixedRate = global.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);

            getEntityScheduler = Entity.class.getMethod("getScheduler");
            entityRunDelayed = entity.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
            entityRunAtFixedRate = entity.getMethod("runAtFixedRate",
                    Plugin.class, Consumer.class, Runnable.class, long.class, long.class);

            asyncRunNow = async.getMethod("runNow", Plugin.class, Consumer.class);
            asyncRunAtFixedRate = async.getMethod("runAtFixedRate",
                    Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);

            cancel = task.getMethod("cancel");

            ownsEntity = Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
            isGlobal = Bukkit.class.getMethod("isGlobalTickThread");
        }

        static Folia find() {
            try {
                // The presence of this class is taken as the sign of a Folia server; a
                // ClassNotFoundException means a server without it, and find yields null.
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            } catch (ClassNotFoundException absent) {
                return null;
            }
            try {
                return new Folia();
            } catch (ReflectiveOperationException e) {
                // A Folia server missing its schedulers fails loudly rather than falling back.
                throw new IllegalStateException("A Folia server without the schedulers it should have", e);
            }
        }

        boolean owns(Entity entity) {
            // A null target invokes the static Bukkit method; the boxed Boolean result is unboxed
            // by the cast.
            return (boolean) call(ownsEntity, null, entity);
        }

        boolean isGlobal() {
            return (boolean) call(isGlobal, null);
        }

        Handle globalLater(Plugin plugin, Runnable task, long delay) {
            // The delay is raised to at least one tick, so a delay of 0 or below becomes 1; for
            // example, global(plugin, task) runs one tick later.
            return handle(call(globalRunDelayed, globalScheduler, plugin, consumer(task), Math.max(1, delay)));
        }

        Handle globalTimer(Plugin plugin, Runnable task, long delay, long period) {
            return handle(call(globalRunAtFixedRate, globalScheduler, plugin,
                    consumer(task), Math.max(1, delay), Math.max(1, period)));
        }

        Handle entityLater(Plugin plugin, Entity entity, Runnable task, long delay) {
            // Invokes entity.getScheduler() with the entity as target and no arguments; each call
            // fetches the scheduler afresh.
            Object scheduler = call(getEntityScheduler, entity);
            // The null fills the Runnable parameter between the consumer and the delay, so no
            // extra callback is supplied for when the entity's scheduler retires the task.
            return handle(call(entityRunDelayed, scheduler, plugin, consumer(task), null, Math.max(1, delay)));
        }

        Handle entityTimer(Plugin plugin, Entity entity, Runnable task, long delay, long period) {
            Object scheduler = call(getEntityScheduler, entity);
            return handle(call(entityRunAtFixedRate, scheduler, plugin,
                    consumer(task), null, Math.max(1, delay), Math.max(1, period)));
        }

        Handle asyncNow(Plugin plugin, Runnable task) {
            return handle(call(asyncRunNow, asyncScheduler, plugin, consumer(task)));
        }

        /**
         * For example, delayTicks 20 and periodTicks 5 become 1000 ms and 250 ms. A delay of 0
         * gives 0 ms, which Math.max raises to 1 ms.
         */
        Handle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
            // The async scheduler speaks in time, not ticks; convert at one tick per 50ms.
            return handle(call(asyncRunAtFixedRate, asyncScheduler, plugin,
                    consumer(task), Math.max(1, delayTicks * 50), Math.max(1, periodTicks * 50),
                    TimeUnit.MILLISECONDS));
        }

        /** A task that ignores the scheduled-task handle it is given. */
        private static Consumer<Object> consumer(Runnable task) {
            // Folia passes its scheduled-task object to the consumer on each run. It is dropped
            // here, so the task cannot cancel itself through this parameter.
            return scheduled -> task.run();
        }

        private Handle handle(Object task) {
            // The returned lambda captures the scheduler's task object and cancels it reflectively
            // each time it is called.
            return task == null ? Handle.NONE : () -> call(cancel, task);
        }

        private static Object call(Method method, Object target, Object... args) {
            try {
                return method.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                // An InvocationTargetException carries what the invoked method threw as its cause.
                // Other reflective failures may have no cause, so the exception itself is used.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                // Unchecked exceptions and errors are rethrown unchanged, so callers see the
                // scheduler's own failure; only checked causes get wrapped.
                if (cause instanceof RuntimeException r) {
                    throw r;
                }
                if (cause instanceof Error err) {
                    throw err;
                }
                throw new IllegalStateException(cause);
            }
        }
    }
}
