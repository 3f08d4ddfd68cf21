// Stand-in for Minecraft's Aquifer: the fluid picker and fluid status types; the noise-based aquifer only as a declaration.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    interface FluidPicker {
        FluidStatus m_183538_(int x, int y, int z);
    }

    /** A fluid up to (not including) a level, air above. */
    final class FluidStatus {
        final int fluidLevel;
        final BlockState fluidType;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.fluidLevel = fluidLevel;
            this.fluidType = fluidType;
        }

        public BlockState m_188405_(int y) {
            return y < fluidLevel ? fluidType : Blocks.f_50016_.m_49966_();
        }
    }

    class NoiseBasedAquifer implements Aquifer {
    }
}
