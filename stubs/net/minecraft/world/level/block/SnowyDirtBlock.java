// Stand-in for Minecraft's SnowyDirtBlock: grass, podzol and mycelium with their snowy flag.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Nothing here sets snowy from the block above, as the game does.
 */
public class SnowyDirtBlock extends Block {
    public static final BooleanProperty f_56637_ = BooleanProperty.m_61465_("snowy");

    public SnowyDirtBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_56637_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56637_);
    }
}
