// Stand-in for Minecraft's MapColor: a block's map colour (vanilla colour values).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor f_283750_ = new MapColor(0xD87F33);
    public static final MapColor f_283757_ = new MapColor(0xFAEE4D);
    public static final MapColor f_283779_ = new MapColor(0x999999);
    public static final MapColor f_283811_ = new MapColor(0xFFFFFF);
    public static final MapColor f_283832_ = new MapColor(0xE5E533);
    public static final MapColor f_283889_ = new MapColor(0x7F3FB2);
    public static final MapColor f_283913_ = new MapColor(0x993333);
    public static final MapColor f_283915_ = new MapColor(0x007C00);
    public static final MapColor f_283916_ = new MapColor(0x7FCC19);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
