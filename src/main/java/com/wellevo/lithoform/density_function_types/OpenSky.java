package com.wellevo.lithoform.density_function_types;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Tells whether the sky is open at a context, given a base value. */
public interface OpenSky {
    /**
     * The lithoform$ prefix keeps this from clashing with names on classes it is mixed into.
     */
    boolean lithoform$openSky(DensityFunction.FunctionContext ctx, double base);
}
