package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Spills the edge-faded vegetation of nearby forest-edge biomes across their
 * border. Each try picks a surface spot in the chunk, finds the nearest
 * source biome within a position-varying reach, and places one of that
 * biome's features there with a chance that falls off with distance.
 */
public final class EdgeSpillFeature extends Feature<EdgeSpillFeature.Config> {
    /**
     * "forest", "cold" and any other value are the three modes; the mode string is matched
     * exactly.
     */
    public record Config(int tries, int minReach, int maxReach, float chance, String mode)
            implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 16).fieldOf("tries").forGetter(Config::tries),
                Codec.intRange(4, 128).fieldOf("min_reach").forGetter(Config::minReach),
                Codec.intRange(4, 128).fieldOf("max_reach").forGetter(Config::maxReach),
                Codec.floatRange(0f, 1f).fieldOf("chance").forGetter(Config::chance),
                // "forest": spill onto open land (the default).
                // "cold": spill from cold forest-edge biomes into warm wooded
                // ones; any other value spills from warm into cold.
                Codec.STRING.optionalFieldOf("mode", "forest").forGetter(Config::mode)
        ).apply(i, Config::new));
    }

    /** Per biome, its vegetal placed features that carry an EdgeFade filter, cached. */
    private static final Map<Holder<Biome>, List<PlacedFeature>> TREES = new ConcurrentHashMap<>();

    public EdgeSpillFeature(Codec<Config> codec) {
        super(codec);
    }

    static List<PlacedFeature> trees(Holder<Biome> biome) {
        return TREES.computeIfAbsent(biome, b -> {
            List<List<Holder<PlacedFeature>>> steps = b.m_203334_().m_47536_().m_47818_().stream()
                    .map(s -> s.m_203614_().toList()).toList();
            int veg = GenerationStep.Decoration.VEGETAL_DECORATION.ordinal();
            // Biomes with fewer generation steps than the vegetal step contribute nothing.
            if (steps.size() <= veg) return List.of();
            return steps.get(veg).stream().map(Holder::m_203334_)
                    .filter(p -> p.f_191776_().stream().anyMatch(m -> m instanceof EdgeFade)).toList();
        });
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        var level = context.m_159774_();
        var random = context.m_225041_();
        var c = context.m_159778_();
        var origin = context.m_159777_();
        if (!EdgeFade.ON) return false;

        // "forest" mode lives on open land and draws from forest-edge biomes;
        // the other modes live in wooded biomes of one temperature and draw
        // from forest-edge biomes of the other.
        boolean forestMode = c.mode().equals("forest");
        boolean coldMode = c.mode().equals("cold");
        Predicate<Holder<Biome>> here = forestMode ? Edges::open
                : b -> Edges.wood(b) && !Edges.water(b) && Edges.cold(b) != coldMode;
        Predicate<Holder<Biome>> source = forestMode
                ? b -> b.m_203656_(Edges.FADES)
                : b -> b.m_203656_(Edges.FADES) && Edges.cold(b) == coldMode;

        // Open-land mode uses a heightmap that counts leaves, so spilled trees land on top of
        // canopy as well as on the ground.
        Heightmap.Types ground = forestMode ? Heightmap.Types.MOTION_BLOCKING : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        // Log clearance is 12 blocks on open land but only 4 inside woods, where trees already
        // stand close.
        int gap = forestMode ? 12 : 4;
        var generator = context.m_159775_();
        boolean any = false;
        var d = new double[1];
        for (int i = 0; i < c.tries(); i++) {
            // Offsets 0 to 15 keep each try within the chunk that starts at the origin.
            int x = origin.m_123341_() + random.m_188503_(16), z = origin.m_123343_() + random.m_188503_(16);
            int y = level.m_6924_(ground, x, z);
            var at = new BlockPos(x, y, z);
            // A try is skipped unless the biome matches, the block below is dirt-tagged and the
            // spot holds no fluid.
            if (!here.test(level.m_204166_(at)) || !level.m_8055_(at.m_7495_()).m_204336_(BlockTags.f_144274_)
                    || !level.m_6425_(at).m_76178_()) continue;

            // the spill reach varies smoothly with position
            double reach = Edges.width(level.m_7328_() ^ 0x5b111L, x, z, c.minReach(), c.maxReach());
            var forest = Edges.nearest(level, generator, x, z, (int) Math.ceil(reach), source, d);
            if (forest == null) continue;                    // no source biome within reach
            // thinner the farther from the source biome
            if (random.m_188500_() >= c.chance() * (1.0 - d[0] / reach)) continue;

            var trees = trees(forest);
            if (trees.isEmpty()) continue;                   // the source biome has nothing to spill
            if (Edges.crowded(level, at, gap)) continue;

            var tree = trees.get(random.m_188503_(trees.size()));
            // Only the configured feature is placed; the placed feature's own modifiers, EdgeFade
            // included, are not applied here.
            any |= tree.f_191775_().m_203334_().m_224953_(
                    level, generator, random, at);
        }
        // True if at least one try placed something.
        return any;
    }
}
