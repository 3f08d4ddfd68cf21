package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.Lithoform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

/**
 * Skips a noise-varied share of single-block and tree features in the overworld, and clears
 * more trees in open country.
 */
public final class Thinning {
    /** Base share of single-block features kept. */
    private static final double GROUND = Double.parseDouble(System.getProperty("lithoform.veg.ground", "0.83"));
    /** Base share of tree features kept. */
    private static final double TREES = Double.parseDouble(System.getProperty("lithoform.veg.trees", "0.85"));

    /** Whether to log counts of tried and skipped placements. */
    private static final boolean LOG = Boolean.getBoolean("lithoform.veg.log");
    /** Its own salt, so it moves nothing else in the world. */
    private static final long SALT = 1947705829L;
    /**
     * On unless the property is exactly "false".
     */
    private static final boolean OPEN = !"false".equals(System.getProperty("lithoform.veg.open"));
    private static final TagKey<Biome> WOODED = TagKey.m_203882_(Registries.f_256952_,
            new ResourceLocation("lithoform", "wooded"));

    /** The kind of each feature class, which never changes, so decided once. */
    private static final Map<Class<?>, Integer> KIND = new ConcurrentHashMap<>();
    private static final AtomicLong[] TRIED = {new AtomicLong(), new AtomicLong(), new AtomicLong()};
    private static final AtomicLong[] SKIPPED = {new AtomicLong(), new AtomicLong(), new AtomicLong()};

    private Thinning() {}

    /**
     * Whether an overworld feature at a position is dropped. What a feature is gets decided by
     * its class: a single block is ground cover, a tree is a tree, and anything else passes.
     */
    public static boolean skip(WorldGenLevel level, Feature<?> feature, BlockPos pos) {
        // Only overworld generation regions are thinned; any other level passes every feature.
        if (!(level instanceof WorldGenRegion region)
                || region.m_6018_().m_46472_() != Level.f_46428_) return false;
        int kind = KIND.computeIfAbsent(feature.getClass(), Thinning::kind);
        if (kind == 0) return false;
        // Noise moves the keep share around its base: ground by up to about ±0.6 on a 90-block
        // scale, trees by about ±0.7 on a 150-block scale; shares above 1 keep everything.
        double keep = kind == 1
                ? GROUND + 0.6 * Noise.fbm(SALT, pos.m_123341_(), pos.m_123343_(), 90, 2, 0.5)
                : TREES + 0.7 * Noise.fbm(SALT + 1, pos.m_123341_(), pos.m_123343_(), 150, 2, 0.5);
        if (kind == 2 && OPEN) keep *= openCountry(region, pos);
        // The hash depends only on position and salt, so a feature is skipped the same way
        // whatever the order of generation.
        long h = Noise.hash(SALT, pos.m_123341_() * 31L + pos.m_123342_(), pos.m_123343_());
        // The kind is passed as a second input, so ground cover and trees at one position draw
        // different numbers.
        boolean skip = Noise.unit(h, kind) >= keep;
        if (LOG) {
            long tried = TRIED[kind].incrementAndGet();
            if (skip) SKIPPED[kind].incrementAndGet();
            // Logs every 200000 ground or 20000 tree tries; indexing with kind 1 and 2 relies on
            // kind 0 returning before this point.
            if (tried % (kind == 1 ? 200_000 : 20_000) == 0)
                Lithoform.LOGGER.info("[thin] {} {} of {} skipped",
                        kind == 1 ? "ground" : "trees", SKIPPED[kind].get(), tried);
        }
        return skip;
    }

    /** Multiplier on the share of trees kept: lower in open country, except inside groves. */
    static double openCountry(WorldGenRegion region, BlockPos pos) {
        double openness = Noise.fbm(SALT + 2, pos.m_123341_(), pos.m_123343_(), 700, 2, 0.5);
        // Below 0.06 neither smoothstep can rise above 0, so the biome lookup is skipped.
        if (openness < 0.06) return 1;
        boolean wooded = region.m_204166_(pos).m_203656_(WOODED);
        double open = wooded
                ? smooth(0.20, 0.28, openness)   // a wooded biome is open ground only in the broadest pans
                : smooth(0.06, 0.16, openness);
        if (open <= 0) return 1;
        double grove = smooth(0.26, 0.34, Noise.fbm(SALT + 3, pos.m_123341_(), pos.m_123343_(), 110, 2, 0.5));
        // Grove noise restores trees inside open country: with open 1 and grove 1 the multiplier
        // is 1, and with grove 0 it is 0.
        return 1.0 - open * (1.0 - grove);
    }

    private static double smooth(double from, double to, double value) {
        double t = Math.max(0, Math.min(1, (value - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }

    /** 0 lets a feature through, 1 is ground cover, 2 is a tree. */
    private static int kind(Class<?> placer) {
        if (SimpleBlockFeature.class.isAssignableFrom(placer)) return 1;
        // Features are matched by class name as well, for a tree library whose features do not
        // extend TreeFeature.
        return TreeFeature.class.isAssignableFrom(placer)
                || placer.getName().startsWith("dev.corgitaco.ohthetreesyoullgrow") ? 2 : 0;
    }
}
