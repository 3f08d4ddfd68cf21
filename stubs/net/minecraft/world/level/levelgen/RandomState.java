// Stand-in for Minecraft's RandomState: the seeded noises of a world and its router wired to them, with the climate sampler.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.HashCommon;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final long seed;
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noiseInstances = new ConcurrentHashMap<>();
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public static RandomState m_255302_(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises,
                                        long seed) {
        return new RandomState(settings, noises, seed);
    }

    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.seed = seed;
        this.noises = noises;
        /** Binds every noise holder of the router to this world's seeded noise. */
        class NoiseWiringHelper implements DensityFunction.Visitor {
            @Override
            public DensityFunction m_214017_(DensityFunction function) {
                return wrapNew(function);
            }

            /** The game swaps in seeded copies of blended and end noise here; the stand-in has neither. */
            private DensityFunction wrapNew(DensityFunction function) {
                return function;
            }

            @Override
            public DensityFunction.NoiseHolder m_213918_(DensityFunction.NoiseHolder holder) {
                Holder<NormalNoise.NoiseParameters> data = holder.f_223997_();
                return new DensityFunction.NoiseHolder(data, noise(data.m_203543_().orElseThrow(), data.m_203334_()));
            }
        }
        router = settings.noiseRouter().mapAll(new NoiseWiringHelper());
        sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(), router.erosion(),
                router.depth(), router.ridges(), settings.spawnTarget());
    }

    /** One seeded noise per key: the same key gives the same values through the router and through here. */
    private NormalNoise noise(ResourceKey<NormalNoise.NoiseParameters> key, NormalNoise.NoiseParameters parameters) {
        return noiseInstances.computeIfAbsent(key, k -> NormalNoise.create(
                new LegacyRandomSource(HashCommon.mix(seed) ^ k.m_135782_().toString().hashCode()), parameters));
    }

    /** The seeded noise of a registered noise key; throws for a key the noise registry does not hold. */
    public NormalNoise m_224560_(ResourceKey<NormalNoise.NoiseParameters> key) {
        NormalNoise known = noiseInstances.get(key);
        return known != null ? known : noise(key, noises.getOrThrow(key).m_203334_());
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
