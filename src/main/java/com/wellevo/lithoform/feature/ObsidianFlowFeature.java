/*
 * Resurfaces every column of the chunk whose biome at y 100 matches NetherRegion.OBSIDIAN_FLOWS.
 * It walks down from y 236 to 33 and treats each solid block with air above as a surface, so
 * stacked floors in one column are each dressed. Hall fields from NetherShape decide whether a
 * surface is a hall floor that the lava river and its blackstone banks cover. Other surfaces get
 * magma or lava seams along cell borders from cell, or the cell's own top block, with optional
 * lava under crust cells and rare basalt pillars. Lava is written mostly where contained finds it
 * held in.
 */
package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.NetherRegion;
import com.wellevo.lithoform.density_function_types.NetherShape;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class ObsidianFlowFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Cell size in blocks for the cell pattern; it also sets the seam width through the border
     * gap.
     */
    private static final double CELL = 6.5;

    private static final BlockState OBSIDIAN = Blocks.f_50080_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50730_.m_49966_();
    private static final BlockState MAGMA = Blocks.f_50450_.m_49966_();
    private static final BlockState LAVA = Blocks.f_49991_.m_49966_();
    private static final BlockState BASALT = Blocks.f_50137_.m_49966_();
    private static final BlockState CRYING = Blocks.f_50723_.m_49966_();

    public ObsidianFlowFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** Nearest cell's hash; gap[0] receives the difference between the two nearest site distances. */
    private static long cell(long seed, double x, double z, double[] gap) {
        // Scans the 3×3 cells around the point. Each cell's site is jittered within 10% to 90% of
        // the cell, e.g. unit 0.5 puts it at (i + 0.5)·6.5. The nearest and second-nearest
        // distances are tracked, and the hash of the nearest site is returned.
        long ci = (long) Math.floor(x / CELL);
        long cj = (long) Math.floor(z / CELL);
        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        long best = 0;
        for (long i = ci - 1; i <= ci + 1; i++) {
            for (long j = cj - 1; j <= cj + 1; j++) {
                long h = Noise.hash(seed, i, j);
                double px = (i + 0.1 + 0.8 * Noise.unit(h, 0)) * CELL;
                double pz = (j + 0.1 + 0.8 * Noise.unit(h, 16)) * CELL;
                double d = Math.hypot(x - px, z - pz);
                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                    best = h;
                } else if (d < d2) {
                    d2 = d;
                }
            }
        }
        // Near zero on the border between two sites, larger toward a site.
        gap[0] = d2 - d1;
        return best;
    }

    /** Whether a cell is a thin crust with lava just beneath it. */
    private static boolean crust(long h) {
        return Noise.unit(h, 32) < 0.13;
    }

    /** A non-air, fluid-free, solid block. */
    private static boolean solid(BlockState s) {
        // Used both to find surfaces and to hold lava in.
        return !s.m_60795_() && s.m_60819_().m_76178_() && s.m_280296_();
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        // Salted world seed; offsets such as seed + 3, + 5 and + 9 below give separate noise
        // channels.
        long seed = level.m_7328_() ^ 0xB51D1A4L;
        long shape = NetherShape.seed(level.m_6018_().m_7726_().m_214994_());
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        double[] gap = new double[1];
        // Six-slot buffer filled by NetherShape.fields. Slot 2 below 1.0 counts as a hall, and
        // slot 3 is the height the floor test compares y to.
        double[] hall = new double[6];
        boolean any = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                if (!level.m_204166_(m.m_122178_(x, 100, z)).m_203565_(NetherRegion.OBSIDIAN_FLOWS)) {
                    continue;
                }
                NetherShape.fields(shape, x, z, hall);
                // River distance is |hall[2] − 0.08·fbm|·42, or 99 outside halls so that every
                // river test fails. With hall[2] = 0.1 and fbm 0 it is 4.2, which is inside a
                // half-width of 5.
                double river = hall[2] < 1.0
                        ? Math.abs(hall[2] - 0.08 * Noise.fbm(seed + 5, x, z, 45, 2, 0.5)) * 42.0
                        : 99;
                double riverHalf = 5.0 + 2.5 * Noise.fbm(seed + 6, x, z, 70, 2, 0.5);
                // Everything derived from h is the same over the whole cell, so a cell shares one
                // top block and one crust choice.
                long h = cell(seed, x, z, gap);
                BlockState top = Noise.unit(h, 48) < 0.42 ? OBSIDIAN : BLACKSTONE;
                if (Noise.unit(Noise.mix(h), 8) < 0.04) {
                    top = CRYING;
                }

                // The loop does not stop at the first surface, so every qualifying surface in
                // range is rewritten.
                for (int y = 236; y > 32; y--) {
                    BlockState here = level.m_8055_(m.m_122178_(x, y, z));
                    if (!solid(here) || !level.m_8055_(m.m_122178_(x, y + 1, z)).m_60795_()) {
                        continue;
                    }
                    any = true;
                    // A surface counts as hall floor only within 14 blocks of the hall height.
                    boolean hallFloor = hall[2] < 1.0 && Math.abs(y - hall[3]) < 14;

                    if (hallFloor && river < riverHalf) {
                        // Lava river on the hall floor, two blocks deep near its middle.
                        if (contained(level, m, x, y, z)) {
                            level.m_7731_(m.m_122178_(x, y, z), LAVA, 2);
                            // A second lava layer is added only more than 1.5 blocks inside the
                            // half-width and only when the block two below is solid.
                            if (river < riverHalf - 1.5 && solid(level.m_8055_(m.m_122178_(x, y - 2, z)))) {
                                level.m_7731_(m.m_122178_(x, y - 1, z), LAVA, 2);
                            }
                        }
                    } else if (hallFloor && river < riverHalf + 2.0) {
                        // Blackstone banks beside the river, some of them topped.
                        level.m_7731_(m.m_122178_(x, y, z), BLACKSTONE, 2);
                        // Banks reach 2 blocks past the river half-width; within 1 block, a
                        // coordinate hash tops half of them.
                        if (river < riverHalf + 1.0 && Noise.unit(Noise.hash(seed + 7, x, z), 0) < 0.5) {
                            level.m_7731_(m.m_122178_(x, y + 1, z), Blocks.f_50733_.m_49966_(), 2);
                        }
                    } else if (gap[0] < 0.85 && Noise.fbm(seed + 13, x, z, 40, 2, 0.5) > -0.3) {
                        // Narrow channels along cell borders: magma, with open lava where it is contained.
                        boolean open = Noise.fbm(seed + 3, x, z, 18, 2, 0.5) > 0.25
                                && contained(level, m, x, y, z);
                        level.m_7731_(m.m_122178_(x, y, z), open ? LAVA : MAGMA, 2);
                    } else {
                        level.m_7731_(m.m_122178_(x, y, z), top, 2);
                        // Lava goes under the top only if the block three down is solid, so both
                        // lava blocks sit over solid ground.
                        if (crust(h) && solid(level.m_8055_(m.m_122178_(x, y - 3, z)))) {
                            for (int k = 1; k <= 2; k++) {
                                if (contained(level, m, x, y - k, z)) {
                                    level.m_7731_(m.m_122178_(x, y - k, z), LAVA, 2);
                                }
                            }
                        }
                        long s = Noise.hash(seed + 9, x, z);
                        if (Noise.unit(s, 0) < 0.006) {
                            // Height 2 to 5, since the unit value times 4 truncates to 0 to 3.
                            int tall = 2 + (int) (Noise.unit(s, 16) * 4.0);
                            // The condition moves m to y + k, so the write lands there; the pillar
                            // stops at the first non-air block.
                            for (int k = 1; k <= tall && level.m_8055_(m.m_122178_(x, y + k, z)).m_60795_(); k++) {
                                level.m_7731_(m, BASALT, 2);
                            }
                        }
                    }
                }
            }
        }
        // True when any surface was found, even if no block ended up changed.
        return any;
    }

    /** Lava here needs solid or lava below and on all four sides so it cannot spill. */
    private static boolean contained(WorldGenLevel level, BlockPos.MutableBlockPos m, int x, int y, int z) {
        // The block below is checked first. Lava counts as containing, so neighbouring lava cells
        // hold each other in.
        if (!solidOrLava(level.m_8055_(m.m_122178_(x, y - 1, z)))) {
            return false;
        }
        return solidOrLava(level.m_8055_(m.m_122178_(x + 1, y, z)))
                && solidOrLava(level.m_8055_(m.m_122178_(x - 1, y, z)))
                && solidOrLava(level.m_8055_(m.m_122178_(x, y, z + 1)))
                && solidOrLava(level.m_8055_(m.m_122178_(x, y, z - 1)));
    }

    private static boolean solidOrLava(BlockState s) {
        return solid(s) || s.m_60713_(Blocks.f_49991_);
    }
}
