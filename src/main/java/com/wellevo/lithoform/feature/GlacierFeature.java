package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LithoformRegion;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Glaciers: lays an ice body over the firm ground of glacial biomes. Its
 * thickness grows with the smoothed ground height relative to a noisy
 * equilibrium line (ELA); above it the ice carries a snow cap, below it packed
 * ice over blue ice, with crevasse bands cut across steep slopes.
 */
public class GlacierFeature extends Feature<NoneFeatureConfiguration> {

    public GlacierFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /** True for materials a glacier may carve away or settle across. */
    static boolean loose(BlockState s) {
        // Air, two tags, several snow and ice blocks, and replaceable fluid-free blocks count as
        // loose; ice blocks are included so a glacier already placed does not raise the ground of
        // a later chunk.
        return s.m_60795_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                || s.m_60713_(Blocks.f_50127_) || s.m_60713_(Blocks.f_152499_) || s.m_60713_(Blocks.f_50126_)
                || s.m_60713_(Blocks.f_50354_) || s.m_60713_(Blocks.f_50568_)
                || (s.m_247087_() && s.m_60819_().m_76178_());
    }

    /** Topmost firm block of a column below its loose cover, stopping at the world floor. */
    static int ground(WorldGenLevel level, BlockPos.MutableBlockPos m, int x, int z) {
        // Starts one below the ocean-floor heightmap, i.e. at the top non-air motion-blocking
        // block.
        int top = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        int floor = level.m_141937_();
        while (top > floor && loose(level.m_8055_(m.m_122178_(x, top, z)))) top--;
        return top;
    }

    private static final int QUARTER_COUNT = 8;

    /** Biomes that carry glaciers. */
    private static boolean glacial(Holder<Biome> b) {
        return b.m_203565_(Biomes.f_186758_) || b.m_203565_(Biomes.f_186757_)
                || b.m_203565_(Biomes.f_186756_) || b.m_203565_(LithoformRegion.CRAG_PEAKS);
    }

    /** Separable box blur with clamped edges. */
    private static double[][] box(double[][] src, int k) {
        // Works only on GRID_SIZE squares; edges reuse the border value instead of shrinking the
        // window.
        double[][] tmp = new double[GRID_SIZE][GRID_SIZE], out = new double[GRID_SIZE][GRID_SIZE];
        for (int x = 0; x < GRID_SIZE; x++) for (int z = 0; z < GRID_SIZE; z++) {
            double sum = 0;
            for (int d = -k; d <= k; d++) sum += src[Mth.m_14045_(x + d, 0, GRID_SIZE - 1)][z];
            tmp[x][z] = sum / (2 * k + 1);
        }
        for (int x = 0; x < GRID_SIZE; x++) for (int z = 0; z < GRID_SIZE; z++) {
            double sum = 0;
            for (int d = -k; d <= k; d++) sum += tmp[x][Mth.m_14045_(z + d, 0, GRID_SIZE - 1)];
            out[x][z] = sum / (2 * k + 1);
        }
        return out;
    }

    private static final int GRID_SIZE = 32;            // per-column smoothing grid
    private static final double ELA = 236.0;            // equilibrium-line altitude (blocks)
    private static final double FIRN = 5.0;             // above this, the ice carries a snow cap

    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        // Offset by -8 so the 32x32 grid centres on this chunk with a 8-block margin on every
        // side, which the blurs and gradients read.
        int x0 = (ctx.m_159777_().m_123341_() & ~15) - 8;
        int z0 = (ctx.m_159777_().m_123343_() & ~15) - 8;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        // Glacial biome occupancy on an 8x8 quarter-chunk grid covering a
        // 32x32 area around this chunk; proceed only if an inner cell is glacial.
        double[][] frac = new double[QUARTER_COUNT][QUARTER_COUNT];
        boolean any = false;
        for (int qi = 0; qi < QUARTER_COUNT; qi++) for (int qj = 0; qj < QUARTER_COUNT; qj++) {
            int sx = x0 + qi * 4 + 2, sz = z0 + qj * 4 + 2;
            int y = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz);
            // Only inner quarter cells (1..6) can trigger placement, so a glacier must reach at
            // least one quarter near this chunk.
            if (glacial(level.m_204166_(m.m_122178_(sx, y, sz)))) { frac[qi][qj] = 1; any |= qi > 0 && qi < 7 && qj > 0 && qj < 7; }
        }
        if (!any) return false;
        // smooth the occupancy mask over 3x3 (fractional coverage at edges)
        double[][] mask = new double[QUARTER_COUNT][QUARTER_COUNT];
        for (int qi = 0; qi < QUARTER_COUNT; qi++) for (int qj = 0; qj < QUARTER_COUNT; qj++) {
            double s = 0;
            for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++)
                s += frac[Mth.m_14045_(qi + di, 0, QUARTER_COUNT - 1)][Mth.m_14045_(qj + dj, 0, QUARTER_COUNT - 1)];
            mask[qi][qj] = s / 9.0;
        }

        // Per-column ground heights, smoothed with two box blur passes.
        double[][] h0 = new double[GRID_SIZE][GRID_SIZE];
        for (int i = 0; i < GRID_SIZE; i++) for (int j = 0; j < GRID_SIZE; j++)
            h0[i][j] = ground(level, m, x0 + i, z0 + j);
        double[][] sm = box(h0, 4);
        sm = box(sm, 3);

        SimplexNoise line = new SimplexNoise(new LegacyRandomSource(seed ^ 0x61AC1EL));
        SimplexNoise flow = new SimplexNoise(new LegacyRandomSource(seed ^ 0xC2E7A5L));
        BlockState snow = Blocks.f_50127_.m_49966_(), packed = Blocks.f_50354_.m_49966_(),
                blue = Blocks.f_50568_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        boolean placed = false;
        for (int lx = 8; lx < 24; lx++) for (int lz = 8; lz < 24; lz++) {
            int x = x0 + lx, z = z0 + lz;
            // Quarter-cell centres sit at fraction 0 of each cell, so the bilinear weight is
            // smooth across cell boundaries.
            double fx = (lx + 0.5) / 4.0 - 0.5, fz = (lz + 0.5) / 4.0 - 0.5;   // quarter coords
            // Clamped to QUARTER_COUNT-2 so the +1 neighbour index stays in range.
            int qi = Mth.m_14045_(Mth.m_14107_(fx), 0, QUARTER_COUNT - 2), qj = Mth.m_14045_(Mth.m_14107_(fz), 0, QUARTER_COUNT - 2);
            double sx = Mth.m_14008_(fx - qi, 0, 1), sz = Mth.m_14008_(fz - qj, 0, 1);
            double w = Mth.m_14012_(sx, sz, mask[qi][qj], mask[qi + 1][qj], mask[qi][qj + 1], mask[qi + 1][qj + 1]);
            if (w <= 0) continue;
            int ft = (int) h0[lx][lz];                         // foot: raw ground
            double h = sm[lx][lz];
            // noise wobbles the equilibrium line; hollows below the smoothed surface add to the elevation term
            double wobble = 18.0 * line.m_75464_(x / 350.0, z / 350.0), alt = h - (ELA + wobble) + 1.2 * (h - ft);
            // Thickness grows 0.18 per block above the line and falls 0.065 below; e.g. alt=-15.4
            // gives field 0.
            double field = 1.0 + (alt >= 0 ? 0.18 * alt : 0.065 * alt);
            field = Mth.m_14008_(field, 0, 7) * w;          // fades with the biome mask
            // Skips thin fields, columns at or below sea level, and ground holding a fluid.
            if (field <= 0.05 || ft <= level.m_5736_() || !level.m_8055_(m.m_122178_(x, ft, z)).m_60819_().m_76178_()) continue;
            // thin ice hugs the ground, thick ice fills toward the smoothed surface
            double blend = Mth.m_14197_(Math.min(1.0, field / 1.5));
            // Blend is smoothstepped in field up to 1.5, so thin ice stays on the ground and thick
            // ice rises toward h+field.
            double surf = ft + blend * (h + field - ft);
            int top = Mth.m_14107_(surf);
            if (top <= ft) continue;
            // crevasses: bands across the slope of the smoothed surface, left open as air
            int gap = 0;
            // lx and lz stay in 8..23, so the +/-1 gradient reads never leave the 32-wide grid.
            double gtX = (sm[lx + 1][lz] - sm[lx - 1][lz]) / 2, gtZ = (sm[lx][lz + 1] - sm[lx][lz - 1]) / 2;
            double gl = Math.sqrt(gtX * gtX + gtZ * gtZ);
            if (alt < 5.0 && gl > 0.45 && top - ft >= 3) {
                // Projecting onto the slope direction makes bands run across the slope; 11% of
                // each 9-block period opens a crevasse up to 5 deep.
                double dist = (x * gtX + z * gtZ) / gl;
                double band = dist / 9.0 + 0.35 * flow.m_75464_(x / 40.0, z / 40.0);
                // At least one ice block always stays below a crevasse.
                if (band - Math.floor(band) < 0.11) gap = Math.min(top - ft - 1, 5);
            }
            for (int y = ft + 1; y <= top; y++) {
                int depth = top - y;
                if (depth < gap) { level.m_7731_(m.m_122178_(x, y, z), air, 2); continue; }
                level.m_7731_(m.m_122178_(x, y, z), alt > FIRN ? (depth <= 1 ? snow : depth <= 3 ? packed : blue)
                        : (depth <= 2 ? packed : blue), 2);
            }
            placed = true;
            // The fractional part of surf becomes 0..7 snow layers, e.g. 0.6 gives 4.
            int layers = Mth.m_14107_((surf - top) * 8);
            if (gap == 0 && alt > FIRN && layers > 0 && level.m_8055_(m.m_122178_(x, top + 1, z)).m_60795_())
                level.m_7731_(m, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, layers), 2);
        }
        return placed;
    }
}
