package com.wellevo.lithoform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import start.Host;

/** The tests' shared world: the mod booted through the start's host, once per JVM, and ways to generate and place in it. */
public final class Fixture {
    /** The booted host: mod loaded, server built from the data and started (server folder target/test-run). */
    public static final Host HOST = Host.boot(Path.of("target/test-run"));

    private Fixture() {}

    /** The started server. */
    public static MinecraftServer server() {
        return HOST.server;
    }

    /** The overworld level; chunks generated here stay in it. */
    public static ServerLevel overworld() {
        return HOST.server.m_129783_();
    }

    /** The nether level. */
    public static ServerLevel nether() {
        return HOST.server.m_129880_(Level.f_46429_);
    }

    /** A registered biome by id, e.g. "lithoform:salt_mirror". */
    public static Holder<Biome> biome(String id) {
        return HOST.registries.m_175515_(Registries.f_256952_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)));
    }

    /** Chunk (cx, cz) of the level: terrain and biomes from its generator, made on first use and attached to it. */
    public static ChunkAccess chunk(ServerLevel level, int cx, int cz) {
        ChunkAccess chunk = level.getChunk(cx, cz);
        return chunk != null ? chunk : Host.generate(level, cx, cz);
    }

    /** Decorates chunk (cx, cz) as the game does (the 3x3 around it made first); blocks set per placed feature id. Once per chunk. */
    public static Map<ResourceLocation, Integer> decorate(ServerLevel level, int cx, int cz) {
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) chunk(level, cx + dx, cz + dz);
        Map<ResourceLocation, Integer> counts = new TreeMap<>();
        Host.decorate(level, cx, cz, counts);
        return counts;
    }

    /**
     * A custom world on base's server, chunk source, generator and random state: the chunks within radius of chunk
     * (0, 0), each block from column (null is air), every noise biome the given one. Use a fresh seed per world.
     */
    public static ServerLevel world(ServerLevel base, String biome, int radius, long seed, Column column) {
        return world(base, biome, 0, 0, radius, seed, column);
    }

    /** As world(base, biome, radius, seed, column), the chunks within radius of chunk (cx0, cz0). */
    public static ServerLevel world(ServerLevel base, String biome, int cx0, int cz0, int radius, long seed, Column column) {
        ServerLevel level = new ServerLevel(HOST.server, base.m_46472_(), base.m_7726_(), seed,
                base.m_141937_(), base.m_141928_());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cz = cz0 - radius; cz <= cz0 + radius; cz++)
            for (int cx = cx0 - radius; cx <= cx0 + radius; cx++) {
                ChunkAccess chunk = new ChunkAccess(new ChunkPos(cx, cz), level.m_141937_(), level.m_141928_(), biome(biome));
                for (int y = level.m_141937_(); y < level.m_141937_() + level.m_141928_(); y++)
                    for (int z = cz * 16; z < cz * 16 + 16; z++)
                        for (int x = cx * 16; x < cx * 16 + 16; x++) {
                            BlockState state = column.at(x, y, z);
                            if (state != null) chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
                        }
                level.chunks.put(ChunkPos.m_45589_(cx, cz), chunk);
            }
        return level;
    }

    /** Places the placed feature id at origin as the game does (its modifiers, the biome check, then the configured feature); blocks set. */
    public static int place(ServerLevel level, String id, BlockPos origin, long seed) {
        ResourceLocation key = new ResourceLocation(id);
        PlacedFeature feature = level.m_9598_().m_175515_(Registries.PLACED_FEATURE).get(key);
        Host.Counting region = new Host.Counting(level, new ArrayList<>(level.chunks.values()), new TreeMap<>());
        region.current = key;
        feature.placeWithBiomeCheck(region, level.m_7726_().m_8481_(), new LegacyRandomSource(seed), origin);
        return region.counts.getOrDefault(key, 0);
    }

    /** The block a custom world holds at a position (null for air). */
    public interface Column {
        BlockState at(int x, int y, int z);
    }
}
