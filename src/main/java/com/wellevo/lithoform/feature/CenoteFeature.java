package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

// A sinkhole: a dry shaft with a wavy rim opening onto a flooded pool, hung with roots and vines.
public class CenoteFeature extends Feature<NoneFeatureConfiguration> {

    public CenoteFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    // highest land- or sand-topped block in the column — above flood water, the sand floor of a river, or open sea alike
    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        int cx = context.m_159777_().m_123341_();
        int cz = context.m_159777_().m_123343_();
        int top = ground(level, cx, cz);

        double mouth = 3.0 + random.m_188500_() * 3.0; // mouth radius at the surface
        double belly = Math.min(12.0, mouth + 2.5 + random.m_188500_() * 3.5);
        int lip = 2 + random.m_188503_(2);          // a dry shelf before the drop
        int dry = 9 + random.m_188503_(6);          // dry neck
        int water = top - dry;                      // water table
        int bottom = water - 5 - random.m_188503_(6); // pool depth below the table
        if (water < level.m_5736_() - 4 || bottom <= level.m_141937_() + 4) return false;

        // the ring around the widest part must stand on dry ground not far below or above the rim
        int reach = (int) Math.ceil(belly + 1.5);
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6.0;
            int x = cx + (int) Math.round(Math.cos(a) * reach);
            int z = cz + (int) Math.round(Math.sin(a) * reach);
            int h = ground(level, x, z);
            if (h < water + 4 || h > top + 6) return false;
            if (!level.m_8055_(new BlockPos(x, h + 1, z)).m_60819_().m_76178_()) return false;
        }

        // phases of the rim's wobble
        double p1 = random.m_188500_() * Math.PI * 2.0;
        double p2 = random.m_188500_() * Math.PI * 2.0;

        BlockState air = Blocks.f_50627_.m_49966_();
        BlockState fluid = Blocks.f_49990_.m_49966_();
        Set<BlockPos> hollow = new HashSet<>();
        Set<BlockPos> wet = new HashSet<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int y = top + 1; y >= bottom; y--) {
            int depth = top - y;
            double r;
            if (depth <= lip) {
                r = mouth; // the rim shelf, one wide step
            } else if (y > water) {
                // dry neck: a smooth widening from the mouth out to the belly
                double t = Math.min(1.0, (double) (depth - lip) / Math.max(1, dry - lip) * 1.7);
                r = mouth + (belly - mouth) * t * t * (3.0 - 2.0 * t);
            } else {
                // water column: widest at the water table, narrowing toward the floor
                double t = (double) (water - y) / Math.max(1, water - bottom);
                r = belly * Math.sqrt(Math.max(0.0, 1.0 - 0.8 * t * t));
            }
            int span = (int) Math.ceil(r + 1.5);
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    double a = Math.atan2(dz, dx);
                    double wobble = 0.7 * Math.sin(3.0 * a + p1) + 0.45 * Math.sin(5.0 * a + p2);
                    if (Math.sqrt(dx * dx + dz * dz) > r + wobble) continue;
                    p.m_122178_(cx + dx, y, cz + dz);
                    BlockState here = level.m_8055_(p);
                    if (here.m_60713_(Blocks.f_50752_)) continue; // never breach the bedrock floor
                    BlockPos at = p.m_7949_();
                    if (y > water) {
                        level.m_7731_(at, air, 2);
                        hollow.add(at);
                    } else {
                        level.m_7731_(at, fluid, 2);
                        wet.add(at);
                    }
                }
            }
        }

        // seal the pool: air, replaceable or fluid neighbours below and beside the water become stone
        BlockState seal = Blocks.f_50069_.m_49966_();
        for (BlockPos at : wet) {
            for (Direction d : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                BlockPos n = at.m_121945_(d);
                if (wet.contains(n)) continue;
                BlockState s = level.m_8055_(n);
                if (s.m_60795_() || s.m_247087_() || !s.m_60819_().m_76178_()) {
                    level.m_7731_(n, seal, 2);
                }
            }
        }

        // roots hanging from the ceiling, and curtains running the walls — on the neck and shelf faces above the water
        BlockState roots = Blocks.f_152548_.m_49966_();
        for (BlockPos at : hollow) {
            if (at.m_123342_() > top || at.m_123342_() <= water + 1) continue;
            BlockPos up = at.m_7494_();
            if (!hollow.contains(up) && level.m_8055_(up).m_60783_(level, up, Direction.DOWN)) {
                if (random.m_188501_() < 0.22F) level.m_7731_(at, roots, 2);
            }
        }
        for (BlockPos at : hollow) {
            if (at.m_123342_() < top - lip - 1 || at.m_123342_() > top) continue; // rim shelf only
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos wall = at.m_121945_(d);
                if (hollow.contains(wall)) continue;
                if (!level.m_8055_(wall).m_60783_(level, wall, d.m_122424_())) continue;
                if (random.m_188501_() > 0.3F) break;
                BlockState vine = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(d), true);
                int length = 3 + random.m_188503_(Math.max(1, dry));
                BlockPos.MutableBlockPos q = at.m_122032_();
                for (int k = 0; k < length && q.m_123342_() > water; k++) {
                    if (!level.m_8055_(q).m_60795_()) break;
                    BlockPos w = q.m_121945_(d);
                    if (!level.m_8055_(w).m_60783_(level, w, d.m_122424_())) break;
                    level.m_7731_(q, vine, 2);
                    q.m_122173_(Direction.DOWN);
                }
                break;
            }
        }
        return true;
    }
}
