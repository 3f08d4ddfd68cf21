// Stand-in for Minecraft's Level: a dimension over a map of chunks the host fills; setBlock updates neighbour shapes.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("the_nether"));

    /** Host side: the chunks this level holds, by ChunkPos.m_45588_(). */
    public final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final int seaLevel;

    protected Level(ResourceKey<Level> dimension, int minY, int height, int seaLevel) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_46749_(BlockPos pos) {
        return getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    @Override
    public int m_5736_() {
        return seaLevel;
    }

    /** Sets the state; unless flag 16 is given, each neighbour's shape is updated against it (as vanilla, 512 deep). */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Unlike Minecraft's Level, this has no build-height check and ignores flags 1 and 2, so no
     * neighbour-changed updates or client syncing happen.
     */
    private boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        ChunkAccess chunk = getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null || chunk.m_6978_(pos, state, false) == null) return false;
        if ((flags & 16) == 0 && depth > 0) {
            for (Direction d : Direction.values()) {
                BlockPos near = pos.m_121945_(d);
                BlockState old = m_8055_(near);
                BlockState updated = old.m_60728_(d.m_122424_(), state, this, near, pos);
                // A neighbour updated to air is simply set, where Minecraft destroys it; indirect
                // neighbour shapes are not updated here.
                if (updated != old) setBlock(near, updated, flags & ~33, depth - 1);
            }
        }
        return true;
    }
}
