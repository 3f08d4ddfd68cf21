/*
 * Lays a polygon ground pattern on low-slope land in the LithoformRegion.PATTERNED_TUNDRA region.
 * For each chunk column it takes the top block from the ocean-floor heightmap. A column is skipped
 * if it is at or below sea level, outside the region, holding fluid, without air above, or more
 * than one block off any neighbour. Columns near a Lattice border become one of four stones, some
 * with a slab on top; polygon interiors get one of three blocks from two-scale simplex noise. All
 * choices come from the seed and coordinates.
 */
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

public class PatternedGroundFeature extends Feature<NoneFeatureConfiguration> {
    public PatternedGroundFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        long seed = level.m_7328_();
        // Rebuilt from the same salted seed on every call, so all chunks read one continuous soil
        // field.
        SimplexNoise soil = new SimplexNoise(new LegacyRandomSource(seed ^ 0x50F7C1L));
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;
        BlockState[] stones = new BlockState[]{
                Blocks.f_50652_.m_49966_(),
                Blocks.f_49994_.m_49966_(),
                Blocks.f_50334_.m_49966_(),
                Blocks.f_50079_.m_49966_(),
        };
        BlockState slab = Blocks.f_50409_.m_49966_();
        BlockState mossySlab = Blocks.f_50647_.m_49966_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean any = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                int y = ground(level, x, z);
                p.m_122178_(x, y, z);
                if (y <= level.m_5736_() || !level.m_204166_(p).m_203565_(LithoformRegion.PATTERNED_TUNDRA)) {
                    continue;
                }
                BlockState top = level.m_8055_(p);
                if (!top.m_60819_().m_76178_() || !level.m_8055_(p.m_122178_(x, y + 1, z)).m_60795_()) {
                    continue;
                }
                // the pattern is only laid on ground at most one block off its neighbours
                int steep = 0;
                steep = Math.max(steep, Math.abs(ground(level, x + 1, z) - y));
                steep = Math.max(steep, Math.abs(ground(level, x - 1, z) - y));
                steep = Math.max(steep, Math.abs(ground(level, x, z + 1) - y));
                steep = Math.max(steep, Math.abs(ground(level, x, z - 1) - y));
                if (steep > 1) {
                    continue;
                }

                any = true;
                // Mixes x and z by odd constants with the seed; separate bit ranges choose the
                // stone (bits 33–34), whether to place a slab (bits 12–13 nonzero, 3 in 4) and the
                // mossy slab (bits 50–51 zero, 1 in 4).
                long hash = (long) x * 0x2545F4914F6CDD1DL ^ (long) z * -0x61C8864680B583EBL ^ seed;
                // Lattice gap with cell size 6.0; values under 1.1 count as polygon border.
                double gap = Lattice.gap(seed ^ 0x9A77EL, x, z, 6.0);
                if (gap < 1.1) {
                    level.m_7731_(p.m_122178_(x, y, z), stones[(int) ((hash >>> 33) & 3)], 2);
                    // Slabs go only on the narrower part of the border (gap under 0.5) and only
                    // where all four neighbours share this height.
                    if (gap < 0.5 && steep == 0 && ((hash >>> 12) & 3L) != 0L) {
                        level.m_7731_(p.m_122178_(x, y + 1, z),
                                ((hash >>> 50) & 3L) == 0L ? mossySlab : slab, 2);
                    }
                } else {
                    // inside each polygon the surface block is chosen by soil noise
                    double s = soil.m_75464_(x / 29.0, z / 29.0) + 0.3 * soil.m_75464_(x / 7.0, z / 7.0);
                    BlockState centre = s > 0.35
                            ? Blocks.f_152544_.m_49966_()
                            : s > -0.25 ? Blocks.f_50546_.m_49966_() : Blocks.f_50599_.m_49966_();
                    level.m_7731_(p.m_122178_(x, y, z), centre, 2);
                }
            }
        }
        // True when at least one column passed the checks.
        return any;
    }
}
