package ai.resourcepack.ui.framework.net;

import java.lang.reflect.Method;

/**
 * Tells whether a pipeline handler is ViaVersion's and, if it is, whether it translates this
 * player's packets. ViaVersion may be absent, so every access to it here is reflective and
 * allowed to fail.
 */
final class ViaVersionState {

    /** The interface ViaVersion's channel handlers implement. */
    private static final String CHANNEL_HANDLER = "com.viaversion.viaversion.api.platform.ViaChannelHandler";

    enum Stand {
        /** Not a ViaVersion handler. */
        NOT_VIA,
        /** A Via that answers that it leaves this player's packets alone. */
        PASSES,
        /** A Via that answers that it is rewriting them. */
        TRANSLATES,
        /** A Via whose state cannot be read. */
        UNKNOWN
    }

    /** Marks a method that is not there. */
    private static final Object ABSENT = new Object();

    // Looked up once per class, since pipelines are walked often.
    private static final ClassValue<Object> CONNECTION = new ClassValue<>() {
        // The result is cached per class: the Method, or ABSENT.
        @Override protected Object computeValue(Class<?> k) { return connectionOf(k); }
    };
    private static final ClassValue<Object> TRANSFORMS = new ClassValue<>() {
        @Override protected Object computeValue(Class<?> k) { return transformsOf(k); }
    };

    private ViaVersionState() {}

    /**
     * NOT_VIA is not a pass. check() refuses such a handler unless it is known for another reason.
     */
    static Stand stand(Object handler) {
        Object connection = CONNECTION.get(handler.getClass());
        if (connection == ABSENT) return Stand.NOT_VIA;
        try {
            Object user = ((Method) connection).invoke(handler);
            // No user yet: its state cannot be read.
            if (user == null) return Stand.UNKNOWN;
            Object transforms = TRANSFORMS.get(user.getClass());
            if (transforms == ABSENT) return Stand.UNKNOWN;
            // A null answer fails to unbox. The exception is caught below and gives UNKNOWN.
            return (Boolean) ((Method) transforms).invoke(user)
                ? Stand.TRANSLATES : Stand.PASSES;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Stand.UNKNOWN;
        }
    }

    private static Object connectionOf(Class<?> k) {
        // Only classes implementing Via's channel handler interface are asked for their connection.
        if (!implementsChannelHandler(k)) return ABSENT;
        try {
            return k.getMethod("connection");
        } catch (NoSuchMethodException e) {
            return ABSENT;
        }
    }

    private static Object transformsOf(Class<?> user) {
        try {
            return user.getMethod("shouldTransformPacket");
        } catch (NoSuchMethodException e) {
            return ABSENT;
        }
    }

    /**
     * The search covers superclasses and, recursively, the interfaces they extend.
     */
    private static boolean implementsChannelHandler(Class<?> k) {
        for (Class<?> c = k; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces())
                if (i.getName().equals(CHANNEL_HANDLER) || implementsChannelHandler(i)) return true;
        }
        return false;
    }
}
