// Stand-in for Forge's ForgeBiomeModifiers: the forge:add_features biome modifier (Forge registers its codec).
package net.minecraftforge.common.world;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class ForgeBiomeModifiers {
    /** In the ADD phase, appends the features to the step of every biome in the set. */
    public record AddFeaturesBiomeModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features,
                                           GenerationStep.Decoration step) implements BiomeModifier {
        /**
         * Any letter case is accepted here, because the name is upper-cased before valueOf; the
         * game's decoration codec matches only the lower-case serialized names, such as
         * underground_ores.
         */
        private static final Codec<GenerationStep.Decoration> STEP = json -> {
            try {
                return GenerationStep.Decoration.valueOf(Codec.STRING.decode(json).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException("unknown decoration step " + json);
            }
        };
        public static final Codec<AddFeaturesBiomeModifier> CODEC = RecordCodecBuilder.create(i -> i.group(
                Biome.f_47432_.fieldOf("biomes").forGetter(AddFeaturesBiomeModifier::biomes),
                RegistryOps.holderSet(Registries.PLACED_FEATURE).fieldOf("features").forGetter(AddFeaturesBiomeModifier::features),
                STEP.fieldOf("step").forGetter(AddFeaturesBiomeModifier::step)
        ).apply(i, AddFeaturesBiomeModifier::new));

        @Override
        public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
            if (phase == Phase.ADD && biomes.m_203333_(biome))
                features.forEach(feature -> builder.getGenerationSettings().addFeature(step, feature));
        }

        @Override
        public Codec<? extends BiomeModifier> codec() {
            return CODEC;
        }
    }
}
