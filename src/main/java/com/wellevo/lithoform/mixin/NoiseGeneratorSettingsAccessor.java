/*
 * Exposes read access to the private surfaceRule field of noise generator settings, so other code
 * can read the configured surface rule.
 */
package com.wellevo.lithoform.mixin;

import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NoiseGeneratorSettings.class)
public interface NoiseGeneratorSettingsAccessor {
    @Accessor("surfaceRule")
    SurfaceRules.RuleSource lithoform$getSurfaceRule();
}
