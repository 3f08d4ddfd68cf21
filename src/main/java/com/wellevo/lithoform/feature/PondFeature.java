package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

// A small pond with an irregular (radial-harmonic) outline. The basin is a bowl whose depth
// tapers from the middle toward the edge and grows for ponds wider than 6 blocks. Around it a
// bank of up to three blocks ramps from the water level toward the surrounding ground, topped with
// shore blocks near the water or grass further out, and dressed with plants. The water level is
// the lowest ground found just outside the outline.
public class PondFeature extends Feature<NoneFeatureConfiguration> {

    private static final int BANK = 3;
    private static final int TRIES = 4;
    private static final int RING = 20;

    private final BlockState[] shore;
    private final BlockState[] bed;
    private final BlockState[] plants;
    private final double lily;
    private final double plant;
    private final double minRadius;
    private final double maxRadius;
    private final double shoreWidth;
    private final int slope;

    public PondFeature(Codec<NoneFeatureConfiguration> codec, BlockState[] shore, BlockState[] bed,
                       BlockState[] plants, double lily, double plant) {
        this(codec, shore, bed, plants, lily, plant, 3.0, 6.0, 1.0, 3);
    }

    public PondFeature(Codec<NoneFeatureConfiguration> codec, BlockState[] shore, BlockState[] bed,
            BlockState[] plants, double lily, double plant,
            double minRadius, double maxRadius, double shoreWidth, int slope) {
        super(codec);
        this.shore = shore;
        this.bed = bed;
        this.plants = plants;
        this.lily = lily;
        this.plant = plant;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.shoreWidth = shoreWidth;
        this.slope = slope;
    }

    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    }

    private static boolean soil(BlockState s) {
        return s.m_204336_(BlockTags.f_144274_) || s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_50127_)
                || s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_50129_);
    }

    private static boolean dryLand(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z) {
        return soil(level.m_8055_(p.m_122178_(x, y, z)))
                && level.m_6425_(p.m_122178_(x, y + 1, z)).m_76178_()
                && level.m_6425_(p.m_122178_(x, y, z)).m_76178_();
    }

    // An irregular outline radius at angle a: the base radius modulated by low/mid/high radial
    // harmonics, turning the pond from a circle into a blob with lobes and bays.
    private static double edge(double radius, double[] amp, double[] phase, double a) {
        return radius * (1.0 + amp[0] * Math.sin(2 * a + phase[0])
                + amp[1] * Math.sin(3 * a + phase[1])
                + amp[2] * Math.sin(5 * a + phase[2]));
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // The pond is laid out from the chunk's minimum corner, so centres fall 5 to 10 blocks in
        // from it on each axis for small ponds and at 8 for big ones.
        int cx0 = context.m_159777_().m_123341_() & ~15;
        int cz0 = context.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int t = 0; t < TRIES; t++) {
            // Big ponds are centred in the chunk; small ones get a random centre near it.
            boolean big = maxRadius > 6.0;
            int cx = big ? cx0 + 8 : cx0 + 5 + random.m_188503_(6);
            int cz = big ? cz0 + 8 : cz0 + 5 + random.m_188503_(6);
            double radius = minRadius + random.m_188500_() * (maxRadius - minRadius);
            double[] amp = {0.14 + random.m_188500_() * 0.14, 0.06 + random.m_188500_() * 0.10, 0.03 + random.m_188500_() * 0.05};
            double[] phase = {random.m_188500_() * Math.PI * 2, random.m_188500_() * Math.PI * 2, random.m_188500_() * Math.PI * 2};
            int ringLow = Integer.MAX_VALUE, ringHigh = Integer.MIN_VALUE;

            boolean ok = dryLand(level, p, cx, ground(level, cx, cz), cz);
            for (int i = 0; i < RING && ok; i++) {
                double ang = i * Math.PI * 2 / RING;
                // Dry land is required halfway out and just past the edge; the outer ring sets the
                // height range.
                for (double f : new double[]{0.5, 1.0}) {
                    // The outer sample sits 1.5 blocks past the outline, on the ground the bank
                    // will rest on; the inner one at half the outline radius.
                    double r = f * edge(radius, amp, phase, ang) + (f == 1.0 ? 1.5 : 0.0);
                    int px = cx + (int) Math.round(Math.cos(ang) * r);
                    int pz = cz + (int) Math.round(Math.sin(ang) * r);
                    int g = ground(level, px, pz);
                    if (!dryLand(level, p, px, g, pz)) { ok = false; break; }
                    if (f == 1.0) {
                        ringLow = Math.min(ringLow, g);
                        ringHigh = Math.max(ringHigh, g);
                    }
                }
            }
            // The ring of outer samples may differ in height by at most slope blocks, and the
            // lowest one becomes the water level, so with slope 3 the bank never climbs more than
            // about three blocks.
            if (ok && ringHigh - ringLow <= slope && ringLow > level.m_5736_() + 1
                    && clear(level, p, cx, cz, radius, amp, phase)) {
                carve(level, random, cx, cz, radius, amp, phase, ringLow);
                return true;
            }
        }
        return false;
    }

    private static int reach(double radius) {
        // Covers the largest possible outline plus the three-block bank: the harmonic amplitudes
        // sum to at most 0.58, so 1.6 times the radius bounds the outline, e.g. radius 6 gives a
        // reach of 13.
        return (int) Math.ceil(radius * 1.6) + BANK;
    }

    // Checks every column within three blocks of the outline: the surface must hold no fluid, lie
    // above sea level + 1, and not be leaves or logs.
    private boolean clear(WorldGenLevel level, BlockPos.MutableBlockPos p, int cx, int cz,
                          double radius, double[] amp, double[] phase) {
        int reach = reach(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Signed distance from the irregular outline: negative inside the pond, positive
                // outside; only the basin and the bank up to three blocks out are looked at.
                double r = Math.sqrt(dx * dx + dz * dz) - edge(radius, amp, phase, Math.atan2(dz, dx));
                if (r > BANK) continue;
                int x = cx + dx, z = cz + dz;
                int g = ground(level, x, z);
                // The position is left at the surface block, and the next two checks read it
                // again.
                if (!level.m_6425_(p.m_122178_(x, g, z)).m_76178_() || g <= level.m_5736_() + 1) return false;
                // No ponds under trees.
                if (level.m_8055_(p).m_204336_(BlockTags.f_13035_)
                        || level.m_8055_(p).m_204336_(BlockTags.f_13106_)) return false;
            }
        }
        return true;
    }

    private BlockState pick(BlockState[] from, RandomSource random) {
        return from[random.m_188503_(from.length)];
    }

    private void carve(WorldGenLevel level, RandomSource random, int cx, int cz, double radius,
                       double[] amp, double[] phase, int water) {
        // Maximum depth, scaled up for ponds wider than 6 blocks.
        double deep = (1.5 + random.m_188500_() * 2.0) * Math.max(1.0, radius / 6.0);
        int reach = reach(radius);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_(), fluid = Blocks.f_49990_.m_49966_();
        BlockState dirt = Blocks.f_50493_.m_49966_(), grass = Blocks.f_50440_.m_49966_();
        // Lower bound for sealing the rim: no basin floor can sit below this, since the floor
        // depth is at most round(deep + 0.4).
        int deepest = water - (int) Math.round(deep) - 1;   // the lowest the basin ever drops
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx, z = cz + dz;
                double dist = Math.sqrt(dx * dx + dz * dz);
                double ang = Math.atan2(dz, dx);
                double e = edge(radius, amp, phase, ang);
                double r = dist - e;
                if (r > BANK) continue;
                int g = ground(level, x, z);

                if (r < 0) { // basin: a bowl, deepest in the middle
                    double rel = dist / e;
                    // At the centre (rel 0) the depth is about deep, tapering toward the outline;
                    // the +0.4 biases rounding up and the max keeps at least one block of water
                    // even at the edge.
                    int floor = water - Math.max(1, (int) Math.round(deep * (1.0 - rel * rel) + 0.4));
                    // Clears from three blocks above the higher of ground and water, so terrain
                    // above the waterline inside the outline is removed.
                    for (int y = Math.max(g, water) + 3; y > water; y--) level.m_7731_(p.m_122178_(x, y, z), air, 2); // clear above the water
                    for (int y = water; y > floor; y--) level.m_7731_(p.m_122178_(x, y, z), fluid, 2);
                    level.m_7731_(p.m_122178_(x, floor, z), pick(bed, random), 2);
                    // Backs the bed with up to two blocks of dirt wherever the column is not
                    // solid, so the bed does not hang over a cave.
                    for (int y = floor - 1; y >= floor - 2; y--) {
                        BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                        if (!s.m_280296_()) level.m_7731_(p, dirt, 2);
                    }
                    // Lily pads on the inner part of the pond, where there is at least one block of water.
                    if (rel < 0.8 && (water - floor) >= 1 && random.m_188500_() < lily) {
                        level.m_7731_(p.m_122178_(x, water + 1, z), Blocks.f_50196_.m_49966_(), 2);
                    }
                } else { // bank around the pond
                    // The bank rises from the water level by 0.9 blocks per block of distance.
                    int riser = water + (int) Math.floor(r * 0.9);
                    // Only the ring next to the water is sealed, from the deepest possible floor
                    // up to the water level.
                    if (r <= 1.5) {
                        // Seal the rim below the water level with dirt wherever it is not solid or
                        // holds fluid, so the pond cannot leak.
                        for (int y = deepest; y <= water; y++) {
                            BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                            if (!s.m_280296_() || !s.m_60819_().m_76178_()) level.m_7731_(p, dirt, 2) ;
                        }
                    }
                    // Cut higher ground down to the bank, leaving logs standing; fill lower ground up.
                    if (g > riser) {
                        for (int y = g + 3; y > riser; y--) {
                            BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                            // Logs are kept so trees standing on the bank are not cut through at
                            // the trunk.
                            if (!s.m_204336_(BlockTags.f_13106_)) level.m_7731_(p, air, 2);
                        }
                    } else if (g < riser) {
                        for (int y = g + 1; y < riser; y++) level.m_7731_(p.m_122178_(x, y, z), dirt, 2);
                    }
                    // Within shoreWidth of the water the top is sometimes a shore block, most often
                    // right at the waterline; otherwise grass.
                    boolean shoretile = r < shoreWidth && random.m_188500_()
                            < (r < 1.0 ? 0.55 + 0.10 * (shoreWidth - 1.0) : 0.30);
                    level.m_7731_(p.m_122178_(x, riser, z), shoretile ? pick(shore, random) : grass, 2);
                    // Dirt under the top keeps raised or shore-topped columns from resting on
                    // whatever lay there before.
                    if (riser > g || shoretile) level.m_7731_(p.m_122178_(x, riser - 1, z), dirt, 2);

                    // Shore vegetation.
                    decorate(level, random, p.m_122178_(x, riser + 1, z), r);
                }
            }
        }
    }

    private void decorate(WorldGenLevel level, RandomSource random, BlockPos.MutableBlockPos at, double r) {
        // Only places into air, so decoration never replaces a block set by the carve.
        if (plants.length == 0 || !level.m_8055_(at).m_60795_()) return;
        // Plants near the waterline get the full chance, those further out 35 percent of it.
        double chance = plant * (r < 1.2 ? 1.0 : 0.35);
        if (random.m_188500_() >= chance) return;
        BlockState state = pick(plants, random);
        if (!state.m_60710_(level, at)) return;
        level.m_7731_(at, state, 2);
        if (state.m_60713_(Blocks.f_50130_)) {
            // Stacks zero to two extra blocks of the same plant above the first, stopping at the
            // first non-air block.
            for (int t = 1, n = random.m_188503_(3); t <= n; t++) {
                if (!level.m_8055_(at.m_6630_(t)).m_60795_()) break;
                level.m_7731_(at.m_6630_(t), state, 2);
            }
        }
    }
}
