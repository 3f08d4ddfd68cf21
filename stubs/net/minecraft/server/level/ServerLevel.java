// Stand-in for Minecraft's ServerLevel: a level over the host's chunks with its server, seed and chunk source.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;

    /** The sea level comes from the chunk source's generator. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ServerChunkCache chunkSource, long seed,
            int minY, int height) {
        super(dimension, minY, height, chunkSource.m_8481_().m_6337_());
        this.server = server;
        this.chunkSource = chunkSource;
        this.seed = seed;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }
}
