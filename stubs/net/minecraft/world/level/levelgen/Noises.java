// Stand-in for Minecraft's Noises: the vanilla noise keys the code names.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Holds only three of the game's noise keys, under the same names.
 */
public class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189272_ = key("soul_sand_layer");
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189274_ = key("patch");
    public static final ResourceKey<NormalNoise.NoiseParameters> f_189277_ = key("nether_state_selector");

    private static ResourceKey<NormalNoise.NoiseParameters> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256865_, new ResourceLocation(name));
    }
}
