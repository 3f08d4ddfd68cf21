// Stand-in for Minecraft's BlockAndTintGetter: a block getter that colour handlers read (no tint cache here).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
