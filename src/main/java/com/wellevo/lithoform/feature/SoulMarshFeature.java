/*
 * Rebuilds the floor of each chunk column in the SOULFIRE_MARSH region and raises bone pillars on
 * a 30-block cell grid. Each exposed SAND or SOIL surface becomes SOIL near either of two noise
 * lines and SAND elsewhere, with plants or FIRE placed above it. pillar computes a cell's pillar
 * once per hash and shares it through the static PILLARS map, so neighbouring chunks agree.
 * m_142674_ checks the 3x3 cells around the chunk centre, and drawPillar writes each nearby pillar
 * through set and flame, which drop blocks outside the current chunk, so each chunk draws only its
 * own slice.
 */
package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.NetherRegion;
import com.wellevo.lithoform.density_function_types.NetherShape;
import com.mojang.serialization.Codec;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Soul sand flats crossed by winding soul soil channels, dotted with soulfire and, now and
 *  then, a pillar of bone banded with soul soil and crowned with soulfire. */
public class SoulMarshFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * XORed with the m_7328_ value so these hashes differ from those of features using other
     * salts.
     */
    private static final long SALT = 0x5017L;
    private static final double SPACING = 30.0;

    /**
     * Keyed by the cell hash and shared by all threads and levels; NONE entries are stored too, so
     * empty cells are not re-tested.
     */
    private static final ConcurrentHashMap<Long, int[]> PILLARS = new ConcurrentHashMap<>();
    /** Sentinel for "no pillar in this cell", so an empty result is memoized too. */
    private static final int[] NONE = new int[0];

    private static final BlockState SOIL = Blocks.f_50136_.m_49966_();
    private static final BlockState SAND = Blocks.f_50135_.m_49966_();
    private static final BlockState FIRE = Blocks.f_50084_.m_49966_();
    private static final BlockState BONE = Blocks.f_50453_.m_49966_();

    public SoulMarshFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** The pillar of grid cell (i, j), or {@link #NONE}.
     *  {x, groundY, z, height, seed} */
    private static int[] pillar(WorldGenLevel level, ChunkGenerator gen, long i, long j) {
        long h = Noise.hash(level.m_7328_() ^ SALT, i, j);
        int[] cached = PILLARS.get(h);
        if (cached != null) return cached;
        int[] out = NONE;
        // Jittered centre, e.g. cell i = 2 with unit 0.5 gives floor((2 + 0.2 + 0.3) * 30) = 75.
        int px = (int) Math.floor((i + 0.2 + 0.6 * Noise.unit(h, 0)) * SPACING);
        int pz = (int) Math.floor((j + 0.2 + 0.6 * Noise.unit(h, 16)) * SPACING);
        // A cell keeps a pillar only when its unit roll is under 0.55 and the biome sampled at y
        // 100 is the marsh.
        if (Noise.unit(h, 32) < 0.55
                && Sites.biome(level, gen, px, 100, pz).m_203565_(NetherRegion.SOULFIRE_MARSH)) {
            // gap[0] serves as the ground height and gap[1] as the open span searched between 34
            // and 238; a span under 22 gets no pillar.
            int[] gap = NetherColumns.biggestGap(NetherColumns.column(level, gen, px, pz), 34, 238);
            if (gap[1] >= 22) {
                long v = Noise.mix(h);
                // Capped six below the span, e.g. gap 30 with unit 0.5 gives min(24, 25) = 24.
                int height = Math.min(gap[1] - 6, 18 + (int) (Noise.unit(v, 0) * 15));
                // The mask keeps the stored seed within 28 bits, so the int cast is never
                // negative.
                out = new int[]{px, gap[0], pz, height, (int) (v & 0x0FFFFFFF)};
            }
        }
        // The map is emptied whole rather than trimmed, after which cells are recomputed on
        // demand.
        if (PILLARS.size() > 20000) PILLARS.clear();
        PILLARS.put(h, out);
        return out;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        ChunkGenerator gen = ctx.m_159775_();
        long seed = level.m_7328_() ^ SALT;

        // Rounds down to the chunk corner, e.g. -5 & ~15 = -16.
        int x0 = ctx.m_159777_().m_123341_() & ~15;
        int z0 = ctx.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean any = false;

        // floor: a winding channel of soil, sand flats elsewhere
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx, z = z0 + dz;
                if (!level.m_204166_(m.m_122178_(x, 100, z)).m_203565_(NetherRegion.SOULFIRE_MARSH)) continue;
                double path = NetherShape.lineDist(seed + 1, x, z, 70.0);
                double path2 = NetherShape.lineDist(seed + 2, x, z, 95.0);
                // A column is on the channel when either line lies within about 1.6 blocks,
                // widened or narrowed by the fbm term.
                boolean onPath = Math.min(path, path2) < 1.6 + 0.8 * Noise.fbm(seed + 3, x, z, 20, 1, 0.5);
                double fire = Noise.fbm(seed + 4, x, z, 9, 2, 0.5);

                // Scans downward and treats every qualifying surface in the column, so stacked
                // floors are each repainted.
                for (int y = 236; y > 32; y--) {
                    BlockState here = level.m_8055_(m.m_122178_(x, y, z));
                    if (!(here.m_60713_(Blocks.f_50135_) || here.m_60713_(Blocks.f_50136_))) continue;
                    // Only surfaces with air directly above count.
                    if (!level.m_8055_(m.m_122178_(x, y + 1, z)).m_60795_()) continue;
                    any = true;
                    level.m_7731_(m.m_122178_(x, y, z), onPath ? SOIL : SAND, 2);

                    // Hashed from the block position, so the same column always gets the same
                    // decoration.
                    long r = Noise.hash(seed + 5, x, y, z);
                    if (onPath) {
                        double u = Noise.unit(r, 0);
                        // Rolls under 0.1 place one plant and rolls from 0.1 to 0.22 place the
                        // other.
                        if (u < 0.1)
                            level.m_7731_(m.m_122178_(x, y + 1, z), Blocks.f_50693_.m_49966_(), 2);
                        else if (u < 0.22)
                            level.m_7731_(m.m_122178_(x, y + 1, z), Blocks.f_50694_.m_49966_(), 2);
                    } else if (fire > 0.42 && Noise.unit(r, 16) < 0.55) {
                        level.m_7731_(m.m_122178_(x, y + 1, z), FIRE, 2);
                    }
                }
            }

        // the pillar(s): the nearest few cells are checked so centres near a border
        // still stand whole
        long ci = Math.floorDiv(x0 + 8, (long) SPACING), cj = Math.floorDiv(z0 + 8, (long) SPACING);
        // The centre cell comes from x0 + 8, e.g. x0 = 48 gives floorDiv(56, 30) = 1.
        for (long i = ci - 1; i <= ci + 1; i++)
            for (long j = cj - 1; j <= cj + 1; j++) {
                int[] p = pillar(level, gen, i, j);
                if (p.length == 0) continue;
                // Pillars whose centre lies 16 or more blocks outside the chunk are skipped.
                if (p[0] <= x0 - 16 || p[0] >= x0 + 32 || p[2] <= z0 - 16 || p[2] >= z0 + 32) continue;
                drawPillar(level, p, x0, z0, m);
                any = true;
            }
        return any;
    }

    /**
     * Writes are limited to the current chunk and to y 1 to 250, and a block matching f_50752_ is
     * never overwritten.
     */
    private static void set(WorldGenLevel level, BlockPos.MutableBlockPos m, int x0, int z0,
                            int x, int y, int z, BlockState s) {
        if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15 || y < 1 || y > 250) return;
        BlockState here = level.m_8055_(m.m_122178_(x, y, z));
        if (here.m_60713_(Blocks.f_50752_)) return;
        // m still holds the position set on the line above.
        level.m_7731_(m, s, 2);
    }

    private static void flame(WorldGenLevel level, BlockPos.MutableBlockPos m, int x0, int z0,
                              int x, int y, int z) {
        set(level, m, x0, z0, x, y, z, SOIL);   // the brazier needs a base
        // The chunk check is repeated because set may have skipped the base; FIRE goes only into
        // air.
        if (x >= x0 && x <= x0 + 15 && z >= z0 && z <= z0 + 15
                && level.m_8055_(m.m_122178_(x, y + 1, z)).m_60795_())
            level.m_7731_(m, FIRE, 2);
    }

    private static void drawPillar(WorldGenLevel level, int[] p, int x0, int z0,
                                   BlockPos.MutableBlockPos m) {
        // The base sits two blocks below the gap floor, which sinks the plinth into the ground.
        int px = p[0], base = p[1] - 2, pz = p[2], height = p[3];
        long v = Noise.mix(p[4]);
        double r0 = 2.0 + 1.0 * Noise.unit(v, 0);   // radius at the plinth

        // the shaft: a tapering cylinder of bone, banded with soul soil
        for (int k = 0; k <= height; k++) {
            double t = (double) k / height;
            // The flare adds 1.5, 1.0 and 0.5 on the first three layers, and the taper halves r0
            // at the top.
            double r = r0 * (1.0 - 0.5 * t) + (k < 3 ? 1.5 - k * 0.5 : 0.0);     // flared plinth
            int y = base + k;
            // Bands fall on k = 8, 14, 20 and so on.
            boolean band = k > 4 && (k % 6) == 2;   // soul soil bands up the column
            double rr = band ? r + 1.2 : r;
            // Bounding square for the disc test below.
            int ir = (int) Math.ceil(rr);
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++) {
                    double d2 = dx * dx + dz * dz;
                    if (d2 > rr * rr) continue;
                    // Ledge blocks are those beyond the shaft radius but inside the widened band
                    // radius; about half of them get a flame.
                    boolean ledge = d2 > r * r;   // the part of a band sticking out past the shaft
                    set(level, m, x0, z0, px + dx, y, pz + dz, band ? SOIL : BONE);
                    if (ledge && (((dx * 7 + dz * 13 + k) & 1) == 0))
                        flame(level, m, x0, z0, px + dx, y, pz + dz);
                }
        }

        // the crown: soulfire on top, braziers at the cardinals
        flame(level, m, x0, z0, px, base + height + 1, pz);
        // Four flames one block out from the centre, at the offsets Direction.m_122407_ gives for
        // c = 0 to 3, one layer below the top flame.
        for (int c = 0; c < 4; c++) {
            Direction d = Direction.m_122407_(c);
            flame(level, m, x0, z0, px + d.m_122429_(), base + height, pz + d.m_122431_());
        }

        // bony arms
        int branches = 3 + (int) (Noise.unit(v, 16) * 4);
        for (int b = 0; b < branches; b++) {
            // Adds a different multiple of the constant for each branch, so every arm gets its own
            // hash.
            long w = Noise.mix(v + (b + 1) * 0x9E3779B97F4A7C15L);
            double a = Noise.unit(w, 0) * Math.PI * 2.0;
            int start = base + (int) (height * (0.45 + 0.4 * Noise.unit(w, 16)));
            int len = 4 + (int) (Noise.unit(w, 32) * 5);
            double ddx = Math.cos(a), ddz = Math.sin(a);
            // The axis follows whichever horizontal component of the arm's direction is larger.
            BlockState arm = Blocks.f_50453_.m_49966_().m_61124_(
                    RotatedPillarBlock.f_55923_, Math.abs(ddx) > Math.abs(ddz) ? Direction.Axis.X : Direction.Axis.Z);
            int ex = px, ey = start, ez = pz;
            for (int s = 1; s <= len; s++) {
                ex = px + (int) Math.round(ddx * s);
                ez = pz + (int) Math.round(ddz * s);
                // Integer division raises the arm every second step, e.g. steps 1 to 4 rise 0, 1,
                // 1, 2.
                ey = start + s / 2;   // climbs as it reaches out
                set(level, m, x0, z0, ex, ey, ez, arm);
                // Even steps add a block below to fill the step up from the previous block.
                if (s % 2 == 0) set(level, m, x0, z0, ex, ey - 1, ez, arm);
            }
            // ex, ey and ez hold the last step, so the flame sits just above the arm's tip.
            flame(level, m, x0, z0, ex, ey + 1, ez);   // a flame at the tip
        }
    }
}
