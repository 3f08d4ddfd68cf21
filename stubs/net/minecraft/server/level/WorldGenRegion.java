// Stand-in for Minecraft's WorldGenRegion: the window of chunks a feature writes to, answering for its server level.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final Map<Long, ChunkAccess> chunks = new HashMap<>();
    private final BiomeManager biomeManager;

    /** Host side: a region over these chunks (e.g. the 3x3 around the chunk being decorated), their features started. */
    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks) {
        this.level = level;
        for (ChunkAccess chunk : chunks) {
            this.chunks.put(chunk.m_7697_().m_45588_(), chunk);
            chunk.features = true;
        }
        this.biomeManager = new BiomeManager((x, y, z) -> {
            ChunkAccess chunk = getChunk(x >> 2, z >> 2);
            if (chunk == null) throw new IllegalStateException("No chunk in the region holds quart " + x + ", " + z);
            return chunk.m_203495_(x, y, z);
        }, level.m_7328_());
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public BiomeManager m_7062_() {
        return biomeManager;
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public long m_7328_() {
        return level.m_7328_();
    }

    @Override
    public int m_5736_() {
        return level.m_5736_();
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    /** Writes into the chunk that holds the position (no neighbour updates, as in world generation). */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk != null && chunk.m_6978_(pos, state, false) != null;
    }
}
