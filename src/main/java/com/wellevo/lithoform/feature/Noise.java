package com.wellevo.lithoform.feature;

/**
 * Shared seeded hashing and gradient noise for the terrain shapers and features. Everything is
 * static and pure, so it is safe on every world-generation thread.
 */
public final class Noise {
    private Noise() {}

    /**
     * A 64-bit finaliser: each step spreads high bits into low ones, so nearby inputs give
     * unrelated outputs.
     */
    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    // Multiplication binds tighter than XOR and plus, so this is seed ^ (x*c1 + z*c2).
    public static long hash(long seed, long x, long z) {
        return mix(seed ^ x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL);
    }

    public static long hash(long seed, long x, long y, long z) {
        return mix(seed ^ x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL + y * 0x165667B19E3779F9L);
    }

    /**
     * Sixteen bits at the shift mapped to 0..1, never 1. Shifts past 48 rotate the top bits
     * round, and shifts of 64 and more read a re-mixed hash, so every shift stays uniform and
     * none repeats shift 0.
     */
    public static double unit(long h, int shift) {
        return (Long.rotateRight(shift < 64 ? h : mix(h), shift) & 0xffffL) / 65536.0;
    }

    // The same bits as unit, spread to -1..1.
    public static double signed(long h, int shift) {
        return 2.0 * unit(h, shift) - 1.0;
    }

    /**
     * Fractal gradient noise around 0, about -1..1. The scale is the feature size in blocks;
     * each octave doubles the frequency and takes its own hashed seed, so seeds one apart share
     * no octave.
     */
    public static double fbm(long seed, double x, double z, double scale, int octaves, double persistence) {
        double sum = 0, norm = 0, amp = 1, f = 1 / scale;
        for (int o = 0; o < octaves; o++) {
            sum += amp * grad(mix(seed + o * 0x9E3779B97F4A7C15L), x * f, z * f);
            norm += amp;
            amp *= persistence;
            f *= 2;
        }
        return sum / norm;
    }

    /** 2-D gradient noise at unit lattice frequency, within -1..1. */
    public static double grad(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        double u = fade(fx), v = fade(fz);
        double a = lerp(u, corner(seed, x0, z0, fx, fz), corner(seed, x0 + 1, z0, fx - 1, fz));
        double b = lerp(u, corner(seed, x0, z0 + 1, fx, fz - 1), corner(seed, x0 + 1, z0 + 1, fx - 1, fz - 1));
        return lerp(v, a, b) * Math.sqrt(2);
    }

    /** 3-D gradient noise at unit lattice frequency, within -1..1. */
    public static double grad3(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        return lerp(v, layer(seed, x0, y0, z0, fx, fy, fz, u, w), layer(seed, x0, y0 + 1, z0, fx, fy - 1, fz, u, w))
                * (2 / Math.sqrt(3));
    }

    // One y layer of grad3's cube, blended over x and z.
    private static double layer(long seed, int x0, int y, int z0, double fx, double dy, double fz, double u, double w) {
        double a = lerp(u, corner(seed, x0, y, z0, fx, dy, fz), corner(seed, x0 + 1, y, z0, fx - 1, dy, fz));
        double b = lerp(u, corner(seed, x0, y, z0 + 1, fx, dy, fz - 1), corner(seed, x0 + 1, y, z0 + 1, fx - 1, dy, fz - 1));
        return lerp(w, a, b);
    }

    // Clamped to 0..1 outside the edges; edges may run downward for a falling ramp.
    public static double smoothstep(double edge0, double edge1, double x) {
        double t = clamp((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    // t first: 0 gives a and 1 gives b exactly.
    public static double lerp(double t, double a, double b) {
        return (1 - t) * a + t * b;
    }

    public static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    // A unit gradient per lattice corner, dotted with the offset to the point.
    private static double corner(long seed, long i, long j, double dx, double dz) {
        double a = unit(hash(seed, i, j), 0) * 2 * Math.PI;
        return Math.cos(a) * dx + Math.sin(a) * dz;
    }

    private static double corner(long seed, long i, long j, long k, double dx, double dy, double dz) {
        long h = hash(seed, i, j, k);
        double y = signed(h, 0), a = unit(h, 16) * 2 * Math.PI, r = Math.sqrt(1 - y * y);
        return r * Math.cos(a) * dx + y * dy + r * Math.sin(a) * dz;
    }
}
