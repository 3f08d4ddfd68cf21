// Stand-in for Minecraft's ConfiguredFeature: a feature and its configuration.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F f_65377_, FC f_65378_) {
    /** {"type": feature id, "config": {...}}, the feature found in the feature registry. */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC =
            BuiltInRegistries.FEATURE.byNameCodec().dispatch(ConfiguredFeature::f_65377_, Feature::configuredCodec);

    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return f_65377_.place(f_65378_, level, generator, random, origin);
    }
}
