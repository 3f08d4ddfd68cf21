// Stand-in for Minecraft's BiomeTags: the vanilla biome tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public interface BiomeTags {
    TagKey<Biome> f_207590_ = create("has_structure/village_desert");
    TagKey<Biome> f_207591_ = create("has_structure/village_plains");
    TagKey<Biome> f_207592_ = create("has_structure/village_savanna");
    TagKey<Biome> f_207593_ = create("has_structure/village_snowy");
    TagKey<Biome> f_207594_ = create("has_structure/village_taiga");
    TagKey<Biome> f_207603_ = create("is_ocean");
    TagKey<Biome> f_207604_ = create("is_beach");
    TagKey<Biome> f_207605_ = create("is_river");

    private static TagKey<Biome> create(String name) {
        return TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(name));
    }
}
