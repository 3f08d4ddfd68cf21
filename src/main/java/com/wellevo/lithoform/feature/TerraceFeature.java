package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LithoformRegion;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SmallDripleafBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Shapes the surface inside the rice terraces biome into paddies. Each paddy stands on a multiple
 * of three, drop-offs to lower neighbours get a cobblestone wall, and the beds are filled with mud,
 * water and dripleaf, crossed by grass strips.
 */
public class TerraceFeature extends Feature<NoneFeatureConfiguration> {

  private static final int STEP = 3;

  private static final Direction[] SIDES = {
      Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
  };

  public TerraceFeature(Codec<NoneFeatureConfiguration> codec) {
    super(codec);
  }

  /**
   * Walks down from the world-surface heightmap past air, tagged blocks and dry replaceable
   * blocks. If it reaches the world floor, that height is returned.
   */
  private static int surface(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
    int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
    int floor = level.m_141937_();
    for (; y > floor; y--) {
      BlockState s = level.m_8055_(p.m_122178_(x, y, z));
      boolean loose = s.m_60795_() || s.m_204336_(BlockTags.f_13035_)
          || s.m_204336_(BlockTags.f_13106_)
          || (s.m_247087_() && s.m_60819_().m_76178_()); //air, tagged and replaceable dry blocks are skipped
      if (!loose) return y;
    }
    return y;
  }

  /** Rounds a height down to a multiple of STEP. */
  private static int step(int y) {
    return Math.floorDiv(y, STEP) * STEP;
  }

  private static boolean inside(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int y, int z) {
    return level.m_204166_(p.m_122178_(x, y, z)).m_203565_(LithoformRegion.RICE_TERRACES);
  }

  /** Terraced height of a column, or its raw surface outside the biome or at sea level and below. */
  private static int levelAt(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
    int h = surface(level, p, x, z);
    // Neighbours outside the biome or at sea level keep their raw height, so walls are still built
    // down to them.
    return inside(level, p, x, h, z) && h > level.m_5736_() ? step(h) : h;
  }

  @Override
  public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
    WorldGenLevel level = context.m_159774_();
    long seed = level.m_7328_();
    SimplexNoise crop = new SimplexNoise(new LegacyRandomSource(seed ^ 0x7E44ACEL));
    // This chunk is shaped with no padding; neighbour heights are read live across the chunk edge.
    int x0 = context.m_159777_().m_123341_() & ~15;
    int z0 = context.m_159777_().m_123343_() & ~15;

    BlockState grass = Blocks.f_50440_.m_49966_();
    BlockState mud = Blocks.f_220864_.m_49966_();
    BlockState water = Blocks.f_49990_.m_49966_();
    BlockState air = Blocks.f_50016_.m_49966_();
    BlockState cobble = Blocks.f_50652_.m_49966_();
    BlockState mossy = Blocks.f_50079_.m_49966_();

    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    boolean any = false;
    for (int dx = 0; dx < 16; dx++) {
      for (int dz = 0; dz < 16; dz++) {
        int x = x0 + dx, z = z0 + dz;
        int h = surface(level, p, x, z);
        // Columns at or below sea level, or outside the biome, are left unchanged.
        if (h <= level.m_5736_() || !inside(level, p, x, h, z)) continue;
        BlockState top = level.m_8055_(p.m_122178_(x, h, z));
        if (!top.m_60819_().m_76178_()) continue; //nothing to shape where the surface holds fluid
        any = true;

        // Rounds down to a multiple of 3; for example, h = 70 gives 69, removing blocks 70 down to
        // 70.
        int l = step(h);
        int lowest = l;
        for (Direction d : SIDES) {
          lowest = Math.min(lowest, levelAt(level, p, x + d.m_122429_(), z + d.m_122431_()));
        }
        //clear a replaceable, fluid-free block standing on the surface
        BlockState loose = level.m_8055_(p.m_122178_(x, h + 1, z));
        if (!loose.m_60795_() && loose.m_247087_() && loose.m_60819_().m_76178_()) {
          level.m_7731_(p, air, 2);
        }
        for (int y = h; y > l; y--) {
          level.m_7731_(p.m_122178_(x, y, z), air, 2);
        }

        // A per-column hash from two large odd multipliers and the seed; its bits pick wall
        // blocks, planting and facing.
        long hash = x * 2685821657736338717L ^ z * -0x61C8864680B583EBL ^ seed;
        if (lowest < l) { //a drop-off is walled down to the lowest neighbour
          level.m_7731_(p.m_122178_(x, l, z), grass, 2);
          for (int y = l - 1; y > lowest; y--) {
            // The two bits at offset y & 31 make about a quarter of the wall blocks mossy.
            level.m_7731_(p.m_122178_(x, y, z), ((hash >>> (y & 31)) & 3) == 0 ? mossy : cobble, 2);
          }
        } else if (Lattice.gap(seed ^ 0x3A11EL, x, z, 13.0) < 1.0) {
          //grass strips along the lattice between paddies
          level.m_7731_(p.m_122178_(x, l, z), grass, 2);
        } else {
          // Mud goes one below the terrace level, so the water or dripleaf at l sits in the bed.
          level.m_7731_(p.m_122178_(x, l - 1, z), mud, 2);
          double planted = crop.m_75464_(x / 36.0, z / 36.0);
          // Seven of the eight values of those bits plant; the other value leaves open water.
          if (planted > -0.3 && ((hash >>> 40) & 7) != 0) {
            Direction facing = Direction.m_122407_((int) ((hash >>> 20) & 3));
            level.m_7731_(p.m_122178_(x, l, z), Blocks.f_152547_.m_49966_()
                .m_61124_(SmallDripleafBlock.f_52858_, DoubleBlockHalf.LOWER)
                .m_61124_(BlockStateProperties.f_61362_, true)
                .m_61124_(SmallDripleafBlock.f_154577_, facing), 2);
            // The upper half must match the lower half's facing, and it is not waterlogged because
            // it stands above the water.
            level.m_7731_(p.m_122178_(x, l + 1, z), Blocks.f_152547_.m_49966_()
                .m_61124_(SmallDripleafBlock.f_52858_, DoubleBlockHalf.UPPER)
                .m_61124_(BlockStateProperties.f_61362_, false)
                .m_61124_(SmallDripleafBlock.f_154577_, facing), 2);
          } else {
            level.m_7731_(p.m_122178_(x, l, z), water, 2);
          }
        }
      }
    }
    return any;
  }
}
