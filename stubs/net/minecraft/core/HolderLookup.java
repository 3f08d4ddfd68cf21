// Stand-in for Minecraft's HolderLookup: a holder getter over one registry.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
