// Stand-in for Minecraft's RegistryAccess: the registries by key; static registries come from BuiltInRegistries.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);

    @SuppressWarnings("unchecked")
    default <E> HolderLookup.RegistryLookup<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) {
        return (HolderLookup.RegistryLookup<E>) (Object) m_175515_(key);
    }

    interface Frozen extends RegistryAccess {
    }

    /** A plain access the host fills with its data registries (official name; not immutable here). */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        /** Adds a registry under its own key and returns it. */
        public <E> MappedRegistry<E> add(MappedRegistry<E> registry) {
            registries.put(registry.key(), registry);
            return registry;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key);
            if (registry == null) registry = BuiltInRegistries.REGISTRY.get(key.m_135782_());
            if (registry == null) throw new IllegalStateException("Missing registry: " + key);
            return (Registry<E>) registry;
        }
    }
}
