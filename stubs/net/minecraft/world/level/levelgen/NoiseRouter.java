// Stand-in for Minecraft's NoiseRouter: the aquifer floodedness, the climate functions, the initial density and the final density (no vein or other fluid slots).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.function.Function;

public record NoiseRouter(DensityFunction fluidLevelFloodednessNoise, DensityFunction temperature,
                          DensityFunction vegetation, DensityFunction continents, DensityFunction erosion,
                          DensityFunction depth, DensityFunction ridges,
                          DensityFunction initialDensityWithoutJaggedness, DensityFunction finalDensity) {
    /** Reads fluid_level_floodedness, temperature, vegetation, continents, erosion, depth, ridges, initial_density_without_jaggedness and final_density; other slots are ignored. */
    public static final Codec<NoiseRouter> CODEC = json -> {
        Function<String, DensityFunction> slot = name -> DensityFunction.f_208218_.fieldOf(name).decode(json.getAsJsonObject());
        return new NoiseRouter(slot.apply("fluid_level_floodedness"), slot.apply("temperature"), slot.apply("vegetation"),
                slot.apply("continents"), slot.apply("erosion"), slot.apply("depth"), slot.apply("ridges"),
                slot.apply("initial_density_without_jaggedness"), slot.apply("final_density"));
    };

    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(fluidLevelFloodednessNoise.m_207456_(visitor), temperature.m_207456_(visitor),
                vegetation.m_207456_(visitor), continents.m_207456_(visitor), erosion.m_207456_(visitor),
                depth.m_207456_(visitor), ridges.m_207456_(visitor), initialDensityWithoutJaggedness.m_207456_(visitor),
                finalDensity.m_207456_(visitor));
    }
}
