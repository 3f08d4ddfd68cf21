// Stand-in for Minecraft's NoiseBasedChunkGenerator: a column is default block where the final density is positive, else fluid below sea level, else air.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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

    private NoiseSettings noise() {
        return settings.m_203334_().noiseSettings();
    }

    /** The block the generator puts at a point before surface rules and features. */
    private BlockState stateAt(RandomState random, int x, int y, int z) {
        NoiseGeneratorSettings values = settings.m_203334_();
        double density = random.router().finalDensity().m_207386_(new DensityFunction.SinglePointContext(x, y, z));
        if (density > 0.0) return values.defaultBlock();
        return y < values.seaLevel() ? values.defaultFluid() : Blocks.f_50016_.m_49966_();
    }
}
