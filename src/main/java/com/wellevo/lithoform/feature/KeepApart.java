package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Drops a placement closer than the given distance, measured across x and z, to one this filter
 * already kept in the same placement pass. The game hands a filter one position at a time, so
 * the positions kept are remembered per thread and forgotten when a new pass (a new
 * PlacementContext) begins; placements from different chunks are not compared.
 */
public final class KeepApart extends PlacementFilter {
    /** The distance is read from the "distance" field. */
    public static final Codec<KeepApart> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(1, 64).fieldOf("distance").forGetter(k -> k.distance)
    ).apply(i, KeepApart::new));

    private static final class Kept {
        PlacementContext pass;
        final List<BlockPos> at = new ArrayList<>();
    }

    private static final ThreadLocal<Kept> KEPT = ThreadLocal.withInitial(Kept::new);

    private final int distance;

    public KeepApart(int distance) {
        this.distance = distance;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        Kept kept = KEPT.get();
        if (kept.pass != context) {
            kept.pass = context;
            kept.at.clear();
        }
        for (BlockPos k : kept.at) {
            long dx = k.m_123341_() - pos.m_123341_(), dz = k.m_123343_() - pos.m_123343_();
            if (dx * dx + dz * dz < (long) distance * distance) return false;
        }
        kept.at.add(pos.m_7949_());
        return true;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return LithoformFeatures.KEEP_APART.get();
    }
}
