// Stand-in for Forge's BiomeSpecialEffectsBuilder: a special-effects builder started from existing effects.
package net.minecraftforge.common.world;

import net.minecraft.world.level.biome.BiomeSpecialEffects;

public class BiomeSpecialEffectsBuilder extends BiomeSpecialEffects.Builder {
    /**
     * Unlike Forge's copyOf, ambient particle settings of the base are not copied.
     */
    public static BiomeSpecialEffectsBuilder copyOf(BiomeSpecialEffects base) {
        BiomeSpecialEffectsBuilder builder = new BiomeSpecialEffectsBuilder();
        builder.m_48019_(base.fogColor()).m_48034_(base.waterColor()).m_48037_(base.waterFogColor())
                .m_48040_(base.skyColor()).m_48031_(base.grassColorModifier());
        base.foliageColorOverride().ifPresent(builder::m_48043_);
        base.grassColorOverride().ifPresent(builder::m_48045_);
        base.ambientLoopSoundEvent().ifPresent(builder::m_48023_);
        base.ambientMoodSettings().ifPresent(builder::m_48027_);
        base.ambientAdditionsSettings().ifPresent(builder::m_48025_);
        base.backgroundMusic().ifPresent(builder::m_48021_);
        return builder;
    }
}
