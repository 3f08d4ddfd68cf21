// Stand-in for Minecraft's BiomeGenerationSettings: the placed features of each decoration step (no carvers).
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> m_47818_) {
    /** "features": one list (or tag) of placed feature ids per decoration step. */
    public static final MapCodec<BiomeGenerationSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryOps.holderSet(Registries.PLACED_FEATURE).listOf().optionalFieldOf("features", List.of())
                    .forGetter(BiomeGenerationSettings::m_47818_)
    ).apply(i, BiomeGenerationSettings::new));
}
