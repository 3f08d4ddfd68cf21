/*
 * Carves a round sinkhole down from the ground height at the origin column, then fills its lower
 * part with water and dresses its walls. Radii, depths and two outline phases are drawn first, and
 * twelve ring probes reject unsuitable terrain. A top-down layer loop then carves each slice,
 * recording cleared cells in hollow and water cells in submerged. The later passes depend on those
 * sets, so they must run after carving: stone seals the pool, roots go under solid ceilings, and
 * vines hang down the upper wall.
 */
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A sinkhole: a round pit carved down from the surface, straight-walled at
 * the lip and widening below, with a pool of water at its bottom. The pool
 * is sealed with stone, roots hang from the overhangs and vines run down
 * from the rim.
 */
public class CenotePitFeature extends Feature<NoneFeatureConfiguration> {
    public CenotePitFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Returns one below the OCEAN_FLOOR_WG height of the column.
     */
    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        var level = context.m_159774_();
        var random = context.m_225041_();
        int cx = context.m_159777_().m_123341_(), cz = context.m_159777_().m_123343_();
        int top = ground(level, cx, cz);
        // r0 falls in [3, 6). For example, r0 = 4 and a second draw of 0.5 give r1 = 4 + 2.5 +
        // 1.75 = 8.25.
        double r0 = 3 + random.m_188500_() * 3;
        double r1 = Math.min(12.0, r0 + 2.5 + random.m_188500_() * 3.5);
        // The lip is 2 or 3 layers and the height is 9 to 14, so the floor sits 5 to 10 below
        // waterY.
        int lip = 2 + random.m_188503_(2);
        int height = 9 + random.m_188503_(6);
        int waterY = top - height;
        int floor = waterY - 5 - random.m_188503_(6);
        if (waterY < level.m_5736_() - 4 || floor <= level.m_141937_() + 4) return false;

        // Probes are 30 degrees apart at reach = ceil(r1 + 1.5), which is 10 for r1 = 8.25. The
        // ground there must lie in [waterY + 4, top + 6].
        int reach = (int) Math.ceil(r1 + 1.5);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            int x = cx + (int) Math.round(Math.cos(a) * reach), z = cz + (int) Math.round(Math.sin(a) * reach);
            int h = ground(level, x, z);
            if (h < waterY + 4 || h > top + 6) return false;           // surroundings unsuitable
            if (!level.m_8055_(new BlockPos(x, h + 1, z)).m_60819_().m_76178_()) return false;
        }

        double ph0 = random.m_188500_() * Math.PI * 2, ph1 = random.m_188500_() * Math.PI * 2;
        var air = Blocks.f_50627_.m_49966_();
        var water = Blocks.f_49990_.m_49966_();
        var hollow = new HashSet<BlockPos>();
        var submerged = new HashSet<BlockPos>();
        var p = new BlockPos.MutableBlockPos();
        // Starts at top + 1 so the layer lying on the ground is cleared too.
        for (int y = top + 1; y >= floor; y--) {
            int down = top - y;
            double r;
            if (down <= lip) r = r0;                                  // the wall, vertical
            else if (y > waterY) {                                    // the belly, widening
                // The factor 1.7 makes t reach 1 about 60% of the way from the lip to waterY. With
                // lip 2, height 10 and down 6, t = 0.85 and the smoothstep gives 0.939, so r is
                // almost r1.
                double t = Math.min(1.0, (double) (down - lip) / Math.max(1, height - lip) * 1.7);
                r = r0 + (r1 - r0) * t * t * (3 - 2 * t);
            } else {                                                  // pool bowl
                // t runs from 0 at waterY to 1 at the floor, so r shrinks from r1 to r1 *
                // sqrt(0.2), about 0.45 r1.
                double t = (double) (waterY - y) / Math.max(1, waterY - floor);
                r = r1 * Math.sqrt(Math.max(0.0, 1 - 0.8 * t * t));
            }
            // The 1.5 padding lets the wobble, at most 0.7 + 0.45 = 1.15, push the outline past r.
            int sr = (int) Math.ceil(r + 1.5);
            for (int dx = -sr; dx <= sr; dx++) for (int dz = -sr; dz <= sr; dz++) {
                double a = Math.atan2(dz, dx);
                // ph0 and ph1 are fixed per pit, so every layer shares the same 3- and 5-lobed
                // outline and the walls stay continuous.
                double wobble = 0.7 * Math.sin(3 * a + ph0) + 0.45 * Math.sin(5 * a + ph1);
                if (Math.sqrt(dx * dx + dz * dz) > r + wobble) continue;
                p.m_122178_(cx + dx, y, cz + dz);
                var state = level.m_8055_(p);
                // Blocks.f_50752_ cells are left in place and never recorded.
                if (state.m_60713_(Blocks.f_50752_)) continue;
                var at = p.m_7949_();
                if (y > waterY) {
                    level.m_7731_(at, air, 2);
                    hollow.add(at);
                } else {
                    level.m_7731_(at, water, 2);
                    submerged.add(at);
                }
            }
        }
        var stone = Blocks.f_50069_.m_49966_();
        // UP is left out of the checked directions, so the pool surface opens into the hollow
        // above it.
        for (var at : submerged) for (var d : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST}) {
            var n = at.m_121945_(d);
            if (!submerged.contains(n)) {
                var s = level.m_8055_(n);
                if (s.m_60795_() || s.m_247087_() || !s.m_60819_().m_76178_()) level.m_7731_(n, stone, 2);
            }
        }

        var roots = Blocks.f_152548_.m_49966_();
        // The range skips the cleared layer at top + 1 and the layer just above the water.
        for (var at : hollow) if (at.m_123342_() <= top && at.m_123342_() > waterY + 1) {
            var up = at.m_7494_();
            if (!hollow.contains(up) && level.m_8055_(up).m_60783_(level, up, Direction.DOWN)
                    && random.m_188501_() < 0.22f) level.m_7731_(at, roots, 2);
        }

        // Vines start only in the vertical upper wall band, from the lip depth to one block
        // lower.
        for (var at : hollow) if (at.m_123342_() >= top - lip - 1 && at.m_123342_() <= top)
            for (var d : Direction.Plane.HORIZONTAL) {
                var wall = at.m_121945_(d);
                if (!hollow.contains(wall) && level.m_8055_(wall).m_60783_(level, wall, d.m_122424_())) {
                    // A failed 30% roll ends this cell's search, so each cell rolls at most once.
                    if (random.m_188501_() > 0.30f) break;
                    var vine = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(d), true);
                    // Lengths run from 3 to height + 2. Growth stops early at waterY, at a cell
                    // failing m_60795_, or where the wall fails its face check.
                    int length = 3 + random.m_188503_(Math.max(1, height));
                    var q = at.m_122032_();
                    for (int i = 0; i < length && q.m_123342_() > waterY; i++) {
                        if (!level.m_8055_(q).m_60795_()) break;
                        var w = q.m_121945_(d);
                        if (!level.m_8055_(w).m_60783_(level, w, d.m_122424_())) break;
                        level.m_7731_(q, vine, 2);
                        q.m_122173_(Direction.DOWN);
                    }
                    break;
                }
            }
        // Returns true once the probes pass, whatever the carving changed.
        return true;
    }
}
