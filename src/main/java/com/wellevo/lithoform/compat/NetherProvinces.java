package com.wellevo.lithoform.compat;

import com.wellevo.lithoform.feature.Noise;
import com.mojang.datafixers.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/**
 * Nether biome lookup: a domain-warped, jittered Voronoi grid assigns every column one
 * biome from a weighted deck. It only applies to parameter lists that contain the nether
 * wastes; for anything else {@link #lookup} returns null.
 *
 * <p>The resolved registry is captured at server start; per-list tables and per-sampler
 * seeds are held weakly and cleared at server start.
 */
public final class NetherProvinces {
    /**
     * Static holder only; never instantiated.
     */
    private NetherProvinces() {}

    private record Card(ResourceKey<Biome> key, double weight) {}

    /**
     * Weights need not sum to 100; lookup divides by their total, here 15+12+12+11+9+4*10.25 =
     * 100. Each index matches the same index in the built table.
     */
    private static final List<Card> DECK = List.of(
        new Card(Biomes.f_48209_, 15),
        new Card(Biomes.f_48175_, 12),
        new Card(Biomes.f_48199_, 12),
        new Card(Biomes.f_48200_, 11),
        new Card(Biomes.f_48201_, 9),
        new Card(NetherRegion.OBSIDIAN_FLOWS, 10.25),
        new Card(NetherRegion.GEODE_HALLS, 10.25),
        new Card(NetherRegion.BONE_REEF, 10.25),
        new Card(NetherRegion.SOULFIRE_MARSH, 10.25)
    );

    // Marker table: the list is not a nether list, or a deck biome is missing.
    private static final Object[] NOT_NETHER = new Object[0];

    /**
     * Weak keys let a parameter list or sampler that is no longer used drop out without an
     * explicit clear.
     */
    private static final Map<Climate.ParameterList<?>, Object[]> TABLES =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Climate.Sampler, Long> SEEDS =
        Collections.synchronizedMap(new WeakHashMap<>());

    // Per-thread memo of the last table [0..2] and the last seed [3..5], each stamped with
    // the generation object, which is replaced at server start.
    private static final ThreadLocal<Object[]> LAST = ThreadLocal.withInitial(() -> new Object[6]);

    /**
     * A fresh object at server start makes every thread's LAST memo stale without touching other
     * threads' state.
     */
    private static volatile Object generation = new Object();

    private static volatile Registry<Biome> biomes;

    public static void onServerAboutToStart(final ServerAboutToStartEvent event) {
        // Tables are cleared after the registry is swapped, so no table built from the previous
        // registry survives.
        biomes = event.getServer().m_206579_().m_175515_(Registries.f_256952_);
        TABLES.clear();
        SEEDS.clear();
        generation = new Object();
    }

    private static Object[] table(final Climate.ParameterList<Holder<Biome>> params) {
        final Object[] last = LAST.get();
        final Object gen = generation;
        // Identity comparison; a list that is equal but a different object misses the memo and
        // falls through to TABLES.
        if (last[0] == params && last[2] == gen) return (Object[]) last[1];
        final Object[] t = buildTable(params);
        // Only memoize once the registry is known, so an early NOT_NETHER does not stick.
        if (biomes != null) {
            last[0] = params;
            last[1] = t;
            last[2] = gen;
        }
        return t;
    }

    private static Object[] buildTable(final Climate.ParameterList<Holder<Biome>> params) {
        final Registry<Biome> registry = biomes;
        if (registry == null) return NOT_NETHER;
        // A missing deck biome makes the whole list NOT_NETHER, so lookup returns null rather than
        // a table with holes.
        return TABLES.computeIfAbsent(params, keyParams -> {
            // A list counts as the nether only if one of its points is the nether wastes.
            boolean nether = false;
            for (Pair<Climate.ParameterPoint, Holder<Biome>> point : params.m_186850_()) {
                nether |= point.getSecond().m_203565_(Biomes.f_48209_);
            }
            if (!nether) return NOT_NETHER;
            final Object[] t = new Object[DECK.size()];
            for (int i = 0; i < DECK.size(); i++) {
                t[i] = registry.m_203636_(DECK.get(i).key()).orElse(null);
                if (t[i] == null) return NOT_NETHER;
            }
            return t;
        });
    }

    // Two fixed-position samples of the sampler's noise stand in for the world seed.
    private static long seed(final Climate.Sampler sampler) {
        final Object[] last = LAST.get();
        final Object gen = generation;
        // The per-thread hit skips the synchronized map on repeated calls with the same sampler.
        if (last[3] == sampler && last[5] == gen) return (Long) last[4];
        // The result depends only on the sampler's noise, so the same world seed always yields the
        // same layout; the constants are fixed sample positions.
        final Long seed = SEEDS.computeIfAbsent(sampler, current -> Noise.mix(
            (Double.doubleToLongBits(current.f_207845_().m_207386_(new DensityFunction.SinglePointContext(1234, 0, -5678))) * 31)
                ^ Double.doubleToLongBits(current.f_207846_().m_207386_(new DensityFunction.SinglePointContext(-91, 0, 377)))));
        last[3] = sampler;
        last[4] = seed;
        last[5] = gen;
        return seed;
    }

    // Voronoi cell size and domain warp strength, in blocks.
    private static final double SPACING = 360.0;
    private static final double WARP = 95.0;

    public static Holder<Biome> lookup(final Climate.ParameterList<Holder<Biome>> params,
                                       final int qx, final int qz, final Climate.Sampler sampler) {
        final Object[] t = table(params);
        if (t == NOT_NETHER) return null;
        final long seed = seed(sampler);
        // Block position at the centre of the quart cell.
        final double x = qx * 4.0 + 2.0;
        // A quart is 4 blocks; qx = 3 gives block x = 14, the cell centre.
        final double z = qz * 4.0 + 2.0;
        // Domain warp before the cells are asked.
        final double wx = x + WARP * Noise.fbm(seed + 1, x, z, 260.0, 3, 0.5);
        // Both offsets are sampled at the unwarped x and z, with seed+1 and seed+2 keeping the two
        // axes independent.
        final double wz = z + WARP * Noise.fbm(seed + 2, x, z, 260.0, 3, 0.5);
        final long ci = (long) Math.floor(wx / SPACING);
        // floor instead of a cast, so negative coordinates fall into the correct cell: -10/360
        // goes to cell -1, not 0.
        final long cj = (long) Math.floor(wz / SPACING);
        // Nearest jittered site over the 3x3 neighborhood.
        double best = Double.MAX_VALUE;
        long cell = 0;
        for (long i = ci - 1; i <= ci + 1; i++) {
            for (long j = cj - 1; j <= cj + 1; j++) {
                final long h = Noise.hash(seed, i, j);
                // Jitter keeps each site between 0.15 and 0.85 of its cell, so the nearest site
                // always lies within the 3x3 neighbourhood.
                final double px = (i + 0.15 + 0.7 * Noise.unit(h, 0)) * SPACING;
                final double pz = (j + 0.15 + 0.7 * Noise.unit(h, 16)) * SPACING;
                final double d = (wx - px) * (wx - px) + (wz - pz) * (wz - pz);
                if (d < best) {
                    best = d;
                    cell = h;
                }
            }
        }
        // Weighted pick from the deck, driven by the winning site's hash.
        double total = 0;
        for (final Card c : DECK) total += c.weight();
        // The hash is mixed again so the pick does not correlate with the jitter bits. With total
        // 100 and a unit of 0.3, pick is 30, which gives the third card (15+12 < 30 <= 39).
        double pick = Noise.unit(Noise.mix(cell), 8) * total;
        for (int i = 0; i < DECK.size(); i++) {
            pick -= DECK.get(i).weight();
            if (pick <= 0) return (Holder<Biome>) t[i];
        }
        // Reached only if rounding leaves pick just above zero after the last card.
        return (Holder<Biome>) t[DECK.size() - 1];
    }
}
