// Stand-in for Minecraft's server class net.minecraft.core.Holder; for running MC GUI off-server.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {

    T value();

    /** A value held directly. */
    record Direct<T>(T value) implements Holder<T> {
    }
}
