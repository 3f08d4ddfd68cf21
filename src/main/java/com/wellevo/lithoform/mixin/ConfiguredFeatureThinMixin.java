/*
 * Lets Thinning veto a configured feature's placement. Before place runs, the level, the wrapped
 * feature and the origin go to Thinning.skip, and a true result cancels placement with false, the
 * same result as a feature that placed nothing.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.feature.Thinning;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureThinMixin {
    @Shadow @Final private Feature<?> f_65377_;

    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void lithoform$thin(WorldGenLevel level, ChunkGenerator cg, RandomSource random, BlockPos pos,
                                CallbackInfoReturnable<Boolean> cir) {
        // The random source is not passed to skip, so the veto draws nothing from it before place
        // would.
        if (Thinning.skip(level, f_65377_, pos)) cir.setReturnValue(false);
    }
}
