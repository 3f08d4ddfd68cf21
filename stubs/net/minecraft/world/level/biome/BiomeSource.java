// Stand-in for Minecraft's BiomeSource: the biome at a quart position and the set of biomes it can give.
package net.minecraft.world.level.biome;

import java.util.Set;
import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
    @Override
    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);

    public abstract Set<Holder<Biome>> m_207840_();
}
