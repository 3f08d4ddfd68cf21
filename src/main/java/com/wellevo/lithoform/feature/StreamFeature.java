/*
 * Carves shallow watercourses through a single biome. Noise marks which columns lie on a course. A
 * 26-by-26 grid of heights around the chunk then gives each course column a flat, even water
 * level. Each column of the central 16-by-16 becomes water, a sill step, a rock bank or an
 * occasional rock shelf. The noise is rebuilt from the world seed xor-ed with the salt on every
 * call, so neighbouring chunks sample the same field and the courses continue across chunk
 * borders.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Each instance is tied to one biome key, a salt, a style and a course spacing, so instances with
 * different salts sample different noise.
 */
public class StreamFeature extends Feature<NoneFeatureConfiguration> {

  /**
   * Selects the palettes in rock and water; CRISTALES takes the final fallback branch in both.
   */
  public enum Style { CRISTALES, GLACIAL, LIMESTONE, BROOK }

  private static final int R = 2;
  /**
   * PAD is just wide enough: kind is computed for indices 3 to 22, and placement over 5 to 20
   * reads up to R=2 away, so it reads 3 to 22.
   */
  private static final int PAD = 5;
  private static final int SIDE = 16 + PAD * 2;
  /**
   * Codes held in the kind array; NONE is 0, so unclassified columns default to it.
   */
  private static final int NONE = 0;
  private static final int WATER = 1;
  private static final int SILL = 2;
  private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

  private final ResourceKey<Biome> biome;
  private final long salt;
  private final Style style;
  private final double spacing;

  public StreamFeature(Codec<NoneFeatureConfiguration> codec, ResourceKey<Biome> biome,
      long salt, Style style, double spacing) {
    super(codec);
    this.biome = biome;
    this.salt = salt;
    this.style = style;
    this.spacing = spacing;
  }

  /**
   * Three generators from one seed; the warp and shape seeds are xor-ed with fixed constants so
   * they differ from the course generator.
   */
  private static final class Noise {
    final SimplexNoise course;
    final SimplexNoise warp;
    final SimplexNoise shape;

    Noise(long seed) {
      course = new SimplexNoise(new LegacyRandomSource(seed));
      warp = new SimplexNoise(new LegacyRandomSource(seed ^ 0x51A7L));
      shape = new SimplexNoise(new LegacyRandomSource(seed ^ 0x2C0FFEEL));
    }
  }

  /**
   * A domain-warped noise field whose zero set is the course. The warp keeps the waterway from
   * running straight.
   */
  private double field(Noise n, double x, double z, double scale, double off) {
    // The two warp components use different sample offsets so x and z are displaced independently,
    // each scaled by 26.
    double wx = 26.0 * n.warp.m_75464_(x / 83.0 + off, z / 83.0);
    double wz = 26.0 * n.warp.m_75464_(x / 83.0 - 40.0, z / 83.0 + off);
    // The off argument shifts the sample, so the brook set (off 17) follows a different course
    // from the main one (off 0).
    return n.course.m_75464_((x + wx) / scale + off, (z + wz) / scale);
  }

  /**
   * Approximate distance to the zero set, measured with the local gradient rather than block
   * sampling.
   */
  private double distance(Noise n, double x, double z, double scale, double off) {
    double c = field(n, x, z, scale, off);
    // Central differences over two blocks, halved below to give the slope per block.
    double gx = field(n, x + 1.0, z, scale, off) - field(n, x - 1.0, z, scale, off);
    double gz = field(n, x, z + 1.0, scale, off) - field(n, x, z - 1.0, scale, off);
    double g = Math.sqrt(gx * gx + gz * gz) * 0.5;
    // This is a first-order estimate: for example, c=0.1 with g=0.05 gives 2 blocks. The 1e-5
    // floor avoids dividing by zero where the field is flat.
    return Math.abs(c) / Math.max(g, 1e-5);
  }

  /**
   * A column is channel if it lies within a noise-varied half-width of the main course, or else of
   * the brook course.
   */
  private boolean channel(Noise n, int x, int z) {
    // Large-scale gate: where it is at or below -0.5 only brooks can occur.
    double gate = n.shape.m_75464_(x / 260.0 + 300.0, z / 260.0);
    if (gate > -0.5) {
      // The half-width is 1.7 plus 0 to 2, plus a bulge where the third sample exceeds 0.4. For
      // example, a middle sample of 0 with no bulge gives 2.7 blocks.
      double half = 1.7 + 2.0 * (0.5 + 0.5 * n.shape.m_75464_(x / 47.0, z / 47.0))
          + 4.0 * Math.max(0.0, n.shape.m_75464_(x / 17.0 + 100.0, z / 17.0) - 0.4);
      if (distance(n, x, z, spacing, 0.0) < half) return true;
    }
    // A second, narrower set of brooks at a tighter spacing.
    if (n.shape.m_75464_(x / 190.0 - 200.0, z / 190.0 + 70.0) > 0.15) {
      // The brook half-width ranges from 1.0 to 2.0.
      double half = 1.0 + 1.0 * (0.5 + 0.5 * n.shape.m_75464_(x / 29.0 - 50.0, z / 29.0));
      return distance(n, x, z, spacing * 0.55, 17.0) < half;
    }
    return false;
  }

  /** Key of the 4x4 block cell the biome check is cached for. */
  private static long cell(int x, int z) {
    // The arithmetic shift floors negatives, so x from -4 to -1 gives -1. Masking z stops its sign
    // extension from flipping the x half of the key.
    return ((long) (x >> 2) << 32) ^ ((z >> 2) & 0xFFFFFFFFL);
  }

  @Override
  public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
    WorldGenLevel level = context.m_159774_();
    ChunkGenerator generator = context.m_159775_();
    // The chunk origin minus PAD: block x 37 gives 32-5=27.
    int x0 = (context.m_159777_().m_123341_() & ~15) - PAD;
    int z0 = (context.m_159777_().m_123343_() & ~15) - PAD;
    Noise n = new Noise(level.m_7328_() ^ salt);
    int sea = level.m_5736_();

    int[] top = new int[SIDE * SIDE];
    boolean[] wet = new boolean[SIDE * SIDE];
    boolean[] chan = new boolean[SIDE * SIDE];
    HashMap<Long, Boolean> inside = new HashMap<>();
    boolean any = false;

    for (int i = 0; i < SIDE; i++) {
      for (int j = 0; j < SIDE; j++) {
        int x = x0 + i, z = z0 + j, k = i * SIDE + j;
        // top is the highest motion-blocking block. A column counts as wet when something non-air
        // that does not block motion, such as water, stands above it.
        int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        top[k] = floor - 1;
        wet[k] = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) > floor;
        // The outer ring is never marked as channel, and the biome lookup runs only for channel
        // columns.
        if (i < 1 || j < 1 || i >= SIDE - 1 || j >= SIDE - 1 || !channel(n, x, z)) continue;
        int y = top[k];
        // Cached per 4x4 cell: the first channel column in a cell decides for the whole cell, at
        // its own height.
        chan[k] = inside.computeIfAbsent(cell(x, z), c -> Sites.biome(level, generator, x, y, z).m_203565_(biome));
        any |= chan[k];
      }
    }
    // Without a channel column nothing is placed and the feature reports failure.
    if (!any) return false;

    int[] surface = new int[SIDE * SIDE];
    boolean[] valid = new boolean[SIDE * SIDE];
    // Kept R in from each edge so the 5x5 window stays inside the grid.
    for (int i = R; i < SIDE - R; i++) {
      for (int j = R; j < SIDE - R; j++) {
        int k = i * SIDE + j;
        if (!chan[k]) continue;
        int low = Integer.MAX_VALUE;
        boolean damp = false;
        for (int a = -R; a <= R; a++) {
          for (int b = -R; b <= R; b++) {
            int q = (i + a) * SIDE + (j + b);
            low = Math.min(low, top[q]);
            damp |= wet[q];
          }
        }
        // The water level sits below the lowest ground nearby, snapped to even heights.
        surface[k] = 2 * Math.floorDiv(low - 1, 2);
        // A column is rejected if any wet column lies in its window, if the water would be within
        // one block of sea level, or if its own ground is more than four blocks above the water.
        valid[k] = !damp && surface[k] > sea + 1 && top[k] - surface[k] <= 4;
      }
    }

    int[] kind = new int[SIDE * SIDE];
    // One further in so the neighbour reads below stay within the area where valid was computed.
    for (int i = R + 1; i < SIDE - R - 1; i++) {
      for (int j = R + 1; j < SIDE - R - 1; j++) {
        int k = i * SIDE + j;
        if (!valid[k]) continue;
        kind[k] = WATER;
        for (int[] s : SIDES) {
          int q = (i + s[0]) * SIDE + (j + s[1]);
          // The higher side of each drop becomes the step: a 68 column beside a valid 66 column is
          // SILL.
          if (valid[q] && surface[q] < surface[k]) {
            kind[k] = SILL;
            break;
          }
        }
      }
    }

    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    // Only the chunk's own columns are written; the pad columns serve only as inputs.
    for (int i = PAD; i < SIDE - PAD; i++) {
      for (int j = PAD; j < SIDE - PAD; j++) {
        int k = i * SIDE + j;
        int x = x0 + i, z = z0 + j;
        // A per-column hash makes block choices repeatable for a given seed, salt and position.
        long h = Sites.hash(level.m_7328_() ^ salt, x, z);
        if (kind[k] == WATER) {
          water(level, n, p, x, z, top[k], surface[k], h);
        } else if (kind[k] == SILL) {
          sill(level, p, x, z, top[k], surface[k], h);
        } else {
          // Beside the course: a rock bank from the neighbouring water level up to the ground.
          int waterLevel = Integer.MIN_VALUE;
          for (int[] s : SIDES) {
            int q = (i + s[0]) * SIDE + (j + s[1]);
            // A sill neighbour counts too; the bank rises from the highest neighbouring water
            // level.
            if (kind[q] != NONE) waterLevel = Math.max(waterLevel, surface[q]);
          }
          if (waterLevel != Integer.MIN_VALUE) {
            bank(level, p, x, z, top[k], waterLevel, h);
          } else {
            // Near but not beside the course: an occasional rock shelf on low ground.
            int low = Integer.MAX_VALUE;
            for (int a = -R; a <= R; a++) {
              for (int b = -R; b <= R; b++) {
                int q = (i + a) * SIDE + (j + b);
                if (kind[q] != NONE) low = Math.min(low, surface[q]);
              }
            }
            // A shelf needs a course column within R whose water is at most R below this ground,
            // plus a noise threshold.
            if (low != Integer.MAX_VALUE && top[k] - low <= R
                && n.shape.m_75464_(x / 9.0 + 7.0, z / 9.0 - 3.0) > -0.25) {
              shelf(level, p, x, z, top[k], h);
            }
          }
        }
      }
    }
    return true;
  }

  /** Solid and free of fluid, so it can hold water back. */
  private static boolean firm(BlockState s) {
    return s.m_280296_() && s.m_60819_().m_76178_();
  }

  /**
   * Three-way pick by thresholds: in the fallback style u=0.7 falls in the second band.
   */
  private BlockState rock(long h) {
    double u = Sites.unit(h, 40);
    if (style == Style.GLACIAL) {
      return u < 0.55 ? Blocks.f_49994_.m_49966_() : u < 0.85 ? Blocks.f_50334_.m_49966_() : Blocks.f_152496_.m_49966_();
    }
    if (style == Style.LIMESTONE) {
      return u < 0.55 ? Blocks.f_152497_.m_49966_() : u < 0.85 ? Blocks.f_50228_.m_49966_() : Blocks.f_50471_.m_49966_();
    }
    if (style == Style.BROOK) {
      return u < 0.5 ? Blocks.f_50079_.m_49966_() : u < 0.8 ? Blocks.f_50652_.m_49966_() : Blocks.f_50334_.m_49966_();
    }
    return u < 0.62 ? Blocks.f_152597_.m_49966_() : u < 0.86 ? Blocks.f_50299_.m_49966_() : Blocks.f_152496_.m_49966_();
  }

  /**
   * Fills from..to inclusive, replacing only non-firm blocks, with a height-mixed hash so the rock
   * varies by layer.
   */
  private void seal(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int from, int to, long h) {
    for (int y = from; y <= to; y++) {
      if (!firm(level.m_8055_(p.m_122178_(x, y, z)))) level.m_7731_(p, rock(Sites.mix(h + y)), 2);
    }
  }

  /** A step where the course drops: rock at this column's water level, sealed beneath. */
  private void sill(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top, int surface, long h) {
    // Clears from the ground plus one down to just above the water level, so the step top is level
    // with this column's water.
    for (int y = top + 1; y > surface; y--) level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
    level.m_7731_(p.m_122178_(x, surface, z), rock(h), 2);
    seal(level, p, x, z, surface - 4, surface - 1, h);
  }

  private void bank(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top, int waterLevel, long h) {
    // For example, with top 72 and water level 68 this seals 64 to 69, fills rock up to 71 and
    // caps 72, since 4 is at least 3. Lower banks are capped only by chance.
    seal(level, p, x, z, waterLevel - 4, Math.min(top, waterLevel + 1), h);
    for (int y = waterLevel + 1; y < top; y++) level.m_7731_(p.m_122178_(x, y, z), rock(Sites.mix(h + y)), 2);
    if (top - waterLevel >= 3 || Sites.unit(h, 8) < (style == Style.CRISTALES ? 0.6 : 0.45)) {
      level.m_7731_(p.m_122178_(x, top, z), rock(Sites.mix(h ^ 3)), 2);
    }
  }

  /** Turns a matching surface block into rock and clears the block above it. */
  private void shelf(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int top, long h) {
    BlockState s = level.m_8055_(p.m_122178_(x, top, z));
    if (s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_50493_)
        || s.m_60713_(Blocks.f_50546_) || s.m_60713_(Blocks.f_50599_)) {
      // p still points at top here; the air written below goes to top+1, because p is moved first.
      level.m_7731_(p, rock(Sites.mix(h ^ 9)), 2);
      if (!level.m_8055_(p.m_122178_(x, top + 1, z)).m_60795_()) {
        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
      }
    }
  }

  private void water(WorldGenLevel level, Noise n, BlockPos.MutableBlockPos p, int x, int z, int top, int surface, long h) {
    // Water depth varies from one to three blocks.
    double hole = n.shape.m_75464_(x / 6.5 + 31.0, z / 6.5 - 12.0);
    // hole up to 0.35 gives 1, up to 0.72 gives 2, above that 3. With surface 68 and depth 2,
    // water fills 68 and 67 and the bed is 66.
    int depth = 1 + (hole > 0.35 ? 1 : 0) + (hole > 0.72 ? 1 : 0);
    int bed = surface - depth;
    for (int y = top + 1; y > surface; y--) level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
    for (int y = surface; y > bed; y--) level.m_7731_(p.m_122178_(x, y, z), Blocks.f_49990_.m_49966_(), 2);
    // Seals the two blocks under the bed.
    seal(level, p, x, z, bed - 2, bed - 1, h);
    // Fill open air beside the water with rock so it cannot spill.
    for (int[] s : SIDES) {
      int nx = x + s[0], nz = z + s[1];
      for (int y = bed; y <= surface; y++) {
        BlockState there = level.m_8055_(p.m_122178_(nx, y, nz));
        // Only air is filled, so water or solid blocks beside the course stay.
        if (there.m_60795_()) level.m_7731_(p, rock(Sites.mix(h + y * 7L)), 2);
      }
    }
    // Bed and plants depend on the style and, for the default style, on a noise zone.
    double zone = n.shape.m_75464_(x / 21.0 - 70.0, z / 21.0 + 18.0) + 0.35 * n.shape.m_75464_(x / 7.0, z / 7.0 + 55.0);
    double u = Sites.unit(h, 0);
    double v = Sites.unit(h, 16);
    BlockState floor, plant = null;
    if (style == Style.GLACIAL) {
      floor = depth >= 3 ? Blocks.f_49992_.m_49966_()
          : u < 0.5 ? Blocks.f_49994_.m_49966_() : u < 0.75 ? Blocks.f_50129_.m_49966_() : Blocks.f_50334_.m_49966_();
      if (v < 0.08) plant = Blocks.f_50037_.m_49966_();
    } else if (style == Style.LIMESTONE) {
      floor = depth >= 3 ? Blocks.f_49992_.m_49966_()
          : u < 0.45 ? Blocks.f_152497_.m_49966_() : u < 0.75 ? Blocks.f_49992_.m_49966_() : Blocks.f_50228_.m_49966_();
      if (v < 0.10) plant = Blocks.f_50037_.m_49966_();
    } else if (style == Style.BROOK) {
      floor = depth >= 3 ? Blocks.f_50129_.m_49966_()
          : u < 0.45 ? Blocks.f_49994_.m_49966_() : u < 0.75 ? Blocks.f_50079_.m_49966_() : Blocks.f_49992_.m_49966_();
      if (v < 0.16) plant = Blocks.f_50037_.m_49966_();
    } else if (depth >= 3) {
      floor = u < 0.6 ? Blocks.f_49992_.m_49966_() : Blocks.f_49994_.m_49966_();
    } else if (zone > 0.02) {
      floor = u < 0.28 ? Blocks.f_50587_.m_49966_() : u < 0.36 ? Blocks.f_50585_.m_49966_() : rock(h);
      plant = v < 0.52 ? Blocks.f_50597_.m_49966_() : v < 0.74 ? Blocks.f_50555_.m_49966_() : v < 0.84 ? Blocks.f_50553_.m_49966_() : null;
    } else if (zone < -0.42) {
      floor = u < 0.38 ? Blocks.f_152544_.m_49966_() : u < 0.62 ? Blocks.f_49992_.m_49966_() : u < 0.72 ? Blocks.f_50588_.m_49966_() : rock(h);
      plant = v < 0.24 ? Blocks.f_50598_.m_49966_() : v < 0.52 ? Blocks.f_50037_.m_49966_() : v < 0.6 ? Blocks.f_50556_.m_49966_() : null;
    } else {
      floor = u < 0.08 ? Blocks.f_49992_.m_49966_() : rock(h);
      plant = v < 0.12 ? Blocks.f_50597_.m_49966_() : v < 0.2 ? Blocks.f_50037_.m_49966_() : v < 0.24 ? Blocks.f_50595_.m_49966_() : null;
    }
    level.m_7731_(p.m_122178_(x, bed, z), floor, 2);
    // bed+1 is never above the surface, since depth is at least 1, so the plant replaces the
    // lowest water block.
    if (plant != null) level.m_7731_(p.m_122178_(x, bed + 1, z), plant, 2);
  }
}
