package com.wellevo.lithoform.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellevo.lithoform.Lithoform;
import com.mojang.datafixers.util.Pair;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The One Map surface layout: a 5x5 temperature/humidity grid, and for each of its cells and each of the
 * thirteen weirdness slices a 7x7 continentalness/erosion table of biomes. The biome names come from one
 * bundled data file; every emitted entry is placed once at depth 0 and once at depth 1.
 */
final class OneMap {
    /** Temperature and humidity bands; the tables are indexed [temperature][humidity]. */
    static final Climate.Parameter[] TEMPERATURES = {
            Climate.Parameter.m_186822_(-1.000F, -0.450F),
            Climate.Parameter.m_186822_(-0.450F, -0.150F),
            Climate.Parameter.m_186822_(-0.150F, 0.200F),
            Climate.Parameter.m_186822_(0.200F, 0.550F),
            Climate.Parameter.m_186822_(0.550F, 1.000F)
    };

    /**
     * Humidity bands, the second index of every name table and of the emitted parameter points.
     */
    static final Climate.Parameter[] HUMIDITIES = {
            Climate.Parameter.m_186822_(-1.000F, -0.350F),
            Climate.Parameter.m_186822_(-0.350F, -0.100F),
            Climate.Parameter.m_186822_(-0.100F, 0.100F),
            Climate.Parameter.m_186822_(0.100F, 0.300F),
            Climate.Parameter.m_186822_(0.300F, 1.000F)
    };

    /**
     * Erosion edges: seven bands, so band k spans EROSIONS[k] to EROSIONS[k+1].
     */
    private static final float[] EROSIONS = {-1.000F, -0.780F, -0.3750F, -0.2225F, 0.0500F, 0.4500F, 0.5500F, 1.000F};
    /** Continentalness edges: mushroom fields, deep ocean, ocean, coast, then near, mid and far inland. */
    private static final float[] CONTINENTS = {-1.200F, -1.050F, -0.455F, -0.190F, -0.110F, 0.030F, 0.300F, 1.000F};

    /**
     * Row indices into a 7x7 cells table, one per continentalness band in CONTINENTS order.
     */
    private static final int MUSH = 0, DEEP = 1, OCEAN = 2, COAST = 3, NEAR = 4, MID = 5, FAR = 6;

    /** Weirdness slice edges; SLICE_KIND names the terrain kind of the slice between each pair. */
    private static final float[] SLICE_EDGES = {-1.0F, -0.93333334F, -0.7666667F, -0.56666666F, -0.4F, -0.26666668F, -0.05F, 0.05F, 0.26666668F, 0.4F, 0.56666666F, 0.7666667F, 0.93333334F, 1.0F};

    /**
     * Thirteen entries, one per gap between the fourteen SLICE_EDGES; slices 6 and up count as
     * weird in cells().
     */
    private static final String[] SLICE_KIND = {"mid", "high", "peaks", "high", "mid", "low", "valleys", "low", "mid", "high", "peaks", "high", "mid"};

    /** Name tables by key, [temperature][humidity], null where a table has no entry. */
    private final Map<String, String[][]> tables;

    /** The registry the ids are bound against, null for a map that only carries labels. */
    private final Registry<Biome> registry;

    /** Named biome ids that were skipped while binding. */
    private final Set<String> missing = new HashSet<>();

    private OneMap(Map<String, String[][]> tables, Registry<Biome> registry) {
        this.tables = tables;
        this.registry = registry;
        // A labels-only map skips binding, so its cells keep the raw strings put into the tables.
        if (registry != null) bind();
    }

    /**
     * Resolves every cell to its first present id. Flat binds first and falls back to plains; the other
     * tables fall back to flat's resolved id for the same cell.
     */
    private void bind() {
        // Flat must be resolved before the other tables, because their fallback reads flat's
        // already resolved cell.
        String[][] flat = tables.get("flat");
        for (int t = 0; t < 5; t++) {
            // Flat has no fallback of its own, so a cell with no present alternative becomes
            // plains.
            for (int h = 0; h < 5; h++) flat[t][h] = first(flat[t][h], null);
        }
        for (var e : tables.entrySet()) {
            if (e.getKey().equals("flat")) continue;
            String[][] table = e.getValue();
            for (int t = 0; t < 5; t++) {
                for (int h = 0; h < 5; h++) table[t][h] = first(table[t][h], flat[t][h]);
            }
        }
    }

    /** The first `|` alternative the pack defines, then the fallback, then plains. */
    private String first(String cell, String fallback) {
        // A null cell stays null, so a table with no entry there still reads as absent in pick()
        // and ridge().
        if (cell == null) return null;
        for (String id : cell.split("\\|")) {
            if (present(id)) return id;
            // Each skipped alternative is recorded, even when a later alternative in the same cell
            // is present.
            missing.add(id);
        }
        // The fallback is checked again, so a flat id that is disabled does not leak into another
        // table.
        return fallback != null && present(fallback) ? fallback : "minecraft:plains";
    }

    /** Registered in the pack and not disabled in the BWG config. */
    private boolean present(String id) {
        // A disabled id is rejected before the registry lookup, since the registry still holds it.
        if (DISABLED.contains(id)) return false;
        return registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id))).isPresent();
    }

    /**
     * Biome ids that config/biomeswevegone/world_generation.json turns off: such a biome is still in the
     * registry, so the fallback search needs this list to skip it. A missing config leaves every biome on;
     * an unreadable one is logged and ignored.
     */
    private static final Set<String> DISABLED = disabled();

    private static Set<String> disabled() {
        Set<String> out = new HashSet<>();
        Path file = FMLPaths.CONFIGDIR.get().resolve("biomeswevegone").resolve("world_generation.json");
        // A missing file is not an error; it simply leaves the set empty.
        if (!Files.exists(file)) return out;
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject biomes = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("biomes");
            if (biomes != null) {
                for (var e : biomes.entrySet()) {
                    // Only primitive entries set to false are taken; true or non-primitive values
                    // leave the biome enabled.
                    if (e.getValue().isJsonPrimitive() && !e.getValue().getAsBoolean()) out.add(e.getKey());
                }
            }
        } catch (Exception e) {
            // Any parse or read failure keeps whatever ids were already collected and carries on.
            Lithoform.LOGGER.warn("Could not read {}", file, e);
        }
        if (!out.isEmpty()) Lithoform.LOGGER.info("One Map leaves out {} biomes disabled in the BWG config: {}", out.size(), out);
        return out;
    }

    /** Reads lithoform/one_map.json: each key is a 5x5 table of rows, each cell an id, a list of ids, or null. */
    static Map<String, String[][]> load() {
        try (Reader reader = new InputStreamReader(
                OneMap.class.getResourceAsStream("/lithoform/one_map.json"), StandardCharsets.UTF_8)) {
            // Every top-level key becomes a table; a row shorter than five entries makes the load
            // fail.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Map<String, String[][]> out = new HashMap<>();
            for (var e : root.entrySet()) {
                JsonArray rows = e.getValue().getAsJsonArray();
                String[][] table = new String[5][5];
                for (int t = 0; t < 5; t++) {
                    JsonArray row = rows.get(t).getAsJsonArray();
                    for (int h = 0; h < 5; h++) {
                        JsonElement cell = row.get(h);
                        // JSON null keeps the cell null; a list turns into a `|`-joined string.
                        table[t][h] = cell.isJsonNull() ? null : join(cell);
                    }
                }
                out.put(e.getKey(), table);
            }
            return out;
        } catch (Exception e) {
            // Load failures are fatal, as the layout cannot be built without this file.
            throw new IllegalStateException("Lithoform could not read lithoform/one_map.json", e);
        }
    }

    /** A cell is an id or a list of ids, joined with `|` for first() to search left to right. */
    private static String join(JsonElement cell) {
        if (!cell.isJsonArray()) return cell.getAsString();
        StringBuilder out = new StringBuilder();
        // For example ["a:x", "b:y"] joins to "a:x|b:y"; an empty list gives an empty string.
        for (JsonElement id : cell.getAsJsonArray()) out.append(out.length() == 0 ? "" : "|").append(id.getAsString());
        return out.toString();
    }

    /**
     * Each of the 5x5x13 climate-slice combinations emits its merged entries, twice each for the
     * two depths.
     */
    static void addSurface(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        OneMap map = new OneMap(load(), registry);
        int points = 0;
        for (int t = 0; t < 5; t++) {
            for (int h = 0; h < 5; h++) {
                // The emitted count is kept only for the log line.
                for (int s = 0; s < SLICE_KIND.length; s++) points += map.emit(t, h, s, mapper);
            }
        }
        Lithoform.LOGGER.info("One Map: {} surface points, {} named biome ids are not in this pack and were skipped for the next candidate",
                points, map.missing.size());
        if (!map.missing.isEmpty()) Lithoform.LOGGER.debug("One Map skipped: {}", map.missing);
    }

    /**
     * Every slice's 7x7 table twice: as biome ids bound against the registry, and as the names of the
     * tables each cell was taken from.
     */
    record Layout(String[][][][][] ids, String[][][][][] kinds, Map<String, String[][]> tables) {}

    static Layout layout(Registry<Biome> registry) {
        // The bound tables are edited in place while binding, so the labels need a second,
        // separate load.
        OneMap bound = new OneMap(load(), registry);
        Map<String, String[][]> names = load();
        for (var e : names.entrySet()) for (var row : e.getValue()) for (int h = 0; h < row.length; h++) {
            // Each non-null cell is replaced by its table name, so labels.cells() reports which
            // table each cell came from.
            row[h] = row[h] == null ? null : e.getKey();
        }
        // With a null registry there is no binding, and the table names pass through cells()
        // unchanged.
        OneMap labels = new OneMap(names, null);
        String[][][][][] ids = new String[5][5][SLICE_KIND.length][][];
        String[][][][][] kinds = new String[5][5][SLICE_KIND.length][][];
        for (int t = 0; t < 5; t++) for (int h = 0; h < 5; h++) for (int s = 0; s < SLICE_KIND.length; s++) {
            ids[t][h][s] = bound.cells(t, h, s);
            kinds[t][h][s] = labels.cells(t, h, s);
        }
        // The returned tables are the bound ones, which hold resolved ids rather than the `|`
        // alternatives.
        return new Layout(ids, kinds, bound.tables);
    }

    /** The weirdness slice a sampled weirdness falls in. */
    static int slice(long weirdness) {
        return band(SLICE_EDGES, weirdness);
    }

    /** The continentalness band a sampled value falls in. */
    static int continent(long continentalness) {
        return band(CONTINENTS, continentalness);
    }

    static int erosion(long erosion) {
        return band(EROSIONS, erosion);
    }

    /**
     * The loop stops at edges.length - 2, so values outside the outer edges clamp to the first or
     * last band, 0 to edges.length - 2.
     */
    private static int band(float[] edges, long v) {
        int k = 0;
        while (k < edges.length - 2 && v >= Climate.m_186779_(edges[k + 1])) k++;
        return k;
    }

    /** The same band lookup over parameter spans. */
    static int band(Climate.Parameter[] spans, long v) {
        // Here the spans are compared by their upper bounds, and the result runs from 0 to
        // spans.length - 1.
        int k = 0;
        while (k < spans.length - 1 && v >= spans[k].f_186814_()) k++;
        return k;
    }


    /** A table's cell, or null when the table is absent. */
    private String table(String name, int t, int h) {
        String[][] cells = tables.get(name);
        return cells == null ? null : cells[t][h];
    }

    /** In weird slices the `_variant` table's cell when it has one, else the base table's. */
    private String pick(String name, int t, int h, boolean weird) {
        String variant = weird ? table(name + "_variant", t, h) : null;
        return variant == null ? table(name, t, h) : variant;
    }

    /** The flat table's cell, or its variant in weird slices. */
    private String flat(int t, int h, boolean weird) {
        return pick("flat", t, h, weird);
    }

    /** A ridge table's cell; cells without a ridge take the flat one. */
    private String ridge(String name, int t, int h, boolean weird) {
        String r = table(name, t, h);
        return r == null ? flat(t, h, weird) : r;
    }

    /** Frozen river in the coldest temperature band, river elsewhere. */
    private static String coastRiver(int t) {
        return t == 0 ? "minecraft:frozen_river" : "minecraft:river";
    }

    /** Sets every listed continentalness/erosion cell to one id. */
    private void put(String[][] cells, int[] conts, int[] erosions, String id) {
        // The first index is continentalness and the second erosion; any later put overwrites an
        // earlier one.
        for (int c : conts) for (int e : erosions) cells[c][e] = id;
    }

    private static final int[] INLAND = {3, 4, 5, 6}, ALL_EROSION = {0, 1, 2, 3, 4, 5, 6};

    /**
     * Lets a single index or a short list of indices be written inline as an int[] argument.
     */
    private static int[] of(int... indices) {
        return indices;
    }

    /** The 7x7 continentalness x erosion table of one climate cell and weirdness slice. */
    private String[][] cells(int t, int h, int s) {
        // SLICE_KIND is symmetric, so this flag is what separates the positive-weirdness half from
        // the negative one.
        boolean weird = s >= 6;
        String[][] cells = new String[7][7];
        put(cells, of(MUSH), ALL_EROSION, "minecraft:mushroom_fields");
        // Ocean rows come straight from their tables with no flat fallback, and stay null if a
        // table has no cell there.
        put(cells, of(DEEP), ALL_EROSION, table("deep_ocean", t, h));
        put(cells, of(OCEAN), ALL_EROSION, table("ocean", t, h));
        switch (SLICE_KIND[s]) {
            case "peaks" -> {
                // Erosion band 0 across all inland rows is set first; erosion 1 for coast and near
                // is then overwritten.
                put(cells, INLAND, of(0), pick("peak", t, h, weird));
                put(cells, of(COAST, NEAR), of(1), table("upland", t, h));
                put(cells, of(MID, FAR), of(1), pick("peak", t, h, weird));
                put(cells, of(COAST, NEAR), of(2, 3), table("hills", t, h));
                put(cells, of(MID, FAR), of(2), pick("plateau", t, h, weird));
                put(cells, of(MID), of(3), table("upland", t, h));
                put(cells, of(FAR), of(3), pick("plateau", t, h, weird));
                put(cells, INLAND, of(4), ridge("ridge", t, h, weird));
                // On the coast, shattered appears only in weird slices, so the non-weird coast
                // keeps flat.
                put(cells, of(COAST, NEAR), of(5), weird ? table("shattered", t, h) : flat(t, h, weird));
                put(cells, of(MID, FAR), of(5), table("shattered", t, h));
                put(cells, INLAND, of(6), flat(t, h, weird));
            }
            case "high" -> {
                put(cells, of(COAST), of(0, 1), table("hills", t, h));
                put(cells, of(NEAR), of(0), pick("slope", t, h, weird));
                put(cells, of(MID, FAR), of(0), pick("peak", t, h, weird));
                put(cells, of(NEAR), of(1), table("upland", t, h));
                put(cells, of(MID, FAR), of(1), pick("slope", t, h, weird));
                put(cells, of(COAST, NEAR), of(2, 3), table("hills", t, h));
                put(cells, of(MID, FAR), of(2), pick("plateau", t, h, weird));
                put(cells, of(MID), of(3), table("upland", t, h));
                put(cells, of(FAR), of(3), pick("plateau", t, h, weird));
                put(cells, INLAND, of(4), ridge("ridge_high", t, h, weird));
                put(cells, of(COAST, NEAR), of(5), weird ? table("shattered", t, h) : flat(t, h, weird));
                put(cells, of(MID, FAR), of(5), table("shattered", t, h));
                put(cells, INLAND, of(6), flat(t, h, weird));
            }
            case "mid" -> {
                put(cells, of(COAST), of(0, 1, 2), table("shore", t, h));
                put(cells, of(NEAR, MID, FAR), of(0), pick("slope", t, h, weird));
                put(cells, of(NEAR, MID), of(1), table("upland", t, h));
                put(cells, of(FAR), of(1), pick("plateau", t, h, weird));
                put(cells, of(NEAR), of(2), table("hills", t, h));
                put(cells, of(MID), of(2), table("upland", t, h));
                put(cells, of(FAR), of(2), pick("plateau", t, h, weird));
                put(cells, of(COAST, NEAR), of(3), table("hills", t, h));
                put(cells, of(MID, FAR), of(3), table("upland", t, h));
                // Weird slices put flat where the others put beach, on coast rows at erosion 4 to
                // 6.
                put(cells, of(COAST), of(4), weird ? flat(t, h, weird) : table("beach", t, h));
                put(cells, of(NEAR, MID, FAR), of(4), flat(t, h, weird));
                put(cells, of(COAST), of(5), weird ? flat(t, h, weird) : table("beach", t, h));
                put(cells, of(NEAR), of(5), flat(t, h, weird));
                put(cells, of(MID, FAR), of(5), table("shattered", t, h));
                put(cells, of(COAST), of(6), weird ? flat(t, h, weird) : table("beach", t, h));
                put(cells, of(NEAR, MID, FAR), of(6), pick("lowland", t, h, weird));
            }
            case "low" -> {
                put(cells, of(COAST), of(0, 1, 2), table("shore", t, h));
                put(cells, of(NEAR, MID, FAR), of(0, 1), table("upland", t, h));
                put(cells, of(NEAR), of(2, 3), table("hills", t, h));
                put(cells, of(MID, FAR), of(2, 3), table("upland", t, h));
                put(cells, of(COAST), of(3, 4), table("beach", t, h));
                put(cells, of(NEAR, MID, FAR), of(4), flat(t, h, weird));
                put(cells, of(COAST), of(5), weird ? flat(t, h, weird) : table("beach", t, h));
                put(cells, of(NEAR, MID, FAR), of(5), flat(t, h, weird));
                put(cells, of(COAST), of(6), table("beach", t, h));
                put(cells, of(NEAR, MID, FAR), of(6), pick("lowland", t, h, weird));
            }
            // The valleys slice, the only kind not named above.
            default -> {
                String river = table("river", t, h);
                put(cells, of(COAST), of(0, 1), weird ? coastRiver(t) : table("shore", t, h));
                put(cells, of(NEAR), of(0, 1), river);
                put(cells, of(MID, FAR), of(0, 1), table("upland", t, h));
                put(cells, of(COAST), of(2, 3, 4, 5), coastRiver(t));
                put(cells, of(NEAR, MID, FAR), of(2, 3, 4, 5), river);
                put(cells, of(COAST), of(6), coastRiver(t));
                // In the coldest temperature band the wettest erosion band stays river rather than
                // lowland.
                put(cells, of(NEAR, MID, FAR), of(6), t == 0 ? river : pick("lowland", t, h, weird));
            }
        }
        return cells;
    }

    private static ResourceKey<Biome> resolve(String id) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id));
    }

    /**
     * Emits one climate cell's slice: equal continentalness runs merge within an erosion band, neighbouring
     * erosion bands with the same runs merge, and each entry goes out at depth 0 and 1.
     */
    private int emit(int t, int h, int s, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        // Cells should all be non-null by this point, because equals() below would fail on a null.
        String[][] cells = cells(t, h, s);
        // per erosion band: runs of identical ids along continentalness
        List<List<int[]>> runsPerErosion = new ArrayList<>();
        List<List<String>> idsPerErosion = new ArrayList<>();
        for (int e = 0; e < 7; e++) {
            List<int[]> runs = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (int c = 0; c < 7; ) {
                int d = c;
                while (d + 1 < 7 && cells[d + 1][e].equals(cells[c][e])) d++;
                runs.add(new int[]{c, d});
                ids.add(cells[c][e]);
                c = d + 1;
            }
            runsPerErosion.add(runs);
            idsPerErosion.add(ids);
        }
        int count = 0;
        Climate.Parameter weirdness = Climate.Parameter.m_186822_(SLICE_EDGES[s], SLICE_EDGES[s + 1]);
        for (int e = 0; e < 7; ) {
            int f = e;
            while (f + 1 < 7 && sameRuns(runsPerErosion.get(f + 1), idsPerErosion.get(f + 1), runsPerErosion.get(e), idsPerErosion.get(e))) f++;
            // The merged erosion span runs from the lower edge of band e to the upper edge of band
            // f.
            Climate.Parameter erosion = Climate.Parameter.m_186822_(EROSIONS[e], EROSIONS[f + 1]);
            List<int[]> runs = runsPerErosion.get(e);
            List<String> ids = idsPerErosion.get(e);
            for (int r = 0; r < runs.size(); r++) {
                // The run {c, d} covers CONTINENTS[c] up to CONTINENTS[d+1].
                Climate.Parameter continents = Climate.Parameter.m_186822_(CONTINENTS[runs.get(r)[0]], CONTINENTS[runs.get(r)[1] + 1]);
                ResourceKey<Biome> biome = resolve(ids.get(r));
                // Each entry is emitted once as a point depth at 0 and once at 1, with zero
                // offset.
                for (float depth : new float[]{0.0F, 1.0F}) {
                    mapper.accept(Pair.of(Climate.m_186798_(TEMPERATURES[t], HUMIDITIES[h], continents, erosion,
                            Climate.Parameter.m_186820_(depth), weirdness, 0.0F), biome));
                    count++;
                }
            }
            e = f + 1;
        }
        return count;
    }

    private static boolean sameRuns(List<int[]> a, List<String> aIds, List<int[]> b, List<String> bIds) {
        if (a.size() != b.size()) return false;
        for (int k = 0; k < a.size(); k++) {
            if (a.get(k)[0] != b.get(k)[0] || a.get(k)[1] != b.get(k)[1] || !aIds.get(k).equals(bIds.get(k))) return false;
        }
        return true;
    }
}
