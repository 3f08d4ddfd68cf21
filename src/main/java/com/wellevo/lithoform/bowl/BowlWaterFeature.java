/*
 * Places water per chunk for the bowls reported by Bowls and does nothing when no bowl state is
 * active. It first lets GorgeHead paint the chunk, then walks all 256 columns: where Bowls.waterAt
 * returns a level it fills downward from just under that level, either scheduling flow in spilling
 * columns or calling hold to bank and wall the sides, and swaps a deep floor for a sediment block.
 * Columns chosen by Wonders get ceiling decoration and vines, Scarps decorates next, and springs
 * come last. The result is true when anything was placed.
 */
package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.feature.Noise;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * Fills bowl columns with water (or ice on frozen bowls) down to the first
 * solid block, banks the edges, hangs vines from ceilings and places springs.
 */
public final class BowlWaterFeature extends Feature<NoneFeatureConfiguration> {
    private static final int BANK = 4;

    public BowlWaterFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (Bowls.active() == null) return false;
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // Masking off the low four bits gives the chunk's minimum corner: x 37 becomes 32 and x -5
        // becomes -16.
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.f_49990_.m_49966_();
        boolean any = false;
        GorgeHead.paint(level, x0, z0);
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                int x = x0 + i, z = z0 + j;
                // NaN marks a column without bowl water.
                double top = Bowls.waterAt(x, z);
                if (!Double.isNaN(top)) {
                    boolean spill = Bowls.spills(x, z);
                    boolean ice = Bowls.frozen(x, z);
                    // The cast truncates toward zero, so a level of 64.7 fills from y 63 down.
                    int surf = (int) top - 1;
                    // The loop stops above the minimum build height and never writes that bottom
                    // row.
                    for (int y = surf; y > level.m_141937_(); y--) {
                        at.m_122178_(x, y, z);
                        BlockState s = level.m_8055_(at);
                        // fill open cells; the first solid floor below the surface
                        // gets a sediment block instead of its surface block
                        if (s.m_60795_() || s.m_247087_() && !s.m_60713_(Blocks.f_49990_)) {
                            // Flag 2 sends the change to clients without neighbour updates; a
                            // frozen bowl gets ice only in its top cell and water below it.
                            level.m_7731_(at, ice && y == (int) top - 1 ? Blocks.f_50126_.m_49966_() : water, 2);
                            any = true;
                            if (spill && besideAir(level, at)) {
                                // A fluid tick one tick out lets spilling water flow into the air
                                // beside it.
                                level.m_186469_(at.m_7949_(), Fluids.f_76193_, 1);
                            } else if (!spill) hold(level, at, surf, ice);
                            continue;
                        }
                        // Water already in the column counts as floor and ends the fill. Only a
                        // floor below the first surface cell is swapped, and only for the listed
                        // blocks; noise above 0.18 or below -0.22 picks the first or second
                        // sediment block, anything between picks the third.
                        if (y < (int) top - 1
                                && (s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50493_)
                                || s.m_60713_(Blocks.f_50599_) || s.m_60713_(Blocks.f_50546_)
                                || s.m_60713_(Blocks.f_50195_) || s.m_60713_(Blocks.f_50127_))) {
                            double n = Noise.fbm(17L, x, z, 9.0, 2, 0.5);
                            level.m_7731_(at, n > 0.18 ? Blocks.f_49994_.m_49966_()
                                    : n < -0.22 ? Blocks.f_50129_.m_49966_() : Blocks.f_49992_.m_49966_(), 2);
                        }
                        // Whether swapped or not, the first non-open cell ends the column.
                        break;
                    }
                }
                // Hanging is independent of bowl water and runs for every column Wonders picks; at
                // is reused and overwritten.
                if (Wonders.hangAt(x, z)) {
                    any |= hang(level, random, at, x, z);
                }
            }
        }
        Scarps.decorate(level, x0, z0);
        // Each spring array holds x, y and z followed by a mode flag at index 3.
        for (int[] sp : Wonders.springs(x0, z0)) {
            any |= spring(level, at, sp);
        }
        return any;
    }

    private static boolean besideAir(WorldGenLevel level, BlockPos.MutableBlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // One air cell among the four horizontal neighbours is enough.
            if (level.m_8055_(at.m_121945_(d)).m_60795_()) return true;
        }
        return false;
    }

    private static boolean open(BlockState s) {
        // Water is not open: a replaceable cell counts only when it holds no fluid.
        return s.m_60795_() || s.m_247087_() && s.m_60819_().m_76178_();
    }

    // Keeps a placed water cell contained: open sides are banked up from the
    // ground below, left to flow at the surface, or walled with stone.
    private static void hold(WorldGenLevel level, BlockPos.MutableBlockPos at, int surf, boolean ice) {
        // Only the top ice cell of a frozen bowl skips the flow and wall fallbacks below.
        boolean frozenTop = ice && at.m_123342_() == surf;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = at.m_121945_(d);
            // Solid or fluid-holding neighbours need no handling.
            if (!open(level.m_8055_(n))) continue;
            double other = Bowls.waterAt(n.m_123341_(), n.m_123343_());
            if (!Double.isNaN(other)) {
                // the neighbouring water surface lies lower: let the surface flow
                if ((int) other - 1 < at.m_123342_() && at.m_123342_() == surf && !ice) {
                    // Schedules flow on the water cell itself, not on the neighbour.
                    level.m_186469_(at.m_7949_(), Fluids.f_76193_, 1);
                }
                continue;
            }
            BlockPos.MutableBlockPos g = n.m_122032_().m_122173_(Direction.DOWN);
            // Probes at most four cells under the neighbour: with the neighbour at y 60, ground is
            // the first non-open cell from 59 down, or 56 at the latest even if 56 is open.
            while (g.m_123342_() > n.m_123342_() - BANK && open(level.m_8055_(g))) {
                g.m_122173_(Direction.DOWN);
            }
            BlockState ground = level.m_8055_(g);
            // Ground must be dry and not open; a missing or wet floor falls through to flow, skip
            // or wall.
            if (!open(ground) && ground.m_60819_().m_76178_()) {
                bank(level, g, ground, n.m_123342_());
            } else if (!frozenTop) {
                if (at.m_123342_() == surf) {
                    // surface cell at an open edge: let it flow
                    level.m_186469_(at.m_7949_(),
                            Fluids.f_76193_, 1);
                } else if (!ice && openUp(level, n, surf)) {
                    // A deeper cell whose neighbour is open all the way up to the surface is left
                    // unwalled.
                    continue;
                } else {
                    // Otherwise the open neighbour is sealed with a solid block at the water
                    // cell's height.
                    level.m_7731_(n, Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
    }

    // Lifts a dry neighbour's floor back up to the waterline so the water meets
    // a shore rather than a pit.
    private static void bank(WorldGenLevel level, BlockPos.MutableBlockPos g, BlockState ground, int top) {
        // cap is the plain default state of the ground's block and always tops the bank.
        BlockState cap = ground.m_60734_().m_49966_();
        BlockState fill = cap;
        // For ground in this tag the found cell itself is rewritten as the fill block and the body
        // uses it, leaving the original block only for the top.
        if (ground.m_204336_(BlockTags.f_144274_)) {
            fill = Blocks.f_50493_.m_49966_();
            level.m_7731_(g, fill, 2);
        }
        while (g.m_123342_() < top) {
            g.m_122173_(Direction.UP);
            // Fills from just above the ground up to top inclusive: ground at 56 and top 60 writes
            // fill at 57 to 59 and cap at 60.
            level.m_7731_(g, g.m_123342_() == top ? cap : fill, 2);
        }
    }

    private static boolean openUp(WorldGenLevel level, BlockPos n, int surf) {
        // A mutable copy is walked so n itself is left unchanged.
        BlockPos.MutableBlockPos p = n.m_122032_();
        while (p.m_123342_() < surf) {
            p.m_122173_(Direction.UP);
            // Returns false at the first non-open cell between n and surf; when n is already at
            // surf it returns true at once.
            if (!open(level.m_8055_(p))) return false;
        }
        return true;
    }

    // Decorates every sturdy, non-water ceiling in the column and sometimes
    // hangs cave vines from it.
    private static boolean hang(WorldGenLevel level, RandomSource random, BlockPos.MutableBlockPos at,
                                int x, int z) {
        // The scan never goes below the row above minimum height and never starts more than 160
        // above the floor or past the top build row.
        int floor = Math.max(Wonders.hangFloor(x, z), level.m_141937_() + 1);
        boolean any = false;
        boolean airAbove = false;
        for (int y = Math.min(level.m_151558_() - 1, floor + 160); y >= floor; y--) {
            at.m_122178_(x, y, z);
            BlockState s = level.m_8055_(at);
            boolean air = s.m_60795_();
            // A ceiling is an air cell whose cell above was not air; airAbove starts false, so air
            // in the first scanned row treats the cell above the range as a ceiling too.
            if (air && !airAbove) {
                at.m_122178_(x, y + 1, z);
                BlockState ceiling = level.m_8055_(at);
                if (ceiling.m_280296_() && !ceiling.m_60713_(Blocks.f_49990_)) {
                   // only these ceiling blocks are replaced
                    if (ceiling.m_60713_(Blocks.f_50069_) || ceiling.m_60713_(Blocks.f_50334_)
                            || ceiling.m_60713_(Blocks.f_50493_) || ceiling.m_60713_(Blocks.f_50122_)
                            || ceiling.m_60713_(Blocks.f_50228_) || ceiling.m_60713_(Blocks.f_152496_)) {
                        // The replaced cell is the ceiling above the air gap; vines then hang
                        // beneath it.
                        level.m_7731_(at, Blocks.f_152544_.m_49966_(), 2);
                    }
                    // 35% of ceilings get vines, 2 to 10 cells long since the bound 9 yields 0 to
                    // 8.
                    if (random.m_188501_() < 0.35f) {
                        int len = 2 + random.m_188503_(9);
                        for (int k = 0; k < len; k++) {
                            at.m_122178_(x, y - k, z);
                            // Vines grow only through air and stop early at the first non-air
                            // cell.
                            if (!level.m_8055_(at).m_60795_()) break;
                        at.m_122178_(x, y - k - 1, z);
                            // The bottom segment, at full length or cut short by non-air below,
                            // uses the end state.
                            boolean last = k == len - 1 || !level.m_8055_(at).m_60795_();
                        at.m_122178_(x, y - k, z);
                            BlockState vine = last ? Blocks.f_152538_.m_49966_() : Blocks.f_152539_.m_49966_();
                            // Each segment gets the property set independently with a 15% chance.
                            vine = vine.m_61124_(CaveVines.f_152949_, random.m_188501_() < 0.15f);
                            level.m_7731_(at, vine, 2);
                        }
                    }
                    // Any qualifying ceiling counts as placement, even when no block changed.
                    any = true;
                }
            }
            airAbove = air;
        }
        return any;
    }

    private static boolean spring(WorldGenLevel level, BlockPos.MutableBlockPos at, int[] sp) {
        int x = sp[0], z = sp[2];
        int y = sp[1];
        // Mode 1 searches downward from the given y; any other mode uses the y as given.
        if (sp[3] == 1) {
            // descend to the first sturdy block
            for (; y > level.m_141937_() + 1; y--) {
                // Without a sturdy block the search ends at one above the minimum build height,
                // which the height check then rejects unless that is 70 or more.
                at.m_122178_(x, y, z);
                if (level.m_8055_(at).m_280296_()) break;
            }
            if (y < 70) return false; // too low for a spring
        }
        at.m_122178_(x, y, z);
        // The water replaces the cell found, which in mode 1 is the sturdy block itself, and its
        // scheduled tick starts the flow.
        level.m_7731_(at, Blocks.f_49990_.m_49966_(), 2);
        level.m_186469_(at.m_7949_(), Fluids.f_76193_, 1);
        return true;
    }
}
