// Stand-in for Minecraft's Heightmap: per chunk column, the first free y above the top block matching the type.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Predicate<BlockState> isOpaque;
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.isOpaque();
        Arrays.fill(firstAvailable, chunk.m_141937_());
    }

    /** Takes the block just set at local (x, z) into account; true when the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int top = getFirstAvailable(x, z);
        if (y <= top - 2) return false;
        if (isOpaque.test(state)) {
            if (y < top) return false;
            firstAvailable[x + z * 16] = y + 1;
            return true;
        }
        if (y != top - 1) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int min = chunk.m_141937_();
        for (int j = y - 1; j >= min; j--) {
            if (isOpaque.test(chunk.m_8055_(pos.m_122178_(x, j, z)))) {
                firstAvailable[x + z * 16] = j + 1;
                return true;
            }
        }
        firstAvailable[x + z * 16] = min;
        return true;
    }

    /** The first y above the highest matching block of local column (x, z); the chunk's min y when there is none. */
    public int getFirstAvailable(int x, int z) {
        return firstAvailable[(x & 15) + (z & 15) * 16];
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || !state.m_60819_().m_76178_())
                && !(state.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        /** Solid blocks stand for the game's "blocks motion". */
        private static boolean blocksMotion(BlockState state) {
            return state.m_280296_();
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
