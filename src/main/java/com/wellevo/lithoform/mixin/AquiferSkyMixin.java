/*
 * Gives the noise-based aquifer an open-sky test. A sample counts as open sky only if its density
 * is zero or below, y is above 63, y is more than 40 over the noise chunk's value for column x, z,
 * and the fluid picker gives air at y. On a match the test also clears the aquifer's shadowed flag
 * and returns true.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.density_function_types.OpenSky;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Aquifer.NoiseBasedAquifer.class)
public abstract class AquiferSkyMixin implements OpenSky {
    @Shadow @Final private NoiseChunk f_188407_;
    @Shadow @Final private Aquifer.FluidPicker f_188411_;
    @Shadow private boolean f_158000_;

    @Override
    public boolean lithoform$openSky(DensityFunction.FunctionContext ctx, double density) {
        // Any positive density returns false at once, so only zero or negative samples are tested
        // further.
        if (density > 0.0) return false;
        int x = ctx.m_207115_(), y = ctx.m_207114_(), z = ctx.m_207113_();
        if (y <= 63) return false;
        if (y > f_188407_.m_198256_(x, z) + 40 && f_188411_.m_183538_(x, y, z).m_188405_(y).m_60795_()) {
            f_158000_ = false; // open sky above the surface: air, no fluid update
            return true;
        }
        return false;
    }
}
