package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public class TravertineFeature extends Feature<NoneFeatureConfiguration> {
    private record Spring(double x, double z, double lift, int tier, int phase, boolean live) {}

    /**
     * How deep a pool may cut below its ground and how high it may fill above it; a shelf
     * steps at least GAP and less than CUT above its pool.
     */
    private static final int CUT = 10, FILL = 8, GAP = 4;

    /** Spacing of the pool lattice. */
    private static final double POOL = 6.0;
    /** Spacing of springs. */
    private static final double SPRING = 88.0;

    private final ResourceKey<Biome> biome;
    /** Decisions mixed with the world seed, so different biomes disagree about where springs are. */
    private final long salt;
    private final BlockState rock;
    private final BlockState[] drapes, floors;

    private static final ConcurrentHashMap<Long, Spring> SPRINGS = new ConcurrentHashMap<>();

    private final class Work {
        final WorldGenLevel level;
        final ChunkGenerator generator;
        final long seed;
        final SimplexNoise wobble;
        final int x0, z0;
        final Plan[] plans = new Plan[18 * 18];
        final int[] grounds = new int[18 * 18];
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        final double[] pts = new double[6];
        final long[] keys = new long[2];
        final double[] site = new double[3];

        Work(WorldGenLevel level, ChunkGenerator generator, int x0, int z0) {
            this.level = level;
            this.generator = generator;
            this.seed = level.m_7328_() ^ salt;
            this.wobble = new SimplexNoise(new LegacyRandomSource(seed ^ 0x7A11L));
            this.x0 = x0;
            this.z0 = z0;
            // MIN_VALUE marks a column not yet probed, so a real ground height is never confused
            // with an empty slot.
            Arrays.fill(grounds, Integer.MIN_VALUE);
        }

        int index(int x, int z) {
            // Indexes an 18×18 grid covering the chunk plus a one-block border, since rim and
            // holds look one column beyond the chunk edge.
            return (x - x0 + 1) * 18 + (z - z0 + 1);
        }

        /** A column and its eight neighbours read each other's plans; compute each once. */
        Plan plan(int x, int z) {
            int i = index(x, z);
            Plan plan = plans[i];
            if (plan == null) plans[i] = plan = design(this, x, z);
            return plan;
        }

        int ground(int x, int z) {
            int i = index(x, z);
            if (grounds[i] == Integer.MIN_VALUE) grounds[i] = TravertineFeature.ground(level, p, x, z);
            return grounds[i];
        }
    }

    public TravertineFeature(Codec<NoneFeatureConfiguration> codec, ResourceKey<Biome> biome,
                             long salt, BlockState rock, BlockState[] drapes, BlockState[] floors) {
        super(codec);
        this.biome = biome;
        this.salt = salt;
        this.rock = rock;
        this.drapes = drapes;
        this.floors = floors;
    }

    /** Blocks the ground search looks through. */
    private static boolean loose(BlockState s) {
        return s.m_60795_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                || s.m_247087_();
    }

    private static int ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        int floor = level.m_141937_();
        while (y > floor && loose(level.m_8055_(p.m_122178_(x, y, z)))) y--;
        return y;
    }

    /**
     * The spring whose wobbled radius covers a point, with its lift tapered by distance from
     * the spring, or null.
     */
    private Spring spring(Work w, double x, double z) {
        long h = Sites.nearest(w.seed, x, z, SPRING, 0.7, w.site);
        double angle = Math.atan2(z - w.site[1], x - w.site[0]);
        double radius = (22 + 14 * Sites.unit(h, 32))
                * (1 + 0.32 * w.wobble.m_75464_(
                Math.cos(angle) + w.site[0] * 0.013,
                Math.sin(angle) + w.site[1] * 0.013));
        if (w.site[2] > radius) return null;
        long key = Sites.mix(h ^ 0x5B1L);
        Spring s = SPRINGS.get(key);
        if (s == null) {
            double sx = w.site[0], sz = w.site[1];
            int h0 = Sites.ground(w.level, w.generator, (int) Math.floor(sx), (int) Math.floor(sz));
            long v = Sites.mix(h ^ 0x77L);
            s = new Spring(sx, sz, 5 + 9 * Sites.unit(v, 0),
                    3 + (int) (v >>> 20 & 1), (int) (v >>> 24 & 7),
                    h0 > w.level.m_5736_() + 2);
            // Clearing the map bounds the cache; entries can be rebuilt from the hash.
            if (SPRINGS.size() > 8192) SPRINGS.clear();
            SPRINGS.put(key, s);
        }
        // Only live springs, whose ground is more than 2 above sea level, are returned; the cached
        // lift is tapered by distance, falling to 0 at the wobbled radius.
        return s.live ? new Spring(s.x, s.z, s.lift * Math.pow(1 - w.site[2] / radius, 0.8), s.tier, s.phase, true) : null;
    }

    /** The top of the tier a spring's water holds at a point, or none. */
    private int level(Work w, double cx, double cz) {
        Spring s = spring(w, cx, cz);
        if (s == null) return Integer.MIN_VALUE;
        int g = Sites.ground(w.level, w.generator, (int) Math.floor(cx), (int) Math.floor(cz)) - 1;
        if (g <= w.level.m_5736_()) return Integer.MIN_VALUE;
        int y = (int) Math.round(g + s.lift);
        // Snaps the water height to the spring's terraces: with tier 3 and phase 1, y 10 becomes 1
        // + 3×3 = 10 and y 12 becomes 10.
        return s.phase + Math.floorDiv(y - s.phase, s.tier) * s.tier;
    }

    private boolean wet(long seed, long key) {
        // Roughly 13 pools in 20 hold water.
        return Math.floorMod(Sites.mix(key ^ seed ^ 0xDA7L), 20) < 13;
    }

    private boolean inside(Work w, int x, int y, int z) {
        return w.level.m_204166_(w.p.m_122178_(x, y, z)).m_203565_(biome);
    }

    /**
     * Whether a column keeps its natural terrain: it has no pool, its pool sits too far above
     * or below the ground, or its ground lies outside the biome.
     */
    private boolean natural(Work w, int x, int z) {
        Plan q = w.plan(x, z);
        if (q.natural) return true;
        int g = w.ground(x, z);
        // A pool cutting more than CUT below its ground or filling more than FILL above it leaves
        // the column untouched.
        return g - q.base > CUT || q.base - g > FILL || !inside(w, x, g, z);
    }

    /** Whether a column holds against water at a height, with dry pool seats counting only if dryOk. */
    private boolean holds(Work w, int x, int y, int z, boolean dryOk) {
        if (natural(w, x, z)) {
            BlockState s = w.level.m_8055_(w.p.m_122178_(x, y, z));
            // A natural column holds if it carries fluid or is solid ground that the search would
            // not pass through.
            return !s.m_60819_().m_76178_() || !loose(s);
        }
        Plan q = w.plan(x, z);
        if (y < q.base) return true;
        if (y == q.base) return q.baseWet || dryOk;
        if (q.shelf != Integer.MIN_VALUE) {
            if (y == q.shelf - 1) return true;
            if (y == q.shelf) return q.shelfWet || dryOk;
        }
        return false;
    }

    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Whether a column needs a wall at a height because a side neighbour would not hold. */
    private boolean rim(Work w, int x, int y, int z, boolean wet) {
        for (int[] d : SIDES) {
            // A dry seat counts as holding only beside a dry pool; a wet pool needs neighbours
            // that hold water, or it walls up.
            if (!holds(w, x + d[0], y, z + d[1], !wet)) return true;
        }
        return false;
    }

    /**
     * The shape a column is dressed by, decided once and shared: its pool's seat, whether
     * water stands there, a shelf above it, and how far inside the shelf's edge it lies.
     */
    private static final class Plan {
        boolean natural = true;
        int base;
        boolean baseWet;
        int shelf = Integer.MIN_VALUE;
        boolean shelfWet;
        double edge;
    }

    /** Read the two pools from the lattice and decide one column's plan. */
    private Plan design(Work w, int x, int z) {
        Plan plan = new Plan();
        Lattice.nearestTwo(w.seed, x + 0.5, z + 0.5, POOL, w.pts, w.keys);
        int baseLevel = level(w, w.pts[0], w.pts[1]);
        if (baseLevel == Integer.MIN_VALUE) return plan;
        plan.natural = false;
        plan.base = baseLevel;
        plan.baseWet = wet(w.seed, w.keys[0]);
        int shelfLevel = level(w, w.pts[3], w.pts[4]);
        // A shelf needs a second pool whose level is GAP to CUT−1 above this one, so there is room
        // for the lip and the drapes below it.
        if (shelfLevel == Integer.MIN_VALUE || shelfLevel - baseLevel < GAP || shelfLevel - baseLevel >= CUT) return plan;
        long shelfHash = Sites.mix(w.keys[1] ^ w.seed);
        // One second pool in four gets no shelf.
        if ((shelfHash & 3) == 0) return plan;
        double sep = Math.hypot(w.pts[3] - w.pts[0], w.pts[4] - w.pts[1]);
        // Signed distance past the bisector between the two lattice points, taken from squared
        // distances; a column becomes shelf only when it lies within reach of the bisector.
        double bd = (w.pts[5] * w.pts[5] - w.pts[2] * w.pts[2]) / (2 * sep);
        double reach = 1.1 + 1.6 * Sites.unit(shelfHash, 8) + 0.8 * w.wobble.m_75464_(x / 3.7, z / 3.7);
        if (!(bd < reach)) return plan;
        plan.shelf = shelfLevel;
        plan.shelfWet = wet(w.seed, w.keys[1]);
        plan.edge = reach - bd;
        return plan;
    }

    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        final int x0 = context.m_159777_().m_123341_() & ~15, z0 = context.m_159777_().m_123343_() & ~15;
        final Work w = new Work(level, context.m_159775_(), x0, z0);
        final BlockState water = Blocks.f_49990_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            Plan plan = w.plan(x, z);
            if (plan.natural) continue;
            if (natural(w, x, z)) continue; // too far from the ground or outside the biome: left as it is
            any = true;
            int g = w.ground(x, z);
            long hash = Sites.mix(x * 2685821657736338717L ^ z * -7046029254386353131L ^ w.seed);
            int top = plan.shelf != Integer.MIN_VALUE ? plan.shelf : plan.base;
            int sky = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // Clears everything above the pool except air, leaves and logs, so overhanging trees
            // survive.
            for (int y = sky; y > top; y--) {
                BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                if (!s.m_60795_() && !s.m_204336_(BlockTags.f_13106_) && !s.m_204336_(BlockTags.f_13035_))
                    level.m_7731_(p, air, 2);
            }
            // Fills solid rock up to at most three blocks under the seat, so the pool rests on
            // rock.
            for (int y = Math.min(g + 1, plan.base - 3); y < plan.base; y++) level.m_7731_(p.m_122178_(x, y, z), rock, 2);
            if (plan.baseWet) level.m_7731_(p.m_122178_(x, plan.base - 1, z), floors[(int) (hash >>> 12 & 0xFF) % floors.length], 2);
            boolean baseRim = rim(w, x, plan.base, z, plan.baseWet);
            level.m_7731_(p.m_122178_(x, plan.base, z), baseRim ? rock : plan.baseWet ? water : air, 2);
            if (plan.shelf != Integer.MIN_VALUE) {
                int room = plan.shelf - plan.base - 3;
                // Near the shelf edge, drapes hang a random 1 to room blocks; farther in, only one
                // column in four gets a single block.
                int hang = plan.edge < 1 ? 1 + (int) ((hash >>> 32) % Math.max(1, room))
                        : (hash >>> 40 & 3) == 0 ? 1 : 0;
                // Room may be zero or negative when the shelf is only a few blocks up; hang then
                // stays at most room and no drape is placed.
                hang = Math.min(hang, room);
                for (int y = plan.base + 1; y < plan.shelf - 1; y++) {
                    boolean draped = y >= plan.shelf - 1 - hang;
                    level.m_7731_(p.m_122178_(x, y, z), draped ? drapes[(int) (hash >>> (y & 15) & 0xFF) % drapes.length] : air, 2);
                }
                level.m_7731_(p.m_122178_(x, plan.shelf - 1, z), rock, 2);
                boolean shelfRim = rim(w, x, plan.shelf, z, plan.shelfWet);
                // A wet shelf gets a floor block only where it is not walled, overwriting the rock
                // lip placed just above.
                if (plan.shelfWet && !shelfRim) level.m_7731_(p.m_122178_(x, plan.shelf - 1, z), floors[(int) (hash >>> 20 & 0xFF) % floors.length], 2);
                level.m_7731_(p.m_122178_(x, plan.shelf, z), shelfRim ? rock : plan.shelfWet ? water : air, 2);
            }
        }
        return any;
    }
}
