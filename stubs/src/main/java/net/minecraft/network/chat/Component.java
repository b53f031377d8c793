// Stand-in for Minecraft's server class net.minecraft.network.chat.Component; for running MC GUI off-server.
package net.minecraft.network.chat;

/** Text shown to a player. */
public interface Component {

    String getString();

    static Component empty() {
        return literal("");
    }

    static Component literal(String text) {
        // Plain text only; Minecraft returns a styleable MutableComponent.
        return () -> text;
    }
}
