package com.wellevo.lithoform.feature;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Biome-edge helpers shared by the fade filter and the spill feature: biome
 * tags, cached surface biome samples on an 8-block grid, a nearest-biome
 * search, a log crowding check and a noise-varied width.
 */
final class Edges {
    static final TagKey<Biome> FADES = tag("forest_edge");
    private static final TagKey<Biome> WOODED = tag("wooded");
    private static final TagKey<Biome> HOLDS_WATER = tag("holds_water");

    static final int STEP = 8; // sample spacing, blocks

    private record Surface(RandomState state, Climate.Sampler sampler) {}

    /** Climate sampler with depth fixed at zero, so lookups give surface
     *  biomes, cached together with the random state it was built from. */
    private static volatile Surface surface;

    private Edges() {}

    private static TagKey<Biome> tag(String name) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("lithoform", name));
    }

    /** Vanilla water biome tags, or the holds_water tag. */
    static boolean water(Holder<Biome> b) {
        return b.m_203656_(BiomeTags.f_207603_) || b.m_203656_(BiomeTags.f_207605_)
                || b.m_203656_(BiomeTags.f_207604_) || b.m_203656_(HOLDS_WATER);
    }

    /** Tagged forest_edge or wooded. */
    static boolean wood(Holder<Biome> b) {
        return b.m_203656_(FADES) || b.m_203656_(WOODED);
    }

    /** Base temperature below 0.15. */
    static boolean cold(Holder<Biome> b) {
        return b.m_203334_().m_47554_() < 0.15f;
    }

    /** Neither wooded nor water. */
    static boolean open(Holder<Biome> b) {
        return !wood(b) && !water(b);
    }

    private static Climate.Sampler sampler(RandomState state) {
        // Rebuilt only when the random state changes; concurrent callers at
        // worst build an equivalent sampler.
        var s = surface;
        // Identity comparison: a sampler is built per random state object, not per seed value.
        if (s == null || s.state != state) {
            var r = state.m_224579_();
            s = new Surface(state, new Climate.Sampler(
                    r.f_207845_(), r.f_207846_(), r.f_207847_(), r.f_207848_(),
                    DensityFunctions.m_208264_(0.0), r.f_207850_(), r.f_207851_()));
            surface = s;
        }
        return s.sampler;
    }

    /** Cache entry for a sampled grid cell, keyed by seed and cell. */
    private record Mark(long key, Holder<Biome> biome) {}

    /**
     * 262,144 slots; a colliding cell overwrites the previous entry, and the full key is checked
     * on reads.
     */
    private static final Mark[] MARKS = new Mark[1 << 18];

    /** The surface biome at grid cell (lx, lz), cached. */
    static Holder<Biome> at(WorldGenLevel level, ChunkGenerator generator, int lx, int lz) {
        long key = Sites.hash(level.m_7328_(), lx, lz);
        // Valid only because the table length is a power of two.
        int slot = (int) (key & MARKS.length - 1);
        var m = MARKS[slot];
        if (m != null && m.key == key) return m.biome;
        var state = level.m_6018_().m_7726_().m_214994_();
        // Biome source coordinates are quart positions, four blocks each; cells are 8 blocks
        // apart.
        var b = generator.m_62218_().m_203407_(QuartPos.m_175400_(lx * STEP), 1000,
                QuartPos.m_175400_(lz * STEP), sampler(state));
        MARKS[slot] = new Mark(key, b);
        return b;
    }

    /**
     * Nearest grid cell within the limit whose biome matches. Distances are
     * measured to the edge of the cell's footprint. With no match, returns
     * null and reports the limit as the distance.
     */
    static Holder<Biome> nearest(WorldGenLevel level, ChunkGenerator generator,
                                       int x, int z, int limit, Predicate<Holder<Biome>> want,
                                       double[] distance) {
        // the cell containing (x, z)
        int cx = Math.floorDiv(x + STEP / 2, STEP), cz = Math.floorDiv(z + STEP / 2, STEP);
        // One extra ring so cells whose footprint edge lies within the limit are still tested.
        int r = limit / STEP + 1;
        double best = limit;
        Holder<Biome> found = null;
        for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
            double px = (cx + dx) * STEP - x, pz = (cz + dz) * STEP - z;
            // Cell centre distance less half a cell, floored at zero, so the cell containing the
            // point measures zero.
            double d = Math.max(0, Math.sqrt(px * px + pz * pz) - STEP / 2.0);
            // Skipping before the lookup avoids sampling cells that could not win, and ties keep
            // the earlier cell.
            if (d >= best) continue;                      // no closer than the best so far
            var b = at(level, generator, cx + dx, cz + dz);
            if (want.test(b)) {
                best = d;
                found = b;
            }
        }
        distance[0] = best;
        return found;
    }

    /** Any log within the radius, one to three blocks above pos? */
    static boolean crowded(WorldGenLevel level, BlockPos pos, int radius) {
        var p = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Only a circular footprint is tested; radius zero checks just the column above pos.
            if (dx * dx + dz * dz > radius * radius) continue;
            for (int h = 1; h <= 3; h++)
                if (level.m_8055_(p.m_122178_(pos.m_123341_() + dx, pos.m_123342_() + h,
                        pos.m_123343_() + dz)).m_204336_(BlockTags.f_13106_)) return true;
        }
        return false;
    }

    /** Organically varying taper width, in [lo, hi]. */
    static double width(long seed, int x, int z, double lo, double hi) {
        // fbm at a 90-block scale from -0.5 to 0.5 maps smoothly to 0 to 1, so width varies
        // gradually over the map.
        return lo + (hi - lo) * Noise.smoothstep(-0.5, 0.5,
                Noise.fbm(seed ^ 0xed6e5L, x, z, 90.0, 2, 0.5));
    }
}
