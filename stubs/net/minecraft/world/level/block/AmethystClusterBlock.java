// Stand-in for Minecraft's AmethystClusterBlock: amethyst buds and clusters with a facing and a waterlogged flag.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The constructor takes only properties; the game's also takes the height and offset it builds the
 * bud's shape boxes from.
 */
public class AmethystClusterBlock extends Block {
    public static final DirectionProperty f_152006_ = DirectionProperty.create("facing", Direction.values());

    public AmethystClusterBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(BlockStateProperties.f_61362_, false).m_61124_(f_152006_, Direction.UP));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.f_61362_, f_152006_);
    }

    @Override
    protected boolean fullCube() {
        return false;
    }
}
