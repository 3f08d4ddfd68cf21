package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.feature.Noise;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Height field of a range site's gorge head, laid out once over a square grid around the site and then
 * read back column by column.
 */
final class GorgeHead {

    /** Half-width of the grid. */
    static final int R = 380;
    /** Side of the grid. */
    static final int M = 2 * R + 1;

    static final double CORE = 140.0;
    static final double BLEND = 160.0;
    static final double WOBBLE = 105.0;

    /** Water level of each reach, from the head down. */
    static final double[] LEVELS = {112, 98, 90, 84};

    /** The s at which each reach falls to the next. */
    private static final int[] FALLS = {-30, 62, 150};

    static final byte OPEN = 0, UP = 1, WOOD = 2, RIVER = 3;

    /** The gorge's centre line: its t offset at points along s. */
    private static final int[] S1_AT = {-260, -150, -90, -50, -20, 20, 45, 75, 110, 160, 205, 260};
    private static final double[] PATH_AT = {-62, -56, -46, -36, -24, -2, 8, 22, 34, 36, 14, -2};

    /** The upper masses: {t centre, t half-width, front s, top height, teeth weight, peak drop}. */
    private static final double[][] MASSES = {
        {-150, 110, -158, 296, 0.3, 0},
        {-72, 32, -132, 240, 0.5, 10},
        {-12, 30, -174, 282, 1.0, 55},
        {62, 55, -212, 252, 0.9, 15},
        {148, 75, -224, 232, 1.0, 10},
        {232, 55, -206, 238, 0.9, 15},
        {60, 200, -218, 254, 1.0, 0},
    };

    /** The benches: {t centre, t half-width, front s, top height}. */
    private static final double[][] BENCHES = {
        {-125, 95, -98, 206},
        {-12, 30, -128, 194},
        {72, 45, -110, 186},
        {158, 40, -132, 201},
        {225, 45, -122, 193},
    };

    private GorgeHead() {}

    static final class Grid {
        final float[] h;
        final byte[] reach;
        final byte[] zone; // OPEN, UP, WOOD, or RIVER
        Grid(float[] h, byte[] reach, byte[] zone) { this.h = h; this.reach = reach; this.zone = zone; }

        double height(double s, double t) {
            // The clamp stops 1e-3 short of M-1, so i and j never exceed M-2 and k+1 and k+M+1
            // stay inside the grid; with R=380 and M=761, any s at or past 380 reads the last row
            // or column.
            double fs = Math.min(Math.max(s + R, 0), M - 1 - 1e-3);
            double ft = Math.min(Math.max(t + R, 0), M - 1 - 1e-3);
            int i = (int) fs, j = (int) ft;
            double fx = fs - i, fy = ft - j;
            int k = j * M + i;
            double y = h[k] + (h[k + 1] - h[k]) * fx;
            double y1 = h[k + M] + (h[k + M + 1] - h[k + M]) * fx;
            y = y + (y1 - y) * fy;
            // A dry cell next to a reach is kept above that reach's water.
            if (reach[cell(s, t)] == 0) {
                for (int c : new int[]{k, k + 1, k + M, k + M + 1}) {
                    if (reach[c] > 0) y = Math.max(y, LEVELS[reach[c] - 1] + 1);
                }
            }
            return y;
        }
        /** The nearest grid cell. */
        int cell(double s, double t) {
            int i = (int) Math.round(Math.min(Math.max(s + R, 0), M - 1));
            int j = (int) Math.round(Math.min(Math.max(t + R, 0), M - 1));
            return j * M + i;
        }
    }

    private static final Object LOCK = new Object();

    /** The site's grid, laid out on first use and kept behind a soft reference. */
    static Grid grid(Enclosures.Site s) {
        var ref = s.grid;
        Grid g = ref == null ? null : ref.get();
        if (g != null) return g;
        // Double-checked under one lock shared by all sites, so a single layout can run at a time.
        // A reference cleared by the garbage collector is rebuilt here the same way as a missing
        // one.
        synchronized (LOCK) {
            ref = s.grid;
            g = ref == null ? null : ref.get();
            if (g != null) return g;
            long t0 = System.nanoTime();
            g = new Layout(s.hash).run()
                ;
            // A soft reference lets the collector drop the grid under memory pressure; it is laid
            // out again from s.hash on next use. Three float or byte arrays of 761 × 761 make the
            // build costly.
            s.grid = new SoftReference<>(g);
            Lithoform.LOGGER.info("[gorge-head] laid out {} {} in {} ms", (int) s.cx, (int) s.cz, (System.nanoTime() - t0) / 1_000_000);
            return g;
        }
    }

    // --- biomes ---

    static volatile Holder<Biome> open, wood, up, snowy, river;

    static void arm(Registry<Biome> registry, Set<Holder<Biome>> possible) {
        open = first(Bowls.resolve(registry, possible, "minecraft:meadow"));
        wood = first(Bowls.resolve(registry, possible, "minecraft:taiga"));
        // up shares the meadow holder; biome() still treats it as its own zone.
        up = open;
        snowy = first(Bowls.resolve(registry, possible, "minecraft:snowy_taiga", "minecraft:grove"));
        river = first(Bowls.resolve(registry, possible, "minecraft:river"));
    }

    @Nullable
    private static Holder<Biome> first(List<Holder<Biome>> l) { return l.isEmpty() ? null : l.get(0); }

    /** The head's biome at a cell, by the zone it was painted with. */
    @Nullable
    static Holder<Biome> biome(Enclosures.Site s, byte zone) {
        if (zone == UP) return up;
        // A river zone falls back to the clime rule when the river biome did not resolve.
        if (zone == RIVER && river != null) return river;
        // In cold sites every non-up zone, wood included, takes the snowy biome, which may be
        // null.
        if (s.clime == Bowls.Clime.COLD) return snowy;
        return zone == WOOD ? wood : open;
    }

    // --- planting: streaks on steep ground ---

    private static final BlockState[] STREAK = {
        Blocks.f_50069_.m_49966_(), Blocks.f_50334_.m_49966_(),
        Blocks.f_50069_.m_49966_(), Blocks.f_152496_.m_49966_(),
    };

    /** Called once per chunk; does nothing unless the chunk's corners or centre lie in a range. */
    static void paint(WorldGenLevel level, int x0, int z0) {
        var probe = Enclosures.column(x0 + 8, z0 + 8);
        boolean near = false;
        for (int k = 0; k < 4 && !near; k++) {
            var c = Enclosures.column(x0 + (k & 1) * 15, z0 + (k >> 1) * 15);
            near = c.site != null && c.site.kind == Enclosures.Kind.RANGE;
        }
        // The four corners and the centre are sampled, so a range that only crosses the middle of
        // a chunk edge can be missed.
        if (!near && (probe.site == null || probe.site.kind != Enclosures.Kind.RANGE)) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) {
            int x = x0 + i, z = z0 + j;
            var c = Enclosures.column(x, z);
            // Columns under water or with keep above a half are left alone.
            if (c.site == null || c.site.kind != Enclosures.Kind.RANGE || c.keep > 0.5 || !Double.isNaN(c.water)) continue;
            int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
            int e = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + 1, z) - 1;
            int w = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x - 1, z) - 1;
            int s = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z + 1) - 1;
            int n = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z - 1) - 1;
            // Slope from central differences of the surface heights. Above 1.2 blocks per block
            // counts as steep.
            boolean steep = Math.hypot((e - w) / 2.0, (s - n) / 2.0) > 1.2;
            int lowest = Math.min(Math.min(e, w), Math.min(s, n));
            // One streak block per column, picked by a hash of the position.
            BlockState streak = STREAK[(int) (Noise.mix(x * 0x4F9939F508L + z * 132897987541L) & 3)];
            // Replace down to the lowest neighbour; the top block only on steep ground.
            int floor = Math.min(lowest, y - 1);
            // At most 40 blocks are rewritten per column. On flat ground with no lower neighbour
            // only y-1 is touched, because floor is capped at y-1.
            for (int yy = y; yy >= floor && yy > y - 40; yy--) {
                if (yy == y && !steep) continue;
                at.m_122178_(x, yy, z);
                var b = level.m_8055_(at);
                if (b.m_60713_(Blocks.f_50440_) || b.m_60713_(Blocks.f_50493_) || b.m_60713_(Blocks.f_50546_)
                    || b.m_60713_(Blocks.f_50599_) || b.m_60713_(Blocks.f_152549_) || b.m_60713_(Blocks.f_152544_)
                    || b.m_60713_(Blocks.f_50127_)) {
                    // Flag 2 sends the change to clients without block updates.
                    level.m_7731_(at, streak, 2);
                }
            }
        }
    }

    // --- the layout ---

    private static double smooth(double t) { return Bowls.smooth(t); }
    private static double clip0(double v) { return Math.max(v, 0); }
    private static double clip01(double v) { return Math.min(Math.max(v, 0), 1); }

    /** Terraces of the given step height; drop is the fraction of each step taken by the riser, and
     *  soft the share of the step that still slopes across the tread. */
    static double steps(double h, double step, double drop, double soft) {
        double q = h / step;
        double fl = Math.floor(q);
        double f = q - fl;
        // For f below 1-drop the argument is negative; if Bowls.smooth clamps to 0 there, only the
        // riser share of each step rises steeply. With drop 0.7, step 10 and soft 0, h=5 gives
        // f=0.5, smooth((0.5-0.3)/0.7).
        double smooth = smooth((f - (1 - drop)) / drop);
        // Taking the min at 1 keeps the soft ramp from passing the step top. drop must be greater
        // than 0 and less than 1, or one of the divisions blows up.
        double m = fl + soft * Math.min(f / (1 - drop), 1) + (1 - soft) * smooth;
        return m * step;
    }

    private static final class Layout {
        final long seed;
        final SplittableRandom rng;
        /**
         * Each call to n bumps this counter before mixing it into the seed, so every field gets
         * its own stream. Adding, removing or reordering n calls in run or lobes changes every
         * field drawn after it.
         */
        long count;

        Layout(long seed) {
            this.seed = seed;
            this.rng = new SplittableRandom(seed ^ 0x6A09E667F3BCC908L);
        }

        /** Roughly normal value from three uniform 21-bit slices of the hash. */
        private static double gauss(long h) {
            // Three 21-bit slices cover bits 0 to 62. The sum of three uniforms, shifted by 1.5
            // and doubled, falls in [-3, 3) with variance 0.5.
            double u1 = (h & 0x1FFFFF) / 2097152.0, u2 = (h >>> 21 & 0x1FFFFF) / 2097152.0, u3 = (h >>> 42 & 0x1FFFFF) / 2097152.0;
            return (u1 + u2 + u3 - 1.5) * 2;
        }

        /** Row-major value noise over the whole grid, each octave half the scale of the one before. */
        float[] n(int octaves, double base) {
            long fs = Noise.mix(seed + 0x9E3779B97F4A7C15L * ++count);
            float[] out = new float[M * M];
            int[] i0 = new int[M];                 // lattice index per coordinate
            double[] f = new double[M];            // smoothstepped fraction per coordinate
            double amp = 1;
            for (int o = 0; o < octaves; o++, amp *= 0.5) {
                double scale = base / (1 << o);
                // A lattice of width gw covers q up to about M/scale + 1, so a0+1 and b0h+a0+1
                // stay in bounds. With scale 7 that gives 108+3 = 111.
                int gw = (int) (M / scale) + 3;    // lattice width, with room for the +1 neighbour
                double[] lat = new double[gw * gw];
                long os = Noise.mix(fs + o * 7146057691288625177L);
                for (int a = 0; a < lat.length; a++) lat[a] = gauss(Noise.mix(os + a * -3335678366873096957L));
                // Index and fraction are the same along both axes, so they are computed once per coordinate.
                for (int c = 0; c < M; c++) {
                    double q = c / scale;
                    i0[c] = (int) q; f[c] = (q - i0[c]) * (q - i0[c]) * (3 - 2 * (q - i0[c]));
                }
                for (int j = 0; j < M; j++) {
                    int b0 = i0[j] * gw, b0h = b0 + gw, row = j * M; double fy = f[j];
                    for (int i = 0; i < M; i++) {
                        int a0 = i0[i]; double fx = f[i];
                        double y0 = lat[b0 + a0] + (lat[b0 + a0 + 1] - lat[b0 + a0]) * fx;
                        double y1 = lat[b0h + a0] + (lat[b0h + a0 + 1] - lat[b0h + a0]) * fx;
                        out[row + i] += (float) (amp * (y0 + (y1 - y0) * fy));
                    }
                }
            }
            // Normalize to about unit amplitude.
            for (int k = 0; k < out.length; k++) out[k] /= 1.9f;
            return out;
        }

        /** Gaussian-smoothed noise along the ridge, scaled to a peak of one. */
        double[] line(double sigma) {
            // 521 samples match s from -260 to 260, the range that s1 clamps to; S1_AT spans the
            // same range.
            int len = 521;
            // The kernel spans four sigma each way. Edge samples repeat the end value rather than
            // wrapping.
            int rad = (int) (4 * sigma + 0.5);
            double[] raw = new double[len], out = new double[len], w = new double[2 * rad + 1];
            for (int i = 0; i < len; i++) raw[i] = rng.nextGaussian();
            double s = 0;
            for (int k = -rad; k <= rad; k++) { w[k + rad] = Math.exp(-0.5 * k * k / (sigma * sigma)); s += w[k + rad]; }
            // Starting max at 1e-9 keeps the division finite if every smoothed value is zero.
            double max = 1e-9;
            for (int i = 0; i < len; i++) {
                double v = 0;
                for (int k = -rad; k <= rad; k++) v += w[k + rad] * raw[Math.min(Math.max(i + k, 0), len - 1)];
                out[i] = v / s; max = Math.max(max, Math.abs(out[i]));
            }
            for (int i = 0; i < len; i++) out[i] /= max;
            return out;
        }

        private static double interp(double x, int[] xs, double[] ys) {
            // Outside the table the end values hold flat. xs must be strictly increasing, or the
            // division meets a zero width.
            if (x <= xs[0]) return ys[0];
            for (int k = 1; k < xs.length; k++) if (x <= xs[k]) {
                return ys[k - 1] + (ys[k] - ys[k - 1]) * (x - xs[k - 1]) / (xs[k] - xs[k - 1]);
            }
            return ys[ys.length - 1];
        }

        /**
         * Maps s to an index into the 521-long per-s series. Any s past ±260 reuses the end value.
         */
        private static int s1(int s) { return Math.min(Math.max(s + 260, 0), 520); }

        /** Lays a table of lobes into best by max, recording in whose the front line of the lobe that won.
         *  peak lowers a lobe away from its t centre; past its front a lobe falls off in terraces. */
        void lobes(float[] best, float[] whose, double[][] table, boolean masses, float[] teeth,
                   double bot, double voff) {
            // whose starts at 1e9 so that s < front is false where no lobe wins. The zone test
            // then never counts such a cell as up or wood.
            Arrays.fill(best, (float) -1e9); Arrays.fill(whose, (float) 1e9);
            for (double[] r : table) {
                // The four fields are drawn fresh for each table row, inside the loop. That makes
                // MASSES cost 28 fields and BENCHES 20, and each extra row shifts the noise behind
                // it.
                float[] nf = n(3, 30), nt = masses ? n(3, 25) : n(3, 40), nb = n(2, 50), ns = n(2, 60);
                // Bench rows have four or five entries, so a missing sixth entry means no peak
                // drop.
                double peak = r.length > 5 ? r[5] : 0;
                for (int k = 0; k < M * M; k++) {
                    double s = k % M - R, t = k / M - R;
                    double q = (t - r[0]) / r[1];
                    double front = r[2] - 55 * q * q + 6 * nf[k];
                    double d = s - front;
                    double top = masses
                        ? r[3] - 40 * q * q - 0.10 * clip0(-d) + 26 * r[4] * Math.pow(clip01(1 - Math.abs(teeth[k])), 3) + 5 * nt[k]
                        : r[3] - 10 * q * q + 0.04 * clip0(-d) + 3 * nt[k];
                    top -= peak * Math.pow(Math.abs(q), 1.2);
                    double bw = 3 * nb[k];
                    // Behind the front (d<0) the top holds. Past it the ground falls bot per
                    // column, quantised into steps of about voff, and the bw offset is added
                    // before and removed after so the risers wander.
                    double h = d < 0 ? top
                        : steps(top + bw - bot * clip0(d), voff + 3 * ns[k], 0.7, 0.05) - bw;
                    if (h > best[k]) { best[k] = (float) h; whose[k] = (float) front; }
                }
            }
        }

        Grid run() {
            final int MM = M * M;
            // path, level and bankNoise come from rng in this order, followed by notch, gullies
            // and the jitter in the gully loop. Reordering these draws changes the layout for a
            // given seed.
            double[] path = line(25), level = line(15), bankNoise = line(20);

            // Per-s series along the ridge: centre line, water level, channel half-width and bank level.
            double[] path1 = new double[521], level1 = new double[521], rw1 = new double[521], bank1 = new double[521];
            for (int i = 0; i < 521; i++) {
                int s = i - 260;
                double turn = 4.0 * path[i];
                path1[i] = interp(s, S1_AT, PATH_AT) + turn;
                // Must match the reach picked in the gorge cut, or the bank and the channel bed
                // disagree at a fall.
                level1[i] = s < FALLS[0] ? LEVELS[0] : s < FALLS[1] ? LEVELS[1] : s < FALLS[2] ? LEVELS[2] : LEVELS[3];
                rw1[i] = (s < FALLS[0] ? 4.5 + 1.5 * level[i] : (s < 40 ? 7 : 11) + 2.5 * bankNoise[i]);
            }
            // The bank lags the level by ten columns, so it stays at the upper level just past each fall.
            for (int i = 0; i < 521; i++) bank1[i] = level1[Math.max(0, i - 10)];
            // A random t offset at each of the three falls, marking where the lip is left open for
            // water.
            double[] notch = {rng.nextDouble() * 4 - 2, rng.nextDouble() * 8 - 4, rng.nextDouble() * 8 - 4};

            float[] U = new float[MM], RW = new float[MM], BASIN = new float[MM], H = new float[MM];
            float[] poolWobble = n(3, 18), poolGrain = n(3, 7), shoulderWobble = n(3, 10), pinchWobble = n(3, 8), pinch3Wobble = n(3, 8);
            for (int k = 0; k < MM; k++) {
                int s = k % M - R, t = k / M - R;
                double u = t - path1[s1(s)];
                U[k] = (float) u;
                // A noisy round pool at the head, kept out of the shoulder and the three pinches.
                double pr = Math.hypot((s - 18) / 38.0, (u - 12.0) / 38.0) + 0.4 * poolWobble[k] + 0.12 * Math.abs(poolGrain[k]);
                boolean shoulder = Math.hypot((s - 8) / 13.0, (u + 5.0) / 9.0) < 1.0 + 0.4 * shoulderWobble[k];
                double dt = Math.hypot((s + 16) / 7.0, (u - 12.0) / 7.0);
                double dt2 = Math.hypot((s - 54) / 7.0, (u - 4.0) / 6.0);
                double dt3 = Math.hypot((s - 36) / 8.0, (u - 40.0) / 7.0);
                boolean pinch = dt < 1.0 + 0.3 * pinchWobble[k] || dt2 < 1.0 || dt3 < 1.0 + 0.3 * pinch3Wobble[k];
                double pool = shoulder || pinch ? 0 : smooth((1.05 - pr) / 0.25);
                RW[k] = (float) (rw1[s1(s)] + 36 * pool);
                BASIN[k] = (float) (u > -5 ? smooth((1.1 - pr) / 0.2) : 0);
            }

            float[] PIL = new float[MM];
            float[] hill = n(3, 110), bump = n(2, 55), tilt = n(2, 45), warp1 = n(2, 70), warp2 = n(3, 25);
            float[] sz = n(2, 60), ri = n(2, 40), merge = n(2, 35), out1 = n(3, 14), knob = n(3, 6);
            float[] p1 = n(2, 60), p2 = n(3, 50);

            // Base ground: rising away from the gorge on the negative side, terraced where it blends in.
            for (int k = 0; k < MM; k++) {
                int s = k % M - R;
                double u = U[k], g = Math.abs(u);
                double h = 112 + 70 * Math.tanh(0.006 * clip0(-u - 18)) + 7 * hill[k] + 0.05 * clip0(-s);
                h += 9 * Math.pow(clip01(1 - Math.abs(bump[k])), 2);
                h += 20 * smooth((55 - g) / 25) * smooth((g - 14) / 8) * clip01(0.4 + tilt[k]);
                double warp = 12 * warp1[k] + 3 * warp2[k];
                double ter = merge[k] > 0.2 ? h : steps(h + warp, 17 + 8 * sz[k],
                    Math.min(Math.max(0.4 + 0.15 * ri[k], 0.2), 0.6), 0.15) - warp;
                ter += 6 * clip01((out1[k] - 0.4) / 0.25) + 2 * clip01((knob[k] - 0.45) / 0.30);
                double lw = smooth((-u - 15) / 10) * smooth((s + 10) / 20.0) * smooth((110 - g) / 40);
                h = h * (1 - lw) + ter * lw;
                // A raised plateau in the far corner.
                double pil = smooth((-s - 5 + 15 * p1[k]) / 40) * smooth((-u - 10) / 25);
                PIL[k] = (float) pil;
                H[k] = (float) (h * (1 - pil) + (192 + 5 * p2[k]) * pil);
            }

            float[] teeth = n(3, 40);
            float[] UPPER = new float[MM], UFRONT = new float[MM], BENCH = new float[MM], BFRONT = new float[MM];
            lobes(UPPER, UFRONT, MASSES, true, teeth, 2.8, 13);
            lobes(BENCH, BFRONT, BENCHES, false, teeth, 2.4, 14);
            float[] BACK = new float[MM]; // the masses behind the head
            // BACK is taken before the bands and the shoulder change it, while UPPER and BENCH
            // stay as they were for the zone test.
            for (int k = 0; k < MM; k++) BACK[k] = Math.max(UPPER[k], BENCH[k]);
            // Lower the masses in three bands across t, only between about 150 and 250.
            for (double[] cl : new double[][]{{-46, 40, 40}, {24, 34, 34}, {110, 30, 26}}) {
                float[] nn = n(3, 20);
                for (int k = 0; k < MM; k++) {
                    double t = k / M - R;
                    double v = Math.pow(clip01(1 - Math.abs(t - cl[0] + 4 * nn[k]) / cl[1]), 1.5);
                    double bk = BACK[k];
                    // The two smooth factors damp the lowering to nothing below about 150 and
                    // above about 250, so low ground and peaks keep their height.
                    BACK[k] = (float) (bk - cl[2] * v * smooth((bk - 150) / 30) * smooth((250 - bk) / 20));
                }
            }
            // An elliptical shoulder raised to about 172.
            float[] shoulderN = n(3, 20), shoulderAmp = n(3, 25);
            for (int k = 0; k < MM; k++) {
                int s = k % M - R, t = k / M - R;
                double sh = Math.hypot((s + 80) / 34.0, (t - 40) / 22.0) + 0.25 * shoulderN[k];
                // Outside the ellipse the second term is at most zero, so the max leaves BACK as
                // it is there.
                BACK[k] = (float) Math.max(BACK[k], sh < 1 ? 172 + 4 * shoulderAmp[k] : -2.6 * clip0((sh - 1) * 28));
            }

            float[] SHELF = new float[MM];
            float[] rn = n(3, 40), m1 = n(2, 70), m2 = n(2, 35), sn = n(3, 40);
            float[] qa1 = n(2, 60), qb1 = n(2, 50);
            float[] spn = n(3, 60), swn = n(2, 40);
            float[] fsz = n(2, 35), fri = n(2, 25);
            float[] jn = n(3, 15), jh = n(3, 20);
            float[] lm1 = n(2, 40), lm2 = n(2, 45), lh = n(3, 30);
            float[] rv1 = n(3, 15), rv2 = n(3, 15), bn = n(3, 20);
            final double R0 = 26.0; // corner radius of the spur block
            // The far side of the gorge (u > 0): rim, shelf, notches, low ground, valleys and the spur.
            for (int k = 0; k < MM; k++) {
                int s = k % M - R, i = k % M;
                double u = U[k], back = BACK[k];
                double right = 104 + 0.15 * clip0(u - 20) + 3 * rn[k];
                // The shelf appears where the masses 24 columns ahead stand below 140.
                double ahead = BACK[k - i + Math.min(i + 24, M - 1)];
                double shelfM = smooth((140 - ahead) / 6) * smooth((22 + 10 * m1[k] + 18 * m2[k] - s) / 8);
                SHELF[k] = (float) shelfM;
                double shelf = 137 + 0.08 * clip0(u - 15) + 0.06 * clip0(-s) + 3 * sn[k];
                double notchM = s < 0 ? smooth((150 - back) / 6) * (1 - shelfM) : 0;
                // Signed distance to a rounded rectangular spur.
                double qa = s - 44 - R0 - 10 * qa1[k];
                double qb = u - 12 - 16 * smooth((s - 115) / 30) - R0 - 8 * qb1[k];
                // Negative inside the rounded corner region, with R0 added back so the corners
                // round off at radius 26.
                double sdf = (qa > 0 && qb > 0 ? Math.min(qa, qb) : -Math.hypot(Math.min(qa, 0), Math.min(qb, 0))) + R0;
                double spur = 192 - 0.12 * clip0(u - 60) + 5 * spn[k], sw = 4 * swn[k];
                double e = clip0(sdf + 6);
                double face = e < 18 ? 100 + 3.6 * e
                    : steps(165 + 1.5 * (e - 18) + sw, 30 + 10 * fsz[k],
                        Math.min(Math.max(0.42 + 0.20 * fri[k], 0.2), 0.75), 0.10) - sw;
                boolean door = Math.hypot((s - 66) / 30.0, (u - 44) / 12) < 1 + 0.3 * jn[k];
                if (door) {
                    face = Math.max(face, 150 + 6 * jh[k]);
                    sdf = Math.max(sdf, 0);
                }
                double r = right * (1 - notchM) + (122 + 0.12 * clip0(u - 15)) * notchM;
                r = Math.max(r, r * (1 - shelfM) + shelf * shelfM);
                double lowM = s > -20 && lm2[k] > -0.1
                    ? smooth((40 + 12 * lm1[k] - s) / 6) * (1 - shelfM) * smooth((u - 25) / 8) : 0;
                r = Math.max(r, r * (1 - lowM) + (119 + 3 * lh[k]) * lowM);
                // Two valleys across the rim, cut down toward 116.
                double v = clip01(1 - Math.abs(u - 70 + 5 * rv1[k]) / 9) * smooth((s + 20) / 15.0);
                if (r > 116) r -= (r - 116) * v;
                v = clip01(1 - Math.abs(u - 135 + 5 * rv2[k]) / 11) * smooth((s + 20) / 15.0);
                if (r > 116) r -= (r - 116) * v;
                if (sdf > -12) r = Math.max(r, Math.min(spur, face));
                double h = u > 0 ? r : H[k];
                // The masses always win over the far-side and base ground.
                h = Math.max(h, back);
                // Inside the basin the ground is held down near the bank.
                double bas = BASIN[k];
                if (bas > 0) {
                    double bank = bank1[s1(s)];
                    h = h * (1 - bas) + Math.min(h, bank + 2.5 + 2 * clip0(bn[k])) * bas;
                }
                H[k] = (float) h;
            }
            byte[] reach = new byte[MM];
            float[] xn = n(2, 25), gwn = n(2, 40), sz1 = n(2, 30), ri1 = n(2, 25), pl = n(2, 40), gn = n(2, 30);
            float[] sz2 = n(2, 30), ri2 = n(2, 25), gn2 = n(2, 30);
            // Cut the gorge: terraced walls rising from the bank, and the channel at each reach's level.
            for (int k = 0; k < MM; k++) {
                int s = k % M - R;
                double u = U[k], g = Math.abs(u), rw = RW[k], bank = bank1[s1(s)];
                double low = smooth((s - 55) / 20.0);
                double x = clip0(g - rw - 3 + 2 * low - 2 * xn[k]);
                double gw = 3 * gwn[k];
                double grade = 1.35 - 0.35 * smooth(1 - Math.abs(s + 10) / 70.0);
                double plain = smooth((pl[k] - 0.25) / 0.15);
                double stepped = steps(grade * x + gw, 22 + 12 * sz1[k],
                    Math.min(Math.max(0.4 + 0.22 * ri1[k], 0.18), 0.8), 0.10) - gw;
                double gorge = bank + 1.5 + stepped * (1 - plain) + 2.4 * x * plain + 2 * gn[k];
                // Lower down, the first 14 blocks out rise as a steady slope before the terraces begin.
                double xl = clip0(x - 14);
                double gorgeL = bank + 1.5 + 3.2 * Math.min(x, 14) + (steps(grade * xl + gw, 22 + 12 * sz2[k],
                    Math.min(Math.max(0.4 + 0.22 * ri2[k], 0.18), 0.8), 0.10) - gw) * (1 - plain) + 2.4 * xl * plain
                    + 2 * gn2[k];
                gorge = gorge * (1 - low) + gorgeL * low;
                // The gorge is cut only where the masses behind stand below about 156.
                double gate = smooth((156 - BACK[k]) / 10);
                double h = H[k];
                // Where gate is 1 the ground can only be lowered, and never below bank+1.5.
                h = h * (1 - gate) + Math.min(h, Math.max(gorge, bank + 1.5)) * gate;
                // Needs gate above a half, so no water is placed beneath tall masses even inside
                // the channel width.
                if (g < rw && gate > 0.5) {
                    // Channel bed 3 below the reach's level, 2 deeper toward the middle.
                    int r = s < FALLS[0] ? 0 : s < FALLS[1] ? 1 : s < FALLS[2] ? 2 : 3;
                    reach[k] = (byte) (r + 1);
                    h = LEVELS[r] - 3 - 2 * clip01(1 - g / rw);
                }
                H[k] = (float) h;
            }
            float[] capCoarse = n(2, 50), capFine = n(2, 15);
            float[] cap = new float[MM];
            for (int k = 0; k < MM; k++) cap[k] = (float) (3.2 + 0.5 * capCoarse[k] + 0.4 * capFine[k]);
            // 120 passes cap each cell at its lowest neighbour plus about 3.2, so a wall can rise
            // at most roughly that much per column. This runs before the blur and gradient that
            // drive the gullies.
            capSlope(H, cap, 120);
            float[] sm = gaussian(H);
            float[] gx = new float[MM], gz = new float[MM];
            gradient(sm, gx, gz);
            float[] g16 = gullies(16, gx, gz), g6 = gullies(6, gx, gz);
            // Gullies on steep walls, then a soft ceiling above 272.
            for (int k = 0; k < MM; k++) {
                double wall = smooth((Math.hypot(gx[k], gz[k]) - 1.7) / 0.5);
                // The jitter draws from rng once per wall cell, so the number of draws depends on
                // the terrain.
                if (wall > 0) H[k] += (float) (wall * (7 * g16[k] + 2.5 * g6[k] + (rng.nextDouble() * 2.4 - 1.2)));
                double y = H[k];
                // Above 272 the height approaches 296 but never reaches it; at 296 itself it gives
                // about 290.3.
                if (y > 272) H[k] = (float) (272 + 24 * Math.tanh((y - 272) / 24));
            }
            // A dry lip just above each fall, except at its notch where the water runs over.
            for (int k = 0; k < MM; k++) {
                int r = reach[k] - 1;
                if (r >= 0 && r <= 2) {
                    int s = k % M - R;
                    // The three cells just above each fall are made dry lips, except within 1.5 of
                    // that fall's notch offset. The last reach (r=3) has no fall and is skipped.
                    if (s >= FALLS[r] - 3 && s < FALLS[r] && Math.abs(U[k] - notch[r]) > 1.5) {
                        reach[k] = 0;
                        H[k] = (float) Math.max(H[k], LEVELS[r] + 1);
                    }
                }
            }
            // Dry cells within two of a reach are raised above its water.
            float[] wet = new float[MM];
            for (int k = 0; k < MM; k++) wet[k] = reach[k] > 0 ? (float) LEVELS[reach[k] - 1] + 1 : -1;
            // Two passes of four-neighbour max spread each wet cell's level+1 two steps in
            // Manhattan distance. Where reaches meet, the higher level wins.
            for (int pass = 0; pass < 2; pass++) {
                float[] next = wet.clone();
                for (int k = 0; k < MM; k++) {
                    int i = k % M, j = k / M;
                    float w = wet[k];
                    if (i > 0) w = Math.max(w, wet[k - 1]);
                    if (i < M - 1) w = Math.max(w, wet[k + 1]);
                    if (j > 0) w = Math.max(w, wet[k - M]);
                    if (j < M - 1) w = Math.max(w, wet[k + M]);
                    next[k] = w;
                }
                wet = next;
            }
            // Grid.height repeats this lift while sampling, for points between cells.
            for (int k = 0; k < MM; k++) if (reach[k] == 0 && wet[k] > 0) H[k] = Math.max(H[k], wet[k]);

            byte[] zone = new byte[MM];
            for (int k = 0; k < MM; k++) {
                int s = k % M - R;
                // A cell counts as up only behind the winning mass front. The stored fronts hold
                // 1e9 where no lobe drew, as set in lobes.
                boolean up = UPPER[k] >= BENCH[k] && s < UFRONT[k];
                boolean wood = BENCH[k] > UPPER[k] && s < BFRONT[k];
                zone[k] = up ? UP : SHELF[k] > 0.5 || wood || PIL[k] > 0.5 ? WOOD : OPEN;
            }
            // Cells within six of a reach are river.
            byte[] near = reach.clone();
            // Six passes of four-neighbour growth give a Manhattan radius of six. River overrides
            // every other zone.
            for (int pass = 0; pass < 6; pass++) {
                byte[] next = near.clone();
                for (int k = 0; k < MM; k++) {
                    int i = k % M, j = k / M;
                    if (near[k] == 0 && (i > 0 && near[k - 1] > 0 || i < M - 1 && near[k + 1] > 0
                        || j > 0 && near[k - M] > 0 || j < M - 1 && near[k + M] > 0)) next[k] = 1;
                }
                near = next;
            }
            for (int k = 0; k < MM; k++) if (near[k] > 0) zone[k] = RIVER;
            return new Grid(H, reach, zone);
        }

        /** Central-difference gradient, one-sided at the edges. */
        static void gradient(float[] h, float[] gx, float[] gz) {
            for (int j = 0; j < M; j++) for (int i = 0; i < M; i++) {
                int c = j * M + i;
                gx[c] = i == 0 ? h[c + 1] - h[c] : i == M - 1 ? h[c] - h[c - 1] : (h[c + 1] - h[c - 1]) / 2;
                gz[c] = j == 0 ? h[c + M] - h[c] : j == M - 1 ? h[c] - h[c - M] : (h[c + M] - h[c - M]) / 2;
            }
        }

        /** Gabor-like ripples oriented along the local gradient, from jittered points on a 64×64 tiled lattice. */
        float[] gullies(double wave, float[] gx, float[] gz) {
            final int GG = 64;
            double[] tx = new double[GG * GG], tz = new double[GG * GG];
            for (int a = 0; a < tx.length; a++) { tx[a] = rng.nextDouble() - 0.5; tz[a] = rng.nextDouble() - 0.5; }
            float[] out = new float[gx.length];
            for (int c = 0; c < gx.length; c++) {
                // Cell coordinates are centred on the site, then scaled so one lattice step is one
                // wavelength.
                double p = (c % M - R) / wave, q = (c / M - R) / wave;
                int ip = (int) Math.floor(p), iq = (int) Math.floor(q);
                double fp = p - ip, fq = q - iq;
                double m = Math.hypot(gx[c], gz[c]) + 1e-9;
                // The ripple direction is the gradient turned a quarter turn. On flat ground m
                // stays above zero, but the direction is then arbitrary.
                double dx = -gz[c] / m, dz = gx[c] / m;
                double val = 0, wt = 0;
                for (int a = -1; a < 3; a++) for (int b = -1; b < 3; b++) {
                    // The lattice wraps every 64 steps, so the pattern repeats every 64 × wave
                    // columns.
                    int at = Math.floorMod(ip + a, GG) * GG + Math.floorMod(iq + b, GG);
                    double px = fp - a - tx[at], pz = fq - b - tz[at];
                    double wgt = Math.exp(-2 * (px * px + pz * pz));
                    val += wgt * Math.cos(2 * Math.PI * (px * dx + pz * dz));
                    wt += wgt;
                }
                out[c] = (float) (val / wt);
            }
            return out;
        }

        /** Repeatedly caps each cell at its lowest neighbour plus cap, limiting the slope. */
        static void capSlope(float[] h, float[] cap, int passes) {
            float[] nb = new float[h.length];
            for (int p = 0; p < passes; p++) {
                for (int j = 0; j < M; j++) for (int i = 0; i < M; i++) {
                    int c = j * M + i;
                    // At an edge the cell stands in for its missing neighbour, so edges are capped
                    // only by neighbours inside the grid.
                    float m = h[i > 0 ? c - 1 : c];
                    m = Math.min(m, h[i < M - 1 ? c + 1 : c]);
                    m = Math.min(m, h[j > 0 ? c - M : c]);
                    m = Math.min(m, h[j < M - 1 ? c + M : c]);
                    nb[c] = m;
                }
                // Neighbour minima are gathered before any cell is lowered, so one pass does not
                // depend on scan order.
                for (int c = 0; c < h.length; c++) h[c] = Math.min(h[c], nb[c] + cap[c]);
            }
        }

        /** Separable σ=1 Gaussian blur. */
        static float[] gaussian(float[] h) {
            final int rad = 4;
            double[] w = new double[2 * rad + 1];
            double ws = 0;
            for (int d = -rad; d <= rad; d++) { w[d + rad] = Math.exp(-0.5 * d * d); ws += w[d + rad]; }
            float[] tmp = new float[h.length], out = new float[h.length];
            for (int j = 0; j < M; j++) for (int i = 0; i < M; i++) {
                double v = 0;
                for (int d = -rad; d <= rad; d++) v += w[d + rad]
                    * h[j * M + Math.min(Math.max(i + d, 0), M - 1)];
                tmp[j * M + i] = (float) (v / ws);
            }
            for (int j = 0; j < M; j++) for (int i = 0; i < M; i++) {
                double v = 0;
                for (int d = -rad; d <= rad; d++) v += w[d + rad]
                    * tmp[Math.min(Math.max(j + d, 0), M - 1) * M + i];
                out[j * M + i] = (float) (v / ws);
            }
            return out;
        }
    }
}
