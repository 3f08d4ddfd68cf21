// Stand-in for Forge's ForgeRegistries: Forge views of the built-in registries the mod fills, and Forge's registry keys.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.common.world.BiomeModifier;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = wrap(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Item> ITEMS = wrap(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<Feature<?>> FEATURES = wrap(BuiltInRegistries.FEATURE);

    @SuppressWarnings("unchecked")
    private static <V> IForgeRegistry<V> wrap(Registry<V> registry) {
        // Forge's IForgeRegistry also offers register, getKey and iteration; this view gives only
        // containsKey, getValue and the registry key.
        return new IForgeRegistry<>() {
            @Override
            public boolean containsKey(ResourceLocation id) {
                return registry.containsKey(id);
            }

            @Override
            public V getValue(ResourceLocation id) {
                return registry.get(id);
            }

            @Override
            public ResourceKey<Registry<V>> getRegistryKey() {
                return (ResourceKey<Registry<V>>) registry.key();
            }
        };
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends BiomeModifier>>> BIOME_MODIFIER_SERIALIZERS =
                ResourceKey.createRegistryKey(new ResourceLocation("forge", "biome_modifier_serializers"));
    }
}
