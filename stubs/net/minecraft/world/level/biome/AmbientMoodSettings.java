// Stand-in for Minecraft's AmbientMoodSettings: a cave mood sound and its timing.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record AmbientMoodSettings(Holder<SoundEvent> soundEvent, int tickDelay, int blockSearchExtent,
                                  double soundPositionOffset) {
    public static final Codec<AmbientMoodSettings> f_47386_ = RecordCodecBuilder.create(i -> i.group(
            SoundEvent.f_263130_.fieldOf("sound").forGetter(AmbientMoodSettings::soundEvent),
            Codec.INT.fieldOf("tick_delay").forGetter(AmbientMoodSettings::tickDelay),
            Codec.INT.fieldOf("block_search_extent").forGetter(AmbientMoodSettings::blockSearchExtent),
            Codec.DOUBLE.fieldOf("offset").forGetter(AmbientMoodSettings::soundPositionOffset)
    ).apply(i, AmbientMoodSettings::new));
}
