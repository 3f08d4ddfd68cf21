// Stand-in for Minecraft's Options: the client settings the mod reads.
package net.minecraft.client;

public class Options {
    public boolean f_92062_;
    /** Host side: the render distance in chunks (game default 12). */
    public int renderDistance = 12;

    public int m_193772_() {
        return renderDistance;
    }
}
