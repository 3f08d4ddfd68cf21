// Stand-in for Forge's ClimateSettingsBuilder: a mutable copy of a biome's climate settings.
package net.minecraftforge.common.world;

import net.minecraft.world.level.biome.Biome;

/**
 * Unlike Forge's builder, this stub has no precipitation setter, so the flag that copyOf reads
 * passes to build unchanged.
 */
public class ClimateSettingsBuilder {
    private boolean hasPrecipitation;
    private float temperature;
    private float downfall;

    public static ClimateSettingsBuilder copyOf(Biome.ClimateSettings settings) {
        ClimateSettingsBuilder builder = new ClimateSettingsBuilder();
        builder.hasPrecipitation = settings.hasPrecipitation();
        builder.temperature = settings.temperature();
        builder.downfall = settings.downfall();
        return builder;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public void setDownfall(float downfall) {
        this.downfall = downfall;
    }

    public Biome.ClimateSettings build() {
        return new Biome.ClimateSettings(hasPrecipitation, temperature, downfall);
    }
}
