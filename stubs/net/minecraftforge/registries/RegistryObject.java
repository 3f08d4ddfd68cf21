// Stand-in for Forge's RegistryObject: a registry entry by id, present once its deferred register has filled.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Registry<? super T> registry;

    RegistryObject(ResourceLocation id, Registry<? super T> registry) {
        this.id = id;
        this.registry = registry;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object value = registry.get(id);
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return (T) value;
    }
}
