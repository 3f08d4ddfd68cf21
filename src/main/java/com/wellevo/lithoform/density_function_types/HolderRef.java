package com.wellevo.lithoform.density_function_types;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Exposes the density function holder this object refers to.
 */
public interface HolderRef {
    /**
     * The lithoform$ prefix keeps this from clashing with names on classes it is mixed into.
     */
    Holder<DensityFunction> lithoform$holder();
}
