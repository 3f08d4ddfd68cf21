/*
 * Takes over the 3D closest-biome search. In the overworld, or when CaveProvinces or LandProvinces
 * claim the predicate, LandProvinces.findClosest redoes the search and its result, possibly null,
 * replaces the original one; otherwise the original search runs. Each takeover is timed and logged
 * with the target, origin, hit and whether the lists matched the predicate as given and by id.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.biome.CaveProvinces;
import com.wellevo.lithoform.compat.LandProvinces;
import com.mojang.datafixers.util.Pair;

import java.util.function.Predicate;

import net.minecraft.commands.arguments.ResourceOrTagArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1500 applies this after lower-priority mixins on the same method. The target is
 * BiomeSource, which declares findClosestBiome3d; MultiNoiseBiomeSource does not override it.
 */
@Mixin(value = BiomeSource.class, priority = 1500)
public abstract class MultiNoiseBiomeSourceLocateMixin {

    /**
     * Both method names are listed with require and expect at zero, so the hook applies under
     * either name and is skipped without error if neither is found.
     */
    @Inject(method = {"m_214004_", "findClosestBiome3d"}, at = @At("HEAD"), cancellable = true,
        require = 0, expect = 0, remap = false)
    private void lithoform$locateCodePlaced(BlockPos origin, int radius, int horizontalStep, int verticalStep,
        Predicate<Holder<Biome>> predicate, Climate.Sampler climate, LevelReader level,
        CallbackInfoReturnable<Pair<BlockPos, Holder<Biome>>> cir) {
        boolean overworld = level instanceof ServerLevel server
                && server.m_46472_() == Level.f_46428_;
        Predicate<Holder<Biome>> byId = byId(predicate);
        boolean ours = CaveProvinces.locatesCodePlaced(predicate)
                || LandProvinces.locates(predicate);
        if (!overworld && !ours) return;
        long startedAt = System.currentTimeMillis();
        // Radius and horizontal step are both doubled, so radius 6400 with step 32 becomes 12800
        // with 64: the searched area grows while the samples per axis stay at 200; the vertical
        // step is kept.
        Pair<BlockPos, Holder<Biome>> found = LandProvinces.findClosest((BiomeSource) (Object) this,
                origin, radius * 2, horizontalStep * 2, verticalStep, byId, climate, level);
        Lithoform.LOGGER.info("[locate] {} from {}: {} in {} ms (in Lithoform's lists: {} as given, {} by id)",
                predicate instanceof ResourceOrTagArgument.Result<?> result ? result.m_245443_() : predicate,
                origin.m_123344_(), found == null ? "none" : found.getFirst().m_123344_(),
                System.currentTimeMillis() - startedAt, ours, LandProvinces.locates(byId));
        cir.setReturnValue(found);
    }

    private static Predicate<Holder<Biome>> byId(Predicate<Holder<Biome>> predicate) {
        // A parsed command argument is rebuilt as one lambda per branch of its either-value,
        // testing each biome against the key or the tag; any other predicate is returned
        // unchanged.
        if (predicate instanceof ResourceOrTagArgument.Result<Biome> result) {
            return result.m_245347_().map(key -> (Holder<Biome> biome) -> biome.m_203565_(key.m_205785_()),
                    tag -> (Holder<Biome> biome) -> biome.m_203656_(tag.m_205839_()));
        }
        return predicate;
    }
}
