package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Waterside banks. Along the line where water meets land, the top block of the soil (and of the
 * shallow bed under the water) is replaced by a bank material chosen by biome, one or two blocks
 * deep. The band's width and its gaps follow low-frequency noise, so it thickens, thins and breaks
 * off along its length.
 *
 * <p>Ocean biomes and biomes tagged {@code lithoform:own_banks} are left alone; beaches take the
 * material of the nearest non-water biome.
 */
public final class BankFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Biomes in this tag keep their own banks; a beach whose nearest dry biome carries it is
     * skipped too.
     */
    private static final TagKey<Biome> OWN = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("lithoform", "own_banks"));
    private static final TagKey<Biome> MUDDY =
            TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("lithoform", "muddy_banks"));

    /**
     * REACH is both the search radius around a column and the margin sampled past each side of the
     * 16-wide area, so the search never indexes outside the arrays.
     */
    private static final int REACH = 4;
    /**
     * With REACH 4 this is 24: 16 columns plus 4 on each side.
     */
    private static final int SPAN = 16 + 2 * REACH;

    /**
     * Heights are real block levels, so a value no column can reach marks a dry column.
     */
    private static final int DRY = Integer.MIN_VALUE;

    /** System property switch. Defaults on. */
    private static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.banks", "true"));

    public BankFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private static boolean soil(BlockState s) {
        return s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50493_) || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_50599_) || s.m_60713_(Blocks.f_152549_);
    }

    private static boolean bed(BlockState s) {
        return soil(s) || s.m_60713_(Blocks.f_50129_) || s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_220864_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Reading the property once at class load means the switch takes effect only on restart.
        if (!ON) return false;
        WorldGenLevel level = context.m_159774_();
        long seed = level.m_7328_();
        int x0 = context.m_159777_().m_123341_(), z0 = context.m_159777_().m_123343_();

        // One pass over the neighbourhood: solid floor, water surface, and whether any water is
        // near at all - most chunks have none.
        int[] ground = new int[SPAN * SPAN];
        int[] water = new int[SPAN * SPAN];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        boolean wet = false;
        for (int i = 0; i < SPAN; i++) {
            for (int j = 0; j < SPAN; j++) {
                int x = x0 - REACH + i, z = z0 - REACH + j;
                // Inside the origin's own chunk the final heightmaps are read; beyond it, the
                // worldgen heightmaps.
                boolean own = (x >> 4) == (x0 >> 4) && (z >> 4) == (z0 >> 4);
                // Both heightmaps point one above the top block, so one is subtracted to get the
                // top block itself.
                int g = level.m_6924_(own ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                int s = level.m_6924_(own ? Heightmap.Types.WORLD_SURFACE : Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                ground[i * SPAN + j] = g;
                // A column counts as water only when its surface lies above the floor and the
                // block there is water.
                boolean w = s > g && level.m_8055_(at.m_122178_(x, s, z)).m_60713_(Blocks.f_49990_);
                // Water surface height, or DRY where the column has no water on top.
                water[i * SPAN + j] = w ? s : DRY;
                wet |= w;
            }
        }
        // With no water anywhere in the 24 by 24 area there is no water line to follow, so the
        // rest of the work is skipped.
        if (!wet) return false;

        boolean any = false;
        double[] d = new double[1];
        // Only the middle 16 by 16 is written; the outer margin is read as neighbours only.
        for (int i = REACH; i < SPAN - REACH; i++) {
            for (int j = REACH; j < SPAN - REACH; j++) {
                int x = x0 - REACH + i, z = z0 - REACH + j;
                int g = ground[i * SPAN + j];
                boolean isWater = water[i * SPAN + j] != DRY;
                // Nearest column on the other side of the water line, and its level: the water
                // surface for a land column, the floor for a water column.
                int best = Integer.MAX_VALUE, across = 0;
                for (int di = -REACH; di <= REACH; di++) {
                    for (int dj = -REACH; dj <= REACH; dj++) {
                        // di and dj stay within REACH of an index that is at least REACH from each
                        // edge, so k stays within the array.
                        int k = (i + di) * SPAN + j + dj;
                        boolean other = water[k] != DRY;
                        int dist = di * di + dj * dj;
                        // Squared distance is enough to find the nearest column; the strict
                        // comparison keeps the first one found on ties.
                        if (other != isWater && dist < best) {
                            best = dist;
                            across = other ? water[k] : ground[k];
                        }
                    }
                }
                // No column on the other side of the water line lies within REACH, so this column
                // is not on a bank.
                if (best == Integer.MAX_VALUE) continue;

                // The band's width wanders with one noise; a second, differently seeded noise
                // leaves gaps along the bank.
                double width = 1.0 + 3.0 * Noise.smoothstep(-0.4, 0.4, Noise.fbm(seed ^ 0xba4cL, x, z, 14, 2, 0.5));
                // For example, a land column 2 blocks across from water (squared distance 4) joins
                // the band only where the width is at least 2.
                if (Math.sqrt(best) > width) continue;
                // The gap noise runs at a larger scale (30) than the width noise (14), so the
                // breaks are longer than the wobbles in width.
                if (Noise.fbm(seed ^ 0xba4dL, x, z, 30, 2, 0.5) < -0.3) continue;

                // The water level this column is judged against is its own surface for water and
                // the nearest water surface for land.
                int surface = isWater ? water[i * SPAN + j] : across;
                // Water columns only where the bed is shallow; land columns only close to the
                // water's level.
                if (isWater ? surface - g > 2 : (g > surface + 2 || g < surface - 1)) continue;

                // Biome is sampled at the water surface for water columns and just above the top
                // block for land.
                Holder<Biome> biome = level.m_204166_(at.m_122178_(x, isWater ? surface : g + 1, z));
                if (biome.m_203656_(BiomeTags.f_207604_) || biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(OWN)) continue;
                if (biome.m_203656_(BiomeTags.f_207605_)) {
                    // Beaches take the material of the nearest biome that is not water.
                    biome = Edges.nearest(level, context.m_159775_(), x, z, 48, b -> !Edges.water(b), d);
                    // The search can find nothing within 48 blocks; the column is then skipped
                    // rather than given a default.
                    if (biome == null || biome.m_203656_(OWN)) continue;
                }
                Block material = material(biome, seed, x, z);
                if (material == null) continue;

                // at still points at (x, g, z) after this call, so the set below writes the top
                // block.
                BlockState top = level.m_8055_(at.m_122178_(x, g, z));
                if (!(isWater ? bed(top) : soil(top))) continue;
                level.m_7731_(at, material.m_49966_(), 2);
                // Moves at down one block and repeats the material only where that block is soil,
                // giving a band one or two blocks deep.
                if (soil(level.m_8055_(at.m_122184_(0, -1, 0)))) level.m_7731_(at, material.m_49966_(), 2);
                any = true;
            }
        }
        return any;
    }

    /** The bank material for the biome, or null to leave the column as it is. */
    private static Block material(Holder<Biome> biome, long seed, int x, int z) {
        // The checks run in order: muddy tag, then cold, then high downfall, then noise; the first
        // match decides.
        if (biome.m_203656_(MUDDY)) return Blocks.f_220864_;
        if (Edges.cold(biome)) return Blocks.f_49994_;
        if (biome.m_203334_().m_47554_() >= 0.95f) return Blocks.f_49992_;
        // Elsewhere only in noise-chosen patches.
        return Noise.fbm(seed ^ 0xba4eL, x, z, 10, 2, 0.5) > 0.3 ? Blocks.f_49994_ : null;
    }
}
