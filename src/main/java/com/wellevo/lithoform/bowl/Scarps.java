package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.feature.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.WorldGenLevel;

// A scarp is an escarpment: a bowed bluff wall broken into segments, with a
// floor (and maybe a small lake) in front of it and a plateau behind that eases
// back to the land. At most one scarp stands in each CELL-sized grid cell.
final class Scarps {

    static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.scarps", "true"));
    static final int CELL = Integer.parseInt(System.getProperty("lithoform.s.cell", "900"));
    static final double CHANCE = Double.parseDouble(System.getProperty("lithoform.s.chance", "0.75"));
    static final boolean LOG = Boolean.getBoolean("lithoform.s.log");

    private static final long SALT = 1554297319L;
    private static final double BACK = 120;   // reach behind the plateau while it eases back to land
    private static final double SEG = 46;     // bluff segment length in u

    // wall(): the v-extent of the wall band in front of the plateau
    record Scarp(double cx, double cz, double dx, double dz, double half, double height,
                 double floorW, double plateau, int floor, double ledgeFrac, double ledgeW,
                 double bow, double lakeU, double lakeR, double riser1, double riser2,
                 double skew, double twist, long seed) {
        /**
         * For example, height 50, riser1 10, ledgeW 16 and riser2 8 give 30 + 30 + 10 + 24 + 8 =
         * 102.
         */
        double wall() { return 30 + 0.6 * height + riser1 + 1.5 * ledgeW + riser2; }
    }
    /**
     * Empty cells return this one instance, and callers test it with ==, so build() must return
     * NONE itself and never an equal copy.
     */
    private static final Scarp NONE = new Scarp(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L);

    private static final LongCache<Scarp> CACHE = new LongCache<>(14);
    private static final Map<Long, int[][]> FALLS = new ConcurrentHashMap<>();

    private Scarps() {}

    // reshapes the land at (x, z) by the first scarp of the 3x3 cell neighbourhood
    // that reaches it: lake basin, bluff profile, then the fall's carve
    static double shape(Bowls.Active a, double land, int x, int z) {
        if (!ON) return land;
        int ci = Math.floorDiv(x, CELL);
        int cj = Math.floorDiv(z, CELL);
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
            Scarp s = scarp(a, ci + di, cj + dj);
            if (s == NONE) continue;
            double[] uv = local(s, x, z);
            double u = uv[0], v = uv[1];
            // This reach test must match the ones in owns() and near(); otherwise ownership,
            // shaping and the near check disagree about which scarp covers a point.
            if (Math.abs(u) >= arm(s, u) || v <= -s.floorW - 60 || v >= s.wall() + s.plateau + BACK) continue;
            double e = fade(a, s, u, x, z);
            if (e <= 0) continue;
            Falls.Fall fl = Falls.of(a, s);
            // ground far below the scarp floor eases out of the fade
            e *= Bowls.smooth((land - s.floor + 14) / 10.0);
            if (v < 0 && s.lakeR > 0 && e > 0.95) {
                double dl = lakeDist(s, u, v, x, z);
                // The basin depth is floor - 7.5 at the lake centre (dl = 0) and floor - 1.5 at
                // the rim (dl = 1).
                if (dl < 1) return s.floor - (1.5 + 6.0 * Math.pow(1 - dl * dl, 0.7));
            }
            // The land factor above can bring a positive fade down to zero, so this is checked
            // again.
            if (e <= 0) continue;
            double out = land + (profile(s, fl, land, u, v, x, z) - land) * e;
            return fl == null ? out : Falls.carve(a, s, fl, u, v, x, z, out);
        }
        return land;
    }

    // the view point of the nearest fall, searching rings of cells outward up to
    // `rings`; null if there is none
    static int[] nearestFall(Bowls.Active a, double px, double pz, int rings) {
        int ci = Math.floorDiv((int) px, CELL), cj = Math.floorDiv((int) pz, CELL);
        int[] best = null; double bestD = Double.MAX_VALUE;
        for (int ring = 0; ring <= rings; ring++) {
            // Cells in this ring lie at least (ring - 1) * CELL from the query point, so once a
            // fall closer than that is known, no outer ring can beat it.
            if (best != null && bestD < (ring - 1) * (double) CELL) break;
            for (int i = ci - ring; i <= ci + ring; i++) for (int j = cj - ring; j <= cj + ring; j++) {
                if (Math.max(Math.abs(i - ci), Math.abs(j - cj)) != ring) continue;
                Scarp s = scarp(a, i, j);
                if (s == NONE) continue;
                int[] v = Falls.view(a, s);
                if (v != null && Math.hypot(v[0] - px, v[1] - pz) < bestD) { best = v; bestD = Math.hypot(v[0] - px, v[1] - pz); }
            }
        }
        return best;
    }

    // whether s is the first scarp of the neighbourhood that reaches this point
    // with a positive fade
    static boolean owns(Bowls.Active a, Scarp s, int x, int z) {
        int ci = Math.floorDiv(x, CELL), cj = Math.floorDiv(z, CELL);
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
            Scarp t = scarp(a, ci + di, cj + dj);
            if (t == NONE) continue;
            double[] uv = local(t, x, z);
            if (Math.abs(uv[0]) >= arm(t, uv[0]) || uv[1] <= -t.floorW - 60
                    || uv[1] >= t.wall() + t.plateau + BACK) continue;
            if (fade(a, t, uv[0], x, z) <= 0) continue;
            // The first scarp that reaches the point with a positive fade wins, in the same di/dj
            // order as shape(), so changing either loop order changes ownership.
            return t == s;
        }
        return false;
    }

    // the weight of a scarp at a point: fades toward the arm's ends, near rivers
    // and near places
    static double fade(Bowls.Active a, Scarp s, double u, int x, int z) {
        return Bowls.smooth((arm(s, u) - Math.abs(u)) / 90)
                * Bowls.smooth((Country.river(a, x, z) - 0.03) / 0.05)
                * Country.awayFromPlaces(a, x, z);
    }

    // the half-length of the arm on u's side, lengthened or shortened by skew
    static double arm(Scarp s, double u) { return s.half * (1 + s.skew * Math.signum(u)); }

    // the segment at u: {v offset of the face (bulge minus gully), height frac,
    // ledge width, ledge frac, distance to the nearest gully, its depth}
    private static double[] segment(Scarp s, double u, int x, int z) {
        double su = u + 22 * Noise.fbm(s.seed + 7, x, z, 120, 2, 0.5);
        long k0 = (long) Math.floor(su / SEG), j = k0;
        // Bounds are jittered by up to 0.35 SEG, so the segment holding su may be k0 - 1 or k0 + 1
        // rather than k0.
        for (long k = k0 - 1; k <= k0 + 1; k++) if (bound(s, k) <= su && su < bound(s, k + 1)) j = k;
        double b0 = bound(s, j), b1 = bound(s, j + 1);
        long h = Noise.hash(s.seed, j, 77);
        // q runs from -1 at b0 to +1 at b1 and is 0 at the segment's middle.
        double q = (su - 0.5 * (b0 + b1)) / (0.5 * (b1 - b0));
        // each segment bulges forward in its middle, so the face steps in and out
        double bulge = 20 * Math.pow(Noise.unit(h, 0), 1.5) * Math.max(0, 1 - q * q) * Math.max(0, 1 - q * q);
        double gully = 0, gu = 0, gd = 0;
        for (long k = j; k <= j + 1; k++) {           // gullies sit on the segment's bounds
            long g = Noise.hash(s.seed, k, 91);
            if (Noise.unit(g, 0) >= 0.65) continue;
            double gw = 4 + 7 * Noise.unit(g, 4), depth = 12 + 30 * Noise.unit(g, 8);
            double dist = su - bound(s, k);
            double cut = depth * (1 - Bowls.smooth(Math.abs(dist) / gw));
            gully = Math.max(gully, cut);
            // The first gully found is always taken; a later one replaces it only if it is nearer.
            if (gd == 0 || Math.abs(dist) < Math.abs(gu)) { gu = dist; gd = depth; }
        }
        double mid = 0.5 * (b0 + b1);                 // look blends toward the neighbour on the nearer side
        long jn = su < mid ? j - 1 : j + 1;
        double midN = 0.5 * (bound(s, jn) + bound(s, jn + 1));
        // t is 0 at this segment's middle and rises toward the neighbour's middle, so looks change
        // smoothly rather than jumping at a bound.
        double t = Bowls.smooth(Math.abs(su - mid) / Math.abs(midN - mid));
        double[] p = look(s, j), pn = look(s, jn);
        return new double[]{bulge - gully, p[0] + (pn[0] - p[0]) * t, p[1] + (pn[1] - p[1]) * t,
            p[2] + (pn[2] - p[2]) * t, gu, gd};
    }

    // {height frac, ledge width, ledge frac} of one segment
    private static double[] look(Scarp s, long j) {
        long h = Noise.hash(s.seed, j, 77);
        double ledgeW = Noise.unit(h, 8) < 0.35 ? 0 : s.ledgeW * (0.5 + Noise.unit(h, 12));
        return new double[]{0.88 + 0.24 * Noise.unit(h, 4), ledgeW,
            Math.max(0.25, Math.min(0.75, s.ledgeFrac + 0.3 * (Noise.unit(h, 16) - 0.5)))};
    }

    private static double bound(Scarp s, long k) {
        // A jitter of at most ±0.35 SEG (about ±16) keeps neighbouring bounds at least 0.3 SEG
        // apart and in order.
        return (k + 0.7 * (Noise.unit(Noise.hash(s.seed, k, 53), 0) - 0.5)) * SEG;
    }

    // the target height at (u, v): the floor in front of the wall, a talus apron
    // and two benches on the wall, the plateau behind easing back to the land,
    // plus a scree cone below the nearest gully
    static double profile(Scarp s, Falls.Fall fl, double land, double u, double v0, int x, int z) {
        double f = s.floor;
        double[] g = segment(s, u, x, z);
        if (fl != null) {                 // near the fall, damp the face offset and the scree cone
            // The factor is 0 within ru + 10 of the fall's u and reaches full strength 35 further
            // out.
            double k = Bowls.smooth((Math.abs(u - fl.u0()) - fl.ru() - 10) / 35.0);
            g[0] *= k; g[5] *= k;
        }
        double v = v0 + g[0];
        double base = s.height * (0.78 + 0.4 * Noise.fbm(s.seed + 5, x, z, 140, 2, 0.5));
        double hv = base * g[1];          // bluff height varies along the wall (the plateau keeps full size)
        double out;
        if (v < 0) {
            double floorH = f + 1.2 + 1.5 * (1 + Noise.fbm(s.seed + 3, x, z, 70, 2, 0.5));
            double wb = Bowls.smooth((v + s.floorW + 60) / 60.0);
            out = land + (floorH - land) * wb * 0.92;
        } else {
            double top = f + 1 + hv;
            double apron = 8 + 0.4 * hv;
            double r1 = apron + s.riser1;     // first bench: riser1 tall
            double lw = g[2];                 // the segment's ledge width
            double wall = r1 + lw + s.riser2; // second bench: riser2 tall
            if (v < wall) {
                // Ground already above the bluff top is kept as it is, and this return also skips
                // the scree cone.
                if (land > top) return land;
                double p;
                if (v < apron) p = 0.3 * Math.pow(v / apron, 1.5);                       // concave talus apron
                else p = 0.3 + (g[3] - 0.3) * Bowls.smooth((v - apron) / s.riser1)       // bench 1 (segment ledge frac)
                        + (1 - g[3]) * Bowls.smooth((v - r1 - lw) / s.riser2);           // bench 2
                out = f + 1 + hv * p;
            } else {
                top += (base - hv) * Bowls.smooth((v - wall) / 40.0)
                        + 1.5 * Noise.fbm(s.seed + 4, x, z, 60, 2, 0.5);
                double k = Bowls.smooth((v - wall - s.plateau) / BACK);
                // The max keeps the plateau from ever cutting below the existing land.
                out = Math.max(land, top + (land - top) * k);            // plateau eases back to the land
            }
        }
        if (g[5] > 0) {                 // scree cone below the nearest gully
            double coneR = 16 + 0.5 * g[5];
            // The cone is measured with the raw v0, so the face offset does not move it.
            double r = Math.hypot(g[4], v0) / coneR;
            if (r < 1) out = Math.max(out, f + 1 + 0.32 * hv * (g[5] / 42.0) * Math.pow(1 - r, 1.3));
        }
        return out;
    }

    // fall sites inside box {minX, minZ, maxX, maxZ}, each
    // {x, z, lipY, footY, milli dx, milli dz}; computed once per scarp
    static int[][] fallSites(int[] box) {
        Bowls.Active a = Bowls.active();
        if (!ON || a == null) return new int[0][];
        List<int[]> out = new ArrayList<>();
        // The 500 margin picks up scarps whose centre lies outside the box but whose falls may lie
        // inside it.
        for (int ci = Math.floorDiv(box[0] - 500, CELL); ci <= Math.floorDiv(box[2] + 500, CELL); ci++)
            for (int cj = Math.floorDiv(box[1] - 500, CELL); cj <= Math.floorDiv(box[3] + 500, CELL); cj++) {
                Scarp s = scarp(a, ci, cj);
                if (s == NONE) continue;
                // The seed is the cell's hash key, so this caches one entry per cell.
                int[][] got = FALLS.get(s.seed);
                if (got == null) {
                    got = falls(a, s);
                    // The whole map is dropped once it grows past 20000 entries, which bounds
                    // memory; entries are rebuilt on demand.
                    if (FALLS.size() > 20000) FALLS.clear();
                    FALLS.put(s.seed, got);
                }
                for (int[] f : got)
                    if (f[0] >= box[0] && f[0] <= box[2] && f[1] >= box[1] && f[1] <= box[3]) out.add(f);
            }
        return out.toArray(new int[0][]);
    }

    // walks the surface across the wall from the floor's middle and keeps the
    // steepest rise that is tall enough as a fall
    private static int[][] falls(Bowls.Active a, Scarp s) {
        List<int[]> out = new ArrayList<>();
        int n = s.half > 140 ? 2 : 1;
        for (int k = 0; k < n; k++) {
            long h = Noise.hash(s.seed, k, 131);
            double u0 = (n == 1 ? 0 : k == 0 ? -0.35 : 0.35) * s.half + 0.25 * s.half * (Noise.unit(h, 0) - 0.5);
            if (Math.abs(u0) > 0.75 * arm(s, u0)) continue;
            // (ox, oz) is the unit direction of increasing v, across the wall toward the plateau.
            double ox = -s.dz, oz = s.dx;
            double v0 = -0.5 * s.floorW;
            // This maps (u0, v0) back to world space with the plain rotation, without local()'s
            // noise and bow.
            double sx = s.cx + u0 * s.dx - v0 * s.dz, sz = s.cz + u0 * s.dz + v0 * s.dx;
            // The walk starts at the floor's middle and runs past the wall by 60 blocks.
            int len = (int) (0.5 * s.floorW + s.wall() + 60);
            double[] y = new double[len];
            for (int t = 0; t < len; t++) y[t] = Spill.surface(a, (int) Math.floor(sx + ox * t), (int) Math.floor(sz + oz * t));
            int steep = -1; double best = 0;
            // The rise is measured over 6 steps, and the largest rise is kept.
            for (int t = 0; t + 6 < len; t++) if (y[t + 6] - y[t] > best) { best = y[t + 6] - y[t]; steep = t; }
            // A rise under 9 blocks over those 6 steps is not steep enough for a fall.
            if (steep < 0 || best < 9) continue;
            int lip = steep;
            while (lip + 3 < len && y[lip + 3] - y[lip] > 1.5) lip++;
            double foot = y[steep];
            // The foot is the lowest surface in the 40 steps before the steepest rise.
            for (int t = Math.max(0, steep - 40); t <= steep; t++) foot = Math.min(foot, y[t]);
            int lx = (int) Math.floor(sx + ox * lip), lz = (int) Math.floor(sz + oz * lip);
            // A fall needs a 20 block drop and must sit where the scarp is nearly at full weight.
            if (y[lip] - foot < 20 || fade(a, s, u0, lx, lz) < 0.9) continue;
            out.add(new int[]{lx, lz, (int) Math.floor(y[lip]), (int) Math.floor(foot),
                (int) Math.round(-ox * 1000), (int) Math.round(-oz * 1000)});
            if (LOG) Lithoform.LOGGER.info("[fall] {} {} lip{} foot{}", lx, lz, (int) y[lip], (int) foot);
        }
        return out.toArray(new int[0][]);
    }

    // the water level a scarp's fall or lake sets at this point, or NaN
    static double waterAt(int x, int z) {
        Bowls.Active a = Bowls.active();
        if (!ON || a == null) return Double.NaN;
        int ci = Math.floorDiv(x, CELL), cj = Math.floorDiv(z, CELL);
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
            Scarp s = scarp(a, ci + di, cj + dj);
            if (s == NONE) continue;
            Falls.Fall fl = Falls.of(a, s);
            if (fl != null) {
                double[] uv = local(s, x, z);
                double w = Falls.waterAt(a, s, fl, uv[0], uv[1], x, z);
                if (!Double.isNaN(w)) return w;
                // A lake point outside the fall's own water takes the fall's pool level.
                if (s.lakeR > 0 && inLake(s, x, z)) return Falls.pool(a, s, fl);
            } else if (s.lakeR > 0 && inLake(s, x, z)) {
                double lu = s.lakeU, lv = -s.lakeR - 6;
                int lx = (int) (s.cx + lu * s.dx - lv * s.dz), lz = (int) (s.cz + lu * s.dz + lv * s.dx);
                // The span covers the lake's 1.6 * lakeR half-length along u plus its wobble, with
                // a margin.
                int span = (int) (2.7 * s.lakeR) + 75;
                return Spill.level(a, s.seed, s.floor + 1, lx - span, lz - span, lx + span, lz + span,
                        (px, pz) -> inLake(s, px, pz));
            }
        }
        return Double.NaN;
    }

    static boolean inLake(Scarp s, int x, int z) {
        double[] uv = local(s, x, z);
        return uv[1] < 0 && Math.abs(uv[0]) < arm(s, uv[0]) && lakeDist(s, uv[0], uv[1], x, z) < 1;
    }

    // decorates the falls of the scarps around the chunk at (x0, z0)
    static void decorate(WorldGenLevel level, int x0, int z0) { each(level, x0, z0, false); }

    // runs the falls' clean pass around the chunk at (x0, z0)
    public static void clean(WorldGenLevel level, int x0, int z0) { each(level, x0, z0, true); }

    private static void each(WorldGenLevel level, int x0, int z0, boolean clean) {
        Bowls.Active a = Bowls.active();
        if (!ON || a == null) return;
        // The +8 takes the chunk's middle, so the 3x3 scan centres on the chunk rather than its
        // corner.
        int ci = Math.floorDiv(x0 + 8, CELL), cj = Math.floorDiv(z0 + 8, CELL);
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
            Scarp s = scarp(a, ci + di, cj + dj);
            Falls.Fall fl = s == NONE ? null : Falls.of(a, s);   // only scarps with a fall have work here
            if (fl != null && clean) Falls.clean(level, a, s, fl, x0, z0);
            else if (fl != null) Falls.decorate(level, a, s, fl, x0, z0);
        }
    }

    // does any scarp's reach, widened by `margin`, cover this point?
    static boolean near(Bowls.Active a, double x, double z, double margin) {
        if (!ON) return false;
        int ci = Math.floorDiv((int) x, CELL), cj = Math.floorDiv((int) z, CELL);
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
            Scarp s = scarp(a, ci + di, cj + dj);
            if (s == NONE) continue;
            double[] uv = local(s, (int) x, (int) z);
            if (Math.abs(uv[0]) < arm(s, uv[0]) + margin
                    && uv[1] > -s.floorW - 60 - margin
                    && uv[1] < s.wall() + s.plateau + BACK + margin) return true;
        }
        return false;
    }

    // {u, v}: u along the wall, v across it toward the plateau, with noise wobble
    // and a bow (bent by twist) that grows toward the ends
    static double[] local(Scarp s, int x, int z) {
        double rx = x - s.cx, rz = z - s.cz;
        double u = rx * s.dx + rz * s.dz;
        double v = -rx * s.dz + rz * s.dx;
        double t = u / s.half;
        v += 28 * Noise.fbm(s.seed + 1, x, z, 170, 2, 0.5)
                + 4 * Noise.fbm(s.seed + 6, x, z, 30, 2, 0.5)               // small-scale wobble
                + s.bow * 70 * t * t * (1 + s.twist * t);
        return new double[]{u, v};
    }

    private static double lakeDist(Scarp s, double u, double v, int x, int z) {
        double lu = (u - s.lakeU) / (1.6 * s.lakeR);
        double lv = (v + s.lakeR + 6) / s.lakeR;    // lake centre sits lakeR + 6 in front of the wall
        double wob = 1 + 0.25 * Noise.fbm(s.seed + 2, x, z, 50, 2, 0.5);
        return Math.sqrt(lu * lu + lv * lv) / Math.max(0.6, wob);
    }

    private static Scarp scarp(Bowls.Active a, int ci, int cj) {
        // XOR-ing in SALT keeps these cell hashes apart from other users of the world seed.
        long key = Noise.hash(a.seed() ^ SALT, ci, cj);
        Scarp got = CACHE.get(key);
        if (got != null) return got;
        Scarp s = build(a, ci, cj, key);
        CACHE.put(key, s);
        return s;
    }

    private static Scarp build(Bowls.Active a, int ci, int cj, long h) {
        // Where unit(h, 0) is at or above CHANCE, the cell has no scarp.
        if (Noise.unit(h, 0) >= CHANCE) return NONE;
        // The centre falls in the middle half of its cell, 0.25 to 0.75 of CELL.
        double cx = (ci + 0.25 + 0.5 * Noise.unit(h, 4)) * CELL;
        double cz = (cj + 0.25 + 0.5 * Noise.unit(h, 8)) * CELL;
        double ang = Noise.unit(h, 12) * Math.PI * 2;
        double dx = Math.cos(ang), dz = Math.sin(ang);
        double half = 90 + 110 * Noise.unit(h, 16);
        double height = 35 + 45 * Noise.unit(h, 20);
        double floorW = 90 + 110 * Noise.unit(h, 24);
        double plateau = 60 + 80 * Noise.unit(h, 28);
        double ledgeFrac = 0.4 + 0.25 * Noise.unit(h, 32);
        double ledgeW = 10 + 12 * Noise.unit(h, 36);
        double bow = 0.8 + 1.4 * Noise.unit(h, 40);
        boolean lake = Noise.unit(h, 44) < 0.7;
        double lakeR = lake ? 22 + 23 * Noise.unit(h, 48) : 0;
        // The lake centre lies within ±0.4 half of the scarp's middle along the wall.
        double lakeU = (Noise.unit(h, 52) - 0.5) * 0.8 * half;
        double rimMin = Double.MAX_VALUE;       // lowest ground around the lake's rim
        for (int k = 0; lakeR > 0 && k < 16; k++) {
            double ra = k * Math.PI / 8;
            // The rim is sampled at 16 points on an ellipse 1.4 times the lake's radii, the same
            // 1.6 stretch along u as lakeDist.
            double lu = lakeU + Math.cos(ra) * 1.6 * lakeR * 1.4;
            double lv = -lakeR - 6 + Math.sin(ra) * lakeR * 1.4;
            rimMin = Math.min(rimMin, Country.ground(a,
                    (int) (cx + lu * dx - lv * dz), (int) (cz + lu * dz + lv * dx)));
        }
        double riser1 = 5 + 0.12 * height * ledgeFrac * (1 + Noise.unit(h, 56));
        double riser2 = 5 + 0.12 * height * (1 - ledgeFrac) * (1 + Noise.unit(h, 60));
        // the floor's middle and the centre must stand on dry ground, not too high
        double bx = cx + dz * floorW * 0.5, bz = cz - dx * floorW * 0.5;
        double fg = Country.ground(a, (int) bx, (int) bz), fc = Country.ground(a, (int) cx, (int) cz);
        if (fg < 66 || fg > 125 || fc < 64) return NONE;
        if (Country.river(a, (int) bx, (int) bz) < 0.1
                || Country.river(a, (int) cx, (int) cz) < 0.1) return NONE;   // keep clear of rivers
        for (int gi = -2; gi <= 2; gi++) for (int gj = -2; gj <= 2; gj++)
            if (Places.near(a, (int) cx + gi * 140, (int) cz + gj * 140).length > 0) return NONE;
        // The floor is the lower of the two sampled grounds, so neither test point ends up buried.
        int floor = (int) Math.floor(Math.min(fg, fc));
        // If any rim sample is more than 2 below the floor, the lake is dropped.
        if (rimMin < floor - 2) lakeR = 0;     // a rim below the floor would spill: no lake
        double skew = 0.6 * (Noise.unit(h, 64) - 0.5);   // uneven arm lengths
        double twist = 1.2 * (Noise.unit(h, 68) - 0.5);  // uneven bow along the wall
        Scarp s = new Scarp(cx, cz, dx, dz, half, height, floorW, plateau, floor,
                ledgeFrac, ledgeW, bow, lakeU, lakeR, riser1, riser2, skew, twist, h);
        if (LOG) Lithoform.LOGGER.info("[scarp] {} {} len{} h{} floor{} lake{} dir {} {} w{}",
                (int) cx, (int) cz, (int) (2 * half), (int) height, floor, (int) lakeR,
                String.format("%.3f", dx), String.format("%.3f", dz), (int) floorW);
        return s;
    }
}
