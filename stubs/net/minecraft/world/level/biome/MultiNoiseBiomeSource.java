// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome of the climate point nearest to the sampled climate.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;
    private final Set<Holder<Biome>> possibleBiomes = new LinkedHashSet<>();

    public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
        for (Pair<Climate.ParameterPoint, Holder<Biome>> value : parameters.m_186850_()) possibleBiomes.add(value.getSecond());
    }

    /** The parameter list (the game's private parameters()). */
    public Climate.ParameterList<Holder<Biome>> m_274409_() {
        return parameters;
    }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        return parameters.findValuePositional(sampler.m_183445_(x, y, z), x, y, z);
    }

    @Override
    public Set<Holder<Biome>> m_207840_() {
        return possibleBiomes;
    }
}
