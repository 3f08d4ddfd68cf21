/*
 * Makes mapAll on holder-backed density functions reuse results per visitor. The head injection
 * returns a result already stored in MapAllMemo under the same holder, and the return injection
 * stores each fresh result. hashCode and equals go by holder identity instead, so two wrappers of
 * one holder are equal; HolderRef exposes the holder for that comparison.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.density_function_types.HolderRef;
import com.wellevo.lithoform.density_function_types.MapAllMemo;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$HolderHolder")
public abstract class HolderHolderMixin implements HolderRef {

    @Shadow @Final private Holder<DensityFunction> f_208636_;

    @Override
    public Holder<DensityFunction> lithoform$holder() {
        return this.f_208636_;
    }

    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void lithoform$lookup(DensityFunction.Visitor v, CallbackInfoReturnable<DensityFunction> cir) {
        DensityFunction done = (DensityFunction) MapAllMemo.functions(v).get(this.f_208636_);
        // A miss, or a stored null, lets the normal mapAll run; its result is then stored by the
        // RETURN injection.
        if (done != null) cir.setReturnValue(done);
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void lithoform$store(DensityFunction.Visitor v, CallbackInfoReturnable<DensityFunction> cir) {
        MapAllMemo.functions(v).put(this.f_208636_, cir.getReturnValue());
    }

    @Inject(method = "hashCode", at = @At("HEAD"), cancellable = true)
    private void lithoform$hash(CallbackInfoReturnable<Integer> cir) {
        // Uses the holder's identity hash, which fits equals comparing holders by reference.
        cir.setReturnValue(System.identityHashCode(this.f_208636_));
    }

    @Inject(method = "equals", at = @At("HEAD"), cancellable = true)
    private void lithoform$equals(Object o, CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(o instanceof HolderRef ref && ref.lithoform$holder() == this.f_208636_);
    }
}
