package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Scales placement count by a broad noise: thinner toward "open" where the noise is low,
 * thicker toward "thick" where it is high, and thinner again near a foreign biome.
 * The count is kept in average, so a third of a blade is a blade one seed in three.
 */
public final class Thickness extends PlacementModifier {
    /**
     * Both multipliers lie between 0 and 4; an edge of 0 turns the biome probe off.
     */
    public static final Codec<Thickness> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.floatRange(0f, 4f).fieldOf("open").forGetter(t -> t.open),
            Codec.floatRange(0f, 4f).fieldOf("thick").forGetter(t -> t.thick),
            Codec.intRange(0, 128).fieldOf("edge").forGetter(t -> t.edge)
    ).apply(instance, Thickness::new));

    static final int SCALE = 700;

    private static final TagKey<Biome> WOODED = TagKey.m_203882_(Registries.f_256952_,
            new ResourceLocation("lithoform", "wooded"));
    /** Directions to ring the biome probe. */
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /** Edge factor per chunk, cached since a chunk's biomes never change once generated. */
    private static final ConcurrentHashMap<Long, Float> EDGES = new ConcurrentHashMap<>();

    private final float open;
    private final float thick;
    private final int edge;

    public Thickness(float open, float thick, int edge) {
        this.open = open;
        this.thick = thick;
        this.edge = edge;
    }

    static double region(long seed, int x, int z) {
        return Noise.fbm(seed ^ 0x51ED270B27A5L, x, z, SCALE, 2, 0.5);
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        long seed = context.m_191831_().m_7328_();
        double noise = region(seed, pos.m_123341_(), pos.m_123343_());
        double mult;
        // Noise within ±0.05 leaves mult at exactly 1; the two smoothsteps ramp toward open below
        // and toward thick above.
        if (noise < 0) {
            mult = Noise.lerp(Noise.smoothstep(-0.25, -0.05, noise), open, 1.0);
        } else {
            mult = Noise.lerp(Noise.smoothstep(0.05, 0.25, noise), 1.0, thick);
        }
        double want = mult * edgeFactor(context, pos);
        // Stochastic rounding keeps the average count at want: for want 1.33, one placement always
        // plus a second when the roll falls under 0.33, so one seed in three.
        int count = (int) want + (random.m_188500_() < want - (int) want ? 1 : 0);
        return IntStream.range(0, count).mapToObj(i -> pos);
    }

    /**
     * Thins placement in a chunk that has a biome other than its own, and not wooded,
     * within "edge" blocks; the nearer that biome, the thinner.
     */
    private float edgeFactor(PlacementContext context, BlockPos pos) {
        if (edge <= 0) return 1f;
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        // The edge setting is mixed into the key, so modifiers with different edges keep separate
        // entries in the shared cache.
        long key = Sites.hash(context.m_191831_().m_7328_() + edge, cx, cz);
        Float hit = EDGES.get(key);
        if (hit != null) return hit;
        // Probes start from the chunk centre, so every position in the chunk shares one factor and
        // one cache entry.
        int x = (cx << 4) + 8;
        int z = (cz << 4) + 8;
        int y = pos.m_123342_();
        Holder<Biome> home = Sites.biome(context.m_191831_(), context.m_191833_(), x, y, z);
        float factor = 1f;
        // Rings every 16 blocks out to edge; an edge under 16 gets its one ring at edge.
        search:
        for (int d = Math.min(16, edge); d <= edge; d += 16) {
            for (int[] dir : DIRS) {
                // Diagonal probes are scaled by about 1/√2 so every ring stays near distance d.
                int o = dir[0] != 0 && dir[1] != 0 ? (int) (d * 0.7071) : d;
                Holder<Biome> other = Sites.biome(context.m_191831_(), context.m_191833_(), x + dir[0] * o, y, z + dir[1] * o);
                if (!other.equals(home) && !other.m_203656_(WOODED)) {
                    // The first ring with a foreign, non-wooded biome sets the factor: with edge
                    // 64, a hit at 16 gives 8/64 = 0.125, a hit at 64 gives 0.875, and 0.12 is the
                    // floor.
                    factor = Math.max(0.12f, (d - 8f) / edge);
                    break search;
                }
            }
        }
        // Clearing the whole map bounds its size; the factors are recomputed on demand, and a race
        // only repeats the work.
        if (EDGES.size() > 50_000) EDGES.clear();
        EDGES.put(key, factor);
        return factor;
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return LithoformFeatures.THICKNESS.get();
    }
}
