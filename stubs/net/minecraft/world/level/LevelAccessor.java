// Stand-in for Minecraft's LevelAccessor: a readable, writable level that takes fluid ticks.
package net.minecraft.world.level;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public interface LevelAccessor extends LevelReader, LevelWriter, LevelSimulatedReader {
    /** Fluids do not flow in the stand-in: the tick is dropped. */
    default void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }

    @Override
    default boolean m_7433_(BlockPos pos, Predicate<BlockState> predicate) {
        return predicate.test(m_8055_(pos));
    }
}
