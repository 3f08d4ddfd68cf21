/*
 * Changes the wrapping visitor inside RandomState so that marker and marked density functions come
 * back as they are, cancelling wrapNew at its head before any wrapping is done.
 */
package com.wellevo.lithoform.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.levelgen.RandomState$1")
public class ClimateSamplerWiringMixin {
    // Markers and marked functions pass through wrapNew unchanged.
    @Inject(method = "wrapNew", at = @At("HEAD"), cancellable = true)
    private void lithoform$keepMarkers(DensityFunction fn, CallbackInfoReturnable<DensityFunction> cir) {
        // Any other function falls through to the normal wrapNew body.
        if (fn instanceof DensityFunctions.MarkerOrMarked) cir.setReturnValue(fn);
    }
}
