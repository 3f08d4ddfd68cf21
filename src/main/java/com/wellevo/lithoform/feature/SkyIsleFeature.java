/*
 * Builds floating islands of three kinds, singles, large mother isles and upward-stepping chains,
 * each laid out on its own grid of cells, and carves the ones that reach into the current chunk.
 * The place method asks gather for every cell of each grid whose isles could touch the chunk.
 * gather calls group, which returns a cached array or builds one through single, mother or chain.
 * Builders check the ground biome through home, and singles and chains test crowded so they keep
 * clear of larger isles. All chunks share the static ISLES cache, so an isle spanning several
 * chunks comes out the same in each.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * Floating islands over the sky isle biome. Three kinds, each on its own
 * grid: single isles, large mother isles with rolling hills, and chains of
 * isles that step upward. Groups are decided per grid cell and cached, so
 * every chunk sees the same islands.
 */
public class SkyIsleFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Biome that both the isle centre and its ground must carry; home rejects any other spot.
     */
    private static final ResourceKey<Biome> HOME =
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("lithoform", "sky_isles"));

    /**
     * Cell size per kind, indexed by kind: 0 single, 1 mother (MOTHER), 2 chain (CHAIN).
     */
    private static final double[] SPACING = {30, 256, 112};
    /**
     * Margin added around a query box so that cells whose isles spill past their own cell are
     * still visited; indexed like SPACING.
     */
    private static final double[] REACH = {34, 90, 124};
    /**
     * Per-kind chance thresholds: a cell keeps its group only when Noise.unit(hash, 0) is not
     * above the value, e.g. a roll of 0.7 keeps a single but drops a chain.
     */
    private static final double KEEP = 0.82;
    private static final double MOTHER_KEEP = 0.60;
    private static final double CHAIN_KEEP = 0.40;
    /**
     * Gap in blocks that singles and chain links keep from the rim of larger isles.
     */
    private static final double CLEARANCE = 14;
    private static final int MOTHER = 1;
    private static final int CHAIN = 2;
    /**
     * SALT mixes into the world seed; KIND_SALT, times the kind, gives each grid its own cell
     * hashes.
     */
    private static final long SALT = 0x5C71A5EL;
    private static final long KIND_SALT = 173961102589770L;

    /**
     * Cell results keyed by the hash of seed, kind and cell; shared by every caller, hence the
     * concurrent map.
     */
    private static final ConcurrentHashMap<Long, Isle[]> ISLES = new ConcurrentHashMap<>();
    /**
     * Shared empty result, also passed to toArray to get an Isle array.
     */
    private static final Isle[] NONE = new Isle[0];

    /**
     * ca and sa are the cosine and sine of the isle's rotation, base is the surface height, keel
     * the depth of the underside, shape the noise seed, and hill the hill height, which only
     * mothers set (to 6).
     */
    private record Isle(double x, double z, double r, double stretch,
                        double ca, double sa, int base, double keel,
                        long shape, boolean spring, double hill) {
    }

    public SkyIsleFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Returns the isles of one cell, building them on a miss; the lookup and the put are separate
     * steps, so two threads may both build the same cell.
     */
    private static Isle[] group(WorldGenLevel level, ChunkGenerator generator,
                                long seed, int kind, long i, long j) {
        long key = Noise.hash(seed + kind * KIND_SALT, i, j);
        Isle[] cached = ISLES.get(key);
        if (cached != null) {
            return cached;
        }
        Isle[] made = kind == MOTHER
                ? mother(level, generator, key, i, j)
                : kind == CHAIN
                ? chain(level, generator, seed, key, i, j)
                : single(level, generator, seed, key, i, j);
        // Once more than 4096 cells are stored the whole cache is dropped; a dropped cell is
        // rebuilt from the same key when asked for again.
        if (ISLES.size() > 4096) {
            ISLES.clear();
        }
        ISLES.put(key, made);
        return made;
    }

    private static void gather(List<Isle> out, WorldGenLevel level, ChunkGenerator generator,
                               long seed, int kind, double x0, double z0, double x1, double z1) {
        // Cell range is widened by the kind's reach on both sides; for singles over x 0..15 it
        // runs from floor(-34/30) = -2 to floor(49/30) = 1, four cells per axis.
        double spacing = SPACING[kind];
        double reach = REACH[kind];
        for (long i = (long) Math.floor((x0 - reach) / spacing);
             i <= (long) Math.floor((x1 + reach) / spacing); i++) {
            for (long j = (long) Math.floor((z0 - reach) / spacing);
                 j <= (long) Math.floor((z1 + reach) / spacing); j++) {
                for (Isle s : group(level, generator, seed, kind, i, j)) {
                    out.add(s);
                }
            }
        }
    }

    /**
     * True when the point lies within CLEARANCE blocks outside a mother isle's rim, and with
     * chains set also a chain link's rim; the search box is widened by CLEARANCE to find them.
     */
    private static boolean crowded(WorldGenLevel level, ChunkGenerator generator,
                                   long seed, double x, double z, boolean chains) {
        List<Isle> big = new ArrayList<>();
        gather(big, level, generator, seed, MOTHER, x - CLEARANCE, z - CLEARANCE,
                x + CLEARANCE, z + CLEARANCE);
        if (chains) {
            gather(big, level, generator, seed, CHAIN, x - CLEARANCE, z - CLEARANCE,
                    x + CLEARANCE, z + CLEARANCE);
        }
        for (Isle s : big) {
            // The limit is in radii: for a mother with r = 40 it is 1 + 14/40 = 1.35, about 14
            // blocks past the rim.
            if (reach(s, (int) Math.floor(x), (int) Math.floor(z)) < 1 + CLEARANCE / s.r) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground height at the point, or Integer.MIN_VALUE when it lies below generator.m_6337_() or
     * its biome is not HOME.
     */
    private static int home(WorldGenLevel level, ChunkGenerator generator, double x, double z) {
        int ground = Sites.ground(level, generator, (int) x, (int) z);
        if (ground < generator.m_6337_()
                || !Sites.biome(level, generator, (int) x, ground, (int) z).m_203565_(HOME)) {
            return Integer.MIN_VALUE;
        }
        return ground;
    }

    /**
     * One isle near the cell centre, jittered by up to 0.35 cells. With a size roll of 0.5 the
     * radius is 5.5 + 0.25 * 10 = 8. The top sits 22 to 55 blocks above ground, and the keel is
     * 1.3 to 2.2 radii deep.
     */
    private static Isle[] single(WorldGenLevel level, ChunkGenerator generator,
                                 long seed, long hash, long i, long j) {
        if (Noise.unit(hash, 0) > KEEP) {
            return NONE;
        }
        double x = (i + 0.5 + Noise.signed(hash, 16) * 0.35) * SPACING[0];
        double z = (j + 0.5 + Noise.signed(hash, 32) * 0.35) * SPACING[0];
        int ground = home(level, generator, x, z);
        if (ground == Integer.MIN_VALUE || crowded(level, generator, seed, x, z, true)) {
            return NONE;
        }
        long g = Noise.mix(hash);
        double size = Noise.unit(hash, 48);
        double r = 5.5 + size * size * 10;
        double stretch = 1 + Noise.unit(g, 0) * 0.6;
        double angle = Noise.unit(g, 16) * Math.PI;
        int base = ground + 22 + (int) (Noise.unit(g, 32) * 34);
        // Drops isles whose top would come within 24 blocks of level.m_151558_().
        if (base > level.m_151558_() - 24) {
            return NONE;
        }
        double keel = r * (1.3 + Noise.unit(g, 48) * 0.9);
        // Only isles wider than 7 blocks can carry a spring.
        boolean spring = Noise.unit(Noise.mix(g), 0) < 0.16 && r > 7;
        return new Isle[]{new Isle(x, z, r, stretch, Math.cos(angle), Math.sin(angle),
                base, keel, Noise.mix(g), spring, 0)};
    }

    /**
     * One wide isle per 256-block cell, radius 38 to 52. It is kept only if the centre and eight
     * points at 0.9 r, one every 45 degrees, all pass home. Its top clears the ground by the keel
     * plus 14 to 29 blocks, so the underside stays above the terrain.
     */
    private static Isle[] mother(WorldGenLevel level, ChunkGenerator generator,
                                 long hash, long i, long j) {
        if (Noise.unit(hash, 0) > MOTHER_KEEP) {
            return NONE;
        }
        double x = (i + 0.5 + Noise.signed(hash, 16) * 0.30) * SPACING[MOTHER];
        double z = (j + 0.5 + Noise.signed(hash, 32) * 0.30) * SPACING[MOTHER];
        long g = Noise.mix(hash);
        double r = 38 + Noise.unit(hash, 48) * 14;
        int ground = home(level, generator, x, z);
        // The loop stops early once any point fails, since ground then holds MIN_VALUE.
        for (int k = 0; k < 8 && ground != Integer.MIN_VALUE; k++) {
            double a = k * Math.PI / 4;
            if (home(level, generator, x + Math.cos(a) * r * 0.9, z + Math.sin(a) * r * 0.9)
                    == Integer.MIN_VALUE) {
                ground = Integer.MIN_VALUE;
            }
        }
        if (ground == Integer.MIN_VALUE) {
            return NONE;
        }
        double stretch = 1 + Noise.unit(g, 0) * 0.3;
        double angle = Noise.unit(g, 16) * Math.PI;
        double keel = r * (0.55 + Noise.unit(g, 48) * 0.25);
        int base = ground + (int) keel + 14 + (int) (Noise.unit(g, 32) * 16);
        if (base > level.m_151558_() - 32) {
            return NONE;
        }
        // Mothers always get springs and hills of height 6.
        return new Isle[]{new Isle(x, z, r, stretch, Math.cos(angle), Math.sin(angle),
                base, keel, Noise.mix(g), true, 6)};
    }

    /**
     * A line of 6 to 9 isles walking from the cell centre. Each link shrinks to 0.93 of the radius
     * before it and is placed r + next - 3 blocks further on, so neighbours overlap by 3 blocks;
     * e.g. r = 10 moves 16.3 blocks to a link of 9.3. The heading bends a little each step, and g
     * is remixed so every link gets its own rolls.
     */
    private static Isle[] chain(WorldGenLevel level, ChunkGenerator generator,
                                long seed, long hash, long i, long j) {
        if (Noise.unit(hash, 0) > CHAIN_KEEP) {
            return NONE;
        }
        double x = (i + 0.5 + Noise.signed(hash, 16) * 0.30) * SPACING[CHAIN];
        double z = (j + 0.5 + Noise.signed(hash, 32) * 0.30) * SPACING[CHAIN];
        long g = Noise.mix(hash);
        int steps = 6 + (int) (Noise.unit(hash, 48) * 4);
        double dir = Noise.unit(g, 0) * Math.PI * 2;
        double r = 8.5 + Noise.unit(g, 16) * 2.5;
        // base carries over between steps: the first link sets it from the ground, and each later
        // one adds 3 or 4.
        int base = 0;
        List<Isle> out = new ArrayList<>();
        for (int k = 0; k < steps; k++) {
            int ground = home(level, generator, x, z);
            // The chain ends at the first spot off the biome or too close to a mother isle.
            if (ground == Integer.MIN_VALUE || crowded(level, generator, seed, x, z, false)) {
                break;
            }
            double keel = r * (0.45 + Noise.unit(g, 48) * 0.25);
            base = k == 0
                    ? ground + (int) keel + 8 + (int) (Noise.unit(g, 32) * 8)
                    : base + 3 + (int) (Noise.unit(g, 32) * 2);
            // Stops once the keel would come within 4 blocks of the ground or the top nears
            // level.m_151558_().
            if (base < ground + keel + 4 || base > level.m_151558_() - 24) {
                break;
            }
            // Links are stretched across the walking direction, and only the last may hold a
            // spring.
            double across = dir + Math.PI / 2;
            out.add(new Isle(x, z, r, 1 + Noise.unit(g, 8) * 0.25,
                    Math.cos(across), Math.sin(across), base, keel, Noise.mix(g + k),
                    k == steps - 1 && Noise.unit(g, 24) < 0.5, 0));
            double next = r * 0.93;
            dir += Noise.signed(g, 40) * 0.25;
            x += Math.cos(dir) * (r + next - 3);
            z += Math.sin(dir) * (r + next - 3);
            r = next;
            g = Noise.mix(g + 1);
        }
        // Chains that ended before their third link are discarded whole.
        return out.size() < 3 ? NONE : out.toArray(NONE);
    }

    /** Warped distance from the isle centre in radii: below 1 is inside. */
    private static double reach(Isle s, int x, int z) {
        // Offsets are taken from the column centre and rotated into the isle's axes before the
        // long axis is divided by stretch; e.g. with stretch 1.5 and r = 10, a column 12 blocks
        // out along that axis gives u = 8 and distance 0.8 when warp is 1.
        double dx = x + 0.5 - s.x;
        double dz = z + 0.5 - s.z;
        double u = (dx * s.ca + dz * s.sa) / s.stretch;
        double v = -dx * s.sa + dz * s.ca;
        double warp = 1 + 0.28 * Noise.fbm(s.shape, x, z, 7, 3, 0.5);
        return Math.sqrt(u * u + v * v) / (s.r * warp);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        ChunkGenerator generator = ctx.m_159775_();
        // Seed shared by all grids, so every chunk derives the same cells.
        long seed = level.m_7328_() ^ SALT;
        // Origin snapped to the chunk corner; only these 16 by 16 columns are written, even for
        // isles reaching further.
        int x0 = ctx.m_159777_().m_123341_() & ~15;
        int z0 = ctx.m_159777_().m_123343_() & ~15;

        List<Isle> near = new ArrayList<>();
        for (int kind = 0; kind < SPACING.length; kind++) {
            gather(near, level, generator, seed, kind,
                    x0, z0, x0 + 15, z0 + 15);
        }
        if (near.isEmpty()) {
            return false;
        }

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean any = false;

        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                for (Isle s : near) {
                    double d = reach(s, x, z);
                    if (d >= 1) {
                        continue;
                    }
                    // t is 1 at the centre and 0 at the rim; e.g. d = 0.5 gives 0.75.
                    double t = 1 - d * d;
                    double bump = Noise.fbm(s.shape + 7, x, z, 5, 2, 0.5);
                    boolean big = s.hill > 0;
                    /* hills on mother isles, fading out towards the rim */
                    double rise = big
                            ? s.hill * Math.min(1, t * 3)
                            * Noise.fbm(s.shape + 31, x, z, 26, 2, 0.5) : 0;
                    // lobe scales the underside depth; mothers use slower noise, and their scale
                    // never drops under 0.2.
                    double lobe = big
                            ? Math.max(0.2, 0.6 + 0.9 * Noise.fbm(s.shape + 13, x, z, 14, 2, 0.5))
                            : 0.85 + 0.3 * Noise.fbm(s.shape + 13, x, z, 3, 2, 0.5);
                    // The surface domes by about 2.2 blocks at the centre, plus noise and hills.
                    int top = s.base + (int) Math.floor(t * 2.2 + bump * 1.2 + rise);
                    // Underside depth is keel * t^1.7 * lobe, deepest at the centre; keel 20 and
                    // lobe 0.85 put the bottom 18 blocks under base, and at the rim it stays 1
                    // block under.
                    int bottom = s.base - (int) Math.floor(s.keel * Math.pow(t, 1.7) * lobe) - 1;
                    // Layers from the top down: one surface block, two under it, then a noise pick
                    // among four blocks, with y folded into the second noise coordinate so the
                    // pick changes with height.
                    for (int y = bottom; y <= top; y++) {
                        int below = top - y;
                        BlockState b;
                        if (below == 0) {
                            b = Blocks.f_50440_.m_49966_();
                        } else if (below < 3) {
                            b = Blocks.f_50493_.m_49966_();
                        } else {
                            double n = Noise.fbm(s.shape + 21, x, y * 2.0 + z, 4, 2, 0.5);
                            b = n > 0.3 ? Blocks.f_50334_.m_49966_()
                                    : n < -0.55 ? Blocks.f_152496_.m_49966_()
                                    : below < 5 && n < -0.2
                                    ? Blocks.f_50546_.m_49966_()
                                    : Blocks.f_50069_.m_49966_();
                        }
                        level.m_7731_(p.m_122178_(x, y, z), b, 2);
                    }
                    long g = Noise.hash(s.shape, x, z);
                    /* now and then a single block hanging under the belly */
                    if (d < 0.7 && Noise.unit(g, 0) < 0.05) {
                        p.m_122178_(x, bottom - 1, z);
                        if (level.m_8055_(p).m_60795_()) {
                            level.m_7731_(p, Blocks.f_152548_.m_49966_(), 2);
                        }
                    }
                    /* springs: water sources on the top near the rim */
                    if (s.spring && (big ? d > 0.9 && d < 0.93 && Noise.unit(g, 8) < 0.008
                            : d > 0.72 && d < 0.8 && Noise.unit(g, 8) < 0.04)) {
                        p.m_122178_(x, top, z);
                        level.m_7731_(p, Blocks.f_49990_.m_49966_(), 2);
                        level.m_186469_(p, Fluids.f_76193_, 0);
                    }
                    // Set for every column inside any isle, whether or not blocks changed.
                    any = true;
                }
            }
        }
        return any;
    }
}
