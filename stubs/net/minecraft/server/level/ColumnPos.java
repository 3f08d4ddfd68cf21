// Stand-in for Minecraft's ColumnPos: unpacks a column's x and z from a long.
package net.minecraft.server.level;

public final class ColumnPos {
    public static int m_214969_(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int m_214971_(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }
}
