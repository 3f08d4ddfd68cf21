package com.wellevo.lithoform.feature;

// nearest-seed queries on a jittered hexagonal lattice: odd rows are shifted by half a spacing
// and every seed is wobbled off its grid point.
final class Lattice {
    private Lattice() {}

    private static double jitter(long seed, int i, int j, int axis, double spacing) {
        long h = seed ^ (long) i * 0x9E3779B97F4A7C0DL ^ (long) j * 0xC2B2AE3D27D4EB4FL ^ axis * 0x165667B19E3779F9L;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        // (h >>> 11) gives 53 random bits, scaled into [0,1); shifting by 0.5 and scaling by 0.45
        // yields +-0.225 of the spacing.
        return ((h >>> 11) * 0x1.0p-53 - 0.5) * 0.45 * spacing;  // +-0.225 of the spacing
    }

    // second-nearest minus nearest seed distance: zero on the Voronoi edges, growing towards the seeds
    static double gap(long seed, double x, double z, double spacing) {
        // Row height for an equilateral hex lattice: spacing * sqrt(3)/2, about 0.866 * spacing.
        double height = spacing * Math.sqrt(3.0) / 2.0;
        int cz = (int) Math.floor(z / height), cx = (int) Math.floor(x / spacing);
        double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
        // Scanning rows cz-1..cz+2 and columns cx-1..cx+2 covers the row shift of half a spacing
        // and the jitter, so the true nearest two are inside the 4x4 block.
        for (int j = cz - 1; j <= cz + 2; j++) {
            double rowShift = (j & 1) == 0 ? 0 : spacing / 2;
            for (int i = cx - 1; i <= cx + 2; i++) {
                double px = i * spacing + rowShift + jitter(seed, i, j, 0, spacing);
                double pz = j * height + jitter(seed, i, j, 1, spacing);
                double d = Math.hypot(x - px, z - pz);
                // On a new nearest, the previous nearest becomes the runner-up, keeping d1 <= d2.
                if (d < d1) { d2 = d1; d1 = d; }
                else if (d < d2) { d2 = d; }
            }
        }
        return d2 - d1;
    }

    // the two nearest seeds: out holds x, z and distance of the nearest (0-2) and the
    // runner-up (3-5); keys holds their cell keys
    static void nearestTwo(long seed, double x, double z, double spacing, double[] out, long[] keys) {
        double height = spacing * Math.sqrt(3.0) / 2.0;
        int cz = (int) Math.floor(z / height), cx = (int) Math.floor(x / spacing);
        out[2] = Double.MAX_VALUE; out[5] = Double.MAX_VALUE;
        for (int j = cz - 1; j <= cz + 2; j++) {
            double rowShift = (j & 1) == 0 ? 0 : spacing / 2;
            for (int i = cx - 1; i <= cx + 2; i++) {
                double px = i * spacing + rowShift + jitter(seed, i, j, 0, spacing);
                double pz = j * height + jitter(seed, i, j, 1, spacing);
                double d = Math.hypot(x - px, z - pz);
                // i fills the high 32 bits and j the low 32; masking j stops a negative j from
                // sign-extending over i.
                long key = ((long) i << 32) ^ (j & 0xFFFFFFFFL);
                // The old nearest shifts to slots 3-5 and keys[1] before the new nearest is
                // written; reversing the order would lose it.
                if (d < out[2]) { out[3] = out[0]; out[4] = out[1]; out[5] = out[2];
                    keys[1] = keys[0]; out[0] = px; out[1] = pz; out[2] = d; keys[0] = key; }
                else if (d < out[5]) { out[3] = px; out[4] = pz; out[5] = d; keys[1] = key; }
            }
        }
    }
}
