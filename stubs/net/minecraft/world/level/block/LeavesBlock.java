// Stand-in for Minecraft's LeavesBlock: leaves with the persistent flag; solid, but no sturdy face to hang on.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty f_54419_ = BooleanProperty.m_61465_("persistent");

    public LeavesBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54419_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54419_);
    }

    @Override
    protected boolean sturdy() {
        return false;
    }
}
