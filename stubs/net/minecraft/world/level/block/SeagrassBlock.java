// Stand-in for Minecraft's SeagrassBlock: an underwater plant that holds water.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class SeagrassBlock extends BushBlock {
    public SeagrassBlock(Properties properties) {
        super(properties);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return Fluids.f_76193_.defaultFluidState();
    }
}
