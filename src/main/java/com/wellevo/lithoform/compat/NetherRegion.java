/*
 * Registers the nether region lithoform:nether with TerraBlender and places five vanilla nether
 * biomes and four Lithoform ones at fixed temperature and humidity values. The four keys declared
 * here are also read by the weighted deck in NetherProvinces and by the per-biome rules in
 * NetherSurface.
 */
package com.wellevo.lithoform.compat;

import com.mojang.datafixers.util.Pair;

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
 * The nether region: the five vanilla nether biomes and Lithoform's four, each placed
 * at a single temperature/humidity point.
 */
public class NetherRegion extends Region {
    public static final ResourceKey<Biome> OBSIDIAN_FLOWS = key("obsidian_flows");
    public static final ResourceKey<Biome> GEODE_HALLS = key("geode_halls");
    public static final ResourceKey<Biome> BONE_REEF = key("bone_reef");
    public static final ResourceKey<Biome> SOULFIRE_MARSH = key("soulfire_marsh");

    public NetherRegion(final int weight) {
        super(new ResourceLocation("lithoform", "nether"), RegionType.NETHER, weight);
    }

    private static ResourceKey<Biome> key(final String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("lithoform", name));
    }

    // A point with the given temperature, humidity and offset; every other axis is 0.
    private void put(final Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper,
                     final float temperature, final float humidity, final float offset, final ResourceKey<Biome> biome) {
        // Climate.m_186788_ takes plain floats, so every axis besides temperature and humidity
        // becomes the single value 0.
        addBiome(mapper, Climate.m_186788_(temperature, humidity, 0.0f, 0.0f, 0.0f, 0.0f, offset), biome);
    }

    @Override
    public void addBiomes(final Registry<Biome> registry, final Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        // Each Lithoform biome sits close to a vanilla point: SOULFIRE_MARSH at (-0.388, 0.097) is
        // about 0.042 from the point at (-0.376, 0.137), since 0.012² + 0.040² ≈ 0.00174, while
        // OBSIDIAN_FLOWS mirrors the nether wastes point across humidity 0.
        put(mapper, +0.371F, +0.150F, 0.0f, Biomes.f_48209_);
        put(mapper, +0.028F, +0.399F, 0.0f, Biomes.f_48200_);
        put(mapper, -0.083F, +0.391F, 0.0f, GEODE_HALLS);
        put(mapper, -0.376F, +0.137F, 0.0f, Biomes.f_48201_);
        put(mapper, -0.388F, +0.097F, 0.0f, SOULFIRE_MARSH);
        put(mapper, -0.235F, -0.324F, 0.0f, Biomes.f_48199_);
        put(mapper, -0.124F, -0.380F, 0.0f, BONE_REEF);
        put(mapper, +0.246F, -0.315F, 0.0f, Biomes.f_48175_);
        put(mapper, +0.371F, -0.150F, 0.0f, OBSIDIAN_FLOWS);
    }
}
