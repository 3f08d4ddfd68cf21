package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A basin's water level, capped by the lowest land bordering its footprint so
 * the water never stands above its rim.
 */
final class Spill {
    /** Switch for the rim check; when off, a basin keeps its planned level. */
    static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.spill", "true"));

    /** Levels by basin key, cleared once it grows past 20000 entries. */
    private static final Map<Long, Integer> CACHE = new ConcurrentHashMap<>();

    private Spill() {
    }

    /**
     * The test for whether a column belongs to a footprint or to an ignored area.
     */
    interface Shape {
        boolean inside(int x, int z);
    }

    /** The surface height at a column after the basin offset is applied. */
    static double surface(Bowls.Active active, int x, int z) {
        return Bowls.heightOf(Bowls.offset(Bowls.offsetAt(active, x, z), x, z));
    }

    /** {@link #level} with no columns ignored. */
    static int level(Bowls.Active active, long key, int planned, int x0, int z0, int x1, int z1, Shape shape) {
        return level(active, key, planned, x0, z0, x1, z1, shape, (x, z) -> false);
    }

    /** The planned level, lowered to the floor of the lowest surface among the
     *  columns just outside the shape (skipping those inside {@code ignore}).
     *  The result is cached by {@code key}. */
    static int level(Bowls.Active active, long key, int planned, int x0, int z0, int x1, int z1, Shape shape,
                     Shape ignore) {
        if (!ON) {
            return planned;
        }
        // A cached level is returned as is, so a later call with the same key gets the first
        // result even if its bounds or planned level differ.
        Integer got = CACHE.get(key);
        if (got != null) {
            return got;
        }
        double rim = Double.MAX_VALUE;
        int lowX = 0;
        int lowZ = 0;
        int w = x1 - x0 + 1;
        int d = z1 - z0 + 1;
        // The grid is padded by one column on every side, so the four neighbours of any cell in
        // the box can be looked up without bounds checks.
        boolean[] in = new boolean[(w + 2) * (d + 2)];
        for (int i = 0; i < w + 2; i++) {
            for (int j = 0; j < d + 2; j++) {
                in[i * (d + 2) + j] = shape.inside(x0 - 1 + i, z0 - 1 + j);
            }
        }
        for (int i = 1; i <= w; i++) {
            for (int j = 1; j <= d; j++) {
                if (!in[i * (d + 2) + j]) {
                    continue;
                }
                int[][] nb = {{i + 1, j}, {i - 1, j}, {i, j + 1}, {i, j - 1}};
                for (int[] n : nb) {
                    // Only neighbours outside the footprint and outside the ignored area count as
                    // rim.
                    if (in[n[0] * (d + 2) + n[1]] || ignore.inside(x0 - 1 + n[0], z0 - 1 + n[1])) {
                        continue;
                    }
                    double at = surface(active, x0 - 1 + n[0], z0 - 1 + n[1]);
                    if (at < rim) {
                        rim = at;
                        lowX = x0 - 1 + n[0];
                        lowZ = z0 - 1 + n[1];
                    }
                }
            }
        }
        // With no rim found, for example an empty shape, the planned level stands. Otherwise the
        // floor is taken, so a rim at 63.7 caps the level at 63.
        int level = rim == Double.MAX_VALUE ? planned : Math.min(planned, (int) Math.floor(rim));
        if (Scarps.LOG && level < planned - 2) {
            Lithoform.LOGGER.info("[spill-low] planned {} level {} rim at {} {}", planned, level, lowX, lowZ);
        }
        // The whole map is cleared rather than evicted entry by entry, which bounds the memory
        // used but drops every cached level at once.
        if (CACHE.size() > 20_000) {
            CACHE.clear();
        }
        CACHE.put(key, level);
        return level;
    }
}
