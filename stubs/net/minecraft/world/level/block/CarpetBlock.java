// Stand-in for Minecraft's CarpetBlock: a thin cover that needs a non-air block below and turns to air without it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps the inherited full-block shape; the game's carpet shape is one pixel high.
 */
public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        return !state.m_60710_(level, pos) ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return !level.m_46859_(pos.m_7495_());
    }

    @Override
    protected boolean fullCube() {
        return false;
    }
}
