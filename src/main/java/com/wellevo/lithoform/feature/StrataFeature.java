package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LithoformRegion;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

// Repaints stone near the surface in tilted, folded bands of different rock.
public class StrataFeature extends Feature<NoneFeatureConfiguration> {

    private static final int PERIOD = 1024; // blocks of height before the layer sequence repeats
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private static volatile Column column; // layer sequence cached for the last seed seen

    private record Column(long seed, BlockState[] rock, int[] band) {}

    public StrataFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    // true for the non-solid, non-earth column blocks the feature should ignore when finding the ground
    static boolean loose(BlockState s) {
        return s.m_60795_()
                || s.m_204336_(BlockTags.f_13035_)
                || s.m_204336_(BlockTags.f_13106_)
                || s.m_60713_(Blocks.f_50127_)
                || s.m_60713_(Blocks.f_152499_)
                || s.m_60713_(Blocks.f_50126_)
                || s.m_60713_(Blocks.f_50354_)
                || s.m_60713_(Blocks.f_50568_)
                || (s.m_247087_() && s.m_60819_().m_76178_());
    }

    // the column's real ground block, skipping the loose blocks above it
    static int ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        int floor = level.m_141937_();
        while (y > floor && loose(level.m_8055_(p.m_122178_(x, y, z)))) y--;
        return y;
    }

    private static Column column(long seed) {
        Column c = column;
        if (c != null && c.seed == seed) return c;
        BlockState[] kinds = {
                Blocks.f_50069_.m_49966_(),
                Blocks.f_50334_.m_49966_(),
                Blocks.f_152496_.m_49966_(),
                Blocks.f_152497_.m_49966_(),
                Blocks.f_152550_.m_49966_(),
        };
        int[] weight = {30, 22, 14, 17, 17};
        int[] thin = {3, 2, 2, 1, 1};
        int[] thick = {9, 6, 5, 3, 4};
        RandomSource r = new LegacyRandomSource(seed ^ 0x57a7a1L);
        BlockState[] rock = new BlockState[PERIOD];
        int[] band = new int[PERIOD];
        int total = 0;
        for (int w : weight) total += w;
        int at = 0;
        int k = 0;
        int last = -1;
        while (at < PERIOD) {
            int pick;
            do {
                int roll = r.m_188503_(total);
                pick = 0;
                while (roll >= weight[pick]) roll -= weight[pick++];
            } while (pick == last); // no two adjacent bands the same rock, so every edge is a real stratum change
            last = pick;
            int t = Mth.m_216271_(r, thin[pick], thick[pick]);
            for (int i = 0; i < t && at < PERIOD; i++, at++) {
                rock[at] = kinds[pick];
                band[at] = k;
            }
            k++;
        }
        c = new Column(seed, rock, band);
        column = c;
        return c;
    }

    private static boolean layered(Holder<Biome> biome) {
        return biome.m_203565_(LithoformRegion.CRAG_PEAKS)
                || biome.m_203543_().map(key -> !key.m_135782_().m_135827_().equals("lithoform")).orElse(false);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        long seed = level.m_7328_();
        Column strata = column(seed);
        SimplexNoise dip = new SimplexNoise(new LegacyRandomSource(seed ^ 0xd1bL));   // climbs the layer index: the strata tilt
        SimplexNoise fold = new SimplexNoise(new LegacyRandomSource(seed ^ 0xf01dL));  // bends the layers over mid-range distances
        SimplexNoise crinkle = new SimplexNoise(new LegacyRandomSource(seed ^ 0xc21cL)); // chatters each face: the surface texture
        SimplexNoise lens = new SimplexNoise(new LegacyRandomSource(seed ^ 0x1e45L));  // big inliers of the base rock within a band

        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState cobble = Blocks.f_50652_.m_49966_();
        BlockState cobbledDeepslate = Blocks.f_152551_.m_49966_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        // grounds for the chunk plus a one-block border, so each column can compare against all four neighbours
        int[][] top = new int[18][18];
        for (int i = 0; i < 18; i++) {
            for (int j = 0; j < 18; j++) {
                top[i][j] = ground(level, p, x0 + i - 1, z0 + j - 1);
            }
        }

        boolean any = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                int g = top[dx + 1][dz + 1];
                if (!layered(level.m_204166_(p.m_122178_(x, g, z)))) continue;
                // reach at least two blocks down, and down to just above the lowest neighbour so exposed side faces are painted too
                int bottom = g - 2;
                for (int[] s : SIDES) bottom = Math.min(bottom, top[dx + 1 + s[0]][dz + 1 + s[1]] + 1);
                double shift = 42.0 * dip.m_75464_(x / 280.0, z / 280.0)
                        + 11.0 * fold.m_75464_(x / 75.0, z / 75.0)
                        + 1.6 * crinkle.m_75464_(x / 15.0, z / 15.0);
                long hash = x * 2685821657736338717L ^ z * -7046029254386353131L ^ seed;
                for (int y = g; y >= bottom; y--) {
                    if (!level.m_8055_(p.m_122178_(x, y, z)).m_60713_(Blocks.f_50069_)) continue;
                    int i = Math.floorMod(Mth.m_14107_(y + shift), PERIOD);
                    BlockState rock = strata.rock[i];
                    int k = strata.band[i];
                    if (rock != stone) {
                        // lens-shaped pockets of plain stone break up each band
                        double in = lens.m_75464_(x / 90.0 + k * 7.31, z / 90.0 - k * 3.17);
                        if (in < -0.45) rock = stone;
                    }
                    // scattered cobble knots and deepslate scree break the otherwise too-tidy stone faces
                    long roll = (hash ^ y * 7146057691288625177L) * -2960836687051489901L;
                    if (roll >>> 57 < 3) {
                        if (rock == stone) rock = cobble;
                        else if (rock.m_60713_(Blocks.f_152550_)) rock = cobbledDeepslate;
                    }
                    if (rock != stone) {
                        level.m_7731_(p, rock, 2);
                        any = true;
                    }
                }
            }
        }
        return any;
    }
}
