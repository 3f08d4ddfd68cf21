package com.wellevo.lithoform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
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

    /** The biome registry. */
    public static Registry<Biome> biomes() {
        return HOST.registries.m_175515_(Registries.f_256952_);
    }

    /** A registered biome by id, e.g. "lithoform:salt_mirror". */
    public static Holder<Biome> biome(String id) {
        return biomes().m_246971_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)));
    }

    /** A biome's id, e.g. "minecraft:plains" (null for null). */
    public static String id(Holder<Biome> biome) {
        return biome == null ? null : biome.m_203543_().orElseThrow().m_135782_().toString();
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

    /** A biome source giving biome(block x) everywhere. */
    public static BiomeSource source(IntFunction<String> biome) {
        return new BiomeSource() {
            @Override
            public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
                return biome(biome.apply(x << 2));
            }

            @Override
            public Set<Holder<Biome>> m_207840_() {
                return Set.of();
            }
        };
    }

    /** A world of the chunks within radius of (cx0, cz0), blocks from column (null: air), on a generator that agrees: heights from column, biome(block x) in source and chunks; base's dimension, sea level and random state; a fresh seed per world. */
    public static ServerLevel world(ServerLevel base, IntFunction<String> biome, int cx0, int cz0, int radius, long seed, Column column) {
        BiomeSource source = source(biome);
        ChunkGenerator generator = new ChunkGenerator(source) {
            @Override
            public int m_6337_() {
                return base.m_5736_();
            }

            @Override
            public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
                NoiseColumn states = m_214184_(x, z, level, random);
                int y = level.m_151558_();
                while (y > level.m_141937_() && !type.isOpaque().test(states.m_183556_(y - 1))) y--;
                return y;
            }

            @Override
            public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
                BlockState[] states = new BlockState[level.m_141928_()];
                for (int i = 0; i < states.length; i++)
                    states[i] = Objects.requireNonNullElse(column.at(x, level.m_141937_() + i, z), Blocks.f_50016_.m_49966_());
                return new NoiseColumn(level.m_141937_(), states);
            }
        };
        RandomState random = base.m_7726_().m_214994_();
        ServerLevel level = new ServerLevel(HOST.server, base.m_46472_(), new ServerChunkCache(generator, random), seed,
                base.m_141937_(), base.m_141928_());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cz = cz0 - radius; cz <= cz0 + radius; cz++)
            for (int cx = cx0 - radius; cx <= cx0 + radius; cx++) {
                ChunkAccess chunk = new ChunkAccess(new ChunkPos(cx, cz), level.m_141937_(), level.m_141928_(), biome(biome.apply(0)));
                chunk.m_183442_(source, random.m_224579_());
                for (int y = level.m_141937_(); y < level.m_151558_(); y++)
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

    /** The value the codec decodes from the JSON text (' for "). */
    public static <T> T decode(Codec<T> codec, String json) {
        return codec.decode(JsonParser.parseString(json.replace('\'', '"')));
    }

    /** The density function at each {x, y, z} point; its array path must give what its point path gives. */
    public static double[] at(DensityFunction f, int[]... points) {
        double[] one = new double[points.length], all = new double[points.length];
        for (int i = 0; i < points.length; i++)
            one[i] = f.m_207386_(new DensityFunction.SinglePointContext(points[i][0], points[i][1], points[i][2]));
        f.m_207362_(all, new DensityFunction.ContextProvider() {
            public DensityFunction.FunctionContext m_207263_(int i) {
                return new DensityFunction.SinglePointContext(points[i][0], points[i][1], points[i][2]);
            }

            public void m_207207_(double[] out, DensityFunction g) {
                for (int i = 0; i < out.length; i++) out[i] = g.m_207386_(m_207263_(i));
            }
        });
        assertArrayEquals(one, all, f.toString());
        return one;
    }

    /** The block a custom world holds at a position (null for air). */
    public interface Column {
        BlockState at(int x, int y, int z);
    }
}
