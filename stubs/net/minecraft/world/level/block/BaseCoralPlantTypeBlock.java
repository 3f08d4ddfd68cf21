// Stand-in for Minecraft's BaseCoralPlantTypeBlock: coral plants and fans, waterlogged by default.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Survives anywhere; the game needs a sturdy face below.
 */
public class BaseCoralPlantTypeBlock extends Block {
    public BaseCoralPlantTypeBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(BlockStateProperties.f_61362_, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.f_61362_);
    }
}
