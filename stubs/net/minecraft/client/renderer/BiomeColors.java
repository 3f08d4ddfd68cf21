// Stand-in for Minecraft's BiomeColors: the default grass and foliage tints (no biome colour blending).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;

public final class BiomeColors {
    public static int m_108793_(BlockAndTintGetter level, BlockPos pos) {
        return GrassColor.m_276205_();
    }

    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) {
        return FoliageColor.m_46113_();
    }
}
