package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.feature.Noise;

import java.util.ArrayList;
import java.util.SplittableRandom;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;

/**
 * Wonders: grottoes. A wonder is a domed hollow under a raised mound, open to the sky through an
 * eye in its roof; its outline is r times the same sine wave as a bowl lobe. The mound is added to
 * the offset, full inside 0.8 of the outline and gone at MOUND, and other carvers give way over
 * it. The hollow is carved out of the density, and exactly the hollow is dry, reads as lush caves
 * and has its ceiling hung with moss and vines. Every grotto holds a pool in the middle of its
 * bowl-shaped floor, fed by springs set on the mound just outside the eye, which drop to the
 * ground and run in.
 */
final class Wonders {

    /** One block in offset units. */
    private static final double BLOCK = 1.0 / 128.0;
    /** Reach of the mound, in outline radii. */
    private static final double MOUND = 2.2;
    /** Radius of the eye in the roof, in outline radii. */
    private static final double EYE = 0.22;
    /** Reach of the pool, in outline radii. */
    private static final double POOL = 0.6;
    private static final int SPRINGS = 3;

    static volatile Holder<Biome> lush;

    /** A resolved grotto. */
    static final class Site extends Places.Spot {
        double r;
        /** The floor at the centre, in blocks; the floor rises three blocks toward the wall. */
        double floor;
        /** Height of the dome above the floor at the centre. */
        double dome;
        /** How far the mound raises the ground. */
        double lift;
        final double[] outline = new double[5];
    }

    /** Per-column grotto data, cached like Bowls.Column. */
    static final class Column {
        int x = Integer.MIN_VALUE;
        int z = Integer.MIN_VALUE;
        @Nullable Bowls.Active of;
        @Nullable Site site;
        /** Distance from the centre in outline radii; below 1 over the hollow. */
        double d = 9;
        double lift;
        /** The hollow's floor and ceiling here; the ceiling is infinite under the eye. */
        double low;
        double high;
    }

    private static final ThreadLocal<Column[]> CACHE = ThreadLocal.withInitial(() -> {
        var c = new Column[256];
        for (var i = 0; i < c.length; i++) {
            c[i] = new Column();
        }
        return c;
    });

    private static final ThreadSlots<Column[]> THREAD_CACHES = new ThreadSlots<>(CACHE);

    private Wonders() {
    }

    static Column[] cache() {
        return THREAD_CACHES.get();
    }

    private static Column column(int x, int z) {
        return column(THREAD_CACHES.get(), x, z);
    }

    static Column column(Column[] cache, int x, int z) {
        // Same slots and hit rule as Bowls.column.
        var c = cache[x & 0xf | (z & 0xf) << 4];
        var a = Bowls.active();
        if (c.x == x && c.z == z && c.of == a) {
            return c;
        }
        c.x = x;
        c.z = z;
        c.of = a;
        c.site = null;
        c.d = 9;
        c.lift = 0;
        c.low = 0;
        c.high = 0;
        if (a == null) {
            return c;
        }
        for (var p : Places.near(a, x, z)) {
            // The nearest grotto by outline distance wins.
            if (p instanceof Site s) {
                var d = Math.hypot(x - s.cx, z - s.cz) / radius(s, Math.atan2(z - s.cz, x - s.cx));
                if (d < MOUND && d < c.d) {
                    c.site = s;
                    c.d = d;
                }
            }
        }
        var s = c.site;
        if (s == null) {
            return c;
        }
        var d = c.d;
        c.lift = s.lift * Bowls.smooth((MOUND - d) / (MOUND - 0.8));
        // The floor is a shallow bowl and the ceiling a dome over it.
        c.low = s.floor + 3 * d * d;
        c.high = d < EYE ? Double.POSITIVE_INFINITY : s.floor + s.dome * Math.sqrt(Math.max(0, 1 - d * d));
        return c;
    }

    private static double radius(Site s, double theta) {
        return s.r * (1 + Bowls.wave(theta, s.outline, Bowls.OUTLINE_K, Bowls.OUTLINE_A));
    }

    private static boolean hollow(Column c, int y) {
        return c.site != null && c.d < 1 && y > c.low && y < c.high;
    }

    /** A grotto where the raw ground around it is level land; null elsewhere. */
    @Nullable
    static Site build(Bowls.Active a, double cx, double cz, long hash) {
        var rng = new SplittableRandom(hash);
        var s = new Site();
        s.r = 24 + 20 * rng.nextDouble();
        var ground = Bowls.heightOf(Bowls.offsetAt(a, cx, cz));
        var min = ground;
        var max = ground;
        // Eight points just outside the outline
        for (var k = 0; k < 8; k++) {
            var y = Bowls.heightOf(Bowls.offsetAt(a, cx + 1.5 * s.r * Math.cos(k * Math.PI / 4),
                    cz + 1.5 * s.r * Math.sin(k * Math.PI / 4)));
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        if (min < 68 || max > 150 || max - min > 12) {
            return null;
        }
        for (var i = 0; i < s.outline.length; i++) {
            s.outline[i] = rng.nextDouble() * 2 * Math.PI;
        }
        s.floor = Math.floor(ground) - 3;
        s.dome = 0.55 * s.r + 6 * rng.nextDouble();
        // Ten blocks of roof over the top of the dome
        s.lift = s.floor + s.dome + 10 - ground;
        s.hash = hash;
        s.cx = cx;
        s.cz = cz;
        // The outline wave adds at most a third to the radius.
        s.bound = MOUND * s.r * 1.34;
        return s;
    }

    static double offset(double o, int x, int z) {
        var c = column(x, z);
        return c.site == null ? o : o + c.lift * BLOCK;
    }

    /** Other carvers give way toward keep over the mound, fully out to 1.2 outline radii. */
    static double mask(int x, int z, double keep) {
        var c = column(x, z);
        return c.site == null ? 1 : keep + (1 - keep) * Bowls.smooth((c.d - 1.2) / (MOUND - 1.2));
    }

    static double waterAt(int x, int z) {
        var c = column(x, z);
        return c.site != null && c.d < POOL ? c.site.floor + 2 : Double.NaN;
    }

    /** Lush caves inside the hollow, or null. */
    @Nullable
    static Holder<Biome> biome(int qx, int qy, int qz) {
        var c = column(QuartPos.m_175402_(qx) + 2, QuartPos.m_175402_(qz) + 2);
        return hollow(c, QuartPos.m_175402_(qy) + 2) ? lush : null;
    }

    static double apply(double dens, int x, int y, int z) {
        return apply(dens, x, y, z, column(x, z));
    }

    /** Carves the hollow: air at -0.5 at most. */
    static double apply(double dens, int x, int y, int z, Column c) {
        return hollow(c, y) ? Math.min(dens, -0.5) : dens;
    }

    /** Whether a block lies in a hollow, which aquifer water must not fill. */
    static boolean dry(int x, int y, int z) {
        return hollow(column(x, z), y);
    }

    /** Whether the column is over a hollow, whose ceiling grows moss and vines. */
    static boolean hangAt(int x, int z) {
        var c = column(x, z);
        return c.site != null && c.d < 1;
    }

    static int hangFloor(int x, int z) {
        return (int) Math.floor(column(x, z).low);
    }

    /**
     * The springs in the chunk at x0, z0: {x, y, z, 1}, set on the mound just outside the eye
     * and found by dropping from above the mound to its surface.
     */
    static int[][] springs(int x0, int z0) {
        var a = Bowls.active();
        if (a == null) {
            return new int[0][];
        }
        var out = new ArrayList<int[]>();
        for (var p : Places.near(a, x0 + 8, z0 + 8)) {
            if (p instanceof Site s) {
                for (var k = 0; k < SPRINGS; k++) {
                    var theta = 2 * Math.PI * (k + Noise.unit(Noise.mix(s.hash + k), 0)) / SPRINGS;
                    var d = (EYE + 2 / s.r) * radius(s, theta);
                    var x = (int) Math.floor(s.cx + d * Math.cos(theta));
                    var z = (int) Math.floor(s.cz + d * Math.sin(theta));
                    if (x >> 4 == x0 >> 4 && z >> 4 == z0 >> 4) {
                        out.add(new int[]{x, (int) (s.floor + s.dome + 20), z, 1});
                    }
                }
            }
        }
        return out.toArray(new int[0][]);
    }
}
