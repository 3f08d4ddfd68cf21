/*
 * Checks TerraBlender set-up: that exactly one region each is registered for the overworld and the
 * nether, that both surface rule sets are in place, and that the overworld's noise settings carry
 * TerraBlender's default rule. It checks the points LithoformRegion emits by rebuilding them into
 * a parameter list and asking it for known climates. It also checks the shape of
 * LithoformSurface's recorded rule tree, and how OneMap binds cells when ids are missing or turned
 * off in a config file. That last test changes static state in OneMap and the FML paths, and
 * restores both in a finally block.
 */
package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Pair;
import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.mixin.NoiseGeneratorSettingsAccessor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules.Recorded;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import terrablender.api.RegionType;
import terrablender.api.Regions;
import terrablender.api.SurfaceRuleManager;
import terrablender.api.SurfaceRuleManager.RuleCategory;

/** TerraBlender set-up: the regions, the One Map points they emit, and the surface rules. */
class RegionSetupTest {
    /**
     * Returns a biome key's id as "namespace:path", the form the expected lists use.
     */
    private static String id(ResourceKey<Biome> key) {
        return key.m_135782_().toString();
    }

    @Test
    void compatRegistersBothRegionsBothRuleSetsAndTheOverworldDefault() {
        // Starts the server so the regions and rule sets are registered before they are read.
        Fixture.server();
        assertEquals(List.of(LithoformRegion.class), Regions.get(RegionType.OVERWORLD).stream().map(Object::getClass).toList());
        assertEquals(List.of(NetherRegion.class), Regions.get(RegionType.NETHER).stream().map(Object::getClass).toList());
        // The nether region's weight is checked exactly as given.
        assertEquals(1_000_000_000, Regions.get(RegionType.NETHER).get(0).getWeight());
        // Compares by equality with freshly built rules, so rules() must yield equal trees on each
        // call.
        assertEquals(LithoformSurface.rules(), SurfaceRuleManager.getRules(RuleCategory.OVERWORLD).get("lithoform"));
        assertEquals(NetherSurface.rules(), SurfaceRuleManager.getRules(RuleCategory.NETHER).get("lithoform"));
        NoiseGeneratorSettings overworld = Fixture.server().m_206579_().m_175515_(Registries.f_256932_)
                .m_6246_(NoiseGeneratorSettings.f_64432_);
        // assertSame: the surface rule held by the overworld noise settings must be the very
        // object TerraBlender keeps as its default.
        assertSame(((NoiseGeneratorSettingsAccessor) overworld).lithoform$getSurfaceRule(),
                SurfaceRuleManager.getDefaultSurfaceRules(RuleCategory.OVERWORLD));
    }

    @Test
    void overworldRegionEmitsOneMapTablesAndCodePlacedPoints() {
        Registry<Biome> registry = Fixture.biomes();
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> points = new ArrayList<>();
        // The first overworld region is the only one, as the registration test checks.
        Regions.get(RegionType.OVERWORLD).get(0).addBiomes(registry, points::add);
        // Code-placed biomes sit at depth 0 behind a 0.9 offset: in the source, never a climate's answer.
        Set<String> placed = points.stream().filter(p -> p.getFirst().offset() == Climate.m_186779_(0.9F)
                && p.getFirst().f_186867_().f_186814_() == 0).map(p -> id(p.getSecond())).collect(Collectors.toSet());
        // Every isle registration LandProvinces lists must be among the code-placed points.
        assertTrue(placed.containsAll(LandProvinces.isleRegistrations()), placed.toString());
        assertTrue(placed.containsAll(List.of("lithoform:tepui_plateau", "lithoform:karst_caves", "lithoform:magma_caves",
                "lithoform:rime_caves", "lithoform:lichen_hollows")), placed.toString());
        // Rebuilds the points with string ids, so a lookup returns the biome's id directly.
        Climate.ParameterList<?> list = new Climate.ParameterList<>(points.stream()
                .map(p -> Pair.of(p.getFirst(), id(p.getSecond()))).toList());
        // temperature, humidity, continentalness, erosion, depth, weirdness -> the nearest point's biome
        Map<String, float[]> expected = Map.of(
                "lithoform:scrub_steppe", new float[]{0.3F, -0.5F, 0.5F, 0.2F, 0, -0.95F},    // flat[3][0]
                "lithoform:ochre_pines", new float[]{0.3F, -0.5F, 0.5F, 0.2F, 1, 0.95F},      // flat_variant, weird, depth 1
                "minecraft:lukewarm_ocean", new float[]{0.3F, -0.5F, -0.3F, 0.2F, 0, -0.95F}, // ocean row
                "minecraft:dripstone_caves", new float[]{0.3F, -0.5F, 0.9F, 0.2F, 0.5F, -0.95F},
                "minecraft:lush_caves", new float[]{0.3F, 0.8F, 0.5F, 0.2F, 0.5F, -0.95F},
                "minecraft:deep_dark", new float[]{0.3F, -0.5F, 0.5F, -0.5F, 1.1F, -0.95F});
        // Each axis is quantized before lookup; the positional coordinates are 0, 0, 0.
        expected.forEach((biome, v) -> assertEquals(biome, list.findValuePositional(new Climate.TargetPoint(
                Climate.m_186779_(v[0]), Climate.m_186779_(v[1]), Climate.m_186779_(v[2]), Climate.m_186779_(v[3]),
                Climate.m_186779_(v[4]), Climate.m_186779_(v[5])), 0, 0, 0)));
    }

    @Test
    void surfaceRulesGateExactlyTheShapedBiomesAndTheirDenseVariants() {
        // Root arguments: index 0 is the doline rule and index 1 is the rule for above the
        // preliminary surface.
        Recorded root = (Recorded) LithoformSurface.rules();
        Recorded doline = (Recorded) root.args().get(0), above = (Recorded) root.args().get(1);
        // The doline rule's condition names DOLINE_CAVERNS and nothing else.
        assertEquals(List.of(LithoformRegion.DOLINE_CAVERNS), ((Recorded) doline.args().get(0)).args());
        assertEquals("abovePreliminarySurface", ((Recorded) above.args().get(0)).name());
        // Under the above-surface condition, the gate is a condition on the shaped biomes followed
        // by the rule list it guards.
        Recorded gate = (Recorded) above.args().get(1);
        // The biome keys the gate admits, in order.
        List<Object> shaped = ((Recorded) gate.args().get(0)).args();
        // The gate lists what the lithology rules test, one rule per shaped biome and its dense variants.
        List<Object> tested = ((Recorded) gate.args().get(1)).args().stream()
                .flatMap(rule -> ((Recorded) ((Recorded) rule).args().get(0)).args().stream()).toList();
        // Order matters: the admitted keys must match, one for one, the keys the inner rules test.
        assertEquals(tested, shaped);
        assertEquals(29, shaped.size());
        // A dense variant sits right after its parent; for example, if MOSS_RAINFOREST is at index
        // i, its old-growth variant is at i + 1.
        int moss = shaped.indexOf(LithoformRegion.MOSS_RAINFOREST);
        assertEquals("lithoform:old_growth_moss_rainforest", id((ResourceKey<Biome>) shaped.get(moss + 1)));
    }

    /** A cell takes its first present alternative; a missing or BWG-disabled id falls to flat's cell, flat's to plains. */
    @Test
    @SuppressWarnings("unchecked")
    void oneMapSkipsMissingAndConfigDisabledIds(@TempDir Path dir) throws Exception {
        // The config path mirrors the layout OneMap's disabled() reads, rooted at the temp folder.
        Path config = dir.resolve("config/biomeswevegone/world_generation.json");
        Files.createDirectories(config.getParent());
        // Only desert is false; taiga is true, and jungle's empty object is not false, so neither
        // is disabled.
        Files.writeString(config, "{\"biomes\": {\"minecraft:desert\": false, \"minecraft:taiga\": true, \"minecraft:jungle\": {}}}");
        // disabled(), DISABLED and the binding constructor are private, so they are reached by
        // reflection.
        Method read = OneMap.class.getDeclaredMethod("disabled");
        read.setAccessible(true);
        Field field = OneMap.class.getDeclaredField("DISABLED");
        field.setAccessible(true);
        // DISABLED is a static set that lives across tests; the finally block removes what this
        // test adds.
        Set<String> disabled = (Set<String>) field.get(null);
        // The constructor binds the given tables in place, so the arrays passed in hold the
        // results afterwards.
        Constructor<OneMap> bind = OneMap.class.getDeclaredConstructor(Map.class, Registry.class);
        bind.setAccessible(true);
        String[][] flat = grid("minecraft:forest"), hills = grid("minecraft:taiga");
        // In flat, "nowhere|meadow" keeps meadow; "nowhere" and the disabled desert fall to
        // plains; jungle stays; null stays null.
        flat[0] = new String[]{"lithoform:nowhere|minecraft:meadow", "lithoform:nowhere", "minecraft:desert", "minecraft:jungle", null};
        // In hills, each unusable cell falls to flat's bound cell at the same place: meadow, then
        // plains, then plains.
        hills[0] = new String[]{"lithoform:nowhere", "minecraft:desert", "lithoform:nowhere|minecraft:desert", null, "minecraft:taiga"};
        // Points FML at the temp folder so disabled() reads this config; the finally block points
        // it back at the fixture's folder.
        FMLPaths.loadAbsolutePaths(dir);
        try {
            Set<String> off = (Set<String>) read.invoke(null);
            assertEquals(Set.of("minecraft:desert"), off);
            // The set is added before binding, so the constructor sees desert as disabled.
            disabled.addAll(off);
            bind.newInstance(new HashMap<>(Map.of("flat", flat, "hills", hills)), Fixture.biomes());
        } finally {
            // Runs even if binding throws, so later tests see neither the added id nor the temp
            // paths.
            disabled.remove("minecraft:desert");
            FMLPaths.loadAbsolutePaths(Fixture.HOST.dir);
        }
        assertArrayEquals(new String[]{"minecraft:meadow", "minecraft:plains", "minecraft:plains", "minecraft:jungle", null}, flat[0]);
        assertArrayEquals(new String[]{"minecraft:meadow", "minecraft:plains", "minecraft:plains", null, "minecraft:taiga"}, hills[0]);
        // A cell with a present, enabled id keeps it unchanged.
        assertEquals("minecraft:taiga", hills[1][1]);
    }

    /**
     * Returns a 5×5 table filled with one id; the test overwrites row 0 as needed.
     */
    private static String[][] grid(String id) {
        String[][] table = new String[5][5];
        for (String[] row : table) Arrays.fill(row, id);
        return table;
    }
}
