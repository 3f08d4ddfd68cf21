/*
 * Places large ice sheets chosen on a grid of 820-block cells. Each chunk checks its own cell and
 * the eight around it, building each cell's sheet once per seed and cell and keeping it in a
 * shared static cache, failures included. A cell yields a sheet only if its jittered point passes
 * a random draw, lies above m_6337_ in a host biome, has a ring of 12 cold-biome samples past its
 * reach, and is away from villages. For each column of the chunk, draw finds the lobe the column
 * is deepest inside. It then builds either a debris ridge just outside the edge or an ice column
 * with snow, crevasses, blue bands and an optional tunnel.
 */
package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LithoformRegion;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.slf4j.Logger;

/**
 * Ice sheets, deterministic per seed. Sheets are picked on a jittered grid (about 35%
 * of cells, in a host biome, ringed by cold biomes and away from villages); each sheet
 * is a union of noisy elliptical lobes. Surface: packed ice banded with blue ice,
 * a snow cap, debris at the base and a debris ridge just outside the edge, crevasse
 * belts across the main axis, and optionally a cave tunnel in the main lobe's snout.
 */
public class IceSheetFeature extends Feature<NoneFeatureConfiguration> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double SPACING = 820.0;
    private static final long SALT = 0x61ac1e5L;

    /**
     * Keyed by the cell hash, which already mixes in the world seed. NONE results are stored too,
     * so rejected cells are not re-tested on every chunk.
     */
    private static final ConcurrentHashMap<Long, Sheet> SHEETS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, SimplexNoise> NOISE = new ConcurrentHashMap<>();

    /**
     * Centre, half-lengths along (a) and across (b) the lobe's axis, and the axis direction as
     * cos/sin.
     */
    private record Lobe(double x, double z, double a, double b, double cos, double sin) {}
    /**
     * ground is the base height used for every column's top. reach is the rim radius, used for the
     * chunk overlap test. band shifts which layers turn blue.
     */
    private record Sheet(double x, double z, int ground, double height, double dome, double reach,
                         Lobe[] lobes, boolean cave, int band) {}

    /**
     * Sentinel for an empty cell: its empty lobe array is what placement tests, and sheet compares
     * by identity before logging.
     */
    private static final Sheet NONE = new Sheet(0, 0, 0, 0, 0, 0, new Lobe[0], false, 0);

    private static final List<ResourceKey<Biome>> HOSTS = List.of(
            Biomes.f_186761_, Biomes.f_48182_, LithoformRegion.GLACIER_SPIRES,
            LithoformRegion.RIME_BARRENS, LithoformRegion.PATTERNED_TUNDRA);

    private static final List<ResourceKey<Biome>> COLD = List.of(
            Biomes.f_186761_, Biomes.f_48182_,
            Biomes.f_48152_, Biomes.f_48212_, Biomes.f_186756_, Biomes.f_186755_,
            Biomes.f_186757_, Biomes.f_186758_, Biomes.f_48148_, Biomes.f_48211_, Biomes.f_48172_,
            LithoformRegion.GLACIER_SPIRES, LithoformRegion.RIME_BARRENS, LithoformRegion.PATTERNED_TUNDRA,
            LithoformRegion.LARCH_TUNDRA, LithoformRegion.CRAG_PEAKS, LithoformRegion.SPORE_HOLLOW,
            LithoformRegion.ICE_HUMMOCKS);

    public IceSheetFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * Linear scan that returns on the first key the holder matches.
     */
    private static boolean in(Holder<Biome> biome, List<ResourceKey<Biome>> keys) {
        for (ResourceKey<Biome> key : keys) if (biome.m_203565_(key)) return true;
        return false;
    }

    private static SimplexNoise noise(long seed) {
        // One noise instance per world seed. The seed is XORed with SALT so this noise differs
        // from any other user of the same seed.
        return NOISE.computeIfAbsent(seed, s -> new SimplexNoise(new LegacyRandomSource(s ^ SALT)));
    }

    private Sheet sheet(WorldGenLevel level, ChunkGenerator generator, long i, long j) {
        long h = Sites.hash(level.m_7328_() ^ SALT, i, j);
        Sheet cached = SHEETS.get(h);
        if (cached != null) return cached;
        Sheet out = NONE;
        if (Sites.unit(Sites.mix(h ^ 0x5eedL), 0) < 0.35) {
            // Jitters the point by up to a quarter cell around the cell centre. A unit value of
            // 0.5 gives exactly the centre, e.g. i=2 → 2.5 * 820 = 2050.
            double px = (i + 0.5 + (Sites.unit(h, 0) - 0.5) * 0.5) * SPACING;
            double pz = (j + 0.5 + (Sites.unit(h, 16) - 0.5) * 0.5) * SPACING;
            int ground = Sites.ground(level, generator, (int) px, (int) pz);
            if (ground > generator.m_6337_() && in(Sites.biome(level, generator, (int) px, ground, (int) pz), HOSTS))
                out = build(level, generator, h, px, pz, ground);
        }
        if (out != NONE) LOGGER.info("[lithoform] ice sheet at {} {} ground {} lobes {}",
                (int) out.x, (int) out.z, out.ground, out.lobes.length);
        // Wipes the whole cache once it passes 4096 entries, which bounds memory. Evicted cells
        // are simply rebuilt, with identical results, on their next lookup.
        if (SHEETS.size() > 4096) SHEETS.clear();
        SHEETS.put(h, out);
        return out;
    }

    private Sheet build(WorldGenLevel level, ChunkGenerator generator, long h,
                        double px, double pz, int ground) {
        double axis = Sites.unit(h, 32) * Math.PI;      // main axis of the whole sheet
        // Lobe count from the hash. A unit value of 0.5 gives 1 + (int)1.995 = 2 lobes.
        int count = 1 + (int) (Sites.unit(h, 48) * 3.99);
        Lobe[] lobes = new Lobe[count];
        double reach = 0;
        for (int k = 0; k < count; k++) {
            long v = Sites.mix(h + (k + 1) * 0x9e3779b97f4a7c15L);
            boolean main = k == 0;                  // the main lobe; the others sit off-centre around it
            double a = main ? 110 + 60 * Sites.unit(v, 0) : 60 + 50 * Sites.unit(v, 0);
            double b = main ? 55 + 30 * Sites.unit(v, 16) : 35 + 25 * Sites.unit(v, 16);
            // Secondary lobes turn up to ±0.8 radians off the sheet's axis and sit 40 to 90 blocks
            // away in a random direction.
            double dir = axis + (main ? 0 : (Sites.unit(v, 32) - 0.5) * 1.6);
            double off = main ? 0 : 40 + 50 * Sites.unit(v, 48);
            double at = Sites.unit(v, 8) * Math.PI * 2;
            double x = px + Math.cos(at) * off, z = pz + Math.sin(at) * off;
            lobes[k] = new Lobe(x, z, a, b, Math.cos(dir), Math.sin(dir));
            // Adding 1.2a leaves room for the wobble, which can stretch an ellipse by up to about
            // 1.17 if the noise stays within ±1. For example, a lobe 70 blocks out with a = 90
            // gives a reach of 178 and a rim of 202.
            reach = Math.max(reach, off + a * 1.2);
        }
        // Guard ring: every sampled point past the sheet's reach must be a cold biome,
        // plus a village-radius clearance.
        double rim = reach + 24;
        for (int k = 0; k < 12; k++) {
            double t = k * Math.PI / 6;
            int x = (int) (px + Math.cos(t) * rim), z = (int) (pz + Math.sin(t) * rim);
            int y = Sites.ground(level, generator, x, z);
            if (!in(Sites.biome(level, generator, x, y, z), COLD)) return NONE;
        }
        // The 64-block margin is added to the rim, not to the reach.
        if (Sites.nearVillage(level, generator, (int) px, (int) pz, (int) rim + 64)) return NONE;
        double height = 20 + 25 * Sites.unit(h, 40);
        double dome = 5 + 6 * Sites.unit(h, 24);
        boolean cave = Sites.unit(Sites.mix(h ^ 0xca7eL), 0) < 0.7;
        // band ends up in 0 to 6 and shifts the blue layers that fall at y + band ≡ 0 (mod 7).
        return new Sheet(px, pz, ground, height, dome, rim, lobes, cave, (int) (Sites.unit(h, 4) * 7));
    }

    /**
     * Rotates the point into the lobe's axes and returns (1 - q) * b, a rough distance from the
     * edge in blocks. For example, u = 0, v = b/2 and wobble 1 give q = 0.5, so the result is
     * 0.5b. The u/v pair is returned through uv.
     */
    private static double inside(Lobe l, double x, double z, double wobble, double[] uv) {
        double dx = x - l.x, dz = z - l.z;
        double u = dx * l.cos + dz * l.sin;     // along the lobe's axis
        double v = -dx * l.sin + dz * l.cos;    // across it
        uv[0] = u;
        uv[1] = v;
        double q = Math.sqrt((u / l.a) * (u / l.a) + (v / l.b) * (v / l.b)) / wobble;
        return (1 - q) * l.b;                   // positive inside the lobe, scaled by its half-width
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ChunkGenerator generator = context.m_159775_();
        int x0 = context.m_159777_().m_123341_() & ~15, z0 = context.m_159777_().m_123343_() & ~15;
        // Uses the cell of the chunk's centre. With the largest lobe (off 90, a 110 → reach 222,
        // rim 246) and at most a 205-block jitter, a sheet reaches at most 451 blocks from its
        // cell centre. That is less than one cell, so the 3×3 neighbourhood is enough.
        long ci = (long) Math.floor((x0 + 8) / SPACING), cj = (long) Math.floor((z0 + 8) / SPACING);
        boolean any = false;
        for (long i = ci - 1; i <= ci + 1; i++) for (long j = cj - 1; j <= cj + 1; j++) {
            Sheet s = sheet(level, generator, i, j);
            if (s.lobes.length == 0) continue;
            // Bounding-box test with the rim radius. Sheets whose square misses this chunk are
            // skipped before any per-column work.
            if (s.x + s.reach < x0 || s.x - s.reach > x0 + 15 || s.z + s.reach < z0 || s.z - s.reach > z0 + 15)
                continue;
            any |= draw(level, s, x0, z0);
        }
        return any;
    }

    private boolean draw(WorldGenLevel level, Sheet s, int x0, int z0) {
        SimplexNoise n = noise(level.m_7328_());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState packed = Blocks.f_50354_.m_49966_(), blue = Blocks.f_50568_.m_49966_(),
                snow = Blocks.f_50127_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        BlockState[] debris = {Blocks.f_49994_.m_49966_(), Blocks.f_50652_.m_49966_(),
                Blocks.f_152496_.m_49966_(), Blocks.f_50334_.m_49966_(), packed};
        int ceiling = level.m_151558_() - 1;
        double[] uv = new double[2];
        boolean any = false;
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            // One wobble value per column is shared by all lobes, so the union's outline shifts as
            // a whole instead of tearing between lobes.
            double wobble = 1 + 0.12 * n.m_75464_(x / 28.0, z / 28.0) + 0.05 * n.m_75464_(x / 9.0, z / 9.0);
            double edge = -1e9, u = 0, v = 0;
            Lobe best = null;
            // Keeps the lobe with the largest edge value, which forms the union. That lobe's u and
            // v then orient the crevasses and the tunnel.
            for (Lobe l : s.lobes) {
                double d = inside(l, x, z, wobble, uv);
                if (d > edge) {
                    edge = d;
                    u = uv[0];
                    v = uv[1];
                    best = l;
                }
            }
            int ground = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
            // Per-column hash whose bit slices pick debris blocks, so the choice does not depend
            // on placement order.
            long columnHash = Sites.mix(level.m_7328_() ^ x * 0x2545f4914f6cdd1dL ^ z * 0x9e3779b97f4a7c15L);

            if (edge <= 0) {
                // Only dry columns up to 10 units outside the edge get the ridge.
                if (edge <= -10 || !level.m_8055_(p.m_122178_(x, ground + 1, z)).m_60819_().m_76178_()) continue;
                // Debris ridge just past the sheet's edge.
                double ridge = 3.4 * Math.exp(-Math.pow((edge + 4) / 2.6, 2))
                        * (0.6 + 0.4 * n.m_75464_(x / 11.0, z / 11.0));
                int rise = (int) Math.round(ridge);
                for (int k = 0; k <= rise; k++) {
                    int y = ground + k;
                    if (k <= 0 || level.m_8055_(p.m_122178_(x, y, z)).m_247087_()) {
                        // k = 0 always replaces the ground block itself. Higher layers are placed
                        // only where the existing block passes m_247087_.
                        level.m_7731_(p.m_122178_(x, y, z), debris[Math.floorMod(columnHash >>> (k * 3), debris.length)], 2);
                        any = true;
                    }
                }
                if (rise > 0) clearAbove(level, p, x, ground + rise + 1, z, air);
                continue;
            }

            // A steep edge: at edge 1, (1/3.5)^0.55 ≈ 0.50, so the column is already at half
            // height, and from edge 3.5 inward it is at full height.
            double cliff = Math.pow(Math.min(1.0, edge / 3.5), 0.55);
            // Every column's top is measured from the sheet's single base height, not its own
            // ground. The dome adds up to its full amount by edge 60, plus up to about ±0.9 of
            // noise.
            double top = s.ground + s.height * cliff + s.dome * Math.min(1.0, edge / 60.0)
                    + 0.9 * n.m_75464_(x / 45.0, z / 45.0);
            int t = Math.min(ceiling, (int) Math.round(top));
            // Columns with fewer than 3 blocks of ice over the local ground are skipped, which
            // also drops them where the terrain rises near the top.
            if (t - ground < 3) continue;

            // Crevasse belts: bands across the lobe's axis; in a band the ice is cut
            // down by a noisy depth, flanked by blue-ice walls. The main lobe may carry
            // a cave tunnel along its snout.
            double phase = u / 17.0 + 0.45 * n.m_75464_(x / 70.0, z / 70.0);
            // Distance in blocks from the middle of a 17-block band along u, from 0 to 8.5. A
            // fractional phase of 0.52 gives 0.34, which is below the minimum width of 0.6, so the
            // column is inside a crevasse.
            double frac = Math.abs(phase - Math.floor(phase) - 0.5) * 17;
            double width = 0.6 + 1.4 * Math.max(0, n.m_75464_(x / 35.0, z / 35.0) + 0.1);
            // Crevasses appear only deeper than 9 units inside, in patches of low-frequency noise,
            // and within the central 78% of the lobe's half-width.
            boolean field = edge > 9 && n.m_75464_(x / 90.0 + 50, z / 90.0) > 0.12
                    && Math.abs(v) < best.b * 0.78;
            int cut = t + 1;
            boolean wall = false;
            if (field && frac < width) {
                int depth = (int) (14 + 10 * Math.abs(n.m_75464_(x / 17.0, z / 17.0)));
                // Clamping at ground + 3 leaves the two layers above ground solid even in the
                // deepest crevasse.
                cut = Math.max(ground + 3, t - depth);
            } else if (field && frac < width + 1.3) {
                wall = true;
            }
            // The tunnel centreline snakes sideways by up to 3 blocks, with a period of 2π * 17 ≈
            // 107 blocks along u. Its height stays at the sheet base plus 5.
            double caveY = s.ground + 5, cv = v - 3 * Math.sin(u / 17.0);
            // The tunnel runs only in the main lobe's forward half, past half its length along the
            // axis.
            boolean snout = s.cave && best == s.lobes[0] && u > best.a * 0.5;

            // Checks run in priority order: the crevasse cut, then the tunnel void (needs more
            // than 3 blocks of ice overhead), then the top two snow layers, then bottom debris
            // where a 2-bit slice is non-zero, then blue or packed ice. Blue is used in walls, in
            // every seventh layer, and in a 7 by 6 ring around the tunnel.
            for (int y = ground + 1; y <= t; y++) {
                BlockState put;
                if (y >= cut) put = air;
                else if (snout && t - y > 3 && y > ground
                        && cv / 5.5 * (cv / 5.5) + (y - caveY) / 4.5 * ((y - caveY) / 4.5) < 1) put = air;
                else if (y >= t - 1) put = snow;
                else if (y <= ground + 2 && ((columnHash >>> ((y - ground) * 5)) & 3) != 0) {
                    put = debris[Math.floorMod(columnHash >>> ((y - ground) * 7 + 2), debris.length)];
                } else put = !wall && Math.floorMod(y + s.band, 7) != 0
                        ? (snout && cv / 7.0 * (cv / 7.0) + (y - caveY) / 6.0 * ((y - caveY) / 6.0) < 1
                        ? blue : packed)
                        : blue;
                level.m_7731_(p.m_122178_(x, y, z), put, 2);
            }
            // Runs even when a crevasse has cut the column, clearing cover above the original top
            // height.
            clearAbove(level, p, x, t + 1, z, air);
            any = true;
        }
        return any;
    }

    /** Clears vegetation and snow cover above a column, stopping at the first other solid block. */
    private static void clearAbove(WorldGenLevel level, BlockPos.MutableBlockPos p,
                                   int x, int from, int z, BlockState air) {
        // Scans at most 48 blocks, or up to the top of the level. Air is skipped, matching cover
        // is removed, and the scan stops at the first other block.
        int ceiling = level.m_151558_() - 1;
        for (int y = from; y < Math.min(ceiling, from + 48); y++) {
            BlockState here = level.m_8055_(p.m_122178_(x, y, z));
            if (here.m_60795_()) continue;
            if (here.m_204336_(BlockTags.f_13106_) || here.m_204336_(BlockTags.f_13035_)
                    || here.m_60713_(Blocks.f_50125_) || here.m_247087_()) { // plants, snow cover
                level.m_7731_(p, air, 2);
                continue;
            }
            return;
        }
    }
}
