package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.feature.Noise;

import java.lang.ref.SoftReference;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Enclosures: ranges whose middle is replaced by a gorge head. A range's grid is laid out by
 * GorgeHead around the site's centre, unrotated (s along x, t along z). keep is 0 within CORE of
 * the centre and rises to 1 across BLEND, the outline wobbled by up to about WOBBLE with noise; the
 * offset is blended toward the grid height by 1 - keep, the density toward a slab topped at the
 * grid height, and other carvers give way by the same weight. Water stands at the level of a
 * reach only in the core, where the grid's banks hold it, and always spills, since the reaches
 * step down over falls; cold ranges freeze. The biome follows the grid's zone where keep is at
 * most a half, down to the depth at which bowls stop repainting. No structure starts on a range.
 */
public final class Enclosures {

    /** One block in offset units. */
    private static final double BLOCK = 1.0 / 128.0;

    public enum Kind { RANGE }

    /** A resolved range; its grid is laid out on first use and held softly. */
    public static final class Site extends Places.Spot {
        Kind kind;
        Bowls.Clime clime;
        volatile SoftReference<GorgeHead.Grid> grid;
    }

    /** Per-column range data, cached like Bowls.Column. */
    public static final class Column {
        int x = Integer.MIN_VALUE;
        int z = Integer.MIN_VALUE;
        @Nullable Bowls.Active of;
        @Nullable Site site;
        /** 0 in the core, 1 where the range leaves the terrain alone. */
        double keep = 1;
        /** The grid's height here, in blocks. */
        double height;
        byte zone;
        /** The reach's water level, NaN when dry. */
        double water = Double.NaN;
    }

    private static final ThreadLocal<Column[]> CACHE = ThreadLocal.withInitial(() -> {
        var c = new Column[256];
        for (var i = 0; i < c.length; i++) {
            c[i] = new Column();
        }
        return c;
    });

    private static final ThreadSlots<Column[]> THREAD_CACHES = new ThreadSlots<>(CACHE);

    private Enclosures() {
    }

    static Column[] cache() {
        return THREAD_CACHES.get();
    }

    static Column column(int x, int z) {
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
        c.keep = 1;
        c.height = 0;
        c.zone = 0;
        c.water = Double.NaN;
        if (a == null) {
            return c;
        }
        Site best = null;
        var bestDistance = 0.0;
        // The nearest range centre within its bound wins, as with bowls.
        for (var p : Places.near(a, x, z)) {
            if (p instanceof Site s) {
                var distance = Math.hypot(x - s.cx, z - s.cz);
                if (distance < s.bound && (best == null || distance < bestDistance)) {
                    best = s;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            return c;
        }
        var keep = Bowls.smooth((bestDistance + GorgeHead.WOBBLE * Noise.fbm(best.hash + 7, x, z, 90.0, 2, 0.5)
                - GorgeHead.CORE) / GorgeHead.BLEND);
        if (keep >= 1) {
            return c;
        }
        var g = GorgeHead.grid(best);
        var s = x - best.cx;
        var t = z - best.cz;
        var k = g.cell(s, t);
        c.site = best;
        c.keep = keep;
        c.height = g.height(s, t);
        c.zone = g.zone[k];
        if (keep <= 0 && g.reach[k] > 0) {
            c.water = GorgeHead.LEVELS[g.reach[k] - 1];
        }
        return c;
    }

    /** A range where the raw ground at its centre and around its outer edge is dry land below the
     *  mountains; null elsewhere. */
    @Nullable
    static Site build(Bowls.Active a, double cx, double cz, long hash) {
        var edge = GorgeHead.CORE + GorgeHead.BLEND;
        for (var k = 0; k < 9; k++) {
            // The centre first, then eight points on the outer edge of the blend
            var r = k == 0 ? 0 : edge;
            var y = Bowls.heightOf(Bowls.offsetAt(a, cx + r * Math.cos(k * Math.PI / 4),
                    cz + r * Math.sin(k * Math.PI / 4)));
            if (y < 66 || y > 160) {
                return null;
            }
        }
        var c = new DensityFunction.SinglePointContext((int) cx, 0, (int) cz);
        var t = a.temperature().m_207386_(c);
        var v = a.vegetation().m_207386_(c);
        var s = new Site();
        s.kind = Kind.RANGE;
        // The same climate bands as bowl sites
        s.clime = t < -0.15 ? Bowls.Clime.COLD : t >= 0.2 && v >= -0.1 ? Bowls.Clime.WARM : Bowls.Clime.TEMPERATE;
        s.hash = hash;
        s.cx = cx;
        s.cz = cz;
        // Past this the wobbled blend has reached 1 everywhere.
        s.bound = edge + GorgeHead.WOBBLE;
        return s;
    }

    static double offset(double o, int x, int z) {
        var c = column(x, z);
        return c.site == null ? o : o * c.keep + (c.height * BLOCK - 1) * (1 - c.keep);
    }

    /** Other carvers give way toward keep inside a range, as far as the range replaces the terrain. */
    static double mask(int x, int z, double keep) {
        var c = column(x, z);
        return c.site == null ? 1 : keep + (1 - keep) * c.keep;
    }

    static boolean frozen(int x, int z) {
        var c = column(x, z);
        return c.site != null && c.site.clime == Bowls.Clime.COLD;
    }

    static boolean spills(int x, int z) {
        return !Double.isNaN(column(x, z).water);
    }

    static double waterAt(int x, int z) {
        return column(x, z).water;
    }

    @Nullable
    static Holder<Biome> biome(Climate.ParameterList<Holder<Biome>> parameters, int qx, int qy, int qz,
            Climate.Sampler sampler) {
        var c = column(QuartPos.m_175402_(qx) + 2, QuartPos.m_175402_(qz) + 2);
        if (c.site == null || c.keep > 0.5) {
            return null;
        }
        var p = new DensityFunction.SinglePointContext(QuartPos.m_175402_(qx),
                QuartPos.m_175402_(qy), QuartPos.m_175402_(qz));
        return sampler.f_207849_().m_207386_(p) > 0.2 ? null : GorgeHead.biome(c.site, c.zone);
    }

    static double apply(double dens, int x, int y, int z) {
        return apply(dens, x, y, z, column(x, z));
    }

    /** Blends the density toward a slab topped at the grid height, so the range keeps its exact
     *  shape; the slab stays within -0.5 and 0.5. */
    static double apply(double dens, int x, int y, int z, Column c) {
        if (c.site == null) {
            return dens;
        }
        return dens + (Noise.clamp((c.height - y) / 8.0, -0.5, 0.5) - dens) * (1 - c.keep);
    }

    /** Whether a chunk, given by its middle block, lies on a range. */
    public static boolean noStructures(int blockX, int blockZ) {
        return column(blockX, blockZ).site != null;
    }
}
