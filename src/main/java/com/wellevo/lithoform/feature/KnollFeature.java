/*
 * Raises mounds during world generation from a grid of 30-block cells, where a seed hash for each
 * cell decides whether it holds a mound and what shape that mound takes. Those per-cell decisions
 * are memoised in a map shared by all threads. For each chunk, placement collects the mounds of
 * every cell within reach of the chunk and gives each column the tallest lift among them. It then
 * stacks soil, or rock on rocky crests, on ground matching either of two block tags, where the
 * block above is replaceable and holds no fluid.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

// scattered mounds on sand or terracotta: each grid cell may hold one rotated, stretched dome
// with a noisy edge, either soft or topped with rock.
public class KnollFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * A mound is kept only if the biome at its centre, on the ground, is this key.
     */
    private static final ResourceKey<Biome> HOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("lithoform", "birch_cathedral"));

    private static final double SPACING = 30.0;  // grid cell size in blocks
    private static final double KEEP = 0.7;      // fraction of cells that may hold a mound
    private static final double REACH = 24.0;    // search margin for neighbouring cells
    /**
     * Mixed into the world seed so that the cell hashes here differ from the raw seed.
     */
    private static final long SALT = 0x00C0B1E5L;

    /**
     * Keyed by cell hash and cleared wholesale past 4096 entries, so a cell may be rebuilt later
     * from the same hash.
     */
    private static final ConcurrentHashMap<Long, Knoll> KNOLLS = new ConcurrentHashMap<>();

    /**
     * ca and sa hold the cosine and sine of the bearing, shape seeds the edge and roughness noise,
     * and live is false only for NONE.
     */
    private record Knoll(double x, double z, double r, double stretch, double ca, double sa,
                         double rise, boolean rocky, long shape, boolean live) {}

    /**
     * Empty cells cache this sentinel too, so a rejected cell is not tested again on the next
     * lookup.
     */
    private static final Knoll NONE = new Knoll(0, 0, 0, 0, 0, 0, 0, false, 0L, false);

    public KnollFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    private static Knoll knoll(WorldGenLevel level, ChunkGenerator gen, long seed, long i, long j) {
        long h = Noise.hash(seed, i, j);
        Knoll hit = KNOLLS.get(h);
        if (hit != null) return hit;
        Knoll k = build(level, gen, h, i, j);
        if (KNOLLS.size() > 4096) KNOLLS.clear();
        KNOLLS.put(h, k);
        return k;
    }

    private static Knoll build(WorldGenLevel level, ChunkGenerator gen, long h, long i, long j) {
        // A cell whose first hash draw exceeds KEEP holds nothing.
        if (Noise.unit(h, 0) > KEEP) return NONE;
        // The centre sits off the cell middle by 0.4 of a cell times a signed draw: for i = 2 and
        // a draw of 0.5, (2 + 0.5 + 0.2) * 30 = 81.
        double x = (i + 0.5 + Noise.signed(h, 16) * 0.4) * SPACING;
        double z = (j + 0.5 + Noise.signed(h, 32) * 0.4) * SPACING;
        int y = Sites.ground(level, gen, (int) x, (int) z);
        if (y <= gen.m_6337_() + 1) return NONE; // no mounds at or just above sea level
        if (!Sites.biome(level, gen, (int) x, y, (int) z).m_203565_(HOME)) return NONE;

        // A second hash gives fresh draws once h's offsets 0 to 48 are used.
        long g = Noise.mix(h);
        double r = 6.0 + Noise.unit(h, 48) * 9.0;            // radius 6-15 blocks
        double stretch = 1.0 + Noise.unit(g, 0) * 0.8;       // elongated: length / width
        double angle = Noise.unit(g, 16) * Math.PI;          // the length's bearing
        // For r = 10 and a draw of 0.5: 1.6 + 10 * 0.24 = 4.0 blocks.
        double rise = 1.6 + r * (0.16 + Noise.unit(g, 32) * 0.16); // height grows with radius
        boolean rocky = Noise.unit(g, 48) < 0.30;
        return new Knoll(x, z, r, stretch, Math.cos(angle), Math.sin(angle),
                rise, rocky, Noise.mix(g), true);
    }

    // height of the mound at this column: a rotated, stretched ellipse with a noisy edge,
    // falling off smoothly towards that edge and roughened by fine noise.
    private static double lift(Knoll k, int x, int z) {
        double dx = x + 0.5 - k.x, dz = z + 0.5 - k.z;
        // u runs along the bearing and is divided by stretch, so the dome reaches stretch times
        // further that way than across.
        double u = (dx * k.ca + dz * k.sa) / k.stretch;
        double v = -dx * k.sa + dz * k.ca;
        double dome = Math.sqrt(u * u + v * v) / (k.r * (1.0 + 0.25 * Noise.fbm(k.shape, x, z, 9.0, 2, 0.5)));
        if (dome >= 1.0) return 0.0;
        // Squaring 1 - d² flattens the fall to zero at the edge; at d = 0.5 that gives 0.5625, so
        // a rise of 4 makes 2.25 before roughness.
        double s = 1.0 - dome * dome;
        return k.rise * s * s * (1.0 + 0.2 * Noise.fbm(k.shape + 5, x, z, 4.0, 2, 0.5));
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        ChunkGenerator gen = ctx.m_159775_();
        long seed = level.m_7328_() ^ SALT;
        // Masking the low four bits gives the chunk's minimum corner.
        int x0 = ctx.m_159777_().m_123341_() & ~15, z0 = ctx.m_159777_().m_123343_() & ~15;

        List<Knoll> near = new ArrayList<>();
        // Only cells that a band REACH wide around the chunk touches are scanned; for x0 = 0 that
        // is floor(-24/30) = -1 to floor(39/30) = 1.
        for (long i = (long) Math.floor((x0 - REACH) / SPACING); i <= (long) Math.floor((x0 + 15 + REACH) / SPACING); i++)
            for (long j = (long) Math.floor((z0 - REACH) / SPACING); j <= (long) Math.floor((z0 + 15 + REACH) / SPACING); j++) {
                Knoll k = knoll(level, gen, seed, i, j);
                if (k.live) near.add(k);
            }
        if (near.isEmpty()) return false;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int x = x0; x < x0 + 16; x++)
            for (int z = z0; z < z0 + 16; z++) {
                // Because best starts at 0, owner is set whenever the height reaches 1, and the
                // tallest mound wins any overlap.
                double best = 0;
                Knoll owner = null;
                for (Knoll k : near) {
                    double l = lift(k, x, z);
                    if (l > best) { best = l; owner = k; }
                }
                // Flooring means a column with less than one block of lift gets nothing.
                int height = (int) Math.floor(best);
                if (height < 1) continue;

                // sy is the top solid block, since the heightmap gives the first free height.
                int sy = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
                BlockState ground = level.m_8055_(m.m_122178_(x, sy, z));
                if (!(ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13061_))) continue;
                if (!level.m_8055_(m.m_122178_(x, sy + 1, z)).m_247087_()
                        || !level.m_6425_(m).m_76178_()) continue;

                double grain = Noise.fbm(owner.shape + 11, x, z, 3.0, 2, 0.5);
                // Rocky mounds turn to rock only where the lift passes 30% of their rise, so their
                // flanks stay soil.
                boolean crag = owner.rocky && best > owner.rise * 0.3;
                // Flag 2 sends the change to clients without updating neighbours.
                level.m_7731_(m.m_122178_(x, sy, z),
                        (crag ? Blocks.f_50069_ : Blocks.f_50493_).m_49966_(), 2);
                for (int dy = 1; dy <= height; dy++) {
                    BlockState st;
                    if (crag) {
                        // The top block follows grain thresholds 0.3 and -0.35, and the block
                        // under it also takes the first kind where grain < 0.1.
                        st = dy == height
                                ? (grain > 0.3 ? Blocks.f_50079_
                                        : grain > -0.35 ? Blocks.f_152544_ : Blocks.f_50334_).m_49966_()
                                : (dy == height - 1 && grain < 0.1 ? Blocks.f_50079_ : Blocks.f_50069_)
                                        .m_49966_();
                    } else {
                        st = (dy == height ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_();
                    }
                    level.m_7731_(m.m_122178_(x, sy + dy, z), st, 2);
                }
                // clear replaceable blocks left standing just above the new top
                for (int s = height + 1; s <= height + 2; s++) {
                    BlockState in = level.m_8055_(m.m_122178_(x, sy + s, z));
                    // Air is skipped, so only solid replaceable blocks are cleared.
                    if (!in.m_60795_() && in.m_247087_())
                        level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                }
                placed = true;
            }
        // This is true when at least one column received a mound.
        return placed;
    }
}
