/*
 * Spreads snow in snow-covered biomes and deepens it into drifts. It reads one heightmap value per
 * column into a grid that covers the chunk plus a 3-column apron, so neighbour tests never read
 * the world. Each chunk column with accepted ground under the surface and a COVER biome goes one
 * of two ways. If the surface spot is air with something motion-blocking higher up, it gets a snow
 * layer. If it already holds snow in a DRIFTS biome, its layer count is set by how near higher
 * ground lies, using rings at distances 1, 2 and 3.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Snow for covered biomes: lays snow under canopies, and in drift biomes
 * piles existing snow deeper against higher neighbouring ground.
 */
public class SnowDriftFeature extends Feature<NoneFeatureConfiguration> {

    public SnowDriftFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * COVER gates every change; DRIFTS also allows deepening.
     */
    public static final TagKey<Biome> COVER =
            TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("lithoform", "snow_cover"));
    public static final TagKey<Biome> DRIFTS =
            TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("lithoform", "snow_drifts"));

    /** Whether snow sets on this ground at all. */
    private static boolean bed(BlockState under) {
        // Ground must match one of two block tags or one of three blocks.
        return under.m_204336_(BlockTags.f_144274_) || under.m_204336_(BlockTags.f_13061_)
                || under.m_60713_(Blocks.f_49994_) || under.m_60713_(Blocks.f_50127_)
                || under.m_60713_(Blocks.f_152497_);
    }

    /* Height grid: the chunk plus an apron of PAD columns on each side. */
    private static final int PAD = 3;
    /**
     * 22 columns a side; chunk columns sit at indices 3 to 18, so offsets up to 3 stay inside the
     * grid.
     */
    private static final int SIDE = 16 + 2 * PAD;

    /**
     * True when any column at a ring offset stands higher than y.
     */
    private static boolean rise(int[] heights, int i, int j, int y, int[][] ring) {
        for (int[] d : ring) {
            if (heights[(i + d[0]) * SIDE + j + d[1]] > y) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any direct neighbour stands lower than y; such spots sit above a drop.
     */
    private static boolean ledge(int[] heights, int i, int j, int y) {
        for (int[] d : RING1) {
            if (heights[(i + d[0]) * SIDE + j + d[1]] < y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rings are tried nearest first, so the closest higher ground decides the depth.
     */
    private static final int[][] RING1 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] RING2 = {{2, 0}, {-2, 0}, {0, 2}, {0, -2},
                                          {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] RING3 = {{3, 0}, {-3, 0}, {0, 3}, {0, -3}};

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;

        /* One heightmap read per column; the neighbour tests below use
           this grid instead of the world. */
        int[] heights = new int[SIDE * SIDE];
        for (int i = 0; i < SIDE; i++) {
            for (int j = 0; j < SIDE; j++) {
                // OCEAN_FLOOR_WG gives the first height above the surface, so y - 1 is the ground
                // block.
                heights[i * SIDE + j] = level.m_6924_(
                        Heightmap.Types.OCEAN_FLOOR_WG, x0 - PAD + i, z0 - PAD + j);
            }
        }

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                int i = dx + PAD;
                int j = dz + PAD;
                int y = heights[i * SIDE + j];
                BlockState ground = level.m_8055_(p.m_122178_(x, y - 1, z));
                if (!bed(ground)) {
                    continue;
                }
                Holder<Biome> here = level.m_204166_(p.m_122178_(x, y, z));
                if (!here.m_203656_(COVER)) {
                    continue;
                }
                boolean driftBiome = here.m_203656_(DRIFTS);
                // Position hash: the same spot always gets the same roll, and floorMod keeps
                // negative values in range.
                long roll = Mth.m_14130_(x, y, z);
                BlockState top = level.m_8055_(p.m_122178_(x, y, z));

                if (top.m_60795_()) {
                    /* Ground with something motion-blocking above it gets a
                       snow layer 82% of the time. */
                    if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) > y
                            && Math.floorMod(roll, 100) < 82) {
                        level.m_7731_(p, Blocks.f_50125_.m_49966_(), 2);
                        // Ground with the SnowyDirtBlock property is switched to its snowy form
                        // under the new layer.
                        if (ground.m_61138_(SnowyDirtBlock.f_56637_)) {
                            level.m_7731_(p.m_122178_(x, y - 1, z),
                                    ground.m_61124_(SnowyDirtBlock.f_56637_, true),
                                    2);
                        }
                        any = true;
                    }
                } else if (driftBiome && top.m_60713_(Blocks.f_50125_) && !ledge(heights, i, j, y)) {
                    /* Drift biomes only: snow gets deeper the closer it lies
                       to higher ground; spots above a drop are skipped. */
                    int extra = Math.floorMod(roll >> 8, 2);
                    int layers;
                    // Higher ground next door gives 6 or 7 layers, two away 4 or 5, three away 2
                    // or 3; the count replaces the old one, and with none nearby the snow is left
                    // as it is.
                    if (rise(heights, i, j, y, RING1)) {
                        layers = 6 + extra;
                    } else if (rise(heights, i, j, y, RING2)) {
                        layers = 4 + extra;
                    } else if (rise(heights, i, j, y, RING3)) {
                        layers = 2 + extra;
                    } else {
                        continue;
                    }
                    level.m_7731_(p, top.m_61124_(SnowLayerBlock.f_56581_, layers),
                            2);
                    any = true;
                }
            }
        }
        return any;
    }
}
