// Stand-in for Forge's DeferredRegister: collects entries and puts them in their registry when RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final MappedRegistry<T> registry;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean filled;

    private DeferredRegister(MappedRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return create(registry.getRegistryKey(), modid);
    }

    /** A key naming no built-in registry (a Forge one) gets a new registry, listed in BuiltInRegistries.REGISTRY. */
    @SuppressWarnings("unchecked")
    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.m_135782_());
        return new DeferredRegister<>(registry != null ? (MappedRegistry<B>) registry
                : BuiltInRegistries.registerSimple(key), modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.putIfAbsent(id, supplier) != null) throw new IllegalArgumentException("Duplicate registration " + id);
        return new RegistryObject<>(id, registry);
    }

    public void register(IEventBus bus) {
        bus.addListener((RegisterEvent event) -> fill());
    }

    /**
     * Forge fills only on the RegisterEvent for this register's registry and refuses entries added
     * after it; this stub fills on the first RegisterEvent of any kind, and entries added later
     * never reach the registry.
     */
    private void fill() {
        if (filled) return;
        filled = true;
        entries.forEach((id, supplier) -> registry.register(ResourceKey.m_135785_(registry.key(), id), supplier.get()));
    }
}
