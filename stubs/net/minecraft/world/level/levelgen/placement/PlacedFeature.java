// Stand-in for Minecraft's PlacedFeature: a configured feature and the modifiers that choose where it goes.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    /** "feature": a configured feature id or an inline configured feature; "placement": the modifiers. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ((Codec<Holder<ConfiguredFeature<?, ?>>>) json -> json.isJsonPrimitive()
                    ? RegistryOps.holder(Registries.CONFIGURED_FEATURE, new ResourceLocation(json.getAsString()))
                    : Holder.m_205709_(ConfiguredFeature.DIRECT_CODEC.decode(json))).fieldOf("feature")
                    .forGetter(PlacedFeature::f_191775_),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::f_191776_)
    ).apply(i, PlacedFeature::new));

    /** Host side (official name): runs the modifiers from the origin and places the feature at each position. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.empty()), random, origin);
    }

    /** Host side (official name): as place, with the biome filter checking this feature. */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : f_191776_)
            positions = positions.flatMap(pos -> modifier.m_213676_(context, random, pos));
        ConfiguredFeature<?, ?> feature = f_191775_.m_203334_();
        boolean[] placed = {false};
        positions.forEach(pos -> placed[0] |= feature.m_224953_(context.m_191831_(), context.m_191833_(), random, pos));
        return placed[0];
    }
}
