// Stand-in for Minecraft's GrassColor: the default grass tint (no colour map is loaded).
package net.minecraft.world.level;

public final class GrassColor {
    public static int m_276205_() {
        return 0x91BD59;
    }
}
