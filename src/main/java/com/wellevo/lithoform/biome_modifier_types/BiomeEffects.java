/*
 * A Forge biome modifier, decoded from data by CODEC, overrides the colours, music, sounds,
 * temperature and downfall of the biomes in its holder set. During the MODIFY phase, modify copies
 * each present field into Forge's builders for the biome. Fields left empty keep whatever the
 * builder already holds. onServerAboutToStart then writes the resulting special effects back onto
 * every registered biome through the mixin accessor, so it needs the modifiers to have run first.
 */
package com.wellevo.lithoform.biome_modifier_types;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.mixin.BiomeAccessor;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.biome.AmbientAdditionsSettings;
import net.minecraft.world.level.biome.AmbientMoodSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.BiomeSpecialEffectsBuilder;
import net.minecraftforge.common.world.ClimateSettingsBuilder;
import net.minecraftforge.common.world.ModifiableBiomeInfo;
import net.minecraftforge.event.server.ServerAboutToStartEvent;

/**
 * Biome modifier that overrides the special effects (colours, music and sounds) and the temperature and
 * downfall of the given biomes.
 */
public record BiomeEffects(HolderSet<Biome> biomes,
      Optional<Integer> grassColor,
      Optional<Integer> foliageColor,
      Optional<BiomeSpecialEffects.GrassColorModifier> grassColorModifier,
      Optional<Integer> waterColor,
      Optional<Integer> waterFogColor,
      Optional<Integer> fogColor,
      Optional<Integer> skyColor,
      Optional<Music> music,
      Optional<Holder<SoundEvent>> ambientSound,
      Optional<AmbientMoodSettings> moodSound,
      Optional<AmbientAdditionsSettings> additionsSound,
      Optional<Float> temperature,
      Optional<Float> downfall) implements BiomeModifier {

   /**
    * Only "biomes" is required; every other key is optional and decodes to Optional.empty when
    * absent. For example, data naming biomes and giving just "water_color" changes only the water
    * colour.
    */
   public static final Codec<BiomeEffects> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
         Biome.f_47432_.fieldOf("biomes").forGetter(BiomeEffects::biomes),
         Codec.INT.optionalFieldOf("grass_color").forGetter(BiomeEffects::grassColor),
         Codec.INT.optionalFieldOf("foliage_color").forGetter(BiomeEffects::foliageColor),
         BiomeSpecialEffects.GrassColorModifier.f_48050_.optionalFieldOf("grass_color_modifier").forGetter(BiomeEffects::grassColorModifier),
         Codec.INT.optionalFieldOf("water_color").forGetter(BiomeEffects::waterColor),
         Codec.INT.optionalFieldOf("water_fog_color").forGetter(BiomeEffects::waterFogColor),
         Codec.INT.optionalFieldOf("fog_color").forGetter(BiomeEffects::fogColor),
         Codec.INT.optionalFieldOf("sky_color").forGetter(BiomeEffects::skyColor),
         Music.f_11620_.optionalFieldOf("music").forGetter(BiomeEffects::music),
         SoundEvent.f_263130_.optionalFieldOf("ambient_sound").forGetter(BiomeEffects::ambientSound),
         AmbientMoodSettings.f_47386_.optionalFieldOf("mood_sound").forGetter(BiomeEffects::moodSound),
         AmbientAdditionsSettings.f_47371_.optionalFieldOf("additions_sound").forGetter(BiomeEffects::additionsSound),
         Codec.FLOAT.optionalFieldOf("temperature").forGetter(BiomeEffects::temperature),
         Codec.FLOAT.optionalFieldOf("downfall").forGetter(BiomeEffects::downfall)
   ).apply(instance, BiomeEffects::new));

   @Override
   public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
      // Returning outside the MODIFY phase keeps the overrides from being applied in other phases.
      // The membership test leaves biomes outside the set untouched.
      if (phase != Phase.MODIFY || !this.biomes.m_203333_(biome)) return;

      // Each present value goes to its matching setter on the shared effects builder, replacing
      // the earlier value. An empty Optional skips its setter, so previously set colours or sounds
      // survive.
      BiomeSpecialEffectsBuilder effects = builder.getSpecialEffects();
      this.grassColor.ifPresent(effects::m_48045_);
      this.foliageColor.ifPresent(effects::m_48043_);
      this.grassColorModifier.ifPresent(effects::m_48031_);
      this.waterColor.ifPresent(effects::m_48034_);
      this.waterFogColor.ifPresent(effects::m_48037_);
      this.fogColor.ifPresent(effects::m_48019_);
      this.skyColor.ifPresent(effects::m_48040_);
      this.music.ifPresent(effects::m_48021_);
      this.ambientSound.ifPresent(effects::m_48023_);
      this.moodSound.ifPresent(effects::m_48027_);
      this.additionsSound.ifPresent(effects::m_48025_);

      // Temperature and downfall belong to the climate settings rather than the special effects,
      // so they go through a separate builder.
      ClimateSettingsBuilder climate = builder.getClimateSettings();
      this.temperature.ifPresent(climate::setTemperature);
      this.downfall.ifPresent(climate::setDownfall);
   }

   @Override
   public Codec<? extends BiomeModifier> codec() {
      // Returns the codec registered under Lithoform.BIOME_EFFECTS, which is how Forge ties a
      // serialized modifier back to this type.
      return Lithoform.BIOME_EFFECTS.get();
   }

   /**
    * Copies each biome's modified special effects back onto the biome itself.
    */
   public static void onServerAboutToStart(ServerAboutToStartEvent event) {
      // Walks the biome registry of the server's registry access. The cast through Object is
      // needed because Biome only implements BiomeAccessor once the mixin is applied, so the
      // compiler cannot see the interface.
      for (Biome biome : event.getServer().m_206579_().m_175515_(Registries.f_256952_)) {
         ((BiomeAccessor) (Object) biome).lithoform$setSpecialEffects(biome.modifiableBiomeInfo().get().effects());
      }
   }
}
