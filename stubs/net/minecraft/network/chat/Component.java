// Stand-in for Minecraft's Component: chat text (literal text only).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** Host side (official name): the plain text. */
    String getString();
}
