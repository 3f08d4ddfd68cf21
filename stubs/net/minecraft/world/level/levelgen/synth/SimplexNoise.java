// Stand-in for Minecraft's SimplexNoise: seeded 2D and 3D simplex noise over a shuffled permutation table.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SimplexNoise {
    private static final int[][] GRADIENT = {{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
            {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;
    private final int[] p = new int[256];
    private final double xo;
    private final double yo;
    private final double zo;

    public SimplexNoise(RandomSource random) {
        xo = random.m_188500_() * 256.0;
        yo = random.m_188500_() * 256.0;
        zo = random.m_188500_() * 256.0;
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.m_188503_(256 - i);
            int swap = p[i];
            p[i] = p[i + j];
            p[i + j] = swap;
        }
    }

    private int p(int i) {
        return p[i & 255];
    }

    private static double corner(int g, double x, double y, double z, double falloff) {
        double t = falloff - x * x - y * y - z * z;
        if (t < 0.0) return 0.0;
        t *= t;
        int[] d = GRADIENT[g];
        return t * t * (d[0] * x + d[1] * y + d[2] * z);
    }

    /** 2D simplex noise in about [-1, 1]. */
    public double m_75464_(double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t), y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0, j1 = 1 - i1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2, y2 = y0 - 1.0 + 2.0 * G2;
        double n = corner(p(i + p(j)) % 12, x0, y0, 0.0, 0.5)
                + corner(p(i + i1 + p(j + j1)) % 12, x1, y1, 0.0, 0.5)
                + corner(p(i + 1 + p(j + 1)) % 12, x2, y2, 0.0, 0.5);
        return 70.0 * n;
    }

    /** 3D simplex noise in about [-1, 1], shifted by this noise's random offsets. */
    public double getValue(double x, double y, double z) {
        // The game's 3D getValue samples the point as given and leaves the offsets for callers to
        // add; here the random offsets are always added first.
        x += xo;
        y += yo;
        z += zo;
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s), k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t), y0 = y - (j - t), z0 = z - (k - t);
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else {
            if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
            else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
            else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        }
        double n = corner(p(i + p(j + p(k))) % 12, x0, y0, z0, 0.6)
                + corner(p(i + i1 + p(j + j1 + p(k + k1))) % 12, x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3, 0.6)
                + corner(p(i + i2 + p(j + j2 + p(k + k2))) % 12,
                        x0 - i2 + 2.0 * G3, y0 - j2 + 2.0 * G3, z0 - k2 + 2.0 * G3, 0.6)
                + corner(p(i + 1 + p(j + 1 + p(k + 1))) % 12, x0 - 1.0 + 3.0 * G3, y0 - 1.0 + 3.0 * G3,
                        z0 - 1.0 + 3.0 * G3, 0.6);
        return 32.0 * n;
    }
}
