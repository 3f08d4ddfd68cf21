package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A small island raised out of shallow water: a low dome with a noisy outline, sand up to the
 * water line and a grass cap on the part that stands above it. Up to TRIES centres in the chunk
 * are tested; the first one over water one to DEEP blocks deep is built. Only columns whose top
 * is water at the same surface are touched, so nothing is placed on dry land.
 */
public class IsletFeature extends Feature<NoneFeatureConfiguration> {
    private static final int TRIES = 4;
    private static final int DEEP = 4;

    public IsletFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    /** The water surface of the column, or Integer.MIN_VALUE where its top block is not water. */
    private static int water(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        return level.m_8055_(p.m_122178_(x, y, z)).m_60713_(Blocks.f_49990_) ? y : Integer.MIN_VALUE;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int t = 0; t < TRIES; t++) {
            // Centres 4 to 11 blocks in from the corner keep the islet inside the 3x3 chunk window.
            int cx = x0 + 4 + random.m_188503_(8), cz = z0 + 4 + random.m_188503_(8);
            int w = water(level, p, cx, cz);
            if (w == Integer.MIN_VALUE || w - ground(level, cx, cz) > DEEP) continue;
            double radius = 3.0 + random.m_188500_() * 3.0;   // 3..6 blocks
            double rise = 1.0 + random.m_188500_() * 2.0;     // crown 1..3 blocks above the water
            return raise(level, p, cx, cz, w, radius, rise, random.m_188505_());
        }
        return false;
    }

    private static boolean raise(WorldGenLevel level, BlockPos.MutableBlockPos p, int cx, int cz, int w,
                                 double radius, double rise, long shape) {
        BlockState sand = Blocks.f_49992_.m_49966_(), dirt = Blocks.f_50493_.m_49966_(),
                grass = Blocks.f_50440_.m_49966_();
        int span = (int) Math.ceil(radius * 1.25);
        boolean placed = false;
        for (int dx = -span; dx <= span; dx++) for (int dz = -span; dz <= span; dz++) {
            int x = cx + dx, z = cz + dz;
            // The edge noise scales the radius by up to +-25%, as on the knolls.
            double d = Math.sqrt(dx * dx + dz * dz) / (radius * (1.0 + 0.25 * Noise.fbm(shape, x, z, 6.0, 2, 0.5)));
            if (d >= 1.0 || water(level, p, x, z) != w) continue;
            int g = ground(level, x, z);
            double s = 1.0 - d * d;
            // (1 - d^2)^2: the crown stands rise blocks above the water, the rim one block under it.
            int top = w - 1 + (int) Math.round((rise + 1.0) * s * s);
            if (top <= g) continue;
            for (int y = g + 1; y <= top; y++)
                level.m_7731_(p.m_122178_(x, y, z), y <= w ? sand : y == top ? grass : dirt, 2);
            // A lily pad or plant left on the new land is removed.
            BlockState above = level.m_8055_(p.m_122178_(x, top + 1, z));
            if (!above.m_60795_() && above.m_247087_() && above.m_60819_().m_76178_())
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            placed = true;
        }
        return placed;
    }
}
