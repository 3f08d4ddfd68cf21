package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.NetherRegion;
import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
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

/**
 * The bone reefs. Whole creatures lie where they fell: ribs arching from the floor, a skull at
 * the end of the spine, loose bones scattered around them.
 *
 * <p>Geometry is a pure function of the world seed and the site cell; each chunk draws its
 * intersection with every nearby skeleton out of that one cached model, so the same bone lands in
 * the same place from either side of the chunk wall.
 */
public class BoneReefFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Mixed into the world seed so these sites do not repeat the random numbers of other features.
     */
    private static final long SALT = 0xb04eL;
    private static final double SPACING = 80;     // cell for a small site
    private static final double GIANT = 260;      // cell for a giant site

    private record Skeleton(Map<Long, BlockState> voxels, int minX, int maxX, int minZ, int maxZ) {}

    /**
     * Keyed by the site hash, so every chunk reading the same cell gets the same model.
     */
    private static final ConcurrentHashMap<Long, Skeleton> SITES = new ConcurrentHashMap<>();
    /**
     * Shared result for cells with no skeleton, so they are cached as well and not rebuilt.
     */
    private static final Skeleton EMPTY = new Skeleton(new HashMap<>(), 0, 0, 0, 0);

    private static final BlockState BONE_Y = Blocks.f_50453_.m_49966_();
    private static final BlockState BONE_X = BONE_Y.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
    private static final BlockState BONE_Z = BONE_Y.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    public BoneReefFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private static long key(int x, int y, int z) {
        return BlockPos.m_121882_(x, y, z);
    }

    // The nearest floor with two blocks of open space above it, within range of y0.
    private static int floorNear(WorldGenLevel level, ChunkGenerator gen, int x, int z, int y0, int range) {
        long[] col = NetherColumns.column(level, gen, x, z);
        for (int d = 0; d <= range; d++) {
            for (int s = -1; s <= 1; s += 2) {
                int y = y0 + d * s;
                // Floors at y 33 or lower are never returned.
                if (y > 33 && NetherColumns.solid(col, y - 1)
                        && !NetherColumns.solid(col, y) && !NetherColumns.solid(col, y + 1)) {
                    return y;
                }
            }
        }
        // Marks no floor within range; callers check for this value.
        return Integer.MIN_VALUE;
    }

    // ------------------------------------------------------------------ site

    private static Skeleton site(WorldGenLevel level, ChunkGenerator gen, long i, long j, boolean giant) {
        double spacing = giant ? GIANT : SPACING;
        // The two sizes run on their own chance streams, so giants and small sites vary independently.
        long h = Noise.hash(level.m_7328_() ^ SALT ^ (giant ? 0x6a17L : 0), i, j);
        // A concurrent get and put can still build the same site twice; both builds come from the
        // same h and give the same model.
        Skeleton s = SITES.get(h);
        if (s != null) return s;
        Skeleton out = EMPTY;

        // The anchor: a seeded offset within the middle of the cell.
        double px = (i + 0.2 + 0.6 * Noise.unit(h, 0)) * spacing;
        double pz = (j + 0.2 + 0.6 * Noise.unit(h, 16)) * spacing;
        // A chance per cell, higher for giants, and only where the biome is a bone reef.
        if (Noise.unit(h, 32) < (giant ? 0.9 : 0.6)
                && Sites.biome(level, gen, (int) px, 100, (int) pz).m_203565_(NetherRegion.BONE_REEF)) {
            long[] col = NetherColumns.column(level, gen, (int) px, (int) pz);
            int[] gap = NetherColumns.biggestGap(col, 34, 238);
            // gap[1] is taken as the height of open space; a giant needs at least 28 blocks and a
            // small site 18.
            if (gap[1] >= (giant ? 28 : 18)) {
                out = build(level, gen, h, px, pz, gap[0], gap[1], giant);
            }
        }

        // Clearing everything keeps memory bounded; sites dropped here are just rebuilt from h
        // later.
        if (SITES.size() > 4000) SITES.clear();
        SITES.put(h, out);
        return out;
    }

    // ------------------------------------------------------------------ build

    private static Skeleton build(WorldGenLevel level, ChunkGenerator gen, long h,
                                  double px, double pz, int floor0, int room, boolean giant) {
        long v = Noise.mix(h);
        double yaw = Noise.unit(v, 0) * Math.PI * 2;
        double dx = Math.cos(yaw), dz = Math.sin(yaw);
        // Body length and height: giants run longer and stand taller, within the room available.
        double len = giant ? 105 + 30 * Noise.unit(v, 16) : 45 + 30 * Noise.unit(v, 16);
        // Height is capped at four below the room, so the arched spine stays clear of the roof.
        double tall = Math.min(room - 4, giant ? 30 : 15 + 9 * Noise.unit(v, 32));
        // The animal lies half-sunk in the floor.
        double sink = 1 + 3 * Noise.unit(v, 48);

        // Spine samples at 2-block spacing, each following the floor near the previous one, then
        // smoothed so the line is a creature's arch and not the floor's contour.
        int n = (int) (len / 2) + 1;
        double[] fx = new double[n], fz = new double[n], fy = new double[n];
        int last = -1, y = floor0;
        for (int k = 0; k < n; k++) {
            // Samples run from -len/2 to about +len/2 along the yaw, centred on the anchor.
            double s = k * 2 - len / 2;
            fx[k] = px + dx * s;
            fz[k] = pz + dz * s;
            int f = floorNear(level, gen, (int) Math.floor(fx[k]), (int) Math.floor(fz[k]), y, 6);
            if (f == Integer.MIN_VALUE) {
                // Floor lost: in the first half start the spine again after the gap, in the second
                // half end the spine here.
                if (k < n / 2) { last = -1; Arrays.fill(fy, 0, k, 0); continue; }
                break;
            }
            y = f; fy[k] = f; last = k;
        }
        int first = 0;
        while (first < n && fy[first] == 0) first++;
        // A spine covering under 60% of its planned samples is dropped; an empty spine (last -1)
        // also fails this check.
        if (last - first < n * 0.6) return EMPTY;
        // Each height keeps 40% of its own floor and 60% of the smoothed value before it, which
        // damps the steps in the floor.
        for (int k = first + 1; k <= last; k++) fy[k] = 0.6 * fy[k - 1] + 0.4 * fy[k];

        Map<Long, BlockState> vox = new HashMap<>();
        double ux = -dz, uz = dx; // rib direction, perpendicular to the spine
        // The spine bones take whichever horizontal axis lies closer to the yaw.
        BlockState spine = Math.abs(dx) > Math.abs(dz) ? BONE_X : BONE_Z;
        int count = last - first;

        for (int k = first; k <= last; k++) {
            double t = (double) (k - first) / count;
            double lift = profile(t) * tall;
            double sy = fy[k] - sink + lift;

            // Vertebrae: thicker discs on every other sample.
            boolean disc = (k & 1) == 0;
            ball(vox, fx[k], sy, fz[k], disc ? (giant ? 2.4 : 1.8) : (giant ? 1.5 : 1.1), spine);

            // Neural spines: short vertical pegs over the middle stretch.
            if (disc && t > 0.25 && t < 0.75) {
                for (int u = 1; u <= (giant ? 4 : 3); u++) {
                    put(vox, (int) Math.floor(fx[k]), (int) Math.floor(sy + 1.5 + u),
                            (int) Math.floor(fz[k]), BONE_Y);
                }
            }

            // A pair of ribs on every other stop over the middle of the body: arcs from the
            // spine's height down into the floor on both sides, each stroke a ball of bone.
            if (t > 0.22 && t < 0.72 && (k - first) % 2 == 0) {
                // Rib length peaks halfway through the rib stretch: t 0.47 gives sin(pi/2), which
                // is 1.
                double rib = Math.sin((t - 0.22) / 0.5 * Math.PI);
                double reach = (giant ? 0.8 : 0.75) * lift + 3 + 3 * rib;
                double end = Math.PI * 0.78;             // just past the horizontal
                // Radius chosen so the arc falls lift plus sink from its top by angle end, down to
                // the half-sunk floor line.
                double hr = (lift + sink) / (1 - Math.cos(end));
                double top = fy[k] - sink + lift;
                for (int side = -1; side <= 1; side += 2) {
                    for (double th = 0; th <= end; th += 0.015) {
                        double w = side * reach * Math.sin(th);
                        double ry = top - hr + hr * Math.cos(th);
                        ball(vox, fx[k] + ux * w, ry, fz[k] + uz * w, giant ? 1.05 : 0.8, BONE_Y);
                    }
                }
            }
        }

        // Skull: beyond the last spine sample, half-sunk.
        double hx = fx[last] + dx * (giant ? 6 : 4), hz = fz[last] + dz * (giant ? 6 : 4);
        double hy = fy[last] - sink * 0.5;
        skull(vox, hx, hy, hz, dx, dz, giant ? 1.6 : 1.0);

        // Loose bones lying on the floor around the site.
        for (int b = 0; b < (giant ? 14 : 6); b++) {
            // The golden-ratio step gives each loose bone its own well-mixed stream from the same
            // v.
            long w = Noise.mix(v + b * 0x9e3779b97f4a7c15L);
            double a = Noise.unit(w, 0) * Math.PI * 2, r = 6 + Noise.unit(w, 16) * (len * 0.4);
            int bx = (int) Math.floor(px + Math.cos(a) * r), bz = (int) Math.floor(pz + Math.sin(a) * r);
            int by = floorNear(level, gen, bx, bz, floor0, 8);
            if (by == Integer.MIN_VALUE) continue;
            boolean alongX = (w & 1) == 0;
            int l = 2 + (int) (Noise.unit(w, 32) * 4);
            for (int q = 0; q < l; q++) {
                put(vox, bx + (alongX ? q : 0), by, bz + (alongX ? 0 : q), alongX ? BONE_X : BONE_Z);
            }
        }

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (long k : vox.keySet()) {
            int x = BlockPos.m_121983_(k), z = BlockPos.m_122015_(k);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        return new Skeleton(vox, minX, maxX, minZ, maxZ);
    }

    // Body arc: rising from the tail, high across the thorax, drooping toward the skull.
    private static double profile(double t) {
        if (t < 0.25) return Noise.smoothstep(0, 0.25, t) * 1.0;
        if (t < 0.70) return 1.0;
        return 1.0 - 0.8 * Noise.smoothstep(0.70, 0.95, t);
    }

    // The skull: a hollow ellipsoid of bone tapering to the snout, with eye sockets and an open mouth.
    private static void skull(Map<Long, BlockState> vox, double cx, double cy, double cz,
                              double dx, double dz, double s) {
        double a = 7 * s, b = 5 * s, c = 4.5 * s;
        int r = (int) Math.ceil(a) + 1;
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    double along = x * dx + z * dz;          // along the skull
                    double across = -x * dz + z * dx;        // side to side
                    // The front half narrows up to 35% at the snout tip; the back stays full
                    // width.
                    double taper = along > 0 ? 1 - 0.35 * along / a : 1; // narrowing snout
                    double e = (along / a) * (along / a) + (across / (b * taper)) * (across / (b * taper))
                            + (y / c) * (y / c);
                    if (e > 1) continue;
                    int wx = (int) Math.floor(cx + x), wy = (int) Math.floor(cy + y), wz = (int) Math.floor(cz + z);
                    // Eye sockets: two air holes up front.
                    double eyeA = Math.hypot(along - 0.25 * a, Math.abs(across) - 0.55 * b);
                    boolean eye = eyeA < 1.9 * s && y > -0.2 * c && y < 0.6 * c;
                    boolean mouth = along > 0.35 * a && y < -0.15 * c && y > -0.55 * c;
                    // Only a shell about 1.4 blocks thick counts as bone; the inside, eyes and
                    // mouth are written as air to hollow out the rock.
                    if (e > Math.pow(1 - 1.4 / b, 2) && !eye && !mouth) put(vox, wx, wy, wz, BONE_Y);
                    else vox.put(key(wx, wy, wz), AIR);
                }
            }
        }
    }

    // ------------------------------------------------------------------ voxels

    // Solid ball of radius r around a point, filled block by block.
    private static void ball(Map<Long, BlockState> vox, double cx, double cy, double cz, double r, BlockState s) {
        int ir = (int) Math.ceil(r);
        for (int x = -ir; x <= ir; x++) {
            for (int y = -ir; y <= ir; y++) {
                for (int z = -ir; z <= ir; z++) {
                    double px = Math.floor(cx) + x + 0.5 - cx;
                    double py = Math.floor(cy) + y + 0.5 - cy;
                    double pz = Math.floor(cz) + z + 0.5 - cz;
                    // Block centres are tested against the exact centre, so a fractional position
                    // still gives a round ball.
                    if (px * px + py * py + pz * pz > r * r) continue;
                    put(vox, (int) Math.floor(cx) + x, (int) Math.floor(cy) + y, (int) Math.floor(cz) + z, s);
                }
            }
        }
    }

    // First solid writer wins; only empty or air voxels are filled.
    private static void put(Map<Long, BlockState> vox, int x, int y, int z, BlockState s) {
        long k = key(x, y, z);
        BlockState old = vox.get(k);
        // Air may be overwritten, so a later ball can fill space that an earlier pass left empty.
        if (old == null || old.m_60795_()) vox.put(k, s);
    }

    // ------------------------------------------------------------------ place

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        ChunkGenerator gen = ctx.m_159775_();
        // Aligned to the chunk corner, so each chunk draws exactly its own 16 by 16 columns.
        int x0 = ctx.m_159777_().m_123341_() & ~15, z0 = ctx.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean any = false;
        any |= draw(level, gen, x0, z0, SPACING, 2, false, m);
        any |= draw(level, gen, x0, z0, GIANT, 1, true, m);
        return any;
    }

    private static boolean draw(WorldGenLevel level, ChunkGenerator gen, int x0, int z0,
                                double spacing, int r, boolean giant, BlockPos.MutableBlockPos m) {
        // The cell comes from the chunk centre, and r cells either side cover skeletons that reach
        // in from neighbouring cells.
        long ci = Math.floorDiv(x0 + 8, (long) spacing), cj = Math.floorDiv(z0 + 8, (long) spacing);
        boolean any = false;
        for (long i = ci - r; i <= ci + r; i++) {
            for (long j = cj - r; j <= cj + r; j++) {
                Skeleton s = site(level, gen, i, j, giant);
                // The bounding box test skips a whole site at once when it cannot touch this
                // chunk.
                if (s.voxels().isEmpty() || s.maxX() < x0 || s.minX() > x0 + 15 || s.maxZ() < z0 || s.minZ() > z0 + 15) continue;
                for (Map.Entry<Long, BlockState> e : s.voxels().entrySet()) {
                    long k = e.getKey();
                    int x = BlockPos.m_121983_(k), z = BlockPos.m_122015_(k);
                    if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15) continue;
                    int y = BlockPos.m_122008_(k);
                    if (y < 1 || y > 250) continue;
                    // Never replace bedrock; carved air leaves air and fluids as they are.
                    BlockState here = level.m_8055_(m.m_122178_(x, y, z));
                    if (here.m_60713_(Blocks.f_50752_)) continue;
                    // Carved air only replaces solid blocks; existing air and any block holding
                    // fluid stay as they are.
                    if (e.getValue().m_60795_() && (here.m_60795_() || !here.m_60819_().m_76178_())) continue;
                    level.m_7731_(m, e.getValue(), 2);
                    any = true;
                }
            }
        }
        return any;
    }

}
