// Stand-in for Minecraft's NoiseBasedChunkGenerator: a block is default block where the final density is positive, else fluid below sea level where flooded, else air; bedrock floor (and roof where solid).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> m_224341_() {
        return settings;
    }

    @Override
    public int m_6337_() {
        return settings.m_203334_().seaLevel();
    }

    /** Scans the column top-down; the build bottom when no block of the type is found. */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int bottom = Math.max(noise().f_158688_(), level.m_141937_());
        int top = Math.min(noise().f_158688_() + noise().f_64508_(), level.m_151558_());
        for (int y = top - 1; y >= bottom; y--) {
            if (type.isOpaque().test(stateAt(random, x, y, z))) return y + 1;
        }
        return level.m_141937_();
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        int bottom = Math.max(noise().f_158688_(), level.m_141937_());
        int top = Math.min(noise().f_158688_() + noise().f_64508_(), level.m_151558_());
        BlockState[] column = new BlockState[Math.max(0, top - bottom)];
        for (int y = bottom; y < top; y++) column[y - bottom] = stateAt(random, x, y, z);
        return new NoiseColumn(bottom, column);
    }

    /** Host side (the game's fillFromNoise, run in place): every block of the chunk's noise range from the router. */
    public void fillFromNoise(RandomState random, ChunkAccess chunk) {
        int bottom = Math.max(noise().f_158688_(), chunk.m_141937_());
        int top = Math.min(noise().f_158688_() + noise().f_64508_(), chunk.m_141937_() + chunk.m_141928_());
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = bottom; y < top; y++)
            for (int z = z0; z < z0 + 16; z++)
                for (int x = x0; x < x0 + 16; x++) {
                    BlockState state = stateAt(random, x, y, z);
                    if (!state.m_60795_()) chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
                }
    }

    private NoiseSettings noise() {
        return settings.m_203334_().noiseSettings();
    }

    /**
     * The block the generator puts at a point before surface rules and features: bedrock on the bottom of the noise
     * range and on its top where that is solid; fluid below sea level where the floodedness slot is positive.
     */
    private BlockState stateAt(RandomState random, int x, int y, int z) {
        NoiseGeneratorSettings values = settings.m_203334_();
        DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(x, y, z);
        double density = random.router().finalDensity().m_207386_(at);
        if (y == noise().f_158688_() || density > 0.0 && y == noise().f_158688_() + noise().f_64508_() - 1)
            return Blocks.f_50752_.m_49966_();
        if (density > 0.0) return values.defaultBlock();
        return y < values.seaLevel() && random.router().fluidLevelFloodednessNoise().m_207386_(at) > 0.0
                ? values.defaultFluid() : Blocks.f_50016_.m_49966_();
    }
}
