/*
 * Digs a small pond with a sloped, partly planted bank inside the chunk that holds the placement
 * origin. Placement makes up to TRIES random tries. Each try picks a centre and a wavy outline,
 * then samples sixteen points just outside it. A site is kept only if every sample is sandy ground
 * with no fluid above, the sample heights differ by at most five, and the lowest sample is more
 * than one block above sea level. The first site that passes goes to carve, which uses the same
 * edge function so the pond follows the tested outline; carve then calls plant for each bank
 * column.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class OasisFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Width in blocks of the bank band outside the outline; it also sets the radius range and is
     * added to the scan reach.
     */
    private static final int BANK = 4;
    private static final int TRIES = 6;

    public OasisFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * The heightmap gives the first free y above the surface, so subtracting one yields the top
     * block itself.
     */
    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    }

    /**
     * True for any of three block types; the rim test uses it, and so does the check under the
     * pond bed.
     */
    private static boolean sandy(BlockState state) {
        return state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_49993_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // Masking with ~15 snaps to the chunk's minimum corner, e.g. x 37 gives 32 and x -3 gives
        // -16, so every try stays relative to the same chunk.
        int baseX = context.m_159777_().m_123341_() & ~15;
        int baseZ = context.m_159777_().m_123343_() & ~15;

        for (int attempt = 0; attempt < TRIES; attempt++) {
            // Centres 1 to 14 in from the corner keep the reach of up to 17 inside the 3x3 chunks
            // a decoration may write.
            int cx = baseX + 1 + random.m_188503_(14);
            int cz = baseZ + 1 + random.m_188503_(14);
            // Radius falls in [4.5, 9.0): BANK + 0.5 plus up to another BANK + 0.5.
            double radius = BANK + 0.5 + random.m_188500_() * (BANK + 0.5);
            // Amplitudes for the 2nd, 3rd and 5th harmonics sum to at most 0.28 + 0.18 + 0.10 =
            // 0.56, so edge stays between 0.44 and 1.56 times the radius and never reaches zero.
            double[] amp = {0.16 + 0.12 * random.m_188500_(), 0.08 + 0.10 * random.m_188500_(), 0.04 + 0.06 * random.m_188500_()};
            double[] phase = {random.m_188500_() * Math.PI * 2, random.m_188500_() * Math.PI * 2, random.m_188500_() * Math.PI * 2};
            // Square scan half-width for carve; radius 9.0 gives ceil(12.6) + 4 = 17.
            int reach = (int) Math.ceil(radius * 1.4) + BANK;

            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            boolean fits = true;
            // Sixteen samples 22.5 degrees apart; the loop stops at the first failing sample, so
            // low and high may then be partial, but the try is dropped anyway.
            for (int k = 0; k < 16 && fits; k++) {
                double a = k * Math.PI / 8;
                // One block past the outline, so each sample lands on ground that will become bank
                // rather than water.
                double r = edge(radius, amp, phase, a) + 1;
                int x = cx + (int) Math.round(Math.cos(a) * r);
                int z = cz + (int) Math.round(Math.sin(a) * r);
                int h = ground(level, x, z);
                BlockPos at = new BlockPos(x, h, z);
                if (!sandy(level.m_8055_(at)) || !level.m_6425_(at.m_7494_()).m_76178_()) {
                    fits = false;
                }
                low = Math.min(low, h);
                high = Math.max(high, h);
            }
            if (!fits || high - low > 5 || low <= level.m_5736_() + 1) {
                continue;
            }

            // The lowest sample height becomes the rim, and the water surface will sit one block
            // below it.
            carve(level, random, cx, cz, radius, amp, phase, reach, low);
            return true;
        }
        // Reached only when all tries fail, and in that case no block has been written.
        return false;
    }

    /**
     * Outline radius at angle a: the base radius scaled by one plus three phase-shifted sine
     * harmonics.
     */
    private static double edge(double radius, double[] amp, double[] phase, double a) {
        return radius * (1 + amp[0] * Math.sin(2 * a + phase[0]) + amp[1] * Math.sin(3 * a + phase[1]) + amp[2] * Math.sin(5 * a + phase[2]));
    }

    private void carve(WorldGenLevel level, RandomSource random, int cx, int cz, double radius, double[] amp, double[] phase, int reach, int rim) {
        int water = rim - 1;
        // Maximum depth at the centre, 2.0 to 4.5 blocks before rounding.
        double deep = 2.0 + random.m_188500_() * 2.5;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState fluid = Blocks.f_49990_.m_49966_();
        BlockState sand = Blocks.f_49992_.m_49966_();
        BlockState grass = Blocks.f_50440_.m_49966_();
        BlockState mud = Blocks.f_220864_.m_49966_();
        BlockState clay = Blocks.f_50129_.m_49966_();

        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                double dist = Math.sqrt(dx * dx + dz * dz);
                double r = edge(radius, amp, phase, Math.atan2(dz, dx));
                // Negative inside the outline (pond), 0 to BANK on the bank; anything farther out
                // is skipped.
                double out = dist - r;
                if (out > BANK) {
                    continue;
                }
                int top = ground(level, x, z);
                if (out < 0.0) {
                    // t runs from 0 at the centre to 1 at the outline; depth is round(deep·(1 −
                    // t²)), at least 1. For example, deep 3.0 and t 0.5 give round(2.25) = 2, so
                    // water fills water and water − 1 and the bed sits at water − 2.
                    double t = dist / r;
                    int floor = water - Math.max(1, (int) Math.round(deep * (1.0 - t * t)));
                    // Clears from two above the higher of terrain and water surface down to just
                    // above the water, removing ground and anything standing on it.
                    for (int y = Math.max(top, water) + 2; y > water; y--) {
                        level.m_7731_(p.m_122178_(x, y, z), air, 2);
                    }
                    for (int y = water; y > floor; y--) {
                        level.m_7731_(p.m_122178_(x, y, z), fluid, 2);
                    }
                    // Sand on the outer part of the bed (t above 0.7); otherwise clay with 35%
                    // chance, else mud.
                    BlockState bed = t > 0.7 ? sand : (random.m_188501_() < 0.35 ? clay : mud);
                    level.m_7731_(p.m_122178_(x, floor, z), bed, 2);
                    // p now points one below the bed; where that block is air, it is filled with sand
                    // so the bed does not float.
                    if (!sandy(level.m_8055_(p.m_122178_(x, floor - 1, z))) && level.m_8055_(p).m_60795_()) {
                        level.m_7731_(p, sand, 2);
                    }
                    // Ten percent of inner cells that have at least one water block get a block
                    // placed one above the water surface.
                    if (t < 0.85 && water - floor >= 1 && random.m_188501_() < 0.1) {
                        level.m_7731_(p.m_122178_(x, water + 1, z), Blocks.f_50196_.m_49966_(), 2);
                    }
                } else {
                    // The bank rises 0.8 blocks per block outward: out 0 gives water + 1, and out
                    // 2.5 gives water + 1 + 2.
                    int bank = water + 1 + (int) Math.floor(out * 0.8);
                    // Terrain above the bank height is cut away; terrain below it is built up with
                    // sand to that height.
                    if (top > bank) {
                        for (int y = top + 2; y > bank; y--) {
                            level.m_7731_(p.m_122178_(x, y, z), air, 2);
                        }
                    } else {
                        for (int y = top + 1; y <= bank; y++) {
                            level.m_7731_(p.m_122178_(x, y, z), sand, 2);
                        }
                    }
                    // green falls from 1 at the outline to 0 at BANK out. The chance of grass is
                    // green² + 0.15, e.g. 0.25 + 0.15 = 0.4 at out 2.
                    double green = 1.0 - out / BANK;
                    boolean lush = random.m_188500_() < green * green + 0.15;
                    level.m_7731_(p.m_122178_(x, bank, z), lush ? grass : sand, 2);
                    if (lush) {
                        level.m_7731_(p.m_122178_(x, bank - 1, z), Blocks.f_50493_.m_49966_(), 2);
                    }
                    // Passes the mutable position itself, so plant reads and writes at bank + 1.
                    plant(level, random, p.m_122178_(x, bank + 1, z), lush, out);
                }
            }
        }
    }

    /**
     * Decorates one bank column. Nothing happens unless the spot is air. One roll picks the
     * outcome by cumulative thresholds, so later branches take only what earlier ones leave.
     */
    private static void plant(WorldGenLevel level, RandomSource random, BlockPos.MutableBlockPos at, boolean lush, double out) {
        if (!level.m_8055_(at).m_60795_()) {
            return;
        }
        boolean shore = false;
        BlockPos below = at.m_7495_();
        // The spot counts as shore when any horizontal neighbour of the block beneath it holds a
        // fluid source.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.m_6425_(below.m_121945_(side)).m_76170_()) {
                shore = true;
                break;
            }
        }
        float roll = random.m_188501_();
        // Shore spots get a column one to three blocks tall 45% of the time, before any lush or
        // non-lush choice is made.
        if (shore && roll < 0.45) {
            int tall = 1 + random.m_188503_(3);
            for (int k = 0; k < tall; k++) {
                level.m_7731_(at.m_6630_(k), Blocks.f_50130_.m_49966_(), 2);
            }
        } else if (!lush) {
            if (roll < 0.04) {
                level.m_7731_(at, Blocks.f_50036_.m_49966_(), 2);
            }
        } else if (roll < 0.30) {
            level.m_7731_(at, Blocks.f_50034_.m_49966_(), 2);
        } else if (roll < 0.40) {
            level.m_7731_(at, Blocks.f_50035_.m_49966_(), 2);
        } else if (roll < 0.47 && out < 1.5 && level.m_8055_(at.m_7494_()).m_60795_()) {
            level.m_7731_(at, Blocks.f_50359_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER), 2);
            level.m_7731_(at.m_7494_(), Blocks.f_50359_.m_49966_().m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), 2);
        } else if (roll < 0.50) {
            // One of two blocks is chosen by the parity of the absolute value of x + z, which
            // gives a checkerboard.
            level.m_7731_(at, Mth.m_14040_(at.m_123341_() + at.m_123343_()) % 2 == 0 ? Blocks.f_50113_.m_49966_() : Blocks.f_50115_.m_49966_(), 2);
        }
    }
}
