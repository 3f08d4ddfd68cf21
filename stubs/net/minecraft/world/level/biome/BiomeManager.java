// Stand-in for Minecraft's BiomeManager: the biome at a block from a noise biome source (the quart cell holding it, no fuzzy zoom).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public BiomeManager m_186687_(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    /** Host side (official name). */
    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.m_203495_(QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()),
                QuartPos.m_175400_(pos.m_123343_()));
    }

    public interface NoiseBiomeSource {
        Holder<Biome> m_203495_(int x, int y, int z);
    }
}
