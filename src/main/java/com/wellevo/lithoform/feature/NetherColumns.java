/*
 * Builds and caches, per (x, z), a 256-bit mask of solid base terrain taken from the chunk
 * generator's noise column. column builds or fetches the mask, and both solid overloads test a y
 * against it. biggestGap scans a mask for its longest open vertical run. The cache is a static map
 * shared across threads and emptied wholesale once it passes 40000 entries.
 */
package com.wellevo.lithoform.feature;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

// Bit-packed base-terrain columns for any (x, z), taken from the chunk generator's noise and cached.
public final class NetherColumns {

    private static final int TOP = 256;
    private static final ConcurrentHashMap<Long, long[]> CACHE = new ConcurrentHashMap<>();

    private NetherColumns() {
    }

    // One bit per y in 0..255, set where the base column holds a non-air block without fluid.
    public static long[] column(WorldGenLevel level, ChunkGenerator generator, int x, int z) {
        // The world seed is mixed into the key, so different worlds do not share entries.
        long key = Noise.mix(level.m_7328_() ^ (long) x * 2685821657736338717L ^ (long) z * -7046029254386353131L);
        long[] column = CACHE.get(key);
        if (column != null) return column;
        RandomState state = level.m_6018_().m_7726_().m_214994_();
        NoiseColumn base = generator.m_214184_(x, z, level, state);
        // Four longs hold 256 bits; y >> 6 picks the word and y & 63 the bit, so y 130 lands in
        // word 2, bit 2.
        column = new long[4];
        for (int y = 0; y < TOP; y++) {
            BlockState block = base.m_183556_(y);
            if (!block.m_60795_() && block.m_60819_().m_76178_()) column[y >> 6] |= 1L << (y & 63);
        }
        if (CACHE.size() > 40000) CACHE.clear();
        CACHE.put(key, column);
        return column;
    }

    // Anything outside the packed range counts as solid.
    public static boolean solid(long[] column, int y) {
        // Out-of-range y counting as solid means a scan window past 0 to 255 finds no gap there.
        return y < 0 || y >= TOP || (column[y >> 6] & (1L << (y & 63))) != 0;
    }

    public static boolean solid(WorldGenLevel level, ChunkGenerator generator, int x, int y, int z) {
        return solid(column(level, generator, x, z), y);
    }

    // Longest open run in [minY, maxY) as {start, length}; start is -1 when there is none.
    public static int[] biggestGap(long[] column, int minY, int maxY) {
        // Only a strictly longer run replaces the best, so ties keep the lowest; open runs at 10
        // to 14 and 20 to 24 give {10, 5}, and an empty or fully solid range gives {-1, 0}.
        int best = 0;
        int start = -1;
        int run = 0;
        for (int y = minY; y < maxY; y++) {
            if (!solid(column, y)) {
                run++;
                if (run > best) {
                    best = run;
                    start = y - run + 1;
                }
            } else {
                run = 0;
            }
        }
        return new int[]{start, best};
    }
}
