package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.feature.Noise;

/**
 * Valleys cut into the land along the zero line of a warped noise field. The cut
 * depth per column is cached per thread and lowers the density, kept away from
 * places.
 */
final class Valleys {
    private final static class Column {
        int x = Integer.MIN_VALUE;
        int z = Integer.MIN_VALUE;
        Bowls.Active of;
        double cut;
    }

    private static final ThreadLocal<Column[]> CACHE = ThreadLocal.withInitial(() -> {
        Column[] columns = new Column[256];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Column();
        }
        return columns;
    });

    private Valleys() {
    }

    /** The density with this column carved: the cut is ramped in as the land
     *  rises past 88 and never takes the surface below 72. */
    static double offset(Bowls.Active active, double value, int x, int z) {
        double cut = cut(active, x, z);
        if (cut == 0.0) {
            return value;
        }
        double land = Bowls.heightOf(value);
        // The cut is scaled by how far the land rises past 88, and capped so the surface stays at
        // or above 72. For example, land at 80 allows a cut of at most 8.
        cut = Math.min(cut * Bowls.smooth((land - 88.0) / 30.0), Math.max(0.0, land - 72.0));
        // The division by 128 turns a height in blocks into density units.
        return value - cut / 128.0;
    }

    /** 1 without an active bowl; otherwise fades from 1 toward {@code keep} as the
     *  cut deepens to 90. */
    static double mask(int x, int z, double keep) {
        Bowls.Active active = Bowls.active();
        // keep 0.2 with a cut of 45 gives 1 - 0.8 * 0.5 = 0.6.
        return active == null ? 1.0 : 1.0 - (1.0 - keep) * Math.min(1.0, cut(active, x, z) / 90.0);
    }

    private static double cut(Bowls.Active active, int x, int z) {
        Column[] columns = CACHE.get();
        // The slot is the column's low four bits of x and z, so a 16x16 area fills the 256 entries
        // without collisions.
        Column column = columns[x & 15 | (z & 15) << 4];
        // The active bowl is part of the key, so a change of bowl recomputes the cut even at the
        // same column.
        if (column.x == x && column.z == z && column.of == active) {
            return column.cut;
        }
        column.x = x;
        column.z = z;
        column.of = active;
        column.cut = shape(active, x, z);
        return column.cut;
    }

    private static double shape(Bowls.Active active, int x, int z) {
        long seed = active.seed() ^ 0x7A11E15C0FFEEL;
        double px = x + 140.0 * Noise.fbm(seed + 1, x, z, 700.0, 2, 0.5);
        double pz = z + 140.0 * Noise.fbm(seed + 2, x, z, 700.0, 2, 0.5);
        // Distance to the centerline, the zero set of the noise, estimated from
        // the noise value over its gradient.
        double n = Noise.fbm(seed + 3, px, pz, 850.0, 3, 0.5);
        double gx = (Noise.fbm(seed + 3, px + 4.0, pz, 850.0, 3, 0.5) - n) / 4.0;
        double gz = (Noise.fbm(seed + 3, px, pz + 4.0, 850.0, 3, 0.5) - n) / 4.0;
        // The gradient is floored at 1e-6 so that a flat patch of noise gives a large distance
        // instead of a division by zero.
        double d = Math.abs(n) / Math.max(Math.hypot(gx, gz), 1e-6);
        // Depth varies slowly along the valley.
        double depth = 30.0 + 60.0 * Bowls.smooth((Noise.fbm(seed + 5, x, z, 1600.0, 2, 0.5) + 0.3) / 0.9);
        // The half-width grows with depth; t runs from 0 at the centerline to 1 at
        // the edge, roughened by a small noise.
        double half = 1.5 * depth + 20.0;
        // This early exit skips the roughening and presence noise for columns well outside the
        // valley.
        if (d > half + 20.0) {
            return 0.0;
        }
        // The 3-block offset together with the clamp at 0 gives a flat floor along the centerline.
        double t = Math.max(0.0, d + 8.0 * Noise.fbm(seed + 7, x, z, 40.0, 2, 0.5) - 3.0) / half;
        if (t >= 1.0) {
            return 0.0;
        }
        double there = Bowls.smooth((Noise.fbm(seed + 6, x, z, 900.0, 2, 0.5) + 0.25) / 0.4);
        // depth 60 gives half 110; at t = 0.5 the cut is about 60 * 0.41 ≈ 24.4, before presence
        // and the place fade are applied.
        return there <= 0.0 ? 0.0 : depth * Math.pow(1.0 - t, 1.3) * there * awayFromPlaces(active, x, z);
    }

    /** Fades cuts out near places: rises from 0.6 of a place's bound to its full
     *  bound, taking the smallest factor over all nearby places. */
    private static double awayFromPlaces(Bowls.Active active, int x, int z) {
        double f = 1.0;
        for (Places.Spot s : Places.near(active, x, z)) {
            // At 0.6 of a place's bound the factor is 0, and at the full bound it is 1.
            f = Math.min(f, Bowls.smooth((Math.hypot(x - s.cx, z - s.cz) / s.bound - 0.6) / 0.4));
        }
        return f;
    }
}
