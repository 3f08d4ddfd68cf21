// Stand-in for Minecraft's LevelReader: blocks, heights and biomes read from the chunk that holds each position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public interface LevelReader extends BlockAndTintGetter {
    /** Host side (official name): the chunk at chunk coordinates, or null when the level does not hold it. */
    @Nullable
    ChunkAccess getChunk(int chunkX, int chunkZ);

    int m_5736_();

    /** Air where no chunk is held. */
    @Override
    default BlockState m_8055_(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** First free y above the top block of the type; the minimum build height where no chunk is held. */
    default int m_6924_(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x & 15, z & 15) + 1;
    }

    /** The noise biome of the quart cell holding the position (no fuzzy zoom). */
    default Holder<Biome> m_204166_(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) throw new IllegalStateException("No chunk holds " + pos.m_123344_());
        return chunk.m_203495_(QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()),
                QuartPos.m_175400_(pos.m_123343_()));
    }
}
