// Stand-in for Minecraft's FoliageColor: the default foliage tint.
package net.minecraft.world.level;

public final class FoliageColor {
    public static int m_46113_() {
        return 0x48B518;
    }
}
