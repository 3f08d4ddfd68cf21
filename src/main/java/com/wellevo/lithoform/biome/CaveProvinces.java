/*
 * Chooses a mod-placed cave biome for a quart position, or returns null so the caller keeps its
 * own answer. The server-start hook resolves the tier biome names and the megacave biome from the
 * registry into volatile fields, which get then reads on whatever thread samples biomes. Each
 * lookup turns the depth climate value into an adjusted depth, gives the megacave its band, leaves
 * deep low-erosion ground alone, and otherwise looks for the nearest jittered site in a 3 by 3
 * block of grid cells. The site layout comes only from cell coordinates and fixed salts, not from
 * the world seed.
 */
package com.wellevo.lithoform.biome;

import com.wellevo.lithoform.Lithoform;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/**
 * Code-placed cave biomes underground. Sites sit on a jittered grid; a point close enough to its
 * nearest site takes a biome picked from the tier by that site's hash. A separate megacave biome
 * is placed by a climate band instead, and the Deep Dark keeps deep, low-erosion ground.
 */
public final class CaveProvinces {

    /**
     * Grid cell size in quarts; 256 quarts is the 1024 blocks that the start-up log reports.
     */
    public static final int SPACING_QUARTS = 256;

    /**
     * THRESHOLD is a distance in cell units and is compared squared: 0.5 means a point must lie
     * within half a cell (128 quarts) of its nearest site. JITTER scales each site's offset, so
     * every site sits within 0.45 of its cell centre.
     */
    public static final double THRESHOLD = 0.5;
    public static final double JITTER = 0.9;

    /** Mixed into every cell hash. */
    public static final long SEED_SALT = 0x1179F0824CAEL;

    /** Below this depth the cave layer is left to vanilla. */
    public static final double MIN_DEPTH = 0.2;

    /** Deep ground with erosion below this is left to the Deep Dark. */
    public static final double DEEP_DARK_MAX_EROSION = -0.375;
    /**
     * The Deep Dark exclusion needs depth above 1.05, which is beyond CAVE_FLOOR, so it can never
     * overlap the megacave band.
     */
    public static final double DEEP_DARK_MIN_DEPTH = 1.05;

    private static final long GOLDEN = 0x9E3779B97F4A7C15L;
    private static final long MIXER = 0xC2B2AE3D27D4EB4FL;
    private static final long SPLIT_A = 0xBF58476D1CE4E5B9L;
    private static final long SPLIT_B = 0x94D049BB133111EBL;

    /** Mixed into a cell's hash to pick its biome from the tier. */
    private static final long TIER_SALT = 0x5DEECE66DL;

    /**
     * Each row is one tier of biome names under MODID; lookups draw only from the first row.
     */
    private static final String[][] TIERS = {
            {"karst_caves", "magma_caves", "rime_caves", "lichen_hollows"},
    };

    /** The megacave's climate band: depth, temperature, erosion, continentalness and humidity. */
    public static final double CAVE_ROOF = 0.26;
    public static final double CAVE_FLOOR = 0.9;
    public static final double CAVE_EROSION = -0.16;
    public static final double CAVE_EROSION_HALF = 0.05;
    public static final double CAVE_INLAND = -0.1;
    public static final double CAVE_TEMPERATURE_LOW = 0.2;
    public static final double CAVE_TEMPERATURE_HIGH = 0.55;
    public static final double CAVE_HUMIDITY_LOW = -0.1;

    /**
     * Written by the start hook and read without locks; get and locatesCodePlaced copy the field
     * to a local once, so a single scan or pick always works on one table.
     */
    @Nullable private static volatile Holder<Biome>[][] resolved;
    @Nullable private static volatile Holder<Biome> megacave;

    /** Set by the lithoform.traceProvinces property; the budget caps how often tracing() says yes. */
    private static volatile boolean trace;
    private static final AtomicInteger traceBudget = new AtomicInteger();

    private CaveProvinces() {
    }

    /**
     * Must run before lookups for the world, because get returns null everywhere until resolved is
     * published. The lithoform.caveProvinces property defaults to true, so only an explicit false
     * turns the layer off.
     */
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        if (!Boolean.parseBoolean(System.getProperty("lithoform.caveProvinces", "true"))) {
            resolved = null;
            Lithoform.LOGGER.info("Cave provinces are off by system property.");
            return;
        }

        Registry<Biome> biomes = event.getServer().m_206579_().m_175515_(Registries.f_256952_);
        List<List<Holder<Biome>>> tiers = new ArrayList<>(TIERS.length);
        for (String[] names : TIERS) {
            List<Holder<Biome>> tier = new ArrayList<>(names.length);
            for (String name : names) {
                ResourceKey<Biome> key = ResourceKey.m_135785_(
                        Registries.f_256952_, new ResourceLocation(Lithoform.MODID, name));
                // Missing names are logged and skipped, so a tier keeps only the names that
                // resolved, in order. Because get picks by index modulo the tier length, one
                // missing biome changes which biome every site receives.
                biomes.m_203636_(key).ifPresentOrElse(tier::add,
                        () -> Lithoform.LOGGER.warn(
                                "Cave province biome {} is missing; its tier will be short one entry.", name));
            }
            tiers.add(tier);
        }

        // A missing biome only thins its tier; an empty tier turns the layer off.
        for (List<Holder<Biome>> tier : tiers) {
            if (tier.isEmpty()) {
                resolved = null;
                Lithoform.LOGGER.warn(
                        "A cave province tier resolved to nothing; the province layer is off for this world.");
                return;
            }
        }
        // Published only after every tier has been checked non-empty, because get takes a
        // remainder by the pool length, and a zero length would throw there.
        resolved = table(tiers);

        // The megacave resolves on its own: if it is absent, the tiers still place their biomes
        // and megacave() simply returns null.
        megacave = biomes.m_203636_(ResourceKey.m_135785_(
                Registries.f_256952_, new ResourceLocation(Lithoform.MODID, "doline_caverns"))).orElse(null);
        if (megacave == null) {
            Lithoform.LOGGER.warn("doline_caverns is missing; the megacave is stone this world.");
        }

        trace = Boolean.getBoolean("lithoform.traceProvinces");
        // With tracing on, tracing() answers yes 40 times per server start; with it off the budget
        // is zero.
        traceBudget.set(trace ? 40 : 0);

        Lithoform.LOGGER.info("Cave provinces armed: {} blocks between sites, threshold {}, tiers {}.",
                SPACING_QUARTS * 4, THRESHOLD, TIERS.length);
    }

    @SuppressWarnings("unchecked")
    private static Holder<Biome>[][] table(List<List<Holder<Biome>>> tiers) {
        // Generic arrays can't be created directly, so a raw array is filled here and the
        // unchecked warning is suppressed.
        Holder<Biome>[][] table = new Holder[tiers.size()][];
        for (int i = 0; i < table.length; i++) table[i] = tiers.get(i).toArray(new Holder[0]);
        return table;
    }

    /**
     * Whether any biome this layer places, the tier biomes or the megacave, matches the predicate.
     */
    public static boolean locatesCodePlaced(Predicate<Holder<Biome>> biome) {
        Holder<Biome>[][] tiers = resolved;
        if (tiers != null) {
            for (Holder<Biome>[] tier : tiers)
                for (Holder<Biome> holder : tier)
                    if (biome.test(holder)) return true;
        }
        Holder<Biome> cave = megacave;
        return cave != null && biome.test(cave);
    }

    /**
     * Spirals outward from pos in horizontal steps, sampling the source at each height, and returns
     * the first position whose biome matches.
     */
    @Nullable
    public static Pair<BlockPos, Holder<Biome>> findClosest(BiomeSource source, BlockPos pos, int radius,
                                                            int horizontalStep, int verticalStep,
                                                            Predicate<Holder<Biome>> predicate,
                                                            Climate.Sampler sampler, LevelReader level) {
        // horizontalStep must be non-zero, because floorDiv throws on a zero divisor; with radius
        // 100 and step 32, steps is 3.
        int steps = Math.floorDiv(radius, horizontalStep);
        int[] heights = Mth.m_216250_(pos.m_123342_(), level.m_141937_() + 1, level.m_151558_(), verticalStep).toArray();
        for (BlockPos.MutableBlockPos offset : BlockPos.m_121935_(BlockPos.f_121853_, steps, Direction.EAST,
                Direction.SOUTH)) {
            // Spiral offsets are in step units and are scaled back to blocks; with step 32, an
            // offset of (2, -1) samples 64 blocks east and 32 blocks north of pos.
            int x = pos.m_123341_() + offset.m_123341_() * horizontalStep;
            int z = pos.m_123343_() + offset.m_123343_() * horizontalStep;
            int quartX = QuartPos.m_175400_(x);
            int quartZ = QuartPos.m_175400_(z);
            // Every height is tried at one column before the spiral moves on, so a nearer column
            // wins over a match further out.
            for (int y : heights) {
                Holder<Biome> biome = source.m_203407_(quartX, QuartPos.m_175400_(y), quartZ, sampler);
                if (predicate.test(biome)) {
                    return Pair.of(new BlockPos(x, y, z), biome);
                }
            }
        }
        return null;
    }

    /** True while tracing is on and the trace budget lasts. */
    public static boolean tracing() {
        // getAndDecrement keeps counting below zero, so once 40 calls have said yes, later calls
        // say no until the next server start resets the budget.
        return trace && traceBudget.getAndDecrement() > 0;
    }

    /**
     * The cave biome at a quart position, or null where the layer leaves vanilla's answer.
     */
    public static @Nullable Holder<Biome> get(int x, int y, int z, Climate.Sampler sampler) {
        if (resolved == null) return null;
        MutablePoint.Stack stack = MutablePoint.stack();
        // The stack depth is restored in finally, so a nested or throwing sample cannot leave
        // slots claimed on this thread.
        int mark = stack.depth;
        try {
            return get(x, y, z, sampler,
                    MutablePoint.take(stack, QuartPos.m_175402_(x), QuartPos.m_175402_(y), QuartPos.m_175402_(z)));
        } finally {
            stack.depth = mark;
        }
    }

    private static @Nullable Holder<Biome> get(int x, int y, int z, Climate.Sampler sampler,
                                               DensityFunction.FunctionContext point) {
        Holder<Biome>[][] tiers = resolved;
        if (tiers == null) return null;

        double depth = climate(sampler.f_207849_(), point);
        int blockY = QuartPos.m_175402_(y);
        // At blockY 32 and above, depth is capped at 0.8, which keeps those points out of the Deep
        // Dark exclusion, since that needs depth above 1.05.
        if (blockY >= 32) depth = Math.min(depth, 0.8);
        // Below y 0, depth gains up to MIN_DEPTH, scaled by -blockY/32 held to 0..1. At blockY -16
        // it gains 0.1, so a raw depth of 0.15 becomes 0.25 and passes the next check; from -32
        // down it gains the full 0.2.
        depth += MIN_DEPTH * Mth.m_14008_(-blockY / 32.0, 0.0, 1.0);
        if (depth < MIN_DEPTH) return null;
        // The megacave is tried before the Deep Dark exclusion and the site grid, so inside its
        // band it wins over every tier biome.
        Holder<Biome> cave = megacave(sampler, point, depth);
        if (cave != null) return cave;
        if (depth > DEEP_DARK_MIN_DEPTH && climate(sampler.f_207848_(), point) < DEEP_DARK_MAX_EROSION)
            return null;

        // nearest jittered site among the surrounding cells
        double fx = x / (double) SPACING_QUARTS, fz = z / (double) SPACING_QUARTS;
        // fx and fz are positions in cell units. The loop checks the base cell and its eight
        // neighbours, because a jittered site next door can be closer than the base cell's own
        // site.
        long bx = Mth.m_14134_(fx), bz = Mth.m_14134_(fz);
        double best = Double.MAX_VALUE;
        long cell = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                long cx = bx + dx, cz = bz + dz;
                long h = cellHash(cx, cz);
                // Bits 8 to 23 and 24 to 39 of the hash give two offsets in -0.5..0.5, which are
                // then scaled by JITTER; when both offsets are zero the site sits at the cell
                // centre, cx + 0.5, cz + 0.5.
                double ox = ((h >>> 8) & 0xFFFF) / 65535.0 - 0.5;
                double oz = ((h >>> 24) & 0xFFFF) / 65535.0 - 0.5;
                double px = cx + 0.5 + ox * JITTER - fx, pz = cz + 0.5 + oz * JITTER - fz;
                // Squared distance in cell units. A point 0.4 cells west of a centred site, at the
                // same fz, has dist 0.16, which is under the 0.25 threshold.
                double dist = px * px + pz * pz;
                if (dist < best) {
                    best = dist;
                    cell = h;
                }
            }
        // A point further than half a cell from every candidate site keeps vanilla's biome, which
        // leaves gaps between provinces.
        if (best >= (THRESHOLD * THRESHOLD)) return null;

        Holder<Biome>[] pool = tiers[0];
        // The unsigned remainder keeps the index in 0..length-1 even when the mixed hash is
        // negative. With four biomes each site maps to one index from 0 to 3, and every point
        // claimed by that site shares it.
        return pool[(int) Long.remainderUnsigned(splitmix(cell ^ TIER_SALT), pool.length)];
    }

    /** The megacave where depth and climate fall inside its band, else null. */
    private static @Nullable Holder<Biome> megacave(Climate.Sampler sampler,
                                                    DensityFunction.FunctionContext point, double depth) {
        Holder<Biome> cave = megacave;
        // Depth is already known, so the climate samples below are taken only for points with
        // depth inside 0.26..0.9, both ends included.
        if (cave == null || depth < CAVE_ROOF || depth > CAVE_FLOOR) return null;
        double temperature = climate(sampler.f_207845_(), point);
        if (temperature < CAVE_TEMPERATURE_LOW || temperature >= CAVE_TEMPERATURE_HIGH) return null;
        // Erosion must lie within 0.05 of -0.16, that is -0.21 to -0.11 inclusive; the temperature
        // band excludes its upper bound, and the other lower bounds are inclusive.
        if (Math.abs(climate(sampler.f_207848_(), point) - CAVE_EROSION) > CAVE_EROSION_HALF) return null;
        if (climate(sampler.f_207847_(), point) < CAVE_INLAND) return null;
        if (climate(sampler.f_207846_(), point) < CAVE_HUMIDITY_LOW) return null;
        return cave;
    }

    private static double climate(DensityFunction climate, DensityFunction.FunctionContext point) {
        // Samples the climate function at the point and passes the result through Climate's two
        // static conversions, so every threshold in this class compares against that converted
        // value.
        return Climate.m_186796_(Climate.m_186779_((float) climate.m_207386_(point)));
    }

    static long cellHash(long cellX, long cellZ) {
        // Depends only on the cell coordinates and SEED_SALT, so a cell gets the same site offset
        // and pick index in every world.
        return splitmix(cellX * GOLDEN ^ cellZ * MIXER ^ SEED_SALT);
    }

    static long splitmix(long z) {
        // The three xor-shift and multiply rounds mix the input so that neighbouring cells, whose
        // raw inputs differ only slightly, get unrelated-looking offsets and picks.
        z = (z ^ (z >>> 30)) * SPLIT_A;
        z = (z ^ (z >>> 27)) * SPLIT_B;
        return z ^ (z >>> 31);
    }
}
