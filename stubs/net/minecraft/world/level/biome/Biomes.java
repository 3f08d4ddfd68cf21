// Stand-in for Minecraft's Biomes: the vanilla biome keys the code names.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares keys only for the biomes listed below, while the game's class declares one for every
 * vanilla biome, so a key for any other biome has to be made with ResourceKey.m_135785_ and the
 * biome registry, as key() does.
 */
public abstract class Biomes {
    public static final ResourceKey<Biome> f_151784_ = key("dripstone_caves"); // DRIPSTONE_CAVES
    public static final ResourceKey<Biome> f_151785_ = key("lush_caves"); // LUSH_CAVES
    public static final ResourceKey<Biome> f_186755_ = key("grove"); // GROVE
    public static final ResourceKey<Biome> f_186756_ = key("snowy_slopes"); // SNOWY_SLOPES
    public static final ResourceKey<Biome> f_186757_ = key("frozen_peaks"); // FROZEN_PEAKS
    public static final ResourceKey<Biome> f_186758_ = key("jagged_peaks"); // JAGGED_PEAKS
    public static final ResourceKey<Biome> f_186761_ = key("snowy_plains"); // SNOWY_PLAINS
    public static final ResourceKey<Biome> f_186762_ = key("old_growth_birch_forest"); // OLD_GROWTH_BIRCH_FOREST
    public static final ResourceKey<Biome> f_186763_ = key("old_growth_pine_taiga"); // OLD_GROWTH_PINE_TAIGA
    public static final ResourceKey<Biome> f_186764_ = key("old_growth_spruce_taiga"); // OLD_GROWTH_SPRUCE_TAIGA
    public static final ResourceKey<Biome> f_220594_ = key("deep_dark"); // DEEP_DARK
    public static final ResourceKey<Biome> f_271432_ = key("cherry_grove"); // CHERRY_GROVE
    public static final ResourceKey<Biome> f_48148_ = key("snowy_beach"); // SNOWY_BEACH
    public static final ResourceKey<Biome> f_48149_ = key("birch_forest"); // BIRCH_FOREST
    public static final ResourceKey<Biome> f_48151_ = key("dark_forest"); // DARK_FOREST
    public static final ResourceKey<Biome> f_48152_ = key("snowy_taiga"); // SNOWY_TAIGA
    public static final ResourceKey<Biome> f_48157_ = key("savanna"); // SAVANNA
    public static final ResourceKey<Biome> f_48158_ = key("savanna_plateau"); // SAVANNA_PLATEAU
    public static final ResourceKey<Biome> f_48172_ = key("deep_frozen_ocean"); // DEEP_FROZEN_OCEAN
    public static final ResourceKey<Biome> f_48175_ = key("basalt_deltas"); // BASALT_DELTAS
    public static final ResourceKey<Biome> f_48179_ = key("flower_forest"); // FLOWER_FOREST
    public static final ResourceKey<Biome> f_48182_ = key("ice_spikes"); // ICE_SPIKES
    public static final ResourceKey<Biome> f_48197_ = key("bamboo_jungle"); // BAMBOO_JUNGLE
    public static final ResourceKey<Biome> f_48199_ = key("soul_sand_valley"); // SOUL_SAND_VALLEY
    public static final ResourceKey<Biome> f_48200_ = key("crimson_forest"); // CRIMSON_FOREST
    public static final ResourceKey<Biome> f_48201_ = key("warped_forest"); // WARPED_FOREST
    public static final ResourceKey<Biome> f_48205_ = key("forest"); // FOREST
    public static final ResourceKey<Biome> f_48206_ = key("taiga"); // TAIGA
    public static final ResourceKey<Biome> f_48208_ = key("river"); // RIVER
    public static final ResourceKey<Biome> f_48209_ = key("nether_wastes"); // NETHER_WASTES
    public static final ResourceKey<Biome> f_48211_ = key("frozen_ocean"); // FROZEN_OCEAN
    public static final ResourceKey<Biome> f_48212_ = key("frozen_river"); // FROZEN_RIVER
    public static final ResourceKey<Biome> f_48222_ = key("jungle"); // JUNGLE

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
