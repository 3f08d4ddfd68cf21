/*
 * Tests the mod's nether through TerraBlender: the climate points NetherRegion emits, the surface
 * rules registered under "lithoform", and NetherProvinces' lookup. The point test reads each
 * emitted climate point as a single temperature–humidity pair and compares it against a fixed map
 * of nine biomes. The surface test walks the recorded rule tree, collecting the blocks each biome
 * gate sets and checking that the noises and biomes it names are registered. The lookup tests
 * sample a 100 by 100 grid and compare each biome's share against its weight.
 */
package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import org.junit.jupiter.api.Test;
import terrablender.api.RegionType;
import terrablender.api.Regions;
import terrablender.api.SurfaceRuleManager;

/** The nether through TerraBlender: NetherRegion's points, NetherSurface's rules, NetherProvinces' lookup. */
class NetherCompatTest {
    /**
     * Digs the nether or overworld generator's multi-noise source out of the level and returns its
     * parameter list, the one the province lookup receives.
     */
    private static Climate.ParameterList<Holder<Biome>> parameters(ServerLevel level) {
        return ((MultiNoiseBiomeSource) level.m_7726_().m_8481_().m_62218_()).m_274409_();
    }

    /**
     * Quantizes both floats the way Climate stores them, so the expected strings match a
     * parameter's stored minimum exactly.
     */
    private static String point(float temperature, float humidity) {
        return Climate.m_186779_(temperature) + " " + Climate.m_186779_(humidity);
    }

    @Test
    void netherRegionGivesNinePointsThatReachTheNetherSource() {
        // Starts the fixture server first so TerraBlender's region list is populated.
        Fixture.server();
        NetherRegion region = (NetherRegion) Regions.get(RegionType.NETHER).stream()
                .filter(r -> r instanceof NetherRegion).findFirst().orElseThrow();
        Map<String, String> points = new TreeMap<>();
        // Each emitted pair is a climate point and a biome key; the key's id becomes the map key.
        region.addBiomes(Fixture.biomes(), p -> {
            Climate.ParameterPoint q = p.getFirst();
            // Only temperature and humidity may vary: the other four axes must be the zero
            // parameter.
            for (Climate.Parameter axis : List.of(q.continentalness(), q.erosion(), q.f_186867_(), q.weirdness()))
                assertEquals(new Climate.Parameter(0, 0), axis);
            assertEquals(0, q.offset());
            // Minimum equals maximum on both axes, so each point is one value and its minimum
            // alone names it.
            assertEquals(q.temperature().f_186813_(), q.temperature().f_186814_());
            assertEquals(q.humidity().f_186813_(), q.humidity().f_186814_());
            points.put(p.getSecond().m_135782_().toString(), q.temperature().f_186813_() + " " + q.humidity().f_186813_());
        });
        // All nine biomes must be present, each at its exact point; a tenth or a moved point fails
        // the map equality.
        assertEquals(Map.of("minecraft:nether_wastes", point(0.371F, 0.150F),
                "minecraft:crimson_forest", point(0.028F, 0.399F), "lithoform:geode_halls", point(-0.083F, 0.391F),
                "minecraft:warped_forest", point(-0.376F, 0.137F), "lithoform:soulfire_marsh", point(-0.388F, 0.097F),
                "minecraft:soul_sand_valley", point(-0.235F, -0.324F), "lithoform:bone_reef", point(-0.124F, -0.380F),
                "minecraft:basalt_deltas", point(0.246F, -0.315F), "lithoform:obsidian_flows", point(0.371F, -0.150F)), points);
        // Every key is a registered biome, so none is dropped from the nether's biome source.
        assertEquals(9, parameters(Fixture.nether()).m_186850_().size());
    }

    @Test
    void netherSurfaceRulesHandedOverNameRegisteredNoisesAndGiveTheMarshSoulTops() {
        Fixture.server();
        // The rules TerraBlender holds for the nether under the mod's namespace, as a recorded
        // tree.
        SurfaceRules.RuleSource rules = SurfaceRuleManager.getRules(SurfaceRuleManager.RuleCategory.NETHER).get("lithoform");
        Map<String, Set<Block>> surfaces = new TreeMap<>();
        // The root's arguments are its child rules; each child is itself expected to be a
        // Recorded.
        for (Object rule : ((SurfaceRules.Recorded) rules).args()) {
            SurfaceRules.Recorded r = (SurfaceRules.Recorded) rule;
            // Only ifTrue branches gated by isBiome are collected, keyed by the biome key that is
            // isBiome's first argument.
            if (r.name().equals("ifTrue") && ((SurfaceRules.Recorded) r.args().get(0)).name().equals("isBiome")) {
                Set<Block> blocks = new HashSet<>();
                walk(r, blocks);
                surfaces.put(((SurfaceRules.Recorded) r.args().get(0)).args().get(0).toString(), blocks);
            }
        }
        // Exactly four biome gates are expected; the key list is shown on failure.
        assertEquals(4, surfaces.size(), surfaces.keySet().toString());
        assertEquals(Set.of(Blocks.f_50135_, Blocks.f_50136_),
                surfaces.get(NetherRegion.SOULFIRE_MARSH.toString()), "marsh tops are not the soul blocks SoulMarsh restyles");
        // The bone reef's gate must place this block somewhere in its branch.
        assertTrue(surfaces.get(NetherRegion.BONE_REEF.toString()).contains(Blocks.f_50453_));
    }

    /** Collects the blocks a rule sets and checks that every noise and biome it names is registered. */
    @SuppressWarnings("unchecked")
    private static void walk(SurfaceRules.Recorded rule, Set<Block> blocks) {
        // Recurses into nested rules first, then records any block state set at this level.
        for (Object arg : rule.args()) {
            if (arg instanceof SurfaceRules.Recorded inner) walk(inner, blocks);
            if (arg instanceof BlockState state) blocks.add(state.m_60734_());
            // For an isBiome node every argument is taken as a biome key and must be present in
            // the fixture's biome registry.
            if (rule.name().equals("isBiome")) assertTrue(Fixture.biomes().m_203636_((ResourceKey<Biome>) arg).isPresent(), arg.toString());
        }
        // A noiseCondition's first argument is looked up in the server registry for
        // Registries.f_256865_ and must be found there.
        if (rule.name().equals("noiseCondition"))
            assertNotNull(Fixture.server().m_206579_().m_175515_(Registries.f_256865_)
                    .m_6246_((ResourceKey) rule.args().get(0)), rule.args().get(0).toString());
    }

    @Test
    void provincesArmedAtStartAnswerTheNetherListOnly() {
        // The climate sampler of the nether's random state, shared by both lookup tests.
        Climate.Sampler sampler = Fixture.nether().m_7726_().m_214994_().m_224579_();
        Holder<Biome> biome = NetherProvinces.lookup(parameters(Fixture.nether()), 0, 0, sampler);
        assertNotNull(biome);
        assertTrue(Fixture.biomes().m_203636_(biome.m_203543_().orElseThrow()).isPresent());
        // Given the overworld's list instead, lookup returns null: provinces answer only for the
        // nether list.
        assertNull(NetherProvinces.lookup(parameters(Fixture.overworld()), 0, 0, sampler));
    }

    @Test
    void provincesDealTheDeckByWeight() {
        // One sampler and one parameter list serve all ten thousand lookups.
        Climate.Sampler sampler = Fixture.nether().m_7726_().m_214994_().m_224579_();
        Climate.ParameterList<Holder<Biome>> nether = parameters(Fixture.nether());
        Map<String, Integer> dealt = new TreeMap<>();
        // One sample per 360-block cell on a 100 x 100 grid.
        for (int i = 0; i < 100; i++)
            for (int j = 0; j < 100; j++) dealt.merge(Fixture.id(NetherProvinces.lookup(nether, i * 90, j * 90, sampler)), 1, Integer::sum);
        // These weights sum to 100 (15 + 12 + 12 + 11 + 9 + 4 × 10.25), so weight / 100 is the
        // expected share.
        Map<String, Double> weights = Map.of("minecraft:nether_wastes", 15.0, "minecraft:basalt_deltas", 12.0,
                "minecraft:soul_sand_valley", 12.0, "minecraft:crimson_forest", 11.0, "minecraft:warped_forest", 9.0,
                "lithoform:obsidian_flows", 10.25, "lithoform:geode_halls", 10.25, "lithoform:bone_reef", 10.25,
                "lithoform:soulfire_marsh", 10.25);
        // No biome outside the deck may appear, and none may be missing.
        assertEquals(weights.keySet(), dealt.keySet());
        // The tolerance is an absolute 0.015 on the share; for nether_wastes, 0.15 expected lets
        // 1350 to 1650 of the 10000 samples pass.
        weights.forEach((id, w) -> assertEquals(w / 100, dealt.get(id) / 10000.0, 0.015, id + " " + dealt));
    }
}
