package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.NetherRegion;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Geode Halls: lines the cave surfaces of the biome with crystal blocks and
 * buds, and stamps hexagonal crystal beams across the biggest vertical gap of
 * each site, anchored into the rock they reach.
 */
public class GeodeHallsFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Folded into the world seed for every hash here, so this feature's noise stays independent of
     * other features seeded from the same world.
     */
    private static final long SALT = 0x6e0deL;
    private static final double SMALL = 30.0;     // cell spacing of the small beams
    private static final double GIANT = 200.0;    // cell spacing of the rare giant beams

    private record Beam(double ax, double ay, double az, double dx, double dy, double dz,
                        double len, double radius, boolean anchorA, boolean anchorB) {}

    /**
     * Shared across threads and chunks: a site's beam is derived once per hash and reused by every
     * chunk that overlaps it, so all chunks draw the same beam.
     */
    private static final ConcurrentHashMap<Long, Beam[]> SITES = new ConcurrentHashMap<>();
    private static final Beam[] NONE = new Beam[0];

    public GeodeHallsFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Lines this chunk first, then draws beams over the lining so crystal beams overwrite lined
     * surfaces rather than the reverse.
     */
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        ChunkGenerator gen = ctx.m_159775_();
        // Snaps the origin to the chunk corner; draw and line both clip to x0..x0+15 and
        // z0..z0+15.
        int x0 = ctx.m_159777_().m_123341_() & ~15;
        int z0 = ctx.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        line(level, x0, z0, pos);

        List<Beam> beams = new ArrayList<>();
        // Small sites sit 30 apart and beams reach at most about 34+6 blocks plus padding, so a
        // radius of 2 cells covers every beam that can touch this chunk; giant cells are 200 wide
        // and one ring suffices.
        collect(level, gen, x0, z0, SMALL, 2, false, beams);
        collect(level, gen, x0, z0, GIANT, 1, true, beams);
        for (Beam b : beams) draw(level, b, x0, z0, pos);
        return true;
    }

    private static void collect(WorldGenLevel level, ChunkGenerator gen, int x0, int z0,
                                double spacing, int rad, boolean giant, List<Beam> out) {
        // Uses the chunk centre (x0+8) to pick the home cell; floorDiv keeps negative coordinates
        // in the correct cell, e.g. -10 with spacing 30 gives cell -1.
        long cellX = Math.floorDiv(x0 + 8, (long) spacing), cellZ = Math.floorDiv(z0 + 8, (long) spacing);
        for (long i = cellX - rad; i <= cellX + rad; i++) {
            for (long j = cellZ - rad; j <= cellZ + rad; j++) {
                for (Beam b : site(level, gen, i, j, giant)) out.add(b);
            }
        }
    }

    /** Walks a beam line outward from an anchor to the solid boundary (max {@code limit}). */
    private static double reach(WorldGenLevel level, ChunkGenerator gen, double cx, double cy, double cz,
                                double dx, double dy, double dz, int limit) {
        // Starts at step 2 so the anchor voxel and its neighbour never count as rock. Returns the
        // step count to the first solid block, or -1 if none is found within limit.
        for (int s = 2; s <= limit; s++) {
            int x = (int) Math.floor(cx + dx * s), y = (int) Math.floor(cy + dy * s), z = (int) Math.floor(cz + dz * s);
            if (NetherColumns.solid(level, gen, x, y, z)) return s;
        }
        return -1;
    }

    private static Beam[] site(WorldGenLevel level, ChunkGenerator gen, long cellX, long cellZ, boolean giant) {
        double R = giant ? GIANT : SMALL;
        // The giant flag changes the hash so small and giant grids with the same cell indices get
        // unrelated sites.
        long hash = Noise.hash(level.m_7328_() ^ SALT ^ (giant ? 0x61a17L : 0L), cellX, cellZ);
        Beam[] memo = SITES.get(hash);
        if (memo != null) return memo;
        Beam[] result = NONE;
        // Jitters the site within the middle 60% of its cell, keeping sites of adjacent cells at
        // least 0.4 cell apart on each axis.
        double px = (cellX + 0.2 + 0.6 * Noise.unit(hash, 0)) * R, pz = (cellZ + 0.2 + 0.6 * Noise.unit(hash, 16)) * R;
        double realize = giant ? 0.90 : 0.75;
        // Biome is sampled at y=100 at the site point only, so a beam may extend into chunks of
        // other biomes.
        if (Noise.unit(hash, 32) < realize
                && Sites.biome(level, gen, (int) px, 100, (int) pz).m_203565_(NetherRegion.GEODE_HALLS)) {
            long[] col = NetherColumns.column(level, gen, (int) px, (int) pz);
            // Only the gap between y=34 and y=238 is considered; gap[0] is the gap bottom and gap[1]
            // its height.
            int[] gap = NetherColumns.biggestGap(col, 34, 238);
            int minGap = giant ? 26 : 12;                  // minimum height of the open gap
            if (gap[1] >= minGap) {
                long vh = Noise.mix(hash);
                // Giant beams sit at 55% of the gap height; small ones at a random 25%-75%.
                double cy = gap[0] + gap[1] * (giant ? 0.55 : 0.25 + 0.50 * Noise.unit(vh, 0));
                double yaw = Noise.unit(vh, 16) * Math.PI * 2;
                double pitch = (Noise.unit(vh, 32) - 0.5) * (giant ? 0.20 : 1.20);   // giant beams stay near horizontal
                double dx = Math.cos(yaw) * Math.cos(pitch), dy = Math.sin(pitch), dz = Math.sin(yaw) * Math.cos(pitch);
                int maxReach = giant ? 70 : 34;            // how far to search for rock
                double ahead = reach(level, gen, px, cy, pz, dx, dy, dz, maxReach);
                double behind = reach(level, gen, px, cy, pz, -dx, -dy, -dz, maxReach);
                // Giant beams need rock at both ends and a span of at least 40; small beams need
                // rock on at least one side.
                boolean ok = giant ? (ahead > 0 && behind > 0 && ahead + behind >= 40)
                                   : (ahead > 0 || behind > 0);
                if (ok) {
                    // reaching rock = span the cavern to it; else a short free end
                    double lenAhead = ahead > 0 ? ahead + 3.0 : 6.0 + 6.0 * Noise.unit(vh, 48);
                    double lenBehind = behind > 0 ? behind + 3.0 : 6.0 + 6.0 * Noise.unit(vh, 40);
                    double radius = giant ? 3.2 + 1.0 * Noise.unit(vh, 8) : 1.3 + 1.3 * Noise.unit(vh, 8);
                    // Start point is lenBehind behind the site, so the beam runs from there
                    // through the site and lenAhead on; anchorA marks the start (backward reach)
                    // and anchorB the end.
                    result = new Beam[]{new Beam(px - dx * lenBehind, cy - dy * lenBehind, pz - dz * lenBehind,
                            dx, dy, dz, lenAhead + lenBehind, radius, behind > 0, ahead > 0)};
                }
            }
        }
        // Cap the cache; cleared sites are re-derived deterministically.
        if (SITES.size() > 20000) SITES.clear();
        SITES.put(hash, result);
        return result;
    }

    /** Stamps one beam as a tapered hexagonal crystal prism. */
    private static void draw(WorldGenLevel level, Beam b, int x0, int z0, BlockPos.MutableBlockPos pos) {
        double ex = b.ax + b.dx * b.len, ey = b.ay + b.dy * b.len, ez = b.az + b.dz * b.len;
        double pad = b.radius + 3.0;
        // Clips the beam's padded bounding box to this chunk; a beam entirely outside returns at
        // once.
        int xa = (int) Math.max(x0, Math.floor(Math.min(b.ax, ex) - pad)), xb = (int) Math.min(x0 + 15, Math.ceil(Math.max(b.ax, ex) + pad));
        int za = (int) Math.max(z0, Math.floor(Math.min(b.az, ez) - pad)), zb = (int) Math.min(z0 + 15, Math.ceil(Math.max(b.az, ez) + pad));
        if (xa > xb || za > zb) return;
        int ya = (int) Math.max(6, Math.floor(Math.min(b.ay, ey) - pad));
        int yb = (int) Math.min(248, Math.ceil(Math.max(b.ay, ey) + pad));

        // Perpendicular basis for the hexagonal cross-section
        double ux, uy, uz;
        // Picks a helper perpendicular in the horizontal plane unless the beam is nearly vertical,
        // where that cross product would degenerate.
        if (Math.abs(b.dy) < 0.9) { ux = -b.dz; uy = 0; uz = b.dx; } else { ux = 1; uy = 0; uz = 0; }
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz); ux /= ul; uy /= ul; uz /= ul;
        // v = d x u completes an orthonormal frame with the beam direction, assuming d has unit
        // length as built in site.
        double vx = b.dy * uz - b.dz * uy, vy = b.dz * ux - b.dx * uz, vz = b.dx * uy - b.dy * ux;

        Direction.Axis axis = Math.abs(b.dy) > 0.6 ? Direction.Axis.Y
                : (Math.abs(b.dx) > Math.abs(b.dz) ? Direction.Axis.X : Direction.Axis.Z);
        BlockState cluster = Blocks.f_50283_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis);
        BlockState shell = Blocks.f_50147_.m_49966_();

        for (int x = xa; x <= xb; x++) for (int z = za; z <= zb; z++) for (int y = ya; y <= yb; y++) {
            double rx = x + 0.5 - b.ax, ry = y + 0.5 - b.ay, rz = z + 0.5 - b.az;
            double t = rx * b.dx + ry * b.dy + rz * b.dz;             // along the beam
            if (t < -2 || t > b.len + 2) continue;
            double px = rx * ux + ry * uy + rz * uz, py = rx * vx + ry * vy + rz * vz;   // across
            // hexagon (flat-top); taper the far end of a floating (anchorless) streak
            double q = Math.max(Math.abs(px) * 0.866 + Math.abs(py) * 0.5, Math.abs(py));
            double r = b.radius;
            double fromA = t, fromB = b.len - t;
            // Free ends taper linearly over the last 5 blocks, e.g. 2.5 blocks from a free end
            // keeps half the radius.
            if (!b.anchorA && fromA < 5) r *= Math.max(0, fromA / 5.0);
            if (!b.anchorB && fromB < 5) r *= Math.max(0, fromB / 5.0);
            // The t range is widened by 2 only for the root pass below; the prism itself is
            // clipped to 0..len.
            if (t < 0 || t > b.len) r = 0;
            BlockState here = level.m_8055_(pos.m_122178_(x, y, z));
            // Bedrock-type block is never overwritten, by beam or root.
            if (here.m_60713_(Blocks.f_50752_)) continue;
            if (q <= r) {
                BlockState put = cluster;
                // The outermost 1.0 of the radius becomes the shell block; interior uses the
                // axis-aligned pillar.
                if (q > r - 1.0) put = shell;                          // outer skin
                else if (q < 0.9 && ((int) Math.floor(t) % 5 == 0)) put = Blocks.f_220861_.m_49966_();  // core accent every 5 blocks
                level.m_7731_(pos, put, 2);
            } else {
                // anchored ends root into the surrounding rock, with sparse clusters on top
                boolean root = (b.anchorA && fromA < 7) || (b.anchorB && fromB < 7);
                if (root && q <= b.radius + 2.2) {
                    if (!here.m_60795_() && here.m_60819_().m_76178_()) {
                        level.m_7731_(pos, Blocks.f_152490_.m_49966_(), 2);
                    } else if (here.m_60795_() && ((x * 31 + y * 17 + z * 7) & 3) == 0) {
                        BlockState below = level.m_8055_(pos.m_122178_(x, y - 1, z));
                        if (below.m_60713_(Blocks.f_152490_))
                            level.m_7731_(pos.m_122178_(x, y, z),
                                    Blocks.f_152492_.m_49966_().m_61124_(AmethystClusterBlock.f_152006_, Direction.UP), 2);
                    }
                }
            }
        }
    }

    /**
     * Lines the exposed cave surfaces of the biome: sparse buds and clusters on
     * floors, noise patches of lining blocks on walls and ceilings.
     */
    private static void line(WorldGenLevel level, int x0, int z0, BlockPos.MutableBlockPos pos) {
        // Uses the same salt as the beam sites, so lining and sites share seed material but
        // different hash inputs.
        long seed = level.m_7328_() ^ SALT;
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            // The biome check is per column at y=100, matching the site test.
            if (!level.m_204166_(pos.m_122178_(x, 100, z)).m_203565_(NetherRegion.GEODE_HALLS)) continue;
            for (int y = 33; y < 240; y++) {
                BlockState here = level.m_8055_(pos.m_122178_(x, y, z));
                // Skips air and anything holding fluid so waterlogged or liquid blocks are never
                // relined.
                if (here.m_60795_() || !here.m_60819_().m_76178_()) continue;      // dry solid blocks only
                if (here.m_60713_(Blocks.f_50752_)) continue;
                boolean up = level.m_8055_(nb.m_122178_(x, y + 1, z)).m_60795_();
                boolean down = level.m_8055_(nb.m_122178_(x, y - 1, z)).m_60795_();
                boolean side = level.m_8055_(nb.m_122178_(x + 1, y, z)).m_60795_()
                        || level.m_8055_(nb.m_122178_(x - 1, y, z)).m_60795_()
                        || level.m_8055_(nb.m_122178_(x, y, z + 1)).m_60795_()
                        || level.m_8055_(nb.m_122178_(x, y, z - 1)).m_60795_();
                if (!up && !down && !side) continue;
                long h = Noise.hash(seed, x, y, z);
                // Open above and closed below counts as a floor; every other exposed case,
                // including thin slabs open both ways, goes to the wall/ceiling branch.
                if (up && !down) {
                    // floor: occasional bud or cluster
                    if (Noise.unit(h, 0) < 0.012) {
                        BlockState flower = Noise.unit(h, 16) < 0.5
                                ? Blocks.f_152494_.m_49966_() : Blocks.f_152492_.m_49966_();   // bud vs cluster
                        level.m_7731_(nb.m_122178_(x, y + 1, z),
                                flower.m_61124_(AmethystClusterBlock.f_152006_, Direction.UP), 2);
                        y++; // the bud's own cell is not lined
                    }
                } else {
                    // walls/ceiling: noise patches of lining blocks with a rare accent
                    double patch = Noise.grad3(seed + 3, x / 9.0, y / 9.0, z / 9.0);
                    BlockState lining;
                    if (Noise.unit(h, 0) < 0.006)             lining = Blocks.f_220861_.m_49966_();
                    else if (patch > 0.32)                    lining = Blocks.f_152490_.m_49966_();
                    else if (patch > -0.35)                   lining = Blocks.f_50333_.m_49966_();
                    else                                      lining = Blocks.f_152497_.m_49966_();
                    level.m_7731_(pos.m_122178_(x, y, z), lining, 2);
                    // sparse clusters hanging from the ceiling
                    if (down && Noise.unit(h, 32) < 0.020 && lining.m_60713_(Blocks.f_152490_)) {
                        level.m_7731_(nb.m_122178_(x, y - 1, z),
                                Blocks.f_152492_.m_49966_().m_61124_(AmethystClusterBlock.f_152006_, Direction.DOWN), 2);
                    }
                }
            }
        }
    }
}
