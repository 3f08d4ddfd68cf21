// Stand-in for Minecraft's CarpetBlock: a thin cover that needs a non-air block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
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
