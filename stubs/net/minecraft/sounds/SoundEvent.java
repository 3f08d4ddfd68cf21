// Stand-in for Minecraft's SoundEvent: a sound, decoded from its id (no sounds play).
package net.minecraft.sounds;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public record SoundEvent() {
    /** A sound id, or an inline object with "sound_id"; decoded to a direct holder (no sound registry here). */
    public static final Codec<Holder<SoundEvent>> f_263130_ = json -> {
        String id = json.isJsonObject() ? Codec.STRING.decode(json.getAsJsonObject().get("sound_id")) : Codec.STRING.decode(json);
        if (ResourceLocation.m_135820_(id) == null) throw new JsonParseException("not a sound id: " + id);
        return Holder.m_205709_(new SoundEvent());
    };
}
