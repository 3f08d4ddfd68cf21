/*
 * Memoizes mapAll for spline coordinates per visitor, keyed by the coordinate's density-function
 * holder. A result stored in MapAllMemo's coordinate table is returned at the head, and each fresh
 * result is stored on return, so a holder shared by many spline points is mapped once per visitor.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.density_function_types.MapAllMemo;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DensityFunctions.Spline.Coordinate.class)
public abstract class SplineCoordinateMixin {

    @Shadow @Final private Holder<DensityFunction> f_224122_;

    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void lithoform$lookup(DensityFunction.Visitor v,
                                  CallbackInfoReturnable<DensityFunctions.Spline.Coordinate> cir) {
        Object done = MapAllMemo.coordinates(v).get(this.f_224122_);
        // A miss falls through to the normal mapAll, and the RETURN injection then stores its
        // result.
        if (done != null) cir.setReturnValue((DensityFunctions.Spline.Coordinate) done);
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void lithoform$store(DensityFunction.Visitor v,
                                 CallbackInfoReturnable<DensityFunctions.Spline.Coordinate> cir) {
        MapAllMemo.coordinates(v).put(this.f_224122_, cir.getReturnValue());
    }
}
