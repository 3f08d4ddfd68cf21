// Stand-in for Minecraft's NoiseGeneratorSettings: noise range, default block and fluid, router, surface rule, spawn target, sea level.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/** Not final (the game's is a record): the mod casts it to a mixin accessor interface. */
public class NoiseGeneratorSettings {
    public static final ResourceKey<NoiseGeneratorSettings> f_64432_ =
            ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation("overworld"));

    /** The game's noise settings JSON; the surface rule is kept as a record of its JSON, not evaluated. */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            NoiseRouter.CODEC.fieldOf("noise_router").forGetter(NoiseGeneratorSettings::noiseRouter),
            SurfaceRules.RuleSource.CODEC.fieldOf("surface_rule").forGetter(s -> s.surfaceRule)
    ).and(Climate.ParameterPoint.CODEC.listOf().optionalFieldOf("spawn_target", List.of())
            .forGetter(NoiseGeneratorSettings::spawnTarget)
    ).and(Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)
    ).apply(i, NoiseGeneratorSettings::new));

    private final NoiseSettings noiseSettings;
    private final BlockState defaultBlock;
    private final BlockState defaultFluid;
    private final NoiseRouter noiseRouter;
    /**
     * Protected with no accessor, unlike the game's record, which exposes the surface rule as a
     * component.
     */
    protected final SurfaceRules.RuleSource surfaceRule;
    private final List<Climate.ParameterPoint> spawnTarget;
    /**
     * The game's aquifer, ore vein, mob generation and legacy random flags have no fields here,
     * and the codec does not read them.
     */
    private final int seaLevel;

    public NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                  NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule,
                                  List<Climate.ParameterPoint> spawnTarget, int seaLevel) {
        this.noiseSettings = noiseSettings;
        this.defaultBlock = defaultBlock;
        this.defaultFluid = defaultFluid;
        this.noiseRouter = noiseRouter;
        this.surfaceRule = surfaceRule;
        this.spawnTarget = spawnTarget;
        this.seaLevel = seaLevel;
    }

    public NoiseSettings noiseSettings() {
        return noiseSettings;
    }

    public BlockState defaultBlock() {
        return defaultBlock;
    }

    public BlockState defaultFluid() {
        return defaultFluid;
    }

    public NoiseRouter noiseRouter() {
        return noiseRouter;
    }

    public List<Climate.ParameterPoint> spawnTarget() {
        return spawnTarget;
    }

    public int seaLevel() {
        return seaLevel;
    }
}
