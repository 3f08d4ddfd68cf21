// Stand-in for Minecraft's QuartPos: conversions between block, quart (4-block) and section coordinates.
package net.minecraft.core;

public final class QuartPos {
    public static int m_175400_(int block) {
        return block >> 2;
    }

    public static int m_175402_(int quart) {
        return quart << 2;
    }

    public static int m_175404_(int section) {
        return section << 2;
    }

    public static int m_175406_(int quart) {
        return quart >> 2;
    }
}
