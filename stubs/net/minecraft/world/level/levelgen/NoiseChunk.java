// Stand-in for Minecraft's NoiseChunk: only the preliminary surface scan over the initial density (no cell interpolation).
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private final NoiseSettings f_188717_;
    private final DensityFunction f_209162_;
    final int f_209171_;
    private final Long2IntOpenHashMap preliminarySurfaceLevel = new Long2IntOpenHashMap();

    public NoiseChunk(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings settings,
                      DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings generatorSettings,
                      Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.f_188717_ = settings;
        this.f_209171_ = settings.getCellHeight();
        this.f_209162_ = random.router().initialDensityWithoutJaggedness();
    }

    /** The preliminary surface of the quart column holding block (x, z). */
    public int m_198256_(int x, int z) {
        int qx = QuartPos.m_175402_(QuartPos.m_175400_(x));
        int qz = QuartPos.m_175402_(QuartPos.m_175400_(z));
        return preliminarySurfaceLevel.computeIfAbsent((qx & 0xFFFFFFFFL) | (qz & 0xFFFFFFFFL) << 32,
                this::computePreliminarySurfaceLevel);
    }

    /** Highest y, stepping down by cells from the top of the noise range, where the density exceeds 0.390625. */
    private int computePreliminarySurfaceLevel(long column) {
        int x = (int) column, z = (int) (column >>> 32);
        int from = f_188717_.f_158688_();
        for (int y = from + f_188717_.f_64508_(); y >= from; y -= f_209171_) {
            if (f_209162_.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > 0.390625) return y;
        }
        return Integer.MAX_VALUE;
    }
}
