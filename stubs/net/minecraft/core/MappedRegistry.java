// Stand-in for Minecraft's MappedRegistry: a registry filled in order, one Holder.Reference per key, tags bound by the host.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/**
 * Nothing stops registration here, while Minecraft's registry throws once frozen. keySet also
 * hands out byId's live key set rather than Minecraft's unmodifiable view.
 */
public class MappedRegistry<T> implements Registry<T>, HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Host side: adds (or rebinds) the entry; the key keeps its one Reference. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        Holder.Reference<T> holder = byId.get(entry.m_135782_());
        if (holder == null) {
            holder = new Holder.Reference<>(entry, value);
            byId.put(entry.m_135782_(), holder);
        } else {
            byValue.remove(holder.m_203334_());
            holder.bindValue(value);
        }
        byValue.put(value, holder);
        return holder;
    }

    /** Host side (official name): replaces all tag data; each holder then answers is(tag) from it. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> data) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> byHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> holder : byId.values()) byHolder.put(holder, new HashSet<>());
        tags.values().forEach(set -> set.bind(List.of()));
        data.forEach((tag, members) -> {
            getOrCreateTag(tag).bind(members);
            for (Holder<T> member : members) {
                if (member instanceof Holder.Reference<T> ref && byHolder.containsKey(ref)) byHolder.get(ref).add(tag);
            }
        });
        byHolder.forEach((holder, set) -> holder.bindTags(Set.copyOf(set)));
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entry) {
        return Optional.ofNullable(byId.get(entry.m_135782_()));
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    @Nullable
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.m_205709_(value);
    }

    @Override
    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    /** Host side (official name): every entry's Reference, in registration order. */
    public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId.values()).stream();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return m_203636_(entry);
    }

    @Override
    public Iterator<T> iterator() {
        return holders().map(Holder.Reference::m_203334_).iterator();
    }
}
