// Stand-in for Minecraft's PlacementModifierType: the codec of a registered placement modifier; the vanilla types the host uses.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game, which registers many more placement modifier types, this registers only five,
 * so a placement naming any other type finds no entry here.
 */
public interface PlacementModifierType<P extends PlacementModifier> {
    PlacementModifierType<CountPlacement> COUNT = () -> CountPlacement.CODEC;
    PlacementModifierType<InSquarePlacement> IN_SQUARE = () -> InSquarePlacement.CODEC;
    PlacementModifierType<HeightmapPlacement> HEIGHTMAP = () -> HeightmapPlacement.CODEC;
    PlacementModifierType<BiomeFilter> BIOME_FILTER = () -> BiomeFilter.CODEC;
    PlacementModifierType<HeightRangePlacement> HEIGHT_RANGE = () -> HeightRangePlacement.CODEC;

    Codec<P> m_183982_();

    /** Host side: registers minecraft:count, in_square, heightmap, biome and height_range. */
    static void bootstrap(MappedRegistry<PlacementModifierType<?>> registry) {
        register(registry, "count", COUNT);
        register(registry, "in_square", IN_SQUARE);
        register(registry, "heightmap", HEIGHTMAP);
        register(registry, "biome", BIOME_FILTER);
        register(registry, "height_range", HEIGHT_RANGE);
    }

    private static void register(MappedRegistry<PlacementModifierType<?>> registry, String id, PlacementModifierType<?> type) {
        registry.register(ResourceKey.m_135785_(Registries.f_256843_, new ResourceLocation(id)), type);
    }
}
