// Stand-in for Minecraft's SmallDripleafBlock: a two-block plant with a facing and a waterlogged flag.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Uses the inherited dirt rule; the game uses its own placeable tag and faces the placer.
 */
public class SmallDripleafBlock extends DoublePlantBlock {
    public static final DirectionProperty f_154577_ = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public SmallDripleafBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(BlockStateProperties.f_61362_, false).m_61124_(f_154577_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52858_, BlockStateProperties.f_61362_, f_154577_);
    }
}
