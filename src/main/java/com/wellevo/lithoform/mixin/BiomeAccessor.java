/*
 * Exposes a setter for a biome's final specialEffects field; @Mutable lets the accessor write it
 * despite the final modifier, so an existing Biome can have its effects replaced.
 */
package com.wellevo.lithoform.mixin;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Biome.class)
public interface BiomeAccessor {
    @Accessor("specialEffects")
    @Mutable
    void lithoform$setSpecialEffects(BiomeSpecialEffects fx);
}
