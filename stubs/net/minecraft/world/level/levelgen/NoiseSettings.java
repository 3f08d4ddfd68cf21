// Stand-in for Minecraft's NoiseSettings: the noise range (min y, height) and cell sizes.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.QuartPos;

public record NoiseSettings(int f_158688_, int f_64508_, int noiseSizeHorizontal, int noiseSizeVertical) {
    /**
     * Unlike the game's codec, this does not require min_y and height to be multiples of 16.
     */
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(-2032, 2031).fieldOf("min_y").forGetter(NoiseSettings::f_158688_),
            Codec.intRange(0, 4064).fieldOf("height").forGetter(NoiseSettings::f_64508_),
            Codec.intRange(1, 4).fieldOf("size_horizontal").forGetter(NoiseSettings::noiseSizeHorizontal),
            Codec.intRange(1, 4).fieldOf("size_vertical").forGetter(NoiseSettings::noiseSizeVertical)
    ).apply(i, NoiseSettings::new));

    public int getCellHeight() {
        return QuartPos.m_175402_(noiseSizeVertical);
    }
}
