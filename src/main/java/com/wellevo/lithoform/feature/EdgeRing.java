/*
 * Each candidate placement is kept or dropped by its distance from a province edge, as reported by
 * LandProvinces.edgeDistance. Positions at least `distance` blocks away always pass; nearer ones
 * pass with a chance that rises linearly from `keep` at the edge to certain at `distance`.
 */
package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LandProvinces;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

// Placement filter that thins out placements close to a province edge.
public final class EdgeRing extends PlacementFilter {

    /**
     * The codec bounds distance to 1..160 and keep to 0..1, so the division in the filter never
     * sees a zero distance.
     */
    public static final Codec<EdgeRing> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 160).fieldOf("distance").forGetter(e -> e.distance),
            Codec.floatRange(0F, 1F).fieldOf("keep").forGetter(e -> e.keep)
    ).apply(i, EdgeRing::new));

    // The `lithoform.edgeRing` system property; default true.
    private static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.edgeRing", "true"));

    private final int distance;
    private final float keep; // chance to survive at the very edge, rising to certain at `distance` blocks away

    public EdgeRing(int distance, float keep) {
        this.distance = distance;
        this.keep = keep;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        if (!ON) return true;
        ServerLevel level = context.m_191831_().m_6018_();
        double d = LandProvinces.edgeDistance(level.m_7726_().m_214994_().m_224579_(), pos.m_123341_(), pos.m_123343_(), distance);
        // Far positions pass here without drawing from the random source.
        if (d >= distance) return true;
        // With keep 0.2, distance 40 and d 10, the odds are 0.2 + 0.8 × 10/40 = 0.4.
        return random.m_188500_() < keep + (1.0 - keep) * d / distance;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return LithoformFeatures.EDGE_RING.get();
    }
}
