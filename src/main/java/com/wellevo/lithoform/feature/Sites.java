package com.wellevo.lithoform.feature;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

// Shared helpers for site placement: seeded hashing, a deterministic jittered lattice of sites,
// biome and ground-height lookups through the chunk generator, and village proximity.
final class Sites {
    private Sites() {}

    private static final ConcurrentHashMap<Long, Integer> GROUND = new ConcurrentHashMap<>();

    /**
     * A 64-bit finaliser: each step spreads high bits into low ones, so nearby inputs give
     * unrelated outputs.
     */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    // Deterministic per-cell randomness: one 64-bit hash per lattice cell.
    static long hash(long seed, long i, long j) {
        // Multiplication binds tighter than XOR and plus, so this is seed ^ (i*c1 + j*c2).
        return mix(seed ^ i * 0x9E3779B97F4A7C15L + j * 0xC2B2AE3D27D4EB4FL);
    }

    static double unit(long h, int shift) {
        // Takes 16 bits at the shift and maps them to 0..1 inclusive; shifts 0 and 16 give
        // independent x and z offsets.
        return (h >>> shift & 0xffffL) / 65535.0;
    }

    // The nearest site to (x,z) over the 3x3 candidate cells of the lattice. `out` = {sx, sz, dist};
    // returns the site's hash.
    static long nearest(long seed, double x, double z, double sp, double jitter, double[] out) {
        long ci = (long) Math.floor(x / sp), cj = (long) Math.floor(z / sp);
        double best = Double.MAX_VALUE;
        long bh = 0;
        for (long i = ci - 1; i <= ci + 1; i++) for (long j = cj - 1; j <= cj + 1; j++) {
            long h = hash(seed, i, j);
            // A jitter of 0 puts every site at its cell centre; 1 lets it range over the whole
            // cell.
            double px = (i + 0.5 + (unit(h, 0) - 0.5) * jitter) * sp;
            double pz = (j + 0.5 + (unit(h, 16) - 0.5) * jitter) * sp;
            double d = Math.hypot(x - px, z - pz);
            if (d < best) { best = d; bh = h; out[0] = px; out[1] = pz; out[2] = d; }
        }
        return bh;
    }

    static Holder<Biome> biome(WorldGenLevel level, ChunkGenerator generator, int x, int y, int z) {
        RandomState r = level.m_6018_().m_7726_().m_214994_();
        return generator.m_62218_().m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y), QuartPos.m_175400_(z), r.m_224579_());
    }

    // Is this column within about `dist` blocks (in chunks) of a planned village start in a village
    // biome? Computed from the village structure set's random-spread placement.
    static boolean nearVillage(WorldGenLevel level, ChunkGenerator generator, int x, int z, int dist) {
        ServerLevel server = level.m_6018_();
        Optional<Holder.Reference<StructureSet>> set = server.m_9598_()
                .m_175515_(Registries.f_256998_).m_203636_(BuiltinStructureSets.f_209820_);
        if (set.isEmpty() || !(set.get().m_203334_().f_210004_() instanceof RandomSpreadStructurePlacement spread)) return false;
        int sp = spread.m_205003_();
        // Distances are in chunks: dist is turned into a chunk radius, rounded up by one, e.g. 40
        // blocks gives 3 chunks.
        int cr = (dist >> 4) + 1, ccx = x >> 4, ccz = z >> 4;
        // Visits every placement region that could hold a start within the chunk radius; floorDiv
        // keeps negative chunk coordinates in the right region.
        for (int rx = Math.floorDiv(ccx - cr, sp); rx <= Math.floorDiv(ccx + cr, sp); rx++)
            for (int rz = Math.floorDiv(ccz - cr, sp); rz <= Math.floorDiv(ccz + cr, sp); rz++) {
                ChunkPos start = spread.m_227008_(level.m_7328_(), rx * sp, rz * sp);
                // The region's start may lie outside the square even if the region overlaps it.
                if (Math.abs(start.f_45578_ - ccx) > cr || Math.abs(start.f_45579_ - ccz) > cr) continue;
                int bx = start.m_151390_(), bz = start.m_151393_();
                // The biome is sampled at the ground height of the start chunk's middle block.
                Holder<Biome> b = biome(level, generator, bx, ground(level, generator, bx, bz), bz);
                if (b.m_203656_(BiomeTags.f_207591_) || b.m_203656_(BiomeTags.f_207593_)
                        || b.m_203656_(BiomeTags.f_207594_) || b.m_203656_(BiomeTags.f_207590_)
                        || b.m_203656_(BiomeTags.f_207592_))
                    return true;
            }
        return false;
    }

    // Cached ocean-floor height from the chunk generator, keyed by seed and column.
    static int ground(WorldGenLevel level, ChunkGenerator generator, int x, int z) {
        // Seed and column are hashed together, so distinct worlds sharing the static cache do not
        // read each other's heights, barring hash collisions.
        long key = mix(level.m_7328_() ^ x * 0x2545F4914F6CDD1DL ^ z * 0x9E3779B97F4A7C15L);
        Integer hit = GROUND.get(key);
        if (hit != null) return hit;
        RandomState r = level.m_6018_().m_7726_().m_214994_();
        int y = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, r);
        // Clearing everything at once keeps the map bounded at the price of recomputing heights
        // afterwards.
        if (GROUND.size() > 20000) GROUND.clear();   // stay bounded
        GROUND.put(key, y);
        return y;
    }
}
