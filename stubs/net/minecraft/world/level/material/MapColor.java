// Stand-in for Minecraft's MapColor: a block's map colour (a plain value).
package net.minecraft.world.level.material;

/**
 * Unlike the game's, this carries no colour or id.
 */
public final class MapColor {
    public static final MapColor f_283750_ = new MapColor();
    public static final MapColor f_283757_ = new MapColor();
    public static final MapColor f_283779_ = new MapColor();
    public static final MapColor f_283811_ = new MapColor();
    public static final MapColor f_283832_ = new MapColor();
    public static final MapColor f_283889_ = new MapColor();
    public static final MapColor f_283913_ = new MapColor();
    public static final MapColor f_283915_ = new MapColor();
    public static final MapColor f_283916_ = new MapColor();
}
