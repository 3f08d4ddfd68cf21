// Stand-in for Minecraft's RegistryOps: only the registry lookup that data-decoding codecs use while the host loads data.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.tags.TagKey;

public final class RegistryOps {
    /** The registries that decoding codecs resolve ids and tags against; set by the host before it decodes data. */
    public static volatile RegistryAccess current;

    /** Codec side: the Reference of an entry already registered in the current registries; an unknown id fails to decode. */
    public static <T> Holder.Reference<T> holder(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        Registry<T> entries = current.m_175515_(registry);
        return entries.m_203636_(ResourceKey.m_135785_(registry, id))
                .orElseThrow(() -> new JsonParseException("unknown " + registry.m_135782_() + " entry " + id));
    }

    /** Codec side: a holder set written as an id, a "#tag" or a list of ids. */
    public static <T> Codec<HolderSet<T>> holderSet(ResourceKey<? extends Registry<T>> registry) {
        return json -> {
            if (json.isJsonPrimitive() && json.getAsString().startsWith("#"))
                return current.m_175515_(registry).getOrCreateTag(
                        TagKey.m_203882_(registry, new ResourceLocation(json.getAsString().substring(1))));
            List<Holder<T>> holders = new ArrayList<>();
            for (JsonElement id : json.isJsonArray() ? json.getAsJsonArray() : List.of(json))
                holders.add(holder(registry, new ResourceLocation(Codec.STRING.decode(id))));
            return HolderSet.direct(holders);
        };
    }
}
