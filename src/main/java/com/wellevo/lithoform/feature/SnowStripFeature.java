/*
 * Scatters snow on warm ground within a noisy distance of cold biomes and does nothing unless
 * EdgeFade.ON is set. The chunk is split into sixteen 4 by 4 cells, and each cell's centre decides
 * the whole cell. Cold or water centres are skipped. Edges.width picks a reach between the
 * configured bounds, and Edges.nearest looks for cold, dry ground within it, leaving the distance
 * in dist[0]. That distance sets a noise cut, and each column whose patch noise beats the cut gets
 * a snow layer where the spot allows one.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Snow patches on warm ground near cold biomes. Coverage is densest at the
 * cold border and thins out with distance up to a noisy reach.
 */
public final class SnowStripFeature extends Feature<SnowStripFeature.Config> {

    /**
     * minReach and maxReach bound the reach in blocks (4 to 128), and atLine sets how dense
     * coverage is at the cold border.
     */
    public record Config(int minReach, int maxReach, float atLine) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(4, 128).fieldOf("min_reach").forGetter(Config::minReach),
                Codec.intRange(4, 128).fieldOf("max_reach").forGetter(Config::maxReach),
                Codec.floatRange(0, 1).fieldOf("at_line").forGetter(Config::atLine)
        ).apply(i, Config::new));
    }

    public SnowStripFeature(Codec<Config> codec) {
        super(codec);
    }

    /** Patch noise scale, and the noise cut at the far end of the reach. */
    private static final double PATCH = 9;
    private static final double TOP = 0.42;

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        if (!EdgeFade.ON) {
            return false;
        }
        WorldGenLevel level = context.m_159774_();
        Config config = context.m_159778_();
        int x0 = context.m_159777_().m_123341_();
        int z0 = context.m_159777_().m_123343_();
        long seed = level.m_7328_();
        BlockState snow = Blocks.f_50125_.m_49966_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // One-slot holder that Edges.nearest fills; its value is read as the distance after the
        // call.
        double[] dist = new double[1];
        boolean any = false;

        /* Work in 4x4 cells: only cells whose centre is warm, dry ground
           within reach of a cold biome get snow. */
        for (int cx = 0; cx < 16; cx += 4) {
            for (int cz = 0; cz < 16; cz += 4) {
                // Cell centre, offset 2 from the cell corner.
                int mx = x0 + cx + 2;
                int mz = z0 + cz + 2;
                int my = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, mx, mz);
                Holder<Biome> here =
                        level.m_204166_(at.m_122178_(mx, my, mz));
                if (Edges.cold(here) || Edges.water(here)) {
                    continue;
                }
                // Reach varies by position under its own salt, so the strip edge wanders.
                double reach = Edges.width(seed ^ 0x5A0L, mx, mz,
                        config.minReach(), config.maxReach());
                // A null result means no cold, dry biome lies within the rounded-up reach, so the
                // cell stays bare.
                if (Edges.nearest(level, context.m_159775_(), mx, mz,
                        (int) Math.ceil(reach),
                        b -> Edges.cold(b) && !Edges.water(b), dist) == null) {
                    continue;
                }
                double t = dist[0] / reach; /* 0 at the cold border .. 1 at full reach */
                // The cut runs from 1 - 2 * atLine at the border to TOP at full reach; with atLine
                // 0.25 it starts at 0.5, and a higher cut lets fewer columns through.
                double cut = Noise.lerp(t, 1.0 - 2.0 * config.atLine(), TOP);
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        int x = x0 + cx + dx;
                        int z = z0 + cz + dz;
                        // Patch noise uses a different salt from the reach noise; columns at or
                        // below the cut are skipped.
                        if (Noise.fbm(seed ^ 0x5A0E5L, x, z, PATCH, 2, 0.5) <= cut) {
                            continue;
                        }
                        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                        BlockState old = level.m_8055_(at.m_122178_(x, y, z));
                        // Snow goes on air, or on an m_247087_ block with air above, when the
                        // fluid test passes and the snow state's m_60710_ check holds at that
                        // spot.
                        if ((old.m_60795_()
                                || old.m_247087_() && level.m_8055_(at.m_7494_()).m_60795_())
                                && old.m_60819_().m_76178_() && snow.m_60710_(level, at)) {
                            level.m_7731_(at, snow, 2);
                            // at now points at the block under the new snow, whose snowy property
                            // is set if it has one.
                            BlockState below = level.m_8055_(at.m_122184_(0, -1, 0));
                            if (below.m_61138_(SnowyDirtBlock.f_56637_)) {
                                level.m_7731_(at, below.m_61124_(SnowyDirtBlock.f_56637_, true),
                                        2);
                            }
                            any = true;
                        }
                    }
                }
            }
        }
        return any;
    }
}
