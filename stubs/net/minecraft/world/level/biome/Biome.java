// Stand-in for Minecraft's Biome (with Forge's modifiable info): climate, special effects, their colours and generation settings.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

/** Not final (the game's is): a host may give biomes the accessor interface a mixin would add. */
public class Biome {
    /** The game's biome JSON: has_precipitation, temperature, downfall, effects and features. */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ClimateSettings.CODEC.forGetter(b -> b.modifiableBiomeInfo.get().climateSettings()),
            BiomeSpecialEffects.CODEC.fieldOf("effects").forGetter(b -> b.f_47443_),
            BiomeGenerationSettings.CODEC.forGetter(Biome::m_47536_)
    ).apply(i, Biome::new));
    /** An id, a "#tag" or a list of ids. */
    public static final Codec<HolderSet<Biome>> f_47432_ = RegistryOps.holderSet(Registries.f_256952_);

    /** Not final, as the mixin accessor makes it; a host subclass may set it. */
    protected BiomeSpecialEffects f_47443_;
    private final ModifiableBiomeInfo modifiableBiomeInfo;

    public Biome(ClimateSettings climateSettings, BiomeSpecialEffects specialEffects,
                 BiomeGenerationSettings generationSettings) {
        this.f_47443_ = specialEffects;
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(
                new ModifiableBiomeInfo.BiomeInfo(climateSettings, specialEffects, generationSettings));
    }

    public BiomeGenerationSettings m_47536_() {
        return modifiableBiomeInfo.get().generationSettings();
    }

    public float m_47554_() {
        return modifiableBiomeInfo.get().climateSettings().temperature();
    }

    /** Grass colour at (x, z): the effects' override, else the default tint (no colour map), through their modifier. */
    public int m_47464_(double x, double z) {
        return f_47443_.grassColorModifier().m_6583_(x, z, f_47443_.grassColorOverride().orElse(GrassColor.m_276205_()));
    }

    /** Foliage colour: the effects' override, else the default tint (no colour map). */
    public int m_47542_() {
        return f_47443_.foliageColorOverride().orElse(FoliageColor.m_46113_());
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
        public static final MapCodec<ClimateSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.fieldOf("has_precipitation").forGetter(ClimateSettings::hasPrecipitation),
                Codec.FLOAT.fieldOf("temperature").forGetter(ClimateSettings::temperature),
                Codec.FLOAT.fieldOf("downfall").forGetter(ClimateSettings::downfall)
        ).apply(i, ClimateSettings::new));
    }
}
