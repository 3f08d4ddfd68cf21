/*
 * Computes the country terrain height for a column as a change to a base offset from Bowls. offset
 * turns the base into a block height and adds a landform delta from delta, blended between nearby
 * regions. It then lowers river banks with banks, passes the result through Scarps and Ponds, adds
 * eroded mountain lift and converts back to an offset. Regions come from hashed grid cells and are
 * kept in a shared direct-mapped cache. ground repeats the country steps without mountains,
 * scarps, ponds or place masking.
 */
package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.feature.Noise;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Country regions: sites are scattered on a jittered grid, and every column takes
 * the landform of its nearest site in warped coordinates, blended with the second
 * nearest across a band near the cell edge.  Each region rolls one of five
 * landforms: plains, dales, hills, plateau or stepped terraces.
 */
final class Country {

    /**
     * Read once when the class loads; any value other than "true" (case ignored) switches the
     * country pass off, and offset then returns its base unchanged.
     */
    static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.country", "true"));
    /**
     * Boolean.getBoolean is true only when the property is set to "true", so region logging is off
     * by default.
     */
    static final boolean LOG = Boolean.getBoolean("lithoform.c.log");
    /** Pins every region to one landform (-1 default). */
    static final int FORCE = Integer.parseInt(System.getProperty("lithoform.c.force", "-1"));

    /**
     * Side length in blocks of the grid cells that each hold one region site.
     */
    static final int REGION = Integer.parseInt(System.getProperty("lithoform.c.region", "1200"));
    /** Distance-margin band over which neighbouring region shapes blend (blocks). */
    static final double BLEND = Double.parseDouble(System.getProperty("lithoform.c.blend", "170"));
    /** River-distance band over which land near rivers is pulled down to bank height. */
    static final double BANK_IN = Double.parseDouble(System.getProperty("lithoform.c.bankin", "0.05"));
    /**
     * River measures at or above this leave land untouched; the bank pull fades in between BANK_IN
     * and this value.
     */
    static final double BANK_OUT = Double.parseDouble(System.getProperty("lithoform.c.bankout", "0.24"));

    /**
     * These indices follow the order of WEIGHT and the cases in shape.
     */
    static final int PLAINS = 0, DALES = 1, HILLS = 2, PLATEAU = 3, STEPPED = 4;
    // Draw weights per landform, in type order.
    private static final double[] WEIGHT = {1.3, 1.5, 2.4, 1.0, 1.3};
    /**
     * XORed into the world seed so the country noises draw from a seed stream of their own.
     */
    private static final long SEED_SALT = 0x5c0c0a7e11L;

    /**
     * 12 bits give 4096 slots; when two cells collide, the evicted region is simply rebuilt on its
     * next lookup.
     */
    private static final LongCache<Region> REGIONS = new LongCache<>(12);

    /** level: the base height at the site, never below 68. */
    record Region(double px, double pz, int type, double level) {
    }

    private Country() {
    }

    /** The base offset plus mountain lift, country deltas, river banks, scarps and ponds. */
    static double offset(Bowls.Active active, double base, int x, int z) {
        if (!ON) {
            return base;
        }
        // Works in block heights from here; the final line converts back with height 128 at offset
        // 0 and 128 blocks per unit.
        double h = Bowls.heightOf(base);
        // Mountain lift is added on top of everything computed below.
        double peak = MOUNTAIN > 0 ? mountain(active, base, h, x, z) : 0;
        // (h - 62) / 3 rises from 0 to 1 over heights 62 to 65, and (175 - h) / 45 falls from 1 to
        // 0 over 130 to 175, so the lowest and highest ground gets no country delta.
        double w = Bowls.smooth((h - 62.0) / 3.0) * Bowls.smooth((175.0 - h) / 45.0);
        if (w <= 0) {
            // Outside the band only the mountain lift is applied, scaled to offset units.
            return base + peak / 128.0;
        }
        double rv = river(active, x, z);
        double away = awayFromPlaces(active, x, z);
        // away fades the delta to nothing near places while keeping the base height h.
        double land = h + w * delta(active, h, rv, x, z) * away;
        // The bank pull takes the same place mask, so banks are kept off places too.
        land = banks(active.seed() ^ SEED_SALT, land, h, rv, x, z, w * away);
        land = Scarps.shape(active, land, x, z);
        land = Ponds.shape(active, land, x, z);
        return (land + peak) / 128.0 - 1.0;
    }

    /** Country ground height at a column, without mountain lift, scarps or ponds. */
    static double ground(Bowls.Active active, int x, int z) {
        // Unlike offset, this looks up the base itself and returns a block height rather than an
        // offset.
        double base = Bowls.offsetAt(active, x, z);
        double h = Bowls.heightOf(base);
        double w = Bowls.smooth((h - 62.0) / 3.0) * Bowls.smooth((175.0 - h) / 45.0);
        if (w <= 0) {
            return h;
        }
        double rv = river(active, x, z);
        double land = h + w * delta(active, h, rv, x, z);
        return banks(active.seed() ^ SEED_SALT, land, h, rv, x, z, w);
    }

    /** Pulls land near rivers down toward a noisy bank height just above the water. */
    static double banks(long seed, double land, double h, double rv,
                            int x, int z, double w) {
        if (rv >= BANK_OUT || land <= 66.0) {
            return land;
        }
        // The river term is multiplied by a floor-height term, which is 1 at height 85 and 0 at
        // 115, and by the caller's weight.
        double fb = (1.0 - Bowls.smooth((rv - BANK_IN) / (BANK_OUT - BANK_IN)))
                * Bowls.smooth((115.0 - h) / 30.0) * w;
        // With an fbm value of 0 the bank sits at 67.2.
        double bank = 65.0 + 2.2 * (1.0 + Noise.fbm(seed + 30, x, z, 90.0, 2, 0.5));
        // Only land above the bank is lowered, never raised; for example land 80, bank 67.2 and fb
        // 0.5 give 80 - 12.8 * 0.5 = 73.6.
        return land - Math.max(0.0, land - bank) * fb;
    }

    /** The blended delta: nearest two region sites at warped coordinates, their shapes
     *  masked by river distance and floor height, with lake districts dug below. */
    static double delta(Bowls.Active active, double h, double rv, int x, int z) {
        long seed = active.seed() ^ SEED_SALT;
        // The whole country warps as a unit.
        double wx = x + 220.0 * Noise.fbm(seed + 1, x, z, 900.0, 2, 0.5);
        // Both warp components sample fbm at the unwarped column, shifting it by 220 blocks per
        // fbm unit over 900-block features.
        double wz = z + 220.0 * Noise.fbm(seed + 2, x, z, 900.0, 2, 0.5);
        // Lake districts: a broad fbm decides where low ground gets dug into pools.
        double lakeD = Bowls.smooth((Noise.fbm(seed + 4, wx, wz, 1500.0, 2, 0.5) - LAKE_SHIFT) / 0.15);
        // (rv - RIV0) / RIVW runs from 0 to 1 as rv goes from 0.03 to 0.25, masking shapes close
        // to rivers.
        double bank = Bowls.smooth((rv - RIV0) / RIVW);
        double topF = Bowls.smooth((h - 63.0) / FLOOR) * bank;
        // (LAKE_TOP - h) / 18 is 1 at height 77 and 0 at 95, so lake districts dig only lower
        // ground.
        double lowGround = Bowls.smooth((LAKE_TOP - h) / 18.0);
        double lf = lakeD * lowGround;
        // Nearest two region sites.
        Region r1 = null, r2 = null;
        double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
        // The 3x3 block of cells around the warped column's cell supplies the candidate sites.
        int ci0 = Math.floorDiv((int) wx, REGION), cj0 = Math.floorDiv((int) wz, REGION);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                Region r = region(active, seed, ci0 + i, cj0 + j);
                double d = Math.hypot(wx - r.px, wz - r.pz);
                // A new nearest site pushes the previous nearest into second place, which keeps d1
                // <= d2.
                if (d < d1) {
                    d2 = d1;
                    r2 = r1;
                    d1 = d;
                    r1 = r;
                } else if (d < d2) {
                    d2 = d;
                    r2 = r;
                }
            }
        }
        // Equal distances give an argument of 0.5, an even blend; once the second site is BLEND
        // (170) blocks farther away, the argument reaches 1.
        double t = Bowls.smooth(0.5 + (d2 - d1) / (2.0 * BLEND)); // 1 = all region 1
        double shaped = t * shape(seed, r1, h, x, z, wx, wz);
        // The second region's shape is computed only while it still carries weight.
        if (t < 1.0) {
            shaped += (1.0 - t) * shape(seed, r2, h, x, z, wx, wz);
        }
        // The floor term stops shapes from taking land below 64.5: at h = 70 the delta cannot fall
        // under -5.5, and ground at or below 64.5 is never lowered here. Inside lake districts the
        // shapes are damped by up to 75%.
        double d = Math.max(shaped * topF * (1.0 - 0.75 * lf), Math.min(0.0, 64.5 - h));
        // Inside a lake district, dig pools below the land.
        if (lf > 0) {
            double depth = Math.max(0, Noise.fbm(seed + 8, wx, wz, 190.0, 3, 0.5) + LAKE_BIAS) * 40.0;
            // For example, lf = 1 at height 77 removes 0.7 * 10 = 7 blocks plus the pool depth,
            // which counts in full where bank is 1 and at 35% where bank is 0.
            d -= lf * (0.7 * Math.max(0, h - 67.0) + depth * (0.35 + 0.65 * bank));
        }
        return d;
    }

    // The landform delta of one region at a column.
    private static double shape(long seed, Region r, double h, int x, int z, double wx, double wz) {
        // A FORCE of 0 or more overrides every region's drawn type; a type with no case yields 0.
        int ty = FORCE >= 0 ? FORCE : r.type;
        return switch (ty) {
            case PLAINS -> {
                // Pull toward the region's level, plus broad swells sized per region.
                double pull = 0.3 * Bowls.smooth(1.0 - Math.abs(h - r.level) / 22.0);
                // The swell amplitude is fixed per region from a hash of its site: 3 blocks plus
                // up to 13 more.
                double swell = 3.0 + 13.0 * Noise.unit(Noise.hash(seed, (long) r.px, (long) r.pz), 14);
                yield pull * (r.level - h) + swell * Noise.fbm(seed + 29, wx, wz, 330.0, 2, 0.5)
                        + 2.5 * Noise.fbm(seed + 20, x, z, 140.0, 2, 0.5);
            }
            case DALES -> {
                // Valleys cut where the fbm crosses zero, raised ground away from it.
                double meander = Math.abs(Noise.fbm(seed + 21, wx, wz, 420.0, 2, 0.5));
                // Near the zero line, where meander is under 0.11, the valley term subtracts up to
                // 13 blocks; from meander 0.28 upward the raised term adds its full 9.
                double carve = 9.0 * Bowls.smooth(meander / 0.28) - 13.0 * (1.0 - Bowls.smooth(meander / 0.11));
                yield carve + 2.0 * Noise.fbm(seed + 25, x, z, 120.0, 2, 0.5);
            }
            case HILLS -> hills(seed, x, z, 24.0);
            case PLATEAU -> {
                // Flat-topped caps where one fbm runs high, cut by valleys along another's zero line.
                double cap = Bowls.smooth((Noise.fbm(seed + 22, wx, wz, 460.0, 2, 0.5) - 0.07) / 0.05);
                double cell = 1.0 - Bowls.smooth(Math.abs(Noise.fbm(seed + 23, wx, wz, 280.0, 2, 0.5)) / 0.07);
                double capHeight = 20.0 + 14.0 * Noise.unit(Noise.hash(seed, (long) r.px, (long) r.pz), 6);
                yield capHeight * cap * (1.0 - cell) + 1.5 * Noise.fbm(seed + 26, x, z, 90.0, 2, 0.5);
            }
            case STEPPED -> {
                // A hill quantized into terraces of a per-region step height; where the
                // softness runs high the terraces fade back toward the plain hill.
                double u = 30.0 * (0.55 + 0.6 * Noise.fbm(seed + 24, wx, wz, 520.0, 3, 0.5));
                if (u <= 0) {
                    yield u;
                }
                double storySize = 11.0 + 6.0 * Noise.unit(
                        Noise.hash(seed, (long) r.px, (long) r.pz), 9);
                double s = u / storySize + 0.45 * Noise.fbm(seed + 27, wx, wz, 170.0, 2, 0.5);
                // soft in [0.25, 0.85]: the width of each riser.
                double soft = 0.25 + 0.6 * Bowls.smooth(
                        (Noise.fbm(seed + 28, wx, wz, 240.0, 2, 0.5) + 0.1) / 0.3);
                // fl is the step index, and the riser fills the last soft fraction of each step.
                // With s = 2.5 and soft 0.25 the column is still on step 2's tread, because the
                // riser starts at s - fl = 0.75.
                double fl = Math.floor(s);
                // The second term blends from the terraces back toward u as soft goes from 0.6 to
                // 0.85.
                yield (fl + Bowls.smooth((s - fl - (1.0 - soft)) / soft)) * storySize
                    + (u - (fl + Bowls.smooth((s - fl - (1.0 - soft)) / soft)) * storySize)
                        * Bowls.smooth((soft - 0.6) / 0.25);
            }
            default -> 0.0;
        };
    }

    /**
     * Cycles per kilometre, because hills samples in kilometre coordinates.
     */
    static final double HILL_FREQ = Double.parseDouble(System.getProperty("lithoform.c.freq", "1.8"));

    static final double FLOOR = Double.parseDouble(System.getProperty("lithoform.c.floor", "8"));
    static final double RIV0 = Double.parseDouble(System.getProperty("lithoform.c.riv0", "0.03"));
    static final double RIVW = Double.parseDouble(System.getProperty("lithoform.c.rivw", "0.22"));
    static final double LAKE_TOP = Double.parseDouble(System.getProperty("lithoform.c.laketop", "95"));
    /**
     * LAKE_BIAS is added to the pool noise before clamping at 0, so larger values give more and
     * deeper pools.
     */
    static final double LAKE_SHIFT = Double.parseDouble(System.getProperty("lithoform.c.lakeshift", "0.10"));
    static final double LAKE_BIAS = Double.parseDouble(System.getProperty("lithoform.c.lakebias", "0.08"));

    /** Erosion strength on hills, scaled by amplitude. */
    static final double STRENGTH = Double.parseDouble(System.getProperty("lithoform.c.strength", "0.22"));
    /** Gully carve depth on hills. */
    static final double CARVE = Double.parseDouble(System.getProperty("lithoform.c.carve", "0.5"));
    /**
     * Lifts hills by LIFT times amplitude, which is 14.4 blocks for the amplitude of 24 that shape
     * passes.
     */
    static final double LIFT = Double.parseDouble(System.getProperty("lithoform.c.lift", "0.6"));

    /**
     * Per-thread scratch space. hills and mountain share ERO, and each reads its results before
     * the next filter call.
     */
    private static final ThreadLocal<double[]> TMP = ThreadLocal.withInitial(() -> new double[3]);
    private static final ThreadLocal<double[]> ERO = ThreadLocal.withInitial(() -> new double[5]);
    private static final ThreadLocal<Erosion.Params> PARAMS = ThreadLocal.withInitial(Erosion.Params::new);

    /** Eroded rolling hills: an fbm with analytic slope, carved by Erosion.filter. */
    private static double hills(long seed, int x, int z, double amp) {
        // Coordinates in kilometres, offset per seed.
        double px = x / 1000.0 + 300.0 * Noise.unit(seed, 0);
        double pz = z / 1000.0 + 300.0 * Noise.unit(seed, 16);
        double[] b = TMP.get();
        Erosion.fbm(px, pz, HILL_FREQ, 3, 2.0, 0.45, b);
        // Height and slope are also scaled to kilometres, so the filter's fixed cell size fits
        // block-sized hills.
        double km = amp / 1000.0;
        double base = b[0] * km, sx = b[1] * km, sy = b[2] * km;
        Erosion.Params prm = PARAMS.get();
        // Erosion strength follows the amplitude, within limits.
        prm.strength = STRENGTH * Math.max(0.3, Math.min(1.3, amp / 60.0));
        double[] e = ERO.get();
        // The fade-in is the raw fbm divided by 0.5, and the filter clamps it to [-1, 1].
        Erosion.filter(px, pz, base, sx, sy, b[0] / 0.5, prm, e);
        // e[3] is the summed octave strength, so gullies cut deeper where erosion is stronger; the
        // result is then converted back to blocks.
        return 1000.0 * (base + e[0] - CARVE * e[3] * prm.gullyWeight) + LIFT * amp;
    }

    /** 0 within 0.6 of any nearby place spot's bound, rising to 1 at the bound
     *  (the minimum over all nearby spots). */
    static double awayFromPlaces(Bowls.Active active, int x, int z) {
        // With no nearby spots the mask stays 1.
        double f = 1;
        for (Places.Spot s : Places.near(active, x, z)) {
            // At 80 blocks from a spot with bound 100, (0.8 - 0.6) / 0.4 gives 0.5.
            f = Math.min(f, Bowls.smooth((Math.hypot(x - s.cx, z - s.cz) / s.bound - 0.6) / 0.4));
        }
        return f;
    }

    /** Erosion strength for mountains; 0 turns mountain lift off. */
    static final double MOUNTAIN = Double.parseDouble(System.getProperty("lithoform.c.mountain", "0.09"));
    static final double MCARVE = Double.parseDouble(System.getProperty("lithoform.c.mcarve", "0.9"));
    private static final ThreadLocal<Erosion.Params> MPARAMS = ThreadLocal.withInitial(Erosion.Params::new);

    /** Eroded detail on high ground, from height 105 upward, kept off the places. */
    static double mountain(Bowls.Active active, double base, double h, int x, int z) {
        // The argument is 0 at height 105 and reaches 1 at 165.
        double m = Bowls.smooth((h - 105.0) / 60.0);
        if (m <= 0) {
            return 0;
        }
        // Slope of the base height from a 12-block stencil.
        double hx = Bowls.heightOf(Bowls.offsetAt(active, x + 12, z));
        double hz = Bowls.heightOf(Bowls.offsetAt(active, x, z + 12));
        long seed = active.seed() ^ 0x3e0d1a5L;
        double px = x / 1000.0 + 300.0 * Noise.unit(seed, 0);
        double pz = z / 1000.0 + 300.0 * Noise.unit(seed, 16);
        double heightKm = h / 1000.0;
        Erosion.Params prm = MPARAMS.get();
        prm.strength = MOUNTAIN;
        double[] e = ERO.get();
        // (h - 160) / 60 is clamped to -1 at heights of 100 and below, and to 1 at 220 and above.
        Erosion.filter(px, pz, heightKm, (hx - h) / 12.0, (hz - h) / 12.0,
            Math.max(-1.0, Math.min(1.0, (h - 160.0) / 60.0)), prm, e);
        return m * 1000.0 * (e[0] - MCARVE * e[3] * prm.gullyWeight)
            * awayFromPlaces(active, x, z);
    }

    private static Region region(Bowls.Active active, long seed, int ci, int cj) {
        // The key comes from the seed and the cell, and it also drives every per-region random
        // value below.
        long key = Noise.hash(seed ^ 0x2e610aL, ci, cj);
        Region got = REGIONS.get(key);
        if (got != null) {
            return got;
        }
        double px = (ci + 0.15 + 0.7 * Noise.unit(key, 2)) * REGION;
        double pz = (cj + 0.15 + 0.7 * Noise.unit(key, 12)) * REGION;
        // 7.5 is the sum of WEIGHT, so each type is drawn in proportion to its weight. A pick of
        // 3.0 passes plains (1.7 left) and dales (0.2 left) and stops at HILLS. The loop never
        // goes past STEPPED.
        double pick = Noise.unit(key, 22) * 7.5;
        int ty = 0;
        while (ty < WEIGHT.length - 1 && pick >= WEIGHT[ty]) {
            pick -= WEIGHT[ty];
            ty++;
        }
        // The level is the base height at the site, floored at 68.
        double level = Math.max(68.0, Bowls.heightOf(Bowls.offsetAt(active, (int) px, (int) pz)));
        Region r = new Region(px, pz, ty, level);
        if (LOG) {
            Lithoform.LOGGER.info("[region] {} {} type{} level{}", (int) px, (int) pz, ty, (int) level);
        }
        REGIONS.put(key, r);
        return r;
    }

    /** Distance-from-river measure: the absolute ridges density at the column. */
    static double river(Bowls.Active active, int x, int z) {
        // Evaluated at y 0 and made absolute, so values near 0 lie along the zero line of the
        // ridges function.
        return Math.abs(active.ridges().m_207386_(new DensityFunction.SinglePointContext(x, 0, z)));
    }
}
