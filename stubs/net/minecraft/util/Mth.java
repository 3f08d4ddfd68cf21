// Stand-in for Minecraft's Mth: the vanilla arithmetic the mod calls.
package net.minecraft.util;

import java.util.Locale;
import java.util.stream.IntStream;

public final class Mth {
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double m_14012_(double dx, double dy, double v00, double v10, double v01, double v11) {
        return lerp(dy, lerp(dx, v00, v10), lerp(dx, v01, v11));
    }

    public static int m_14040_(int value) {
        return Math.abs(value);
    }

    public static int m_14107_(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    public static long m_14134_(double value) {
        long l = (long) value;
        return value < l ? l - 1L : l;
    }

    public static long m_14130_(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public static double m_14197_(double x) {
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0);
    }

    public static int m_216271_(RandomSource random, int min, int max) {
        return random.m_188503_(max - min + 1) + min;
    }

    /** The origin first, then values stepping outward on alternate sides, staying within the bounds. */
    public static IntStream m_216250_(int origin, int lower, int upper, int step) {
        if (lower > upper) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "upperbound %d expected to be > lowerBound %d", upper, lower));
        }
        if (step < 1) throw new IllegalArgumentException(String.format(Locale.ROOT, "steps expected to be >= 1, was %d", step));
        if (origin < lower || origin > upper) return IntStream.empty();
        return IntStream.iterate(origin, v -> {
            int d = Math.abs(origin - v);
            return origin - d >= lower || origin + d <= upper;
        }, v -> {
            boolean below = v <= origin;
            int d = Math.abs(origin - v);
            if (!below || origin + d + step > upper) {
                int next = origin - d - (below ? step : 0);
                if (next >= lower) return next;
            }
            return origin + d + step;
        });
    }
}
