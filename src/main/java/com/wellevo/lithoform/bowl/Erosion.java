/*
 * Builds eroded terrain detail analytically. noised returns gradient noise with its exact
 * derivatives, and fbm sums octaves of it. filter takes a height and slope and adds octaves of
 * phacelle stripes aligned with the running slope. Each octave bends the slope it hands to the
 * next, so gullies branch along earlier ones. filter only reads Params, and callers pass output
 * arrays that are overwritten.
 */
package com.wellevo.lithoform.bowl;

/**
 * An eroded-terrain filter: gradient noise with analytic derivatives, and a
 * stack of phacelle (Gabor-like) gully octaves oriented along the slope.
 * The phacelle's complex sum is split into cos/sin parts here.
 */
final class Erosion {

    /** Tunable erosion parameters. */
    static final class Params {
        /**
         * scale sets both the strength and the gully cell size: freq = 1 / (scale * cellScale),
         * about 9.5 with the defaults.
         */
        double scale = 0.15;
        double strength = 0.22;
        double gullyWeight = 0.5;
        double detail = 1.5;
        double roundX = 0.1, roundY = 0.0, roundZ = 0.1, roundW = 2.0;
        double onsetX = 1.25, onsetY = 1.25, onsetZ = 2.8, onsetW = 1.5;
        double assumedX = 0.7, assumedY = 1.0;
        double cellScale = 0.7;
        double normalization = 0.5;
        double lacunarity = 2.0;
        double gain = 0.5;
        int octaves = 4;
    }

    private Erosion() {
    }

    private static double fract(double v) {
        return v - Math.floor(v);
    }

    // Cheap hash of a grid point to a gradient component in [-1, 1).
    static double hashX(double x, double y) {
        double kx = 0.3183099, ky = 0.3678794;
        double ax = x * kx + ky, ay = y * ky + kx;
        // Both hashes share this mix and differ only in the final multiplier.
        double s = fract(ax * ay * (ax + ay));
        return -1 + 2 * fract(16 * kx * s);
    }

    static double hashY(double x, double y) {
        double kx = 0.3183099, ky = 0.3678794;
        double ax = x * kx + ky, ay = y * ky + kx;
        double s = fract(ax * ay * (ax + ay));
        return -1 + 2 * fract(16 * ky * s);
    }

    /** Gradient noise and its analytic derivatives in one sample:
     *  out = {n, dn/dx, dn/dy}. */
    static void noised(double px, double py, double[] out) {
        double ix = Math.floor(px), iy = Math.floor(py);
        double fx = px - ix, fy = py - iy;
        // Quintic fade; dux below is its derivative, 30f^2(f-1)^2, so the slope output is exact.
        double ux = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        double uy = fy * fy * fy * (fy * (fy * 6 - 15) + 10);
        double dux = 30 * fx * fx * (fx * (fx - 2) + 1);
        double duy = 30 * fy * fy * (fy * (fy - 2) + 1);

        double gax = hashX(ix, iy), gay = hashY(ix, iy);
        double gbx = hashX(ix + 1, iy), gby = hashY(ix + 1, iy);
        double gcx = hashX(ix, iy + 1), gcy = hashY(ix, iy + 1);
        double gdx = hashX(ix + 1, iy + 1), gdy = hashY(ix + 1, iy + 1);
        double va = gax * fx + gay * fy;
        double vb = gbx * (fx - 1) + gby * fy;
        double vc = gcx * fx + gcy * (fy - 1);
        double vd = gdx * (fx - 1) + gdy * (fy - 1);
        double k = va - vb - vc + vd;

        // Bilinear blend of the four corner dot products with the faded weights; the next two
        // lines apply the product rule to the same expression.
        out[0] = va + ux * (vb - va) + uy * (vc - va) + ux * uy * k;
        out[1] = gax + ux * (gbx - gax) + uy * (gcx - gax) + ux * uy * (gax - gbx - gcx + gdx) + dux * (uy * k + vb - va);
        out[2] = gay + ux * (gby - gay) + uy * (gcy - gay) + ux * uy * (gay - gby - gcy + gdy) + duy * (ux * k + vc - va);
    }

    /** fBm with summed analytic derivatives; out = {h, dh/dx, dh/dy}. */
    static void fbm(double px, double py, double freq, int octaves, double lacunarity, double gain, double[] out) {
        double v = 0, dx = 0, dy = 0, amp = 1;
        // A fresh array per call, so out can be any caller array, including one reused across
        // calls.
        double[] n = new double[3];
        for (int o = 0; o < octaves; o++) {
            noised(px * freq, py * freq, n);
            v += n[0] * amp;
            // Sampling at px * freq scales each octave's slope by freq.
            dx += n[1] * amp * freq;
            dy += n[2] * amp * freq;
            amp *= gain;
            freq *= lacunarity;
        }
        out[0] = v;
        out[1] = dx;
        out[2] = dy;
    }

    private static double clamp01(double t) {
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    /** 1 - (1 - t)^power, with t clamped to [0, 1]. */
    private static double powInv(double t, double power) {
        return 1 - Math.pow(1 - clamp01(t), power);
    }

    private static double easeOut(double t) {
        double v = 1 - clamp01(t);
        return 1 - v * v;
    }

    /** Quadratic below {@code smoothing}, linear above it. */
    private static double smoothStart(double t, double smoothing) {
        // Both branches give smoothing / 2 at t = smoothing, so the curve has no jump; with
        // smoothing 0.2, t = 0.1 gives 0.025.
        return t >= smoothing ? t - smoothing * 0.5 : 0.5 * t * t / smoothing;
    }

    /** Phacelle noise, split into real/imaginary parts.  Writes
     *  {normalized cos sum, normalized sin sum, side wave vector x, side wave vector y}. */
    private static void phacelle(double px, double py, double dirX, double dirY, double freq,
                                 double offsetCycles, double normalization, double[] out) {
        // The wave vector is perpendicular to dir, so the stripes run along dir.
        double sideX = -dirY * (freq * 6.283185307179586);
        double sideY = dirX * (freq * 6.283185307179586);
        double offset = offsetCycles * 6.283185307179586;
        double ix = Math.floor(px), iy = Math.floor(py);
        double fx = px - ix, fy = py - iy;
        double phx = 0, phy = 0, wsum = 0;
        // The 4x4 neighbourhood covers every jittered point whose weight can be nonzero.
        for (int i = -1; i <= 2; i++) {
            for (int j = -1; j <= 2; j++) {
                double gx = ix + i, gy = iy + j;
                double vx = fx - i - hashX(gx, gy) * 0.5;
                double vy = fy - j - hashY(gx, gy) * 0.5;
                // A Gaussian weight less a small floor, so distant points count as 0.
                double w = Math.max(0, Math.exp(-(vx * vx + vy * vy) * 2) - 0.01111);
                wsum += w;
                double wave = vx * sideX + vy * sideY + offset;
                phx += Math.cos(wave) * w;
                phy += Math.sin(wave) * w;
            }
        }
        phx /= wsum;
        phy /= wsum;
        // Sums shorter than 1 - normalization (0.5 by default) are not stretched to unit length.
        double mag = Math.max(1.0 - normalization, Math.sqrt(phx * phx + phy * phy));
        out[0] = phx / mag;
        out[1] = phy / mag;
        out[2] = sideX;
        out[3] = sideY;
    }

    /**
     * Hydraulic erosion filter over a height and its slope.  Writes deltas against
     * the input to {@code out}: {dHeight, dSlopeX, dSlopeY, total strength, ridge map}.
     *
     * @param fadeIn initial fade, clamped to [-1, 1]
     */
    static void filter(double px, double py, double h, double sx, double sy, double fadeIn,
                       Params p, double[] out) {
        // With the defaults the first octave gets 0.22 * 0.15 = 0.033; with gain 0.5 over four
        // octaves, out[3] totals 0.033 * 1.875, about 0.062.
        double strength = p.strength * p.scale;
        double fade = Math.max(-1.0, Math.min(1.0, fadeIn));
        double hh = h, hx = sx, hy = sy;
        double freq = 1.0 / (p.scale * p.cellScale);
        // The floor stops flat input from dividing by zero.
        double slopeLen = Math.max(1e-10, Math.sqrt(sx * sx + sy * sy));
        double magnitude = 0, roundMult = 1;
        double roundIn = (p.roundY + (p.roundX - p.roundY) * clamp01(fade + 0.5)) * p.roundZ;
        double combi = easeOut(smoothStart(slopeLen * p.onsetX, roundIn * p.onsetX));
        double ridgeCombi = easeOut(slopeLen * p.onsetZ);
        double ridgeFade = fade;
        // With assumedY 1 this replaces the slope by its direction at length assumedX.
        double gsx = sx + (sx / slopeLen * p.assumedX - sx) * p.assumedY;
        double gsy = sy + (sy / slopeLen * p.assumedX - sy) * p.assumedY;
        double[] ph = new double[4];
        for (int o = 0; o < p.octaves; o++) {
            double gl = Math.sqrt(gsx * gsx + gsy * gsy);
            // A near-zero slope is passed through without normalising.
            double nx = gl > 1e-10 ? gsx / gl : gsx, ny = gl > 1e-10 ? gsy / gl : gsy;
            phacelle(px * freq, py * freq, nx, ny, p.cellScale, 0.25, p.normalization, ph);
            double zx = ph[2] * -freq, zy = ph[3] * -freq;
            double sloping = Math.abs(ph[1]);
            double sign = Math.signum(ph[1]);
            // The running slope is bent by the gully's own slope, so later octaves follow the
            // gullies cut earlier.
            gsx += sign * zx * strength * p.gullyWeight;
            gsy += sign * zy * strength * p.gullyWeight;
            double ox = ph[0], oy = ph[1] * zx, oz = ph[1] * zy;
            // combi sets how far each octave replaces the fade with the gully height; powInv and
            // the slope mask shrink it from octave to octave.
            double fh = fade + (ox * p.gullyWeight - fade) * combi;
            double fsx = oy * p.gullyWeight * combi, fsy = oz * p.gullyWeight * combi;
            hh += fh * strength;
            hx += fsx * strength;
            hy += fsy * strength;
            magnitude += strength;
            fade = fh;
            double roundOct = (p.roundY + (p.roundX - p.roundY) * clamp01(ph[0] + 0.5)) * roundMult;
            double mask = easeOut(smoothStart(sloping * p.onsetY, roundOct * p.onsetY));
            combi = powInv(combi, p.detail) * mask;
            ridgeFade += (ox - ridgeFade) * ridgeCombi;
            ridgeCombi *= easeOut(sloping * p.onsetW);
            strength *= p.gain;
            freq *= p.lacunarity;
            roundMult *= p.roundW;
        }
        // Outputs are differences from the inputs, for callers to add back.
        out[0] = hh - h;
        out[1] = hx - sx;
        out[2] = hy - sy;
        out[3] = magnitude;
        out[4] = ridgeFade * (1.0 - ridgeCombi);
    }
}
