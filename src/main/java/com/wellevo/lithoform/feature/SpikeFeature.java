package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Clusters of giant leaning ice cones, banded and cored with blue ice.
 *
 * Placement is coordinate-deterministic: candidate sites on a grid of {@link #SPACING}
 * blocks, centre jittered inside the cell. A site in one of the configured biomes keeps
 * its cluster three times in four.
 */
public class SpikeFeature extends Feature<NoneFeatureConfiguration> {
    /** Average cell spacing in blocks. */
    private static final double SPACING = 230.0;
    /**
     * Mixed into the world seed so this feature's sites differ from other hashed features.
     */
    private static final long SALT = 0x1CE5L;

    /** A cluster is one cell's spikes: a hero plus satellites leaning the same way. */
    private record Cone(double x, double z, int base, double radius, double height,
                        double tx, double tz) {}

    /**
     * Shared across levels and threads; keyed by cell hash, which includes the seed.
     */
    private static final ConcurrentHashMap<Long, Cone[]> CLUSTERS = new ConcurrentHashMap<>();
    private static final Cone[] NONE = new Cone[0];

    private final List<ResourceKey<Biome>> biomes;

    public SpikeFeature(Codec<NoneFeatureConfiguration> codec, List<ResourceKey<Biome>> biomes) {
        super(codec);
        this.biomes = biomes;
    }

    private Cone[] cluster(WorldGenLevel level, ChunkGenerator generator, long i, long j) {
        long h = Sites.hash(level.m_7328_() ^ SALT, i, j);
        Cone[] cached = CLUSTERS.get(h);
        if (cached != null) return cached;

        // Centre stays within the middle 60% of its cell, 0.2..0.8 of SPACING.
        double px = (i + 0.5 + (Sites.unit(h, 0) - 0.5) * 0.6) * SPACING;   // jittered cell lattice
        double pz = (j + 0.5 + (Sites.unit(h, 16) - 0.5) * 0.6) * SPACING;
        int ground = Sites.ground(level, generator, (int) px, (int) pz);
        Holder<Biome> here = Sites.biome(level, generator, (int) px, ground, (int) pz);
        Cone[] cones = NONE;
        // Low two bits nonzero passes three hashes in four.
        if (biomes.stream().anyMatch(here::m_203565_) && (Sites.mix(h) & 3) != 0) {
            // three cells in four, configured biomes only
            int count = 5 + (int) (Sites.unit(h, 32) * 4.99);   // hero + 4..8 satellites
            cones = new Cone[count];
            double lean = Sites.unit(h, 48) * Math.PI * 2;   // the whole cluster leans one way
            for (int k = 0; k < count; k++) {
                long v = Sites.mix(h + (k + 1) * 0x9E3779B97F4A7C15L);   // per-spike, not per-field
                boolean main = k == 0;
                double a = Sites.unit(v, 0) * Math.PI * 2;
                double off = main ? 0.0 : 8.0 + 26.0 * Sites.unit(v, 16);
                double x = px + Math.cos(a) * off, z = pz + Math.sin(a) * off;
                // Hero 95..155 tall; satellites 30..90.
                double height = main ? 95.0 + 60.0 * Sites.unit(v, 32) : 30.0 + 60.0 * Sites.unit(v, 32);
                // Radius scales with height, e.g. 100 tall with unit 0.5 gives 100 * 0.1 + 2 = 12.
                double radius = height * (0.085 + 0.03 * Sites.unit(v, 40)) + 2.0;
                double tilt = 0.08 + 0.22 * Sites.unit(v, 48);   // blocks of lean per block of height
                // Each spike's lean is within about 0.7 radians of the cluster's.
                double dir = lean + (Sites.unit(Sites.mix(v ^ 0x1EA4L), 0) - 0.5) * 1.4;
                int base = Sites.ground(level, generator, (int) x, (int) z) - 6;   // bury the root
                cones[k] = new Cone(x, z, base, radius, height, Math.cos(dir) * tilt, Math.sin(dir) * tilt);
            }
        }

        // Cache is dropped past 4096 entries; recomputation gives the same cones.
        if (CLUSTERS.size() > 4096) CLUSTERS.clear();
        CLUSTERS.put(h, cones);
        return cones;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ChunkGenerator generator = context.m_159775_();
        int x0 = context.m_159777_().m_123341_() & ~15, z0 = context.m_159777_().m_123343_() & ~15;

        // Cells are 230 wide, so neighbouring cells are enough for any cluster whose spikes reach
        // this chunk.
        long ci = (long) Math.floor((x0 + 8) / SPACING), cj = (long) Math.floor((z0 + 8) / SPACING);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState packed = Blocks.f_50354_.m_49966_();
        BlockState blue = Blocks.f_50568_.m_49966_();
        BlockState snow = Blocks.f_50127_.m_49966_();
        int ceiling = level.m_151558_() - 1;
        boolean any = false;

        // A cluster in the 3x3 cell ring around us can reach this chunk.
        for (long i = ci - 1; i <= ci + 1; i++)
            for (long j = cj - 1; j <= cj + 1; j++)
                for (Cone c : cluster(level, generator, i, j)) {
                    // This chunk's part of this cone: layers overlapping our columns.
                    double reach = c.radius + Math.max(Math.abs(c.tx), Math.abs(c.tz)) * c.height + 1;
                    if (c.x + reach < x0 || c.x - reach > x0 + 15
                            || c.z + reach < z0 || c.z - reach > z0 + 15) continue;
                    for (int dx = 0; dx < 16; dx++)
                        for (int dz = 0; dz < 16; dz++) {
                            int x = x0 + dx, z = z0 + dz;
                            int ground = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                            // Layers are offset by the lean, so each layer's centre shifts tx, tz
                            // per block up.
                            for (int k = 0; k < c.height; k++) {
                                int y = c.base + k;
                                if (y > ceiling) break;   // above the build limit
                                double t = k / c.height;
                                // Exponent above 1 gives a slightly concave taper down to a point.
                                double r = c.radius * Math.pow(1.0 - t, 1.15);
                                double ox = x - (c.x + c.tx * k), oz = z - (c.z + c.tz * k);
                                double d2 = ox * ox + oz * oz;
                                if (d2 >= r * r) continue;
                                // below the surface, only open air is filled
                                if (y < ground - 1 && !level.m_8055_(p.m_122178_(x, y, z)).m_60795_()) continue;
                                // The band phase is shifted by the cone's x so neighbouring cones
                                // are out of step.
                                boolean band = Math.floorMod(y + (int) (c.x * 7), 11) < 2;
                                boolean core = d2 < r * r * 0.2;   // a blue ice spine
                                // About 1 in 16 rim blocks above the third layer becomes a snow
                                // ledge.
                                boolean ledge = k > 2 && d2 > (r - 1.2) * (r - 1.2) && ((x * 31 + y * 17 + z * 13) & 15) == 0;
                                level.m_7731_(p.m_122178_(x, y, z), band || core ? blue : (ledge ? snow : packed), 2);
                                any = true;
                            }
                        }
                }
        return any;
    }
}
