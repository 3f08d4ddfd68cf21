// Stand-in for Minecraft's AmbientAdditionsSettings: an occasional ambient sound and its chance per tick.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record AmbientAdditionsSettings(Holder<SoundEvent> soundEvent, double tickChance) {
    public static final Codec<AmbientAdditionsSettings> f_47371_ = RecordCodecBuilder.create(i -> i.group(
            SoundEvent.f_263130_.fieldOf("sound").forGetter(AmbientAdditionsSettings::soundEvent),
            Codec.DOUBLE.fieldOf("tick_chance").forGetter(AmbientAdditionsSettings::tickChance)
    ).apply(i, AmbientAdditionsSettings::new));
}
