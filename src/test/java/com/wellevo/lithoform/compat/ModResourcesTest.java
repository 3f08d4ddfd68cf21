/*
 * Checks the mod's bundled resources against the fixture's biome registry and the host's game and
 * data registries. The One Map tables and isles.json are read through OneMap and LandProvinces,
 * the classes that read them in the mod, and each biome id they name must be registered. Every
 * JSON file under the mod's data folder is scanned with the ID pattern, and each match must
 * resolve somewhere. The regions' emitted biomes are checked too. The only state shared between
 * tests is the biome registry, taken once from the fixture.
 */
package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellevo.lithoform.Fixture;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import org.junit.jupiter.api.Test;
import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

/** The mod's resources, read by the code that reads them, against the fixture's registries. */
class ModResourcesTest {
    /**
     * Taken once when the class loads; every "is this a biome" check below asks this registry.
     */
    private static final Registry<Biome> BIOMES = Fixture.biomes();
    /** A quoted id or "#tag"; type ids are left to the codecs that decode them (they fail on an unknown one). */
    private static final Pattern ID = Pattern.compile("(?<!\"type\": ?)\"(#?[a-z0-9_.-]+:[a-z0-9_./-]+)\"");

    /**
     * Builds the biome key that the predicate given to LandProvinces.locates compares holders
     * against.
     */
    private static ResourceKey<Biome> key(String id) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id));
    }

    /** Registered in a game registry or a data registry; a "#tag" must hold a biome. */
    private static boolean resolves(String id) {
        // A tag passes only if it holds at least one biome, so an empty or unknown tag fails.
        if (id.startsWith("#"))
            return BIOMES.getOrCreateTag(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(id.substring(1)))).iterator().hasNext();
        ResourceLocation rl = new ResourceLocation(id);
        // Any built-in registry holding the id settles it, so a block or feature id passes as
        // readily as anything else.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (registry.containsKey(rl)) return true;
        // Otherwise the id must sit in one of these data registries of the fixture host; an id
        // found in none returns false.
        return Stream.of(Registries.f_256865_, Registries.f_257040_, Registries.CONFIGURED_FEATURE, Registries.PLACED_FEATURE,
                Registries.f_256952_, Registries.f_256932_, Registries.f_256998_)
                .anyMatch(k -> Fixture.HOST.registries.m_175515_(k).containsKey(rl));
    }

    @Test
    void oneMapTablesBindEveryCellToItsFirstNamedBiome() {
        // Raw tables keyed by name, each a grid of cells that are null or "a|b|..." lists of
        // alternatives.
        Map<String, String[][]> raw = OneMap.load();
        assertTrue(raw.keySet().containsAll(List.of("flat", "flat_variant", "hills", "upland", "plateau", "plateau_variant",
                "lowland", "lowland_variant", "peak", "peak_variant", "slope", "slope_variant", "shattered", "shore", "beach",
                "river", "deep_ocean", "ocean")), raw.keySet().toString());
        // The same tables after binding against the fixture's biomes, each cell reduced to the id
        // it settles on.
        Map<String, String[][]> bound = OneMap.layout(BIOMES).tables();
        raw.forEach((table, rows) -> {
            // Both loops run 0 to 4, so every listed table must have at least five rows of five
            // cells.
            for (int h = 0; h < 5; h++)
                for (int t = 0; t < 5; t++)
                    if (rows[h][t] != null) {
                        // Every alternative exists here, so binding must keep the first; for
                        // example, a cell "a:x|b:y" must bind to "a:x".
                        for (String id : rows[h][t].split("\\|")) assertTrue(BIOMES.containsKey(new ResourceLocation(id)), id);
                        assertEquals(rows[h][t].split("\\|")[0], bound.get(table)[h][t], table);
                    }
        });
    }

    @Test
    void islesJsonArmsTheLandProvincesWithItsIslesTakeoversAndDenseVariants() throws IOException {
        // Reads the text once, so the id scan and the JSON parse see the same bytes.
        String text = new String(LandProvinces.class.getResourceAsStream("/lithoform/isles.json").readAllBytes());
        ID.matcher(text).results().forEach(m -> assertTrue(BIOMES.containsKey(new ResourceLocation(m.group(1))), m.group(1)));
        JsonObject isles = JsonParser.parseString(text).getAsJsonObject();
        List<String> picks = new ArrayList<>();
        // A group may carry "isles", "provinces" or both; only the first id of each inner list
        // counts as a pick.
        for (JsonElement group : isles.getAsJsonArray("groups"))
            for (String field : List.of("isles", "provinces"))
                if (group.getAsJsonObject().has(field))
                    group.getAsJsonObject().getAsJsonArray(field).forEach(list -> picks.add(list.getAsJsonArray().get(0).getAsString()));
        isles.getAsJsonObject("dense").entrySet().forEach(e -> picks.add(e.getValue().getAsString()));
        // Guards against passing with nothing checked if the JSON shape changes and no picks are
        // gathered.
        assertTrue(!picks.isEmpty());
        // Each pick must be reachable by LandProvinces.locates, tested against its biome key.
        for (String pick : picks) assertTrue(LandProvinces.locates(h -> h.m_203565_(key(pick))), pick);
    }

    @Test
    void everyIdTheDataAndTheRegionsNameResolves() throws IOException {
        // try-with-resources closes the directory walk even when an assertion fails inside it.
        try (Stream<Path> files = Files.walk(Fixture.HOST.modRoot.resolve("data"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList())
                ID.matcher(Files.readString(file)).results().forEach(m -> assertTrue(resolves(m.group(1)), file + ": " + m.group(1)));
        }
        // The regions' own emitted biomes must also be registered, for both the overworld and the
        // nether.
        for (RegionType type : List.of(RegionType.OVERWORLD, RegionType.NETHER))
            for (Region region : Regions.get(type))
                region.addBiomes(BIOMES, p -> assertTrue(BIOMES.containsKey(p.getSecond().m_135782_()), p.getSecond().toString()));
    }
}
