// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 block of states and its 4x4x4 noise biomes.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private Holder<Biome>[] biomes;

    @SuppressWarnings("unchecked")
    public LevelChunkSection(BlockState fill, Holder<Biome> biome) {
        Arrays.fill(states, fill);
        biomes = new Holder[64];
        Arrays.fill(biomes, biome);
    }

    /** Local block coordinates 0-15. */
    public BlockState getBlockState(int x, int y, int z) {
        return states[(y << 8) | (z << 4) | x];
    }

    /** Sets a state at local block coordinates and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = (y << 8) | (z << 4) | x;
        BlockState old = states[i];
        states[i] = state;
        return old;
    }

    /** Local quart coordinates 0-3. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[(y << 4) | (z << 2) | x];
    }

    /** Asks the resolver for each of the 64 cells at absolute quart coordinates from (x, y, z), then replaces them all. */
    @SuppressWarnings("unchecked")
    public void m_280631_(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        Holder<Biome>[] filled = new Holder[64];
        for (int dy = 0; dy < 4; dy++)
            for (int dz = 0; dz < 4; dz++)
                for (int dx = 0; dx < 4; dx++)
                    filled[(dy << 4) | (dz << 2) | dx] = resolver.m_203407_(x + dx, y + dy, z + dz, sampler);
        biomes = filled;
    }
}
