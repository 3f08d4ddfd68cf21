// Stand-in for Forge's BiomeModifier: changes a biome's info in phases when the server loads biome modifiers.
package net.minecraftforge.common.world;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface BiomeModifier {
    void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);

    Codec<? extends BiomeModifier> codec();

    enum Phase {
        ADD, MODIFY, AFTER_EVERYTHING
    }
}
