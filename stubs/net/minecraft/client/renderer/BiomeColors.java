// Stand-in for Minecraft's BiomeColors: the grass and foliage colours of the level's biome at the position (no blending).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;

public final class BiomeColors {
    public static int m_108793_(BlockAndTintGetter level, BlockPos pos) {
        return ((LevelReader) level).m_204166_(pos).m_203334_().m_47464_(pos.m_123341_(), pos.m_123343_());
    }

    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) {
        return ((LevelReader) level).m_204166_(pos).m_203334_().m_47542_();
    }
}
