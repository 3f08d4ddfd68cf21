// Stand-in for Minecraft's Registry: entries by key and id, one Holder.Reference per key.
package net.minecraft.core;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    @Nullable
    default T m_6246_(ResourceKey<T> key) {
        return m_203636_(key).map(Holder.Reference::m_203334_).orElse(null);
    }

    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    /** An entry by its id; an unknown id fails to decode. */
    default Codec<T> byNameCodec() {
        return json -> m_6612_(new ResourceLocation(Codec.STRING.decode(json)))
                .orElseThrow(() -> new JsonParseException("unknown " + key().m_135782_() + " entry " + json));
    }

    // Host side, official names.

    ResourceKey<? extends Registry<T>> key();

    @Nullable
    T get(ResourceLocation id);

    @Nullable
    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    /** The set for a tag (empty until the host binds tags); the same object for the same tag. */
    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);
}
