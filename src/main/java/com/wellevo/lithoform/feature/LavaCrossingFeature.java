package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.density_function_types.NetherShape;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

// raised crossings over the open lava sea: paths along a line network, low scattered mounds,
// and sparse small columns, each confined to its own low-frequency zone.
public class LavaCrossingFeature extends Feature<NoneFeatureConfiguration> {
    private static final int SEA = 32;

    public LavaCrossingFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // The salt separates this feature's noise from other features fed by the same world seed.
        long seed = level.m_7328_() ^ 0x1A7AB51D9EL;
        int ox = ctx.m_159777_().m_123341_() & ~15, oz = ctx.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = ox + dx, z = oz + dz;
                // only on the open sea: lava at the surface with air right above it
                if (!level.m_8055_(m.m_122178_(x, SEA - 1, z)).m_60713_(Blocks.f_49991_)) continue;
                if (!level.m_8055_(m.m_122178_(x, SEA, z)).m_60795_()) continue;

                int top = -1;
                BlockState body = Blocks.f_50134_.m_49966_();
                BlockState cap = body;

                // paths along the line network, one or two blocks above the sea
                if (Noise.fbm(seed + 3, x, z, 320.0, 2, 0.5) > -0.05) {
                    double nd = NetherShape.lineDist(seed + 1, x, z, 130.0);
                    double nw = 3.4 + 1.8 * Noise.fbm(seed + 4, x, z, 40.0, 2, 0.5);
                    if (nd < nw && Noise.fbm(seed + 9, x, z, 16.0, 2, 0.5) < 0.5) {
                        // Near the line's centre, inside 45% of its width, some columns rise one
                        // block more, to y 34.
                        top = SEA + 1 + (nd < nw * 0.45 && Noise.fbm(seed + 10, x, z, 22.0, 1, 0.5) > 0.1 ? 1 : 0);
                        cap = Noise.fbm(seed + 11, x, z, 9.0, 1, 0.5) > 0.35
                                ? Blocks.f_50730_.m_49966_() : body;
                    }
                }
                // low mounds, only where no path was placed
                if (top < 0 && Noise.fbm(seed + 6, x, z, 220.0, 2, 0.5) > 0.22) {
                    double mound = Noise.fbm(seed + 5, x, z, 13.0, 2, 0.5);
                    if (mound > 0.38) {
                        // Height grows by one block per about 0.07 of mound above 0.38, capped at 3;
                        // mound 0.5 gives (0.12 * 14) = 1, so top is y 33.
                        top = SEA + Math.min(3, (int) ((mound - 0.38) * 14.0));
                        cap = mound > 0.5 ? Blocks.f_50137_.m_49966_() : body;
                    }
                }
                // small round columns, at most one per 3x3 cell, within their own zone
                double zone = Noise.fbm(seed + 7, x, z, 150.0, 2, 0.5);
                if (top < 0 && zone > 0.2) {
                    // floorDiv keeps 3x3 cells aligned for negative coordinates, where plain
                    // division would round towards zero.
                    int kx = Math.floorDiv(x, 3), kz = Math.floorDiv(z, 3);
                    long kh = Noise.hash(seed + 8, kx, kz);
                    // The centre lies anywhere from 0.5 to 2.5 inside its cell, so a column of
                    // radius up to 1.9 can spill into neighbouring cells.
                    double ccx = kx * 3 + 0.5 + Noise.unit(kh, 0) * 2.0;
                    double ccz = kz * 3 + 0.5 + Noise.unit(kh, 16) * 2.0;
                    double r = 1.2 + 0.7 * Noise.unit(kh, 32);
                    // denser towards the middle of the zone
                    double keepProb = Noise.smoothstep(0.2, 0.45, zone);
                    if (Noise.unit(kh, 48) < 0.2 + 0.75 * keepProb
                            && (x + 0.5 - ccx) * (x + 0.5 - ccx) + (z + 0.5 - ccz) * (z + 0.5 - ccz) < r * r) {
                        // column heights up to 4 blocks above the sea
                        double lift = 3.5 * keepProb
                                + 2.0 * Noise.fbm(seed + 12, kx * 3.0, kz * 3.0, 20.0, 1, 0.5)
                                + 1.5 * Noise.unit(kh, 40) - 1.0;
                        // The lift is clamped to 0-4, so columns top out between y 32 and y 36.
                        top = SEA + (int) Math.max(0, Math.min(4, lift));
                        body = Blocks.f_50137_.m_49966_();
                        cap = body;
                    }
                }

                if (top < 0) continue;
                // Filling stops at the first block that is neither air nor lava, and never goes
                // below y -7; the top block gets the cap, the rest the body.
                for (int y = top; y > -8; y--) {
                    BlockState s = level.m_8055_(m.m_122178_(x, y, z));
                    if (!s.m_60795_() && !s.m_60713_(Blocks.f_49991_)) break;
                    level.m_7731_(m, y == top ? cap : body, 2);
                }
                any = true;
            }
        }
        return any;
    }
}
