package com.wellevo.lithoform.compat;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.bowl.Bowls;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraftforge.event.server.ServerStartedEvent;

public final class SpawnSite {
    /** Salt for the coast/inland coin. */
    private static final long SALT = 0x5BA317E5L;
    /**
     * Candidates sit STEP blocks apart on square rings up to RINGS out, up to 3072 blocks per
     * axis; the land share is judged within REACH on a GRID-spaced disc.
     */
    private static final int STEP = 256, RINGS = 12, REACH = 768, GRID = 384;
    /** Relief is sampled every 16 blocks out to 64 blocks around a candidate. */
    private static final int CALM_REACH = 64, CALM_STEP = 16;
    /**
     * Mean neighbour height step, in blocks, below which a candidate is accepted at once.
     */
    private static final double CALM = 3.0;
    private static final int CALM_TRIES = 40;

    private SpawnSite() {
    }

    /** The seed's coin: true for an inland spawn, false for a coastal one. */
    public static boolean inland(long seed) {
        // The salt is XORed in before the multiply-and-fold, and bit 0 picks the side, so one seed
        // always gives the same coin.
        long mixed = (seed ^ SALT) * 0x9E3779B97F4A7C15L;
        return (((mixed ^ (mixed >>> 29))) & 1L) == 0L;
    }

    /** Land shares a candidate needs: at least INLAND_SHARE inland, between COAST_LAND and COAST_SEA on the coast. */
    private static final double INLAND_SHARE = 0.75, COAST_LAND = 0.3, COAST_SEA = 0.6;

    /** The spawn spot for this level's coin, searched outward from the sampler's spawn. */
    public static BlockPos find(ServerLevel level, Climate.Sampler sampler) {
        return find(sampler.m_183230_(), inland(level.m_7328_()), level.m_7726_().m_8481_(), level, level.m_7726_().m_214994_());
    }

    /**
     * Searches square rings around start for land whose surroundings have the wanted land share. The first
     * candidate calm enough wins; after CALM_TRIES matching candidates the calmest of them does. Without any
     * match the start stays.
     */
    static BlockPos find(BlockPos start, boolean inland, ChunkGenerator gen, LevelHeightAccessor level, RandomState random) {
        BlockPos calmest = null;
        double best = Double.MAX_VALUE;
        int tries = 0;
        for (int ring = 0; ring <= RINGS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the border of each square ring is visited, so the centre is tried once,
                    // at ring 0.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int x = start.m_123341_() + dx * STEP, z = start.m_123343_() + dz * STEP;
                    if (!land(gen, level, random, x, z)) continue;
                    double share = landShare(gen, level, random, x, z, GRID);
                    // Inland needs a share of at least 0.75; coast needs a share from 0.3 to 0.6.
                    if (inland ? share < INLAND_SHARE : share < COAST_LAND || share > COAST_SEA) continue;
                    double relief = relief(gen, level, random, x, z);
                    // The returned position keeps start's y and only moves in x and z.
                    if (relief <= CALM) return new BlockPos(x, start.m_123342_(), z);
                    if (relief < best) {
                        best = relief;
                        calmest = new BlockPos(x, start.m_123342_(), z);
                    }
                    // Only candidates that pass the land-share test count toward the tries limit.
                    if (++tries >= CALM_TRIES) return calmest;
                }
            }
        }
        return calmest != null ? calmest : start;
    }

    /** Mean height step between neighbouring surface samples on a 9x9 grid around x, z. */
    static double relief(ChunkGenerator gen, LevelHeightAccessor level, RandomState random, int x, int z) {
        // With 64 and 16 this gives span 9, so 9x9 samples.
        int span = 2 * CALM_REACH / CALM_STEP + 1;
        int[][] h = new int[span][span];
        for (int i = 0; i < span; i++) {
            for (int j = 0; j < span; j++) {
                h[i][j] = gen.m_214096_(x - CALM_REACH + j * CALM_STEP, z - CALM_REACH + i * CALM_STEP, Heightmap.Types.WORLD_SURFACE_WG, level, random);
            }
        }
        long sum = 0;
        for (int i = 0; i < span; i++) {
            for (int j = 0; j < span; j++) {
                if (j + 1 < span) sum += Math.abs(h[i][j + 1] - h[i][j]);
                if (i + 1 < span) sum += Math.abs(h[i + 1][j] - h[i][j]);
            }
        }
        // For span 9 there are 2*9*8 = 144 neighbour pairs, and the sum of their steps is divided
        // by that.
        return sum / (2.0 * span * (span - 1));
    }

    /** Whether the ocean-floor height at x, z lies above sea level. */
    private static boolean land(ChunkGenerator gen, LevelHeightAccessor level, RandomState random, int x, int z) {
        // The ocean-floor heightmap is used here so that water does not count as land.
        return gen.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random) > gen.m_6337_();
    }

    static double landShare(ChunkGenerator gen, LevelHeightAccessor level, RandomState random, int x, int z, int step) {
        int land = 0, all = 0;
        for (int dx = -REACH; dx <= REACH; dx += step) {
            for (int dz = -REACH; dz <= REACH; dz += step) {
                // Only offsets within the REACH circle are counted; (0, 0) is always among them,
                // so all is never zero.
                if (dx * dx + dz * dz > REACH * REACH) continue;
                all++;
                if (land(gen, level, random, x + dx, z + dz)) land++;
            }
        }
        return (double) land / all;
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // A debug probe that runs only when the property is set; its value is the number of seeds
        // to try.
        String spec = System.getProperty("lithoform.spawnProbe");
        if (spec == null) return;
        ServerLevel level = event.getServer().m_129783_();
        NoiseBasedChunkGenerator gen = (NoiseBasedChunkGenerator) level.m_7726_().m_8481_();
        HolderLookup.RegistryLookup<NormalNoise.NoiseParameters> noises = level.m_9598_().m_255025_(Registries.f_256865_);
        // Each probe's RandomState activates the bowls for its seed; the world's own state is put back after.
        Bowls.Active world = Bowls.active();
        for (long seed = 1; seed <= Integer.parseInt(spec); seed++) {
            // Seeds are spread by a multiply; the printed seed is this mixed value, and the coin
            // is worked out from it.
            long s = seed * 0x9E3779B97F4A7C15L;
            RandomState random = RandomState.m_255302_(gen.m_224341_().m_203334_(), noises, s);
            BlockPos vanilla = random.m_224579_().m_183230_();
            StringBuilder line = new StringBuilder(String.format("[spawnProbe] seed %d coin %s | vanilla land %.0f%%",
                    s, inland(s) ? "inland" : "coast",
                    100 * landShare(gen, level, random, vanilla.m_123341_(), vanilla.m_123343_(), 96)));
            // Both sides are searched for every seed whatever its coin says, so the two results
            // can be compared.
            for (boolean inland : new boolean[]{false, true}) {
                long t = System.nanoTime();
                BlockPos at = find(vanilla, inland, gen, level, random);
                long ms = (System.nanoTime() - t) / 1_000_000;
                line.append(String.format(" | %s %d m away land %.0f%% relief %.1f in %d ms",
                        inland ? "inland" : "coast", (int) Math.hypot(at.m_123341_() - vanilla.m_123341_(), at.m_123343_() - vanilla.m_123343_()),
                        100 * landShare(gen, level, random, at.m_123341_(), at.m_123343_(), 96),
                        relief(gen, level, random, at.m_123341_(), at.m_123343_()),
                        ms));
            }
            Lithoform.LOGGER.info(line.toString());
        }
        if (world != null) Bowls.activate(world);
    }
}
