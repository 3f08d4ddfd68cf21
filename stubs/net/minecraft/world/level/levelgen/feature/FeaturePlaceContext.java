// Stand-in for Minecraft's FeaturePlaceContext: what a feature places with.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * This stub has no top-feature component, unlike the game's record.
 */
public record FeaturePlaceContext<FC extends FeatureConfiguration>(WorldGenLevel m_159774_, ChunkGenerator m_159775_,
                                                                    RandomSource m_225041_, BlockPos m_159777_,
                                                                    FC m_159778_) {
}
