package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.feature.Noise;

/**
 * Ponds: shallow basins holding their own water, placed one per grid cell by chance and shaped
 * with a wobbled shoreline. Some get an island, some a bluff on one side.
 *
 * <p>Two tiers: a big one and a small one. Small ponds are dropped near big ones, so the two never
 * overlap.
 */
final class Ponds {

    static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.ponds", "true"));
    static final boolean LOG = Boolean.getBoolean("lithoform.p.log");

    private Ponds() {
    }

    static double shape(Bowls.Active A, double h, int x, int z) {
        if (!ON) {
            return h;
        }
        // big tier first, then the small one on top
        h = BIG.shape(A, h, x, z);
        return SMALL.shape(A, h, x, z);
    }

    // Water surface at a column, or NaN where no pond holds water.
    static double waterAt(int x, int z) {
        Bowls.Active A = Bowls.active();
        if (ON && A != null) {
            double w = BIG.waterAt(A, x, z);
            // Big ponds take priority. The small tier is asked only where no big pond holds water.
            return Double.isNaN(w) ? SMALL.waterAt(A, x, z) : w;
        }
        return Double.NaN;
    }

    // Distance from the pond centre in units of its wobbled radius; below 1.0 is inside the basin.
    private static double dist(Pond p, int x, int z) {
        double dx = x - p.cx;
        double dz = z - p.cz;
        double ang = Math.atan2(dz, dx);
        double wob = 1.0 + .34 * Noise.fbm(p.seed, x, z, Math.min(55.0, 2.5 * p.r), 3, .5)
                + .16 * Math.sin(ang * 2.0 + p.seed % 7L) + .1 * Math.sin(ang * 3.0 + p.seed % 11L);
        // The wobble is floored at 0.55 so the divisor stays positive and the radius never shrinks
        // below 55%.
        return Math.sqrt(dx * dx + dz * dz) / (p.r * Math.max(.55, wob));
    }

    /**
     * {@code cell} is the grid in blocks; {@code chance} is the fraction of cells that draw a pond;
     * {@code rMin} and {@code rSpan} give a radius of {@code rMin + rSpan * u} blocks; {@code depth}
     * and {@code rise} shape the bowl and its shore wall, in blocks; {@code rim} is the largest
     * height difference allowed around the site; {@code maxH} caps the highest ground a pond may sit
     * on; {@code bluffMin}/{@code bluffSpan} give a bluff rising {@code bluffMin + bluffSpan * u}
     * above the shore; {@code salt} decorrelates the tiers; {@code islands} allows island ponds.
     */
    record Tier(int cell, double chance, double rMin, double rSpan, double depth, double rise, double rim,
                double maxH, double bluffMin, double bluffSpan, long salt, boolean islands) {

        /**
         * This cache is static, so both tiers share it. Their keys stay apart because each tier
         * mixes its own salt into the hash.
         */
        private static final LongCache<Pond> CACHE = new LongCache<>(14);

        double shape(Bowls.Active A, double h, int x, int z) {
            int ci = Math.floorDiv(x, cell);
            int cj = Math.floorDiv(z, cell);
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    Pond p = pond(A, ci + di, cj + dj);
                    if (p == NONE) {
                        continue;
                    }
                    double d = dist(p, x, z);
                    // Only the first pond in reach shapes the column, and the method returns at
                    // once, so neighbouring ponds never blend. Bluff ponds reach out to 2.4 radii;
                    // the others reach only to the end of the 1.7-radius shore wall.
                    if (d >= (p.bluff > .0 ? 2.4 : 1.7)) {
                        continue;
                    }
                    int level = p.level;
                    if (d < 1.0) {
                        if (p.island && d < .30) {
                            // The island rises from level + 1 at d = 0.30 to level + 5 at the
                            // centre, so it stays above water.
                            return level + 1 + 4.0 * Bowls.smooth(1 - d / .30);
                        }
                        // Depth below level runs from 1.5 + depth at the centre to 1.5 at the
                        // shore. For example, the big tier (depth 7) is 8.5 blocks deep in the
                        // middle.
                        double bowl = 1.5 + depth * Math.pow(1 - d * d, .7);
                        if (p.island && d < .45) {
                            // Between 0.30 and 0.45 the bowl fades to nothing, joining the
                            // island's foot without a step.
                            bowl *= Bowls.smooth((d - .30) / .15);
                        }
                        return level - bowl;
                    }
                    double out = h;
                    if (d < 1.7) {
                        double s = (d - 1.0) / .7;
                        // The shore wall is never below level + 1 and never above the existing
                        // ground. It runs from level + 3 at d = 1 up to level + 3 + rise at d =
                        // 1.7.
                        out = Math.max(level + 1, Math.min(h, level + 1 + 2.0 + rise * s * s));
                    }
                    if (p.bluff > .0) {
                        double da = Math.abs(Math.IEEEremainder(Math.atan2(z - p.cz, x - p.cx) - p.dir,
                                Math.PI * 2));
                        // The bluff shows only within 1.1 radians of dir and fades out at that
                        // edge.
                        double facing = Bowls.smooth(1 - da / 1.1);
                        if (facing > .0) {
                            // The bluff starts just inside the shore at d = 0.97 and has faded out
                            // by d = 2.4.
                            double bl = level + 1 + p.bluff * facing * Bowls.smooth((d - .97) / .12)
                                    * Bowls.smooth((2.4 - d) / 1.0) * (.85 + .3 * Noise.fbm(p.seed + 3, x, z, 18, 2, .5));
                            out = Math.max(out, bl);
                        }
                    }
                    return out;
                }
            }
            return h;
        }

        // Water level of the pond covering this column, or NaN if none does.
        double waterAt(Bowls.Active A, int x, int z) {
            int ci = Math.floorDiv(x, cell);
            int cj = Math.floorDiv(z, cell);
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    Pond p = pond(A, ci + di, cj + dj);
                    if (p == NONE) {
                        continue;
                    }
                    double d = dist(p, x, z);
                    if (d >= 1.0 || (p.island && d < .30)) {
                        continue;
                    }
                    // The spill search box covers the shore wall out to 1.7 radii, plus a
                    // two-block margin.
                    int span = (int) (1.7 * p.r) + 2;
                    return Spill.level(A, p.seed, p.level + 1, (int) p.cx - span, (int) p.cz - span,
                            (int) p.cx + span, (int) p.cz + span, (px, pz) -> {
                                // The fill test matches the water test above: inside the basin and
                                // off the island.
                                double dd = dist(p, px, pz);
                                return dd < 1.0 && !(p.island && dd < .30);
                            });
                }
            }
            return Double.NaN;
        }

        // Wide test whether a point lies within reach of any pond of this tier.
        boolean near(Bowls.Active A, double x, double z, double pad) {
            int ci = Math.floorDiv((int) x, cell);
            int cj = Math.floorDiv((int) z, cell);
            for (int di = -1; di <= 1; di++) {
                for (int dj = -1; dj <= 1; dj++) {
                    Pond p = pond(A, ci + di, cj + dj);
                    // 2.278 radii plus pad is a loose reach, wider than the shore wall, so a
                    // neighbour is rejected well before any overlap.
                    if (p != NONE && Math.hypot(x - p.cx, z - p.cz) < 2.278 * p.r + pad) {
                        return true;
                    }
                }
            }
            return false;
        }

        private Pond pond(Bowls.Active A, int ci, int cj) {
            long cs = Noise.hash(A.seed() ^ salt, ci, cj);
            Pond c = CACHE.get(cs);
            if (c != null) {
                return c;
            }
            Pond p = build(A, ci, cj, cs);
            CACHE.put(cs, p);
            return p;
        }

        private Pond build(Bowls.Active A, int ci, int cj, long h) {
            if (Noise.unit(h, 0) >= chance) {
                return NONE;
            }
            // The centre falls in the middle 60% of its cell, at least 0.2 cells from every edge.
            // That keeps a pond within reach of the 3x3 cell search.
            double cx = (ci + .2 + .6 * Noise.unit(h, 8)) * cell;
            double cz = (cj + .2 + .6 * Noise.unit(h, 24)) * cell;
            double r = rMin + rSpan * Noise.unit(h, 40);

            int ix = (int) cx;
            int iz = (int) cz;
            double hc = Country.ground(A, ix, iz);
            // Sites below y 67 or above maxH are rejected before any costlier check.
            if (hc < 67.0 || hc > maxH) {
                return NONE;
            }
            // keep clear of rivers and scarps
            if (Country.river(A, ix, iz) < .12 || Scarps.near(A, cx, cz, r * 2.6)) {
                return NONE;
            }
            // the small tier yields to big ones, so the tiers never overlap
            if (this != BIG && BIG.near(A, cx, cz, r * 2.4 + 8)) {
                return NONE;
            }
            // keep clear of places
            for (Places.Spot s : Places.near(A, ix, iz)) {
                if (Math.hypot(ix - s.cx, iz - s.cz) < s.bound + r * 2.6) {
                    return NONE;
                }
            }
            // sample the ground around the rim; reject sites too uneven or too low
            double min = hc;
            double max = hc;
            double highDir = 0;
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4;
                double g = Country.ground(A, (int) (cx + Math.cos(a) * 1.25 * r),
                        (int) (cz + Math.sin(a) * 1.25 * r));
                min = Math.min(min, g);
                if (g > max) {
                    max = g;
                    highDir = a;
                }
            }
            // The rim may drop no lower than y 66, and its spread may not exceed rim blocks.
            if (max - min > rim || min < 66.0) {
                return NONE;
            }
            // The basin level sits one block below the lowest rim sample. Water at level + 1 then
            // stays at or below the rim on every side.
            int level = (int) Math.floor(min) - 1;
            // the bluff faces the highest rim sample on sloped sites, else a random direction
            double bl = Noise.unit(h, 60) < .65 ? bluffMin + bluffSpan * Noise.unit(h, 64) : .0;
            // Only the big tier allows islands, and then only for ponds wider than 36 blocks, half
            // of the time.
            Pond p = new Pond(cx, cz, r, level, islands && r > 36 && Noise.unit(h, 52) < .5, h,
                    max - min > 3 ? highDir : Math.PI * 2 * Noise.unit(h, 68), bl);
            if (LOG) {
                Lithoform.LOGGER.info("[pond] {} {} r{} y{} island={}",
                        (int) cx, (int) cz, (int) r, level, p.island);
            }
            return p;
        }
    }

    /** {@code bluff} is the cliff rise above the shore, in blocks (0 for a gently shelving shore). */
    record Pond(double cx, double cz, double r, int level, boolean island, long seed, double dir,
                double bluff) {
    }

    private static final Pond NONE = new Pond(0, 0, 0, 0, false, 0, 0, .0);

    static final Tier BIG = new Tier(Integer.parseInt(System.getProperty("lithoform.p.cell", "420")),
            Double.parseDouble(System.getProperty("lithoform.p.chance", ".75")), 22.0,33.0 ,7.0 , 30.0,24.0 ,150.0 ,
            12.0 , 16.0 , 2049793553L, true);
    static final Tier SMALL = new Tier(Integer.parseInt(System.getProperty("lithoform.p.smallcell", "150")),
            Double.parseDouble(System.getProperty("lithoform.p.smallchance", ".5")), 6.0 , 9.0 ,2.5 , 10.0,12.0 ,165.0 ,
            6.0,9.0 , 84761105L, false);

}
