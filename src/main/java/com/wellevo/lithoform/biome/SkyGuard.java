package com.wellevo.lithoform.biome;

import com.wellevo.lithoform.compat.LandProvinces;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Post-processes the biomes of a generated chunk.
 *
 * <p>Underground biomes reaching up to the surface are replaced by the first non-underground biome above them,
 * dry high columns of selected vanilla biomes take their land province from {@link LandProvinces}, and
 * water-covered columns take the flood biome matching the water above them.</p>
 */
public final class SkyGuard {

   private SkyGuard() {}

   public static final TagKey<Biome> UNDERGROUND = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("lithoform", "underground"));

   /** Blocks below the lowest floor of a column where replacement starts. */
   public static final int SOIL = 3;

   /** Minimum floor height for a dry column to take a land province. */
   public static final int DRY_RIVER_ABOVE = 66;

   public static final int SEA = 63;

   private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("lithoform.skyGuard", "true"));

   /**
    * Does nothing unless enabled; the system property lithoform.skyGuard defaults to true, and
    * only the exact text "true" (ignoring case) keeps it on.
    */
   public static void apply(ChunkAccess chunk, RandomState random) {
      if (!ENABLED) return;

      Climate.Sampler sampler = random.m_224579_();
      ChunkPos pos = chunk.m_7697_();
      // Coordinates here are in quarts (4 blocks); a chunk holds 4x4 quart columns, so the
      // per-column arrays below have 16 slots, indexed qz * 4 + qx.
      int ox = QuartPos.m_175400_(pos.m_45604_()), oz = QuartPos.m_175400_(pos.m_45605_());
      int lo = QuartPos.m_175400_(chunk.m_141937_());
      int hi = lo + QuartPos.m_175400_(chunk.m_141928_());

      int[] start = new int[16], finish = new int[16];
      Holder<Biome>[] surface = surfaces();
      Holder<Biome>[] land = surfaces();
      int[] landBottom = new int[16];
      Holder<Biome>[] river = surfaces();
      int[] floodFrom = new int[16];

      // Section range to rewrite; it stays empty (low > high) when no column needs a change, and
      // then the chunk is left untouched.
      int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;

      for (int qz = 0; qz < 4; qz++) {
         for (int qx = 0; qx < 4; qx++) {
            int cell = qz * 4 + qx;
            int seafloor = Integer.MAX_VALUE;
            boolean dry = true, flooded = true;

            for (int dz = 0; dz < 4; dz++) {
               for (int dx = 0; dx < 4; dx++) {
                  int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, qx * 4 + dx, qz * 4 + dz);
                  seafloor = Math.min(seafloor, floor);

                  int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, qx * 4 + dx, qz * 4 + dz);
                  // A column is dry only if none of its 16 block columns has anything above the
                  // ocean floor, and flooded only if every one has water topping out at exactly
                  // 62.
                  dry &= top == floor;
                  flooded &= top == 62 && floor < top;
               }
            }

            // Replacement starts SOIL blocks below the lowest floor, clamped to the chunk bottom;
            // e.g. a seafloor of 70 gives quart (70 - 3) >> 2 = 16.
            int bottom = Math.max(lo, QuartPos.m_175400_(seafloor - SOIL));

            if (dry && seafloor >= DRY_RIVER_ABOVE) {
               int biomeY = QuartPos.m_175400_(seafloor);
               Holder<Biome> at = chunk.m_203495_(ox + qx, biomeY, oz + qz);
               if (at.m_203565_(Biomes.f_48208_) || at.m_203565_(Biomes.f_48212_)) {
                  land[cell] = LandProvinces.landAt(ox + qx, oz + qz, sampler);
                  if (land[cell] != null) {
                     landBottom[cell] = bottom;
                     low = Math.min(low, chunk.m_151564_(QuartPos.m_175402_(bottom)));
                     // Land and flood replacement run up to the chunk top, so the top section must
                     // be included.
                     high = chunk.m_151559_() - 1;
                  }
               }
            }

            if (flooded) {
               // Walk up past underground biomes to the biome of the water itself.
               int waterY = QuartPos.m_175400_(62);
               Holder<Biome> at = chunk.m_203495_(ox + qx, waterY, oz + qz);
               // Stops one quart below the top so the last read stays inside the chunk even if
               // every cell above 62 is underground.
               while (at.m_203656_(UNDERGROUND) && waterY < hi - 1) {
                  waterY++;
                  at = chunk.m_203495_(ox + qx, waterY, oz + qz);
               }
               river[cell] = LandProvinces.floodFor(at);
               if (river[cell] != null) {
                  floodFrom[cell] = bottom;
                  low = Math.min(low, chunk.m_151564_(QuartPos.m_175402_(bottom)));
                  high = chunk.m_151559_() - 1;
               }
            }

            // Find the first non-underground biome above the start; the underground cells below it get replaced.
            int y = bottom;
            // If every cell from bottom to the top is underground, surface stays null and the
            // column is left as is.
            while (y < hi) {
               Holder<Biome> at = chunk.m_203495_(ox + qx, y, oz + qz);
               if (at.m_203656_(UNDERGROUND)) { y++; continue; }
               surface[cell] = at;
               break;
            }
            // y == bottom means the start cell is already above ground, so there is nothing to fill.
            if (surface[cell] != null && y != bottom) {
               start[cell] = bottom;
               finish[cell] = y;
               low = Math.min(low, chunk.m_151564_(QuartPos.m_175402_(bottom)));
               // y - 1 is the last replaced quart; the max keeps any higher bound already set by
               // land or flood.
               high = Math.max(high, chunk.m_151564_(QuartPos.m_175402_(y - 1)));
            }
         }
      }

      if (low > high) return;

      for (int i = low; i <= high; i++) {
         LevelChunkSection section = chunk.m_183278_(i);
         // Converts the section's block Y to a quart Y for the resolver.
         int sy = QuartPos.m_175404_(chunk.m_151568_(i));
         section.m_280631_((x, y, z, noiseSampler) -> {
            // The resolver is handed chunk-wide quart coordinates; the low two bits pick the
            // column within this chunk.
            int cell = (z & 3) * 4 + (x & 3);
            // The order sets precedence: the filled surface biome first, then a land province over
            // the two vanilla biomes, then the flood biome over anything not underground.
            Holder<Biome> biome = surface[cell] != null && y >= start[cell] && y < finish[cell]
               ? surface[cell] : chunk.m_203495_(x, y, z);
            if (land[cell] != null && y >= landBottom[cell]
                  && (biome.m_203565_(Biomes.f_48208_) || biome.m_203565_(Biomes.f_48212_))) return land[cell];
            return river[cell] != null && y >= floodFrom[cell] && !biome.m_203656_(UNDERGROUND)
               ? river[cell] : biome;
         }, sampler, ox, sy, oz);
      }
   }

   /**
    * Wraps the biome manager so that reads outside the chunk use the raw source biome wherever the nearest
    * chunk cell still matches the source, and the chunk's own biome otherwise. Results for the ring of cells
    * around the chunk are cached.
    */
   public static BiomeManager edges(BiomeManager manager, ChunkAccess chunk, BiomeSource source, Climate.Sampler sampler) {
      if (!ENABLED) return manager;
      ChunkPos pos = chunk.m_7697_();
      int ox = QuartPos.m_175400_(pos.m_45604_()), oz = QuartPos.m_175400_(pos.m_45605_());
      int oy = QuartPos.m_175400_(chunk.m_141937_()) - 1, height = QuartPos.m_175400_(chunk.m_141928_()) + 2;

      @SuppressWarnings("unchecked")
      Holder<Biome>[] cache = new Holder[6 * 6 * height];

      return manager.m_186687_((x, y, z) -> {
         // Clamping to the chunk's four quart columns gives the nearest cell inside the chunk;
         // unchanged coordinates mean the read is inside.
         int nx = Mth.m_14045_(x, ox, ox + 3), nz = Mth.m_14045_(z, oz, oz + 3);
         if (nx == x && nz == z) return chunk.m_203495_(x, y, z);

         // The cache spans a 6x6 ring one quart beyond the chunk and one quart below and above its
         // height; reads farther out are computed each time.
         int lx = x - ox + 1, lz = z - oz + 1, ly = y - oy;
         boolean cached = lx >= 0 && lx < 6 && lz >= 0 && lz < 6 && ly >= 0 && ly < height;
         int slot = (ly * 6 + lz) * 6 + lx;
         if (cached && cache[slot] != null) return cache[slot];

         Holder<Biome> edge = chunk.m_203495_(nx, y, nz);
         // The raw source biome is used only when the nearest chunk cell was not rewritten, so
         // edits made by apply are not blended over.
         Holder<Biome> biome = edge.equals(EdgeBiomes.raw(source, nx, y, nz, sampler))
            ? EdgeBiomes.raw(source, x, y, z, sampler) : edge;
         if (cached) cache[slot] = biome;
         return biome;
      });
   }

   /** One slot per quart column of a chunk. */
   @SuppressWarnings("unchecked")
   private static Holder<Biome>[] surfaces() {
      return new Holder[16];
   }
}
