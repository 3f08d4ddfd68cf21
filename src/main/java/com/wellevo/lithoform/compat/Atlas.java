/*
 * After server start, writes biome grids to text files, driven by two system properties. Each grid
 * has n by n cells, where n is 2*half/step. Rows are computed in parallel, and each distinct biome
 * id gets a small integer the first time any row meets it. A file holds a header line, the ids in
 * index order, and then one line per row. The nether grid samples biomes at a fixed height of 100.
 * The main grid samples at ground height and adds heights and a province kind to each cell.
 */
package com.wellevo.lithoform.compat;

import com.wellevo.lithoform.Lithoform;

import net.minecraftforge.event.server.ServerStartedEvent;

public final class Atlas {
    private Atlas() {
    }

    /**
     * The spec is "half,step". A missing field throws ArrayIndexOutOfBoundsException and a
     * non-number throws NumberFormatException.
     */
    private static void nether(ServerStartedEvent event, String spec) {
        String[] v = spec.split(",");
        int half = Integer.parseInt(v[0].trim());
        int step = Integer.parseInt(v[1].trim());
        net.minecraft.server.level.ServerLevel level = event.getServer().m_129880_(net.minecraft.world.level.Level.f_46429_);
        // If the server has no such level, the method returns before writing anything and logs
        // nothing.
        if (level == null) {
            return;
        }
        net.minecraft.world.level.biome.BiomeSource source = level.m_7726_().m_8481_().m_62218_();
        net.minecraft.world.level.biome.Climate.Sampler sampler = level.m_7726_().m_214994_().m_224579_();
        // Integer division drops the remainder. With half 1000 and step 16, n is 125 and x runs
        // from -1000 to 984. A step of 0 throws ArithmeticException.
        int n = 2 * half / step;
        java.util.Map<String, Integer> index = new java.util.concurrent.ConcurrentHashMap<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        String[] rows = new String[n];
        // Each task writes only its own rows[i] slot. The shared state is limited to index and
        // names.
        java.util.stream.IntStream.range(0, n).parallel().forEach(i -> {
            int z = -half + i * step;
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < n; j++) {
                int x = -half + j * step;
                net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                        source.m_203407_(net.minecraft.core.QuartPos.m_175400_(x), net.minecraft.core.QuartPos.m_175400_(100), net.minecraft.core.QuartPos.m_175400_(z), sampler);
                // A biome holder with no registry key is written as "?".
                String id = biome.m_203543_().map(key -> key.m_135782_().toString()).orElse("?");
                // The map runs the mapping function at most once per id, so each id gets exactly
                // one index. Different ids can be added at the same time, which is why the
                // ArrayList is locked. Which row meets an id first can vary, so numbers may differ
                // between runs, but the names line always matches them.
                int k = index.computeIfAbsent(id, s -> {
                    synchronized (names) {
                        names.add(s);
                        return names.size() - 1;
                    }
                });
                row.append(j == 0 ? "" : " ").append(k);
            }
            rows[i] = row.toString();
        });
        // newBufferedWriter with default options creates the file or truncates an existing one, so
        // each run replaces the previous map.
        java.nio.file.Path out = event.getServer().m_6237_().toPath().resolve("nether_atlas.txt");
        try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(out)) {
            w.write(half + " " + step + System.lineSeparator());
            w.write(String.join(" ", names) + System.lineSeparator());
            for (String row : rows) {
                w.write(row + System.lineSeparator());
            }
        } catch (java.io.IOException e) {
            Lithoform.LOGGER.warn("Nether atlas not written", e);
        }
        Lithoform.LOGGER.info("Nether atlas written");
    }

    /**
     * The nether grid is handled first and does not depend on the main spec. The main grid runs
     * only when lithoform.atlas is set.
     */
    public static void onServerStarted(ServerStartedEvent event) {
        String netherSpec = System.getProperty("lithoform.netherAtlas");
        if (netherSpec != null) {
            nether(event, netherSpec);
        }
        String spec = System.getProperty("lithoform.atlas");
        if (spec == null) {
            return;
        }
        // The spec is "cx,cz,half,step". The grid is centred on cx, cz, unlike the nether grid,
        // which is centred on the origin.
        String[] v = spec.split(",");
        int cx = Integer.parseInt(v[0].trim());
        int cz = Integer.parseInt(v[1].trim());
        int half = Integer.parseInt(v[2].trim());
        int step = Integer.parseInt(v[3].trim());
        net.minecraft.server.level.ServerLevel level = event.getServer().m_129783_();
        net.minecraft.world.level.chunk.ChunkGenerator generator = level.m_7726_().m_8481_();
        net.minecraft.world.level.levelgen.RandomState random = level.m_7726_().m_214994_();
        net.minecraft.world.level.biome.BiomeSource source = generator.m_62218_();
        net.minecraft.world.level.biome.Climate.Sampler sampler = random.m_224579_();
        int n = 2 * half / step;
        java.util.Map<String, Integer> index = new java.util.concurrent.ConcurrentHashMap<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        String[] rows = new String[n];
        // The timer starts before sampling, so the logged time includes both the parallel rows and
        // the file write.
        long started = System.currentTimeMillis();
        java.util.stream.IntStream.range(0, n).parallel().forEach(i -> {
            int z = cz - half + i * step;
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < n; j++) {
                int x = cx - half + j * step;
                // The ocean-floor heightmap gives the height of solid ground, and the
                // world-surface heightmap also counts fluids. Where water covers the ground, top
                // minus ground is the water depth.
                int ground = generator.m_214096_(x, z, net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                int top = generator.m_214096_(x, z, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, level, random);
                net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                        source.m_203407_(net.minecraft.core.QuartPos.m_175400_(x), net.minecraft.core.QuartPos.m_175400_(ground), net.minecraft.core.QuartPos.m_175400_(z), sampler);
                String id = biome.m_203543_().map(key -> key.m_135782_().toString()).orElse("?");
                int k = index.computeIfAbsent(id, s -> {
                    synchronized (names) {
                        names.add(s);
                        return names.size() - 1;
                    }
                });
                // Each cell reads index:ground:top:kind, with cells separated by spaces. For
                // example, 3:58:63:<kind> means biome 3, ground 58, top 63. The kind comes from
                // LandProvinces applied to the climate sample at the same position as the biome.
                row.append(j == 0 ? "" : " ").append(k).append(':').append(ground)
                        .append(':').append(top).append(':').append(LandProvinces.kind(
                                sampler.m_183445_(net.minecraft.core.QuartPos.m_175400_(x), net.minecraft.core.QuartPos.m_175400_(ground), net.minecraft.core.QuartPos.m_175400_(z))));
            }
            rows[i] = row.toString();
        });
        java.nio.file.Path out = event.getServer().m_6237_().toPath().resolve("atlas.txt");
        try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(out)) {
            w.write(cx + " " + cz + " " + half + " " + step + System.lineSeparator());
            w.write(String.join(" ", names) + System.lineSeparator());
            for (String row : rows) {
                w.write(row + System.lineSeparator());
            }
        } catch (java.io.IOException e) {
            Lithoform.LOGGER.warn("Atlas not written", e);
        }
        Lithoform.LOGGER.info("Atlas {} x {} written to {} in {} ms", n, n, out, System.currentTimeMillis() - started);
    }
}
