// Stand-in for Minecraft's BiomeFilter (minecraft:biome): keeps a position whose biome lists the placed feature being placed.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementFilter {
    private static final BiomeFilter INSTANCE = new BiomeFilter();
    public static final Codec<BiomeFilter> CODEC = Codec.unit(() -> INSTANCE);

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        PlacedFeature top = context.topFeature().orElseThrow(() -> new IllegalStateException(
                "Tried to biome check an unregistered feature, or a feature that should not restrict the biome"));
        return context.m_191831_().m_204166_(pos).m_203334_().m_47536_().m_47818_().stream()
                .anyMatch(step -> step.m_203614_().anyMatch(feature -> feature.m_203334_() == top));
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.BIOME_FILTER;
    }
}
