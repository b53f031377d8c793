package ai.resourcepack.ui.framework.net;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflective lookups of server classes, fields, methods and constructors.
 *
 * <p>{@link Names} carries the name mapping. When {@link Names#translated} is on, each
 * member name is translated per declaring class and searched through all supertypes;
 * otherwise the public {@code get*} lookups run first, then the declared members up the
 * superclass chain.
 */
public final class Reflect {

    private Reflect() {}

    /** Resolves a class name through {@link Names}. */
    public static Class<?> cls(String mojangName) throws ClassNotFoundException {
        return Names.cls(mojangName);
    }

    /**
     * The field with the given name, searched on the owner and its supertypes and made
     * accessible when it is not public.
     */
    public static Field field(Class<?> owner, String field) throws NoSuchFieldException {
        // Public lookup runs first because getField also finds public fields inherited from
        // interfaces. The declared walk below follows only the superclass chain, never interfaces.
        if (!Names.translated()) {
            try {
                return owner.getField(field);
            } catch (NoSuchFieldException notPublic) {
                for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                    try {
                        return open(c.getDeclaredField(field));
                    } catch (NoSuchFieldException next) {
                        // walk up until something declares it
                    }
                }
                // Throws the public lookup's exception, so the message names the owner even when a
                // superclass was also searched.
                throw notPublic;
            }
        }
        // The name is translated separately for each rung, since each declaring class carries its
        // own mapping. Breadth-first order means the owner's superclass is searched before the
        // owner's interfaces.
        for (Class<?> c : above(owner)) {
            try {
                return open(c.getDeclaredField(Names.field(c, field)));
            } catch (NoSuchFieldException ignored) {
                // not here, try the next rung
            }
        }
        throw new NoSuchFieldException(owner.getName() + "." + field);
    }

    /** The method with the given name and parameters. See {@link #field} for the lookup order. */
    public static Method method(Class<?> owner, String method, Class<?>... params)
            throws NoSuchMethodException {
        if (!Names.translated()) {
            try {
                return owner.getMethod(method, params);
            } catch (NoSuchMethodException notPublic) {
                for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                    try {
                        return open(c.getDeclaredMethod(method, params));
                    } catch (NoSuchMethodException next) {
                        // walk up until something declares it
                    }
                }
                throw notPublic;
            }
        }
        for (Class<?> c : above(owner)) {
            try {
                // Only the name is translated; the parameter types are matched as given on every
                // rung.
                return open(c.getDeclaredMethod(Names.method(c, method, params), params));
            } catch (NoSuchMethodException ignored) {
                // not here, try the next rung
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + method
                + Arrays.toString(params));
    }

    /**
     * A handle on the constructor of the given type. When the lookup has no access, the
     * declared constructor is opened and unreflected instead.
     */
    public static MethodHandle constructor(MethodHandles.Lookup lookup, Class<?> owner,
                                           MethodType type)
            throws NoSuchMethodException, IllegalAccessException {
        try {
            // A NoSuchMethodException from this call propagates unchanged. Only a failed access
            // check falls through to the reflective path.
            return lookup.findConstructor(owner, type);
        } catch (IllegalAccessException inaccessible) {
            // Only the parameter types of the MethodType are used here; its return type is not
            // consulted.
            Constructor<?> c = open(owner.getDeclaredConstructor(type.parameterArray()));
            // The constructor was made accessible above, so unreflecting it skips the lookup's own
            // access check.
            return lookup.unreflectConstructor(c);
        }
    }

    /**
     * The class and all of its superclasses and interfaces, breadth first, each once, so
     * a member declared on a base type is still reachable from the subclass.
     */
    private static Set<Class<?>> above(Class<?> owner) {
        Set<Class<?>> out = new LinkedHashSet<>();
        Deque<Class<?>> todo = new ArrayDeque<>();
        todo.add(owner);
        while (!todo.isEmpty()) {
            Class<?> c = todo.poll();
            // Skips a type already collected, so an interface reachable along several paths is
            // searched once.
            if (!out.add(c)) continue;
            // Interfaces and Object have no superclass, so the chain ends at null.
            if (c.getSuperclass() != null) todo.add(c.getSuperclass());
            for (Class<?> i : c.getInterfaces()) todo.add(i);
        }
        return out;
    }

    /** Turns off Java access checks on the member. */
    private static <T extends AccessibleObject> T open(T member) {
        // For members in a module that does not open the package, this throws instead of
        // returning.
        member.setAccessible(true);
        return member;
    }
}
