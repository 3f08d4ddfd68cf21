/*
 * A placement filter that keeps a position only when Edges.crowded reports it uncrowded within a
 * configured radius, so any count of placements passed in can only shrink.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/** Drops a placement that is crowded within the given radius. */
public final class TrunkGap extends PlacementFilter {
    /**
     * Decoding rejects a radius outside 1 to 15, so a radius read from data is never zero,
     * negative or above 15.
     */
    public static final Codec<TrunkGap> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 15).fieldOf("radius").forGetter(t -> t.radius)
    ).apply(instance, TrunkGap::new));

    private final int radius;

    public TrunkGap(int radius) {
        this.radius = radius;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        // Returning false drops this position; the check uses the context's level and the position
        // being placed.
        return !Edges.crowded(context.m_191831_(), pos, radius);
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return LithoformFeatures.TRUNK_GAP.get();
    }
}
