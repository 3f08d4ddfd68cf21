package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LandProvinces;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Isle terrain shaped around the disc given by {@link LandProvinces#isleDisc}.
 *
 *   <p><b>SINKHOLE</b> — a flooded basin with a striped rock rim, striped {@link Pillar} columns
 *   rising from the water, and arched bridges running from the first pillars out past the rim.
 *   <p><b>BAYOU</b> — shallow water pools cut into low ground near the water line, with flattened
 *   land between them.
 */
public class IsleFeature extends Feature<NoneFeatureConfiguration> {

    public enum Style { SINKHOLE, BAYOU }

    private static final BlockState AIR   = Blocks.f_50016_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState LAVA  = Blocks.f_49991_.m_49966_();

    /** Block bands cycled by {@link #stripe}, each as thick as its entry in STRIPE_THICKNESS. */
    private static final BlockState[] STRIPES = {
            Blocks.f_50062_.m_49966_(), Blocks.f_50288_.m_49966_(),
            Blocks.f_50471_.m_49966_(), Blocks.f_50352_.m_49966_(),
            Blocks.f_50287_.m_49966_(), Blocks.f_50394_.m_49966_(),
            Blocks.f_152497_.m_49966_(), Blocks.f_50299_.m_49966_(),
            Blocks.f_50062_.m_49966_(), Blocks.f_50291_.m_49966_(),
    };
    private static final int[] STRIPE_THICKNESS = { 3, 2, 4, 2, 3, 2, 3, 2, 4, 2 };

    private final Style style;

    public IsleFeature(Codec<NoneFeatureConfiguration> codec, Style style) {
        super(codec);
        this.style = style;
    }

    private static int top(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    /** Horizontal stripes repeating over the total thickness of all bands. */
    static BlockState stripe(int y) {
        int cycle = 0;
        for (int t : STRIPE_THICKNESS) cycle += t;
        // The cycle here is 27 blocks; floorMod keeps negative y in range, so y = -1 gives k = 26,
        // the last band, and y = 4 gives the second band.
        int k = Math.floorMod(y, cycle);
        for (int i = 0; i < STRIPES.length; i++) {
            if (k < STRIPE_THICKNESS[i]) return STRIPES[i];
            k -= STRIPE_THICKNESS[i];
        }
        // k is always below the cycle total, so the loop returns before this line.
        return STRIPES[0];
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ChunkGenerator gen = context.m_159775_();
        // Clearing the low four bits snaps to the chunk's minimum corner, so every position in a
        // chunk maps to one origin; for example, -5 becomes -16 and 37 becomes 32.
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;

        double[] isle = LandProvinces.isleDisc(x0 + 8, z0 + 8);
        if (isle == null) return false;
        double cx = isle[0], cz = isle[1], R = isle[2];
        long h = Sites.mix((long) isle[3] ^ 0x5b0eL);

        // Skip chunks whose centre lies more than 40 blocks beyond the disc on either axis
        if (Math.abs((x0 + 8) - cx) > R + 40 || Math.abs((z0 + 8) - cz) > R + 40) return false;

        int base = Sites.ground(level, gen, (int) Math.floor(cx), (int) Math.floor(cz));
        SimplexNoise n = new SimplexNoise(new LegacyRandomSource(h));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean any = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx, z = z0 + dz;
                // The chunk counts as placed if any single column changed.
                any |= switch (style) {
                    case SINKHOLE -> sinkhole(level, p, n, h, x, z, cx, cz, R, base);
                    case BAYOU    -> bayou(level, p, n, x, z, cx, cz, R, base);
                };
            }
        }
        return any;
    }

    // ---- sinkhole rift ----

    /** A column standing in the basin: centre, footprint radius and top height. */
    private record Pillar(double x, double z, double radius, int top) {}

    /** Deterministic pillar layout from the hash — shared by the column fill and the bridge endpoints. */
    private static Pillar[] pillars(long h, double cx, double cz, double R, int base, int floor) {
        // The multiplier stays below 4, so the count is 3..6 even when the unit value reaches 1.
        int count = 3 + (int) (Sites.unit(h, 36) * 3.99); // 3..6
        Pillar[] out = new Pillar[count];
        double spin = Sites.unit(h, 44) * Math.PI * 2;
        for (int k = 0; k < count; k++) {
            long v = Sites.mix(h + k * 40503L);
            double a = spin + (k * Math.PI * 2 / count) + (Sites.unit(v, 0) - 0.5) * 0.8;
            // Pillars sit between 0.28R and 0.68R from the centre, so len below is never zero
            // while R > 0, and the bridges never start at the centre.
            double dist = R * (0.28 + 0.4 * Sites.unit(v, 16));
            double radius = 3.5 + 4.0 * Sites.unit(v, 32);
            int top = base - 2 - (int) ((base - floor) * 0.45 * Sites.unit(v, 48));
            out[k] = new Pillar(cx + Math.cos(a) * dist, cz + Math.sin(a) * dist, radius, top);
        }
        return out;
    }

    private static boolean sinkhole(WorldGenLevel level, BlockPos.MutableBlockPos p, SimplexNoise n,
                                    long h, int x, int z, double cx, double cz, double r, int base) {
        // The basin uses 58% of the disc radius; for r = 50, R = 29 and depth = 34 + 4 + 0..7.
        double R = r * 0.58;
        int depth = 34 + (int) (R * 0.16) + (int) (8 * Sites.unit(h, 8));
        int floor = base - depth;

        // Perturbed radius — the whole shape breathes before any block is touched
        double ex = x - cx, ez = z - cz;
        double ang = Math.atan2(ez, ex);
        double d = Math.hypot(ex, ez)
                * (1 + 0.10 * n.m_75464_(Math.cos(ang) * 1.6, Math.sin(ang) * 1.6));
        d += 2.0 * n.m_75464_(x / 9.0, z / 9.0); // small ragged lips

        // Columns between R and R + 5 form the rim; anything farther out is left untouched.
        if (d > R + 5) return false;
        int ground = top(level, x, z);

        // Rim: the rift's rock, marbled by the same stripes as the pillars
        if (d >= R) {
            // Only non-empty blocks are restriped, so caves and overhangs in the rim stay open.
            for (int y = floor; y < ground - 1; y++) {
                if (!level.m_8055_(p.m_122178_(x, y, z)).m_60795_()) {
                    level.m_7731_(p, stripe(y), 2);
                }
            }
            return true;
        }

        // The layout depends only on h, R, base and floor, so every column, in any chunk, rebuilds
        // the same pillars and sees the same bridge endpoints.
        Pillar[] pillars = pillars(h, cx, cz, R, base, floor);
        // MIN_VALUE means no pillar covers this column; overlapping pillars keep the tallest top.
        int column = Integer.MIN_VALUE;
        for (Pillar pl : pillars) {
            double pd = Math.hypot(x - pl.x, z - pl.z) + 1.2 * n.m_75464_(x / 4.0, z / 4.0);
            // The inner 60% of a footprint stands one block higher than its edge, which rounds the
            // cap.
            if (pd < pl.radius) column = Math.max(column, pl.top + (pd < pl.radius * 0.6 ? 1 : 0));
        }

        // Water stands at the basin floor; the bed dips up to four blocks lower towards the centre
        int water = floor;
        // For example, at d = 0 the bed is 4 below floor; from d >= 0.75R on it is level with
        // floor and holds no water.
        int bed = floor - (int) Math.round(4.0 * Math.max(0, 1 - d / (R * 0.75)));

        // Clear the column above the bed, and remove that block from neighbouring columns across chunk borders
        for (int y = ground + 8; y > bed; y--) level.m_7731_(p.m_122178_(x, y, z), AIR, 2);
        for (int[] dd : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = x + dd[0], nz = z + dd[1];
            // Neighbours in this chunk get their own pass; only columns across a chunk border need
            // this clearing from here.
            if ((nx >> 4) == (x >> 4) && (nz >> 4) == (z >> 4)) continue;
            for (int y = ground + 8; y > bed; y--) {
                if (level.m_8055_(p.m_122178_(nx, y, nz)).m_60713_(Blocks.f_152475_)) {
                    level.m_7731_(p, AIR, 2);
                }
            }
        }

        // The bed surface with three blocks of filler beneath
        for (int y = bed - 3; y <= bed; y++) {
            level.m_7731_(p.m_122178_(x, y, z),
                    y == bed ? (bed < water ? Blocks.f_50129_.m_49966_()
                                            : n.m_75464_(x / 7.0, z / 7.0) > 0.3
                                                    ? Blocks.f_152544_.m_49966_()
                                                    : Blocks.f_50440_.m_49966_())
                             : Blocks.f_50493_.m_49966_(), 2);
        }
        // Water fills only where the bed lies below floor, so shallow edge columns stay dry.
        for (int y = bed + 1; y <= water; y++) level.m_7731_(p.m_122178_(x, y, z), WATER, 2);

        // Column: stripes rising from the bed, with a cap block on top
        if (column > Integer.MIN_VALUE) {
            for (int y = bed; y <= column; y++) {
                level.m_7731_(p.m_122178_(x, y, z),
                        y == column ? Blocks.f_50440_.m_49966_() : stripe(y), 2);
            }
        }

        // Bridges from the first two pillars outward past the rim, arched over the water
        for (int k = 0; k < Math.min(2, pillars.length); k++) {
            Pillar pl = pillars[k];
            // End point three blocks beyond the rim, on the line from the centre through the pillar
            double ax = pl.x - cx, az = pl.z - cz, len = Math.hypot(ax, az);
            double qx = cx + (ax / len) * (R + 3), qz = cz + (az / len) * (R + 3);
            double sx = qx - pl.x, sz = qz - pl.z;
            double span = sx * sx + sz * sz;
            double u = ((x - pl.x) * sx + (z - pl.z) * sz) / span;
            // u is the column's projection as a fraction along the pillar-to-endpoint segment;
            // columns outside 0..1 lie beyond either end.
            if (u < 0 || u > 1) continue;
            // This is the perpendicular distance from the bridge axis, the cross product divided
            // by the segment length.
            double off = Math.abs((x - pl.x) * sz - (z - pl.z) * sx) / Math.sqrt(span);
            if (off > 2.6) continue;
            double yA = pl.top - 7, yB = base - 10; // deck height at the pillar end and at the rim end
            // The arch adds up to 7 blocks at mid-span (u = 0.5) on top of the straight slope
            // between the ends.
            double mid = yA + (yB - yA) * u + 7.0 * Math.sin(Math.PI * u); // arched, thinning away from the axis
            // The deck thins with distance from the axis, from 2.2 at the centre line to about 1.3
            // at the 2.6 cut-off.
            double thick = 2.2 - off * 0.35;
            for (int y = (int) Math.floor(mid - thick); y <= (int) Math.ceil(mid + thick); y++) {
                level.m_7731_(p.m_122178_(x, y, z), stripe(y), 2);
            }
            // Surface block on top of the deck
            level.m_7731_(p.m_122178_(x, (int) Math.ceil(mid + thick) + 1, z), Blocks.f_152543_.m_49966_(), 2);
        }
        return true;
    }

    // ---- bayou mud ----

    private static boolean bayou(WorldGenLevel level, BlockPos.MutableBlockPos p, SimplexNoise n,
                                 int x, int z, double cx, double cz, double r, int base) {
        double ex = x - cx, ez = z - cz;
        double ang = Math.atan2(ez, ex);
        double d = Math.hypot(ex, ez)
                * (1 + 0.10 * n.m_75464_(Math.cos(ang) * 1.5, Math.sin(ang) * 1.5));
        if (d > r * 0.9) return false;

        // Water never sits below the disc's own ground level minus one, even when the sea level is
        // lower.
        int water = Math.max(level.m_5736_() - 1, base - 1);
        int ground = top(level, x, z);
        // Columns below the water line or more than six above it are skipped entirely.
        if (ground > water + 6 || ground < water) return false; // only ground from the water line up to six above

        // A pool is only cut where all four neighbours reach the water line, so it cannot spill
        boolean banked = top(level, x + 1, z) >= water && top(level, x - 1, z) >= water
                && top(level, x, z + 1) >= water && top(level, x, z - 1) >= water;

        double hump = n.m_75464_(x / 22.0, z / 22.0) + 0.5 * n.m_75464_(x / 7.0, z / 7.0);
        // edge is 0 inside 0.7r and reaches 1 at 0.9r, pushing the outer band towards land.
        double edge = Math.max(0, (d - r * 0.7) / (r * 0.2));
        if (!banked || hump + edge * 1.2 > 0.8) {
            // Land: flatten to at most one above the water line and resurface
            int y = Math.min(ground, water + 1);
            for (int k = ground; k > y; k--) level.m_7731_(p.m_122178_(x, k, z), AIR, 2);
            level.m_7731_(p.m_122178_(x, y, z),
                    hump > 0.8 ? Blocks.f_152544_.m_49966_() : Blocks.f_50440_.m_49966_(), 2);
            return true;
        }

        // Pool: clear everything but leaves above the water, fill with water and line the bed
        int bed = water - 1 - (int) Math.round(2.0 * Math.max(0, -hump));
        for (int k = ground + 3; k > water; k--) {
            BlockState bs = level.m_8055_(p.m_122178_(x, k, z));
            if (!bs.m_60795_() && !bs.m_204336_(BlockTags.f_13106_)) {
                level.m_7731_(p, AIR, 2);
            }
        }
        for (int k = water; k > bed; k--) level.m_7731_(p.m_122178_(x, k, z), WATER, 2);
        level.m_7731_(p.m_122178_(x, bed, z), Blocks.f_220864_.m_49966_(), 2);
        level.m_7731_(p.m_122178_(x, bed - 1, z), Blocks.f_220864_.m_49966_(), 2);
        return true;
    }

}
