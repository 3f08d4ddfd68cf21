// Stand-in for Forge's ModifiableBiomeInfo: a biome's original info and, once modifiers ran, its modified info.
package net.minecraftforge.common.world;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

public final class ModifiableBiomeInfo {
    private final BiomeInfo originalBiomeInfo;
    private BiomeInfo modifiedBiomeInfo;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
        this.originalBiomeInfo = originalBiomeInfo;
    }

    /** The modified info once modifiers were applied, else the original. */
    public BiomeInfo get() {
        return modifiedBiomeInfo == null ? originalBiomeInfo : modifiedBiomeInfo;
    }

    /** Host side: runs every modifier for each phase in order, once per biome. */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers) {
        if (modifiedBiomeInfo != null) throw new IllegalStateException("Biome modifiers already applied to " + biome);
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(originalBiomeInfo);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values())
            for (BiomeModifier modifier : modifiers) modifier.modify(biome, phase, builder);
        modifiedBiomeInfo = builder.build();
    }

    /**
     * Forge's biome info also holds mob spawn settings and has a builder for them; this stub keeps
     * only climate, effects and generation settings, so modifiers here cannot change spawns.
     */
    public record BiomeInfo(Biome.ClimateSettings climateSettings, BiomeSpecialEffects effects,
                            BiomeGenerationSettings generationSettings) {
        public static class Builder {
            private final ClimateSettingsBuilder climateSettings;
            private final BiomeSpecialEffectsBuilder effects;
            private final BiomeGenerationSettingsBuilder generationSettings;

            private Builder(ClimateSettingsBuilder climateSettings, BiomeSpecialEffectsBuilder effects,
                            BiomeGenerationSettingsBuilder generationSettings) {
                this.climateSettings = climateSettings;
                this.effects = effects;
                this.generationSettings = generationSettings;
            }

            public static Builder copyOf(BiomeInfo original) {
                return new Builder(ClimateSettingsBuilder.copyOf(original.climateSettings()),
                        BiomeSpecialEffectsBuilder.copyOf(original.effects()),
                        new BiomeGenerationSettingsBuilder(original.generationSettings()));
            }

            public ClimateSettingsBuilder getClimateSettings() {
                return climateSettings;
            }

            public BiomeSpecialEffectsBuilder getSpecialEffects() {
                return effects;
            }

            public BiomeGenerationSettingsBuilder getGenerationSettings() {
                return generationSettings;
            }

            public BiomeInfo build() {
                return new BiomeInfo(climateSettings.build(), effects.build(), generationSettings.build());
            }
        }
    }
}
