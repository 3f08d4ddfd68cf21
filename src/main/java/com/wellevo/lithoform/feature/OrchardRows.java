/*
 * A placement modifier that turns one input position into tree positions on rotated, jittered
 * grids. Each column of the chunk looks up its plot through a domain-warped Sites.nearest. The
 * plot's hash decides whether the plot is empty and sets its row angle, offsets, and the hash of
 * each tree. A column is kept only when it is the rounded position of the tree nearest to it. The
 * input Y is kept unchanged.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class OrchardRows extends PlacementModifier {
    /**
     * Decoding rejects values outside these ranges; empty and missing are probabilities.
     */
    public static final Codec<OrchardRows> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(16, 256).fieldOf("plot").forGetter(o -> o.plot),
            Codec.doubleRange(3, 32).fieldOf("along").forGetter(o -> o.along),
            Codec.doubleRange(3, 32).fieldOf("between").forGetter(o -> o.between),
            Codec.doubleRange(0, 1).fieldOf("empty").forGetter(o -> o.empty),
            Codec.doubleRange(0, 1).fieldOf("missing").forGetter(o -> o.missing)
    ).apply(i, OrchardRows::new));

    private static final long SALT = 0xC4A2D5EEDL;

    private final double plot;
    private final double along;
    private final double between;
    private final double empty;
    private final double missing;

    public OrchardRows(double plot, double along, double between, double empty, double missing) {
        this.plot = plot;
        this.along = along;
        this.between = between;
        this.empty = empty;
        this.missing = missing;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        long seed = context.m_191831_().m_7328_() ^ SALT;
        int x0 = pos.m_123341_() & ~15;
        int z0 = pos.m_123343_() & ~15;

        double[] site = new double[3];
        List<BlockPos> out = new ArrayList<>();

        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // Warp the lookup so plot borders are not straight lines.
                double wx = x + Noise.fbm(seed + 1, x, z, 90, 2, 0.5) * 18;
                double wz = z + Noise.fbm(seed + 2, x, z, 90, 2, 0.5) * 18;
                // Plot size sets the site spacing; site is a scratch buffer that this method does
                // not read.
                long h = Sites.nearest(seed, wx, wz, plot, 0.8, site);
                if (Sites.unit(h, 0) < empty) {
                    continue; // this plot has no orchard
                }

                // Angle lies in [0, π).
                double angle = Sites.unit(h, 16) * Math.PI;
                double c = Math.cos(angle);
                double s = Math.sin(angle);
                double ou = Sites.unit(h, 32) * along;
                double ov = Sites.unit(h, 48) * between;

                // Rotates into row space (u along rows, v across) and rounds to the nearest grid
                // tree. At angle 0 with along 6 and ou 1.5, x 10 gives 11.5 / 6 ≈ 1.92, so iu is
                // 2.
                long iu = Math.round((x * c + z * s + ou) / along);
                long iv = Math.round((-x * s + z * c + ov) / between);
                long tree = Sites.hash(h, iu, iv);

                // Each tree stands on its own spot along the row, not a ruled line.
                double tu = iu * along + (Sites.unit(tree, 0) - 0.5) * 2.0;
                double tv = iv * between + (Sites.unit(tree, 16) - 0.5) * 1.6;
                // Removes the offset and rotates back to world space. In the example above, with
                // no jitter tu is 12 and lx is 10.5, which rounds to 11, so the tree is emitted at
                // x 11 and not at x 10.
                double lx = tu - ou;
                double lz = tv - ov;

                // The equality test means each tree yields at most one column; a missing fraction
                // of trees is then dropped by their own hash.
                if (Math.round(lx * c - lz * s) == x && Math.round(lx * s + lz * c) == z
                        && Sites.unit(tree, 32) >= missing) {
                    out.add(new BlockPos(x, pos.m_123342_(), z));
                }
            }
        }
        return out.stream();
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return LithoformFeatures.ORCHARD_ROWS.get();
    }
}
