package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LithoformRegion;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

// Surface of the salt mirror region: where a noise field is wet and the ground is level, the
// surface becomes a shallow pool, with rim blocks along the Lattice ridges; dry ridge columns get
// a slab on top instead.
public class SaltCrustFeature extends Feature<NoneFeatureConfiguration> {

    public SaltCrustFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    static boolean ridge(long seed, double x, double z) {
        // The 7.0 is the Lattice spacing; gaps under 0.95 count as ridge columns.
        return Lattice.gap(seed, x, z, 7.0) < 0.95;
    }

    private static boolean holds(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z) {
        BlockState s = level.m_8055_(p.m_122178_(x, y, z));
        // Water counts as holding, so pools next to pools still count as level.
        return s.m_60713_(Blocks.f_49990_) || (!s.m_60795_() && !s.m_247087_());
    }

    private static int ground(WorldGenLevel level, int x, int z) {
        // The ocean-floor heightmap ignores fluids, so the top of an existing pool is found below
        // its water.
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        // Rebuilt from the world seed on every call, so the wetness field is the same across
        // chunks and runs.
        SimplexNoise wetness = new SimplexNoise(new LegacyRandomSource(seed ^ 0x5A1717L));
        int x0 = ctx.m_159777_().m_123341_() & ~15, z0 = ctx.m_159777_().m_123343_() & ~15;
        BlockState slab = Blocks.f_50650_.m_49966_();
        BlockState rim = Blocks.f_50472_.m_49966_();
        BlockState floor = Blocks.f_50542_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        BlockState powder = Blocks.f_50506_.m_49966_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        boolean any = false;
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            int y = ground(level, x, z);
            p.m_122178_(x, y, z);
            if (!level.m_204166_(p).m_203565_(LithoformRegion.SALT_MIRROR)) continue;
            // One surface block is replaced by the powder; columns topped by anything else but the
            // accepted blocks are skipped.
            BlockState floorState = level.m_8055_(p);
            // Only this block is turned to powder; powder and the other accepted block are left as
            // they are, and every other surface skips the column.
            if (floorState.m_60713_(Blocks.f_220864_)) level.m_7731_(p, powder, 2);
            else if (!floorState.m_60713_(Blocks.f_50506_) && !floorState.m_60713_(Blocks.f_152497_)) continue;
            p.m_122178_(x, y + 1, z);
            // Needs air above the surface, which also rules out columns already under water.
            if (!level.m_8055_(p).m_60795_()) continue;
            any = true;

            boolean edge = ridge(seed, x, z);
            // A broad field at scale 110 plus a quarter-strength detail field at scale 23.
            double wet = wetness.m_75464_(x / 110.0, z / 110.0) + 0.25 * wetness.m_75464_(x / 23.0, z / 23.0);
            // A pool is only made where all four neighbours at surface height hold, so its water
            // cannot run off sideways.
            boolean flat = holds(level, p, x + 1, y, z) && holds(level, p, x - 1, y, z)
                    && holds(level, p, x, y, z + 1) && holds(level, p, x, y, z - 1);
            if (wet > 0.22 && flat) {
                // Pool: the block below becomes floor (or rim on a ridge) and the surface becomes
                // water; ridges keep a rim block on top unless the pool is deep.
                boolean deep = wet > 0.5;
                p.m_122178_(x, y - 1, z);
                level.m_7731_(p, edge ? rim : floor, 2);
                p.m_122178_(x, y, z);
                level.m_7731_(p, (edge && !deep) ? rim : water, 2);
            } else if (edge) {
                // Dry ridge: a slab on top of the surface.
                p.m_122178_(x, y + 1, z);
                level.m_7731_(p, slab, 2);
            }
        }
        // True when at least one column in the chunk was in the region with an accepted, uncovered
        // surface, even if nothing was placed there.
        return any;
    }
}
