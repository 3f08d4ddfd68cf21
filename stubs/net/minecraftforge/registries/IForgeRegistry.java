// Stand-in for Forge's IForgeRegistry: a Forge view of a registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface IForgeRegistry<V> {
    boolean containsKey(ResourceLocation id);

    @Nullable
    V getValue(ResourceLocation id);

    ResourceKey<Registry<V>> getRegistryKey();
}
