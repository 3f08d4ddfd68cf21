/*
 * Shares the preliminary surface scan between noise chunks that use the same RandomState and the
 * blender from Blender.m_190153_(). At construction such a chunk joins a concurrent map, one per
 * random state, in a weak map so the entry can go once the random state is collected. Lookups use
 * the mixed column key. On a miss the column is scanned from top to bottom for the first density
 * above 0.390625, and that y, or Integer.MAX_VALUE if none, is stored for all sharing chunks.
 */
package com.wellevo.lithoform.mixin;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseChunk.class)
public abstract class PreliminarySurfaceMixin {
    @Unique private static final Map<RandomState, ConcurrentHashMap<Long, Integer>> LITHOFORM_SHARED
            = new WeakHashMap<>();

    @Shadow @Final private NoiseSettings f_188717_;
    @Shadow @Final private DensityFunction f_209162_;
    @Shadow @Final int f_209171_;
    @Unique private ConcurrentHashMap<Long, Integer> lithoform$shared;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void lithoform$share(int cellCount, RandomState random, int startX, int startZ, NoiseSettings settings,
                                 DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings gen,
                                 Aquifer.FluidPicker fluids, Blender blender, CallbackInfo ci) {
        if (blender == Blender.m_190153_()) {
            // WeakHashMap is not thread-safe, so each lookup-and-insert holds its lock; the inner
            // maps are concurrent, so later reads and writes need no lock.
            synchronized (LITHOFORM_SHARED) {
                this.lithoform$shared = LITHOFORM_SHARED.computeIfAbsent(random, key -> new ConcurrentHashMap<>());
            }
        }
    }

    @Inject(method = "computePreliminarySurfaceLevel", at = @At("HEAD"), cancellable = true)
    private void lithoform$sharedScan(long quartPos, CallbackInfoReturnable<Integer> cir) {
        var shared = this.lithoform$shared;
        // A chunk that joined no shared map falls through to the normal computation.
        if (shared == null) return;
        long key = HashCommon.mix(quartPos);
        Integer found = shared.get(key);
        if (found == null) {
            int x = ColumnPos.m_214969_(quartPos);
            int z = ColumnPos.m_214971_(quartPos);
            int bottom = this.f_188717_.f_158688_();
            int top = bottom + this.f_188717_.f_64508_(); // top of the noise range
            found = Integer.MAX_VALUE;
            // With bottom -64, height 384 and step 8, y runs 320, 312, and so on down to -64,
            // which makes 49 samples.
            for (int y = top; y >= bottom; y -= this.f_209171_) {
                if (this.f_209162_.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > 0.390625D) {
                    found = y;
                    break;
                }
            }
            // Above two million entries the shared map is cleared wholesale. Chunks that miss the
            // same column at the same time each scan it, and the later put wins.
            if (shared.size() > 2_000_000) shared.clear();
            shared.put(key, found);
        }
        cir.setReturnValue(found);
    }
}
