// Stand-in for Minecraft's LegacyRandomSource: the game's 48-bit linear congruential generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MASK = (1L << 48) - 1L;
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private long seed;

    public LegacyRandomSource(long seed) {
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    /**
     * The seed is a plain field with no concurrent-use check, unlike the game's, which throws when
     * two threads step it at once.
     */
    private int next(int bits) {
        seed = seed * MULTIPLIER + 11L & MASK;
        return (int) (seed >> (48 - bits));
    }

    @Override
    public boolean m_188499_() {
        return next(1) != 0;
    }

    @Override
    public double m_188500_() {
        return (((long) next(26) << 27) + next(27)) * (double) 1.110223E-16F;
    }

    @Override
    public float m_188501_() {
        return next(24) * 5.9604645E-8F;
    }

    @Override
    public int m_188503_(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        if ((bound & bound - 1) == 0) return (int) ((long) bound * next(31) >> 31);
        int r, v;
        do {
            r = next(31);
            v = r % bound;
        } while (r - v + (bound - 1) < 0);
        return v;
    }

    @Override
    public long m_188505_() {
        return ((long) next(32) << 32) + next(32);
    }
}
