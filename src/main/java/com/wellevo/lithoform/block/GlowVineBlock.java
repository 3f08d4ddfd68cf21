/*
 * Adds a BERRIES flag to the hanging plant from HangingBloomBlock, with a static light function
 * giving 12 for berries and 0 without, which LithoformBlocks hands to the glow vine's properties.
 */
package com.wellevo.lithoform.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Hanging vine with an optional berries state that emits light.
 */
public class GlowVineBlock extends HangingBloomBlock {
    public static final BooleanProperty BERRIES = BooleanProperty.m_61465_("berries");

    public GlowVineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(BERRIES, false));
    }

    public static int light(BlockState state) {
        return state.m_61143_(BERRIES) ? 12 : 0;
    }

    /**
     * Calling super first keeps TIP in the state definition beside BERRIES.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(BERRIES);
    }
}
