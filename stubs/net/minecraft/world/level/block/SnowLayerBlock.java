// Stand-in for Minecraft's SnowLayerBlock: 1-8 snow layers, lying on sturdy blocks, leaves or full snow, not on ice.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game, it stays when its support goes; nothing here turns it to air.
 */
public class SnowLayerBlock extends Block {
    public static final IntegerProperty f_56581_ = IntegerProperty.create("layers", 1, 8);

    public SnowLayerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56581_);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos at = pos.m_7495_();
        BlockState below = level.m_8055_(at);
        if (below.m_60713_(Blocks.f_50126_) || below.m_60713_(Blocks.f_50354_)) return false;
        return below.m_60783_(level, at, Direction.UP) || below.m_204336_(BlockTags.f_13035_)
                || below.m_60713_(this) && below.m_61143_(f_56581_) == 8;
    }

    @Override
    protected boolean fullCube() {
        return false;
    }
}
