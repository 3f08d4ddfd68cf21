// Stand-in for Minecraft's Feature: places its configuration at a position; registers the vanilla tree feature.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelWriter;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    /**
     * Only the tree feature is registered in this stub, while the game's Feature registers every
     * vanilla feature.
     */
    public static final Feature<TreeConfiguration> TREE = register("tree", new TreeFeature(TreeConfiguration.CODEC));

    private final Codec<FC> codec;

    public Feature(Codec<FC> codec) {
        this.codec = codec;
    }

    private static <C extends FeatureConfiguration, F extends Feature<C>> F register(String name, F feature) {
        BuiltInRegistries.FEATURE.register(ResourceKey.m_135785_(Registries.FEATURE, new ResourceLocation(name)), feature);
        return feature;
    }

    /** Codec side (official name): this feature with its "config" decoded by the feature's codec. */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return codec.fieldOf("config").codec().xmap(config -> new ConfiguredFeature<>(this, config), ConfiguredFeature::f_65378_);
    }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);

    /** Host side (official name). */
    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Unlike the game, this stub skips the check that the level can write at the origin, and
        // its context carries no top feature.
        return m_142674_(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }

    protected void m_5974_(LevelWriter level, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 3);
    }
}
