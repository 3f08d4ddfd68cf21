/*
 * Declares Lithoform's overworld biome keys and registers them with TerraBlender as the region
 * lithoform:overworld, weighted by the caller. addBiomes hands the surface table to
 * OneMap.addSurface first, then feeds the mapper cave points: two vanilla cave biomes sharing an
 * underground depth band, a deep-layer point, and a doline point narrowed to one OneMap
 * temperature and humidity band. It ends with zero-depth, heavily offset points for a fixed list
 * of keys and for each id LandProvinces.isleRegistrations returns. Every point goes through the
 * Region's addBiome, so the mapper receives them in the order written.
 */
package com.wellevo.lithoform.compat;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import terrablender.api.Region;
import terrablender.api.RegionType;

/**
 * The overworld region: OneMap's surface table plus a set of underground cave biome
 * points registered on top of it.
 */
public class LithoformRegion extends Region {

    /**
     * Every key is made by key() under the lithoform namespace, so STRATA_CAVES is
     * lithoform:strata_caves; a key only names the id.
     */
    public static final ResourceKey<Biome> STRATA_CAVES = key("strata_caves");
    public static final ResourceKey<Biome> TALUS_CAVES = key("talus_caves");
    public static final ResourceKey<Biome> KARST_CAVES = key("karst_caves");
    public static final ResourceKey<Biome> MAGMA_CAVES = key("magma_caves");
    public static final ResourceKey<Biome> OUTCROP_WOODS = key("outcrop_woods");
    public static final ResourceKey<Biome> MORAINE_TAIGA = key("moraine_taiga");
    public static final ResourceKey<Biome> SCREE_HILLS = key("scree_hills");
    public static final ResourceKey<Biome> SHINGLE_SHORE = key("shingle_shore");
    public static final ResourceKey<Biome> LICHEN_HOLLOWS = key("lichen_hollows");
    public static final ResourceKey<Biome> GEODE_CAVES = key("geode_caves");
    public static final ResourceKey<Biome> SINTER_CAVES = key("sinter_caves");
    public static final ResourceKey<Biome> CRAG_PEAKS = key("crag_peaks");
    public static final ResourceKey<Biome> RIME_CAVES = key("rime_caves");

    public static final ResourceKey<Biome> BLOSSOM_SCARP = key("blossom_scarp");
    public static final ResourceKey<Biome> FIR_COLONNADE = key("fir_colonnade");
    public static final ResourceKey<Biome> BLOOM_FLATS = key("bloom_flats");
    public static final ResourceKey<Biome> ELDER_GROVE = key("elder_grove");
    public static final ResourceKey<Biome> GLACIER_SPIRES = key("glacier_spires");
    public static final ResourceKey<Biome> SCRUB_STEPPE = key("scrub_steppe");

    public static final ResourceKey<Biome> AMBER_WOOD = key("amber_wood");
    public static final ResourceKey<Biome> LAUREL_HOLLOW = key("laurel_hollow");
    public static final ResourceKey<Biome> RIME_BARRENS = key("rime_barrens");
    public static final ResourceKey<Biome> OCHRE_PINES = key("ochre_pines");
    public static final ResourceKey<Biome> SPORE_HOLLOW = key("spore_hollow");
    public static final ResourceKey<Biome> ALDER_MIRE = key("alder_mire");
    public static final ResourceKey<Biome> LARCH_TUNDRA = key("larch_tundra");
    public static final ResourceKey<Biome> BEECH_HANGER = key("beech_hanger");
    public static final ResourceKey<Biome> TRAVERTINE_TERRACES = key("travertine_terraces");
    public static final ResourceKey<Biome> RUST_TERRACES = key("rust_terraces");
    public static final ResourceKey<Biome> MOSS_LAVA_FIELD = key("moss_lava_field");
    public static final ResourceKey<Biome> SULFUR_PANS = key("sulfur_pans");
    public static final ResourceKey<Biome> SANDSTONE_PILLARS = key("sandstone_pillars");

    public static final ResourceKey<Biome> YUCCA_FLATS = key("yucca_flats");
    public static final ResourceKey<Biome> CACTUS_GARDEN = key("cactus_garden");
    public static final ResourceKey<Biome> ICE_HUMMOCKS = key("ice_hummocks");

    public static final ResourceKey<Biome> TEPUI_PLATEAU = key("tepui_plateau");
    public static final ResourceKey<Biome> DOLINE_CAVERNS = key("doline_caverns");
    public static final ResourceKey<Biome> RAINBOW_RIVER = key("rainbow_river");
    public static final ResourceKey<Biome> KARST_BAY = key("karst_bay");
    public static final ResourceKey<Biome> PAINTED_HILLS = key("painted_hills");
    public static final ResourceKey<Biome> CASCADE_LAKES = key("cascade_lakes");
    public static final ResourceKey<Biome> GHOST_PINES = key("ghost_pines");
    public static final ResourceKey<Biome> REDWOOD_COAST = key("redwood_coast");
    public static final ResourceKey<Biome> BLUEBELL_WOOD = key("bluebell_wood");
    public static final ResourceKey<Biome> DAISY_DESERT = key("daisy_desert");
    public static final ResourceKey<Biome> SALT_MIRROR = key("salt_mirror");
    public static final ResourceKey<Biome> CHOCOLATE_HILLS = key("chocolate_hills");
    public static final ResourceKey<Biome> CENOTE_FOREST = key("cenote_forest");
    public static final ResourceKey<Biome> ASPEN_GROVE = key("aspen_grove");
    public static final ResourceKey<Biome> PALM_OASIS = key("palm_oasis");
    public static final ResourceKey<Biome> CRIMSON_BAYOU = key("crimson_bayou");
    public static final ResourceKey<Biome> FROST_BLOSSOM = key("frost_blossom");
    public static final ResourceKey<Biome> WISTERIA_VALE = key("wisteria_vale");
    public static final ResourceKey<Biome> MOSS_RAINFOREST = key("moss_rainforest");
    public static final ResourceKey<Biome> BAMBOO_GROVE = key("bamboo_grove");
    public static final ResourceKey<Biome> RICE_TERRACES = key("rice_terraces");
    public static final ResourceKey<Biome> CYPRESS_HILLS = key("cypress_hills");
    public static final ResourceKey<Biome> PATTERNED_TUNDRA = key("patterned_tundra");
    public static final ResourceKey<Biome> PARADISE_MEADOW = key("paradise_meadow");
    public static final ResourceKey<Biome> BUTTE_VALLEY = key("butte_valley");
    public static final ResourceKey<Biome> GRANITE_DOMES = key("granite_domes");
    public static final ResourceKey<Biome> CANO_CRISTALES = key("cano_cristales");
    public static final ResourceKey<Biome> TULIP_STEPPE = key("tulip_steppe");
    public static final ResourceKey<Biome> LUPINE_FIELDS = key("lupine_fields");
    public static final ResourceKey<Biome> BLUEBONNET_CREEK = key("bluebonnet_creek");

    // Full axis range.
    private static final Climate.Parameter FULL = Climate.Parameter.m_186822_(-1.0F, 1.0F);
    /**
     * Depth band for the cave points: dripstone, lush caves and dolines only match samples whose
     * depth lies between 0.2 and 0.9.
     */
    private static final Climate.Parameter UNDERGROUND = Climate.Parameter.m_186822_(0.2F, 0.9F);
    /**
     * A single depth value of 1.1, beyond FULL's -1 to 1 span, used only by the deep dark point so
     * that it sits deeper than the UNDERGROUND band.
     */
    private static final Climate.Parameter BOTTOM = Climate.Parameter.m_186820_(1.1F);
    /**
     * Upper humidity band, shared by the lush caves point below.
     */
    private static final Climate.Parameter WET = Climate.Parameter.m_186822_(0.7F, 1.0F);

    /**
     * The weight is handed to TerraBlender, which uses it to decide how often this region is
     * chosen against other regions.
     */
    public LithoformRegion(int weight) {
        super(new ResourceLocation("lithoform", "overworld"), RegionType.OVERWORLD, weight);
    }

    private static ResourceKey<Biome> key(String name) {
        // Builds an id in the biome registry from a lithoform path; the isle loop in addBiomes
        // makes its keys the same way but from whole ids.
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("lithoform", name));
    }

    /**
     * The registry argument is only passed through to OneMap.addSurface; the points added here are
     * built from keys alone, and this code does not check that the cave keys or isle ids exist.
     */
    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        // The full surface table first; the points below are added on top of it.
        OneMap.addSurface(registry, mapper);

        // Arguments run temperature, humidity, continentalness, erosion, depth, weirdness, then
        // offset; dripstone keeps every axis open except continentalness, limited to 0.8 to 1.0,
        // and depth, limited to UNDERGROUND.
        addBiome(mapper, Climate.m_186798_(FULL, FULL, Climate.Parameter.m_186822_(0.8F, 1.0F),
                FULL, UNDERGROUND, FULL, 0.0f), Biomes.f_151784_); // dripstone
        // Lush caves narrow humidity instead, so a sample at continentalness 0.9 and humidity 0.8
        // fits both this point and dripstone at zero distance and zero offset, and the climate
        // lookup, not this code, settles it.
        addBiome(mapper, Climate.m_186798_(FULL, WET, FULL, FULL, UNDERGROUND, FULL, 0.0f), Biomes.f_151785_); // lush caves

        // Deep dark requires erosion between -1 and -0.375 and the BOTTOM depth; every other axis
        // stays full.
        addBiome(mapper, Climate.m_186798_(FULL, FULL, FULL, Climate.Parameter.m_186822_(-1.0F, -0.375F),
                BOTTOM, FULL, 0.0f), Biomes.f_220594_); // deep dark

        // Dolines: one temperature and humidity band, a narrow erosion band, underground only.
        addBiome(mapper, Climate.m_186798_(OneMap.TEMPERATURES[3], OneMap.HUMIDITIES[4], FULL,
                Climate.Parameter.m_186822_(0.24F, 0.36F), UNDERGROUND, FULL, 0.9f), DOLINE_CAVERNS);

        // Remaining cave biomes: registered at depth 0 with a large offset so they are part
        // of the biome source without winning the climate lookup.
        for (ResourceKey<Biome> cave : List.of(TEPUI_PLATEAU, KARST_CAVES, MAGMA_CAVES,
                RIME_CAVES, LICHEN_HOLLOWS)) {
            // Each key in the list gets the identical point, so this point alone never separates
            // the five from one another.
            addBiome(mapper, Climate.m_186798_(FULL, FULL, FULL, FULL, Climate.Parameter.m_186820_(0.0f), FULL, 0.9f), cave);
        }
        // One entry per registered isle biome.
        for (String id : LandProvinces.isleRegistrations()) {
            // The id is parsed as a whole ResourceLocation, so an id without a namespace falls
            // into minecraft; each isle gets the same zero-depth, 0.9-offset point as the caves
            // above.
            addBiome(mapper, Climate.m_186798_(FULL, FULL, FULL, FULL, Climate.Parameter.m_186820_(0.0f), FULL, 0.9f),
                    ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)));
        }
    }
}
