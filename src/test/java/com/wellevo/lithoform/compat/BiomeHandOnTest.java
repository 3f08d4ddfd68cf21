/*
 * Follows biome lookups through the level's biome source, which the test host routes through the
 * hand-on mixin, and compares them with the source's own answer from its parameter list. The tests
 * cover the Nether list choosing whole columns, bowl sites laying floor biomes over land
 * provinces, and land and cave provinces switched off and on by system properties at server start.
 * They also read the mixin's priority from its class file, count the province trace log and check
 * the spawn point that InitialSpawnMixin picks. Any test that changes a property runs the start
 * handlers again afterwards, so the layers are back in their armed state for later tests.
 */
package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.biome.CaveProvinces;
import com.wellevo.lithoform.bowl.Bowls;
import com.wellevo.lithoform.mixin.MultiNoiseBiomeSourceMixin;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.util.Annotations;

/** What MultiNoiseBiomeSourceMixin and InitialSpawnMixin hand on, followed through the code they call. */
class BiomeHandOnTest {
    private static final ServerLevel OVERWORLD = Fixture.overworld();

    private static MultiNoiseBiomeSource source(ServerLevel level) {
        return (MultiNoiseBiomeSource) level.m_7726_().m_8481_().m_62218_();
    }

    private static Climate.Sampler sampler(ServerLevel level) {
        return level.m_7726_().m_214994_().m_224579_();
    }

    /** The level's biome lookup, which the start's host runs through the hand-on mixin's handler. */
    private static Holder<Biome> chain(ServerLevel level, int qx, int qy, int qz) {
        return source(level).m_203407_(qx, qy, qz, sampler(level));
    }

    /** The source's own answer, where every layer passes. */
    private static Holder<Biome> own(ServerLevel level, int qx, int qy, int qz) {
        // Looks the sampled climate up directly in the source's parameter list, skipping the path
        // that chain goes through.
        return source(level).m_274409_().findValuePositional(sampler(level).m_183445_(qx, qy, qz), qx, qy, qz);
    }

    private static Set<Holder<Biome>> biomes(String... ids) {
        Set<Holder<Biome>> out = new HashSet<>();
        for (String id : ids) out.add(Fixture.biome(id));
        return out;
    }

    @Test
    void theNetherListTakesNetherProvincesWholeColumnsAtATime() {
        ServerLevel nether = Fixture.nether();
        Set<Holder<Biome>> deck = biomes("minecraft:nether_wastes", "minecraft:soul_sand_valley", "minecraft:crimson_forest",
                "minecraft:warped_forest", "minecraft:basalt_deltas", "lithoform:obsidian_flows", "lithoform:geode_halls",
                "lithoform:bone_reef", "lithoform:soulfire_marsh"), seen = new HashSet<>();
        int differs = 0;
        // A 10 by 10 grid of quart columns 40 apart. Each answer must be in the deck and must be
        // the same at qy 40 as at qy 8.
        for (int qx = -200; qx < 200; qx += 40)
            for (int qz = -200; qz < 200; qz += 40) {
                Holder<Biome> got = chain(nether, qx, 8, qz);
                assertTrue(deck.contains(got), String.valueOf(got));
                assertSame(got, chain(nether, qx, 40, qz));
                seen.add(got);
                if (got != own(nether, qx, 8, qz)) differs++;
            }
        // Needs more than three distinct biomes and at least one answer the plain source would not
        // give.
        assertTrue(seen.size() > 3 && differs > 0, seen + " " + differs);
    }

    @Test
    void aBowlSiteImposesItsFloorBiomeOverTheProvince() {
        Set<Holder<Biome>> floors = biomes("minecraft:meadow", "lithoform:paradise_meadow", "minecraft:flower_forest",
                "lithoform:red_maple_wood", "minecraft:cherry_grove", "lithoform:amber_wood", "lithoform:wisteria_vale",
                "lithoform:moss_rainforest", "minecraft:jungle", "minecraft:bamboo_jungle",
                "lithoform:old_growth_moss_rainforest", "lithoform:birch_cathedral");
        // Above ground, columns inside a site's rim answer the province or, on the floor, a floor biome over it.
        Holder<Biome> floor = null;
        // Block coordinates step by 32 and shift right by 2 into quart coordinates. The loops stop
        // at the first column inside a site whose answer is not the province's.
        for (int x = 200; x < 330 && floor == null; x += 32)
            for (int z = 264; z < 370 && floor == null; z += 32) {
                Holder<Biome> got = chain(OVERWORLD, x >> 2, 40, z >> 2);
                if (Bowls.column(x, z).inside() && got != LandProvinces.lookup(source(OVERWORLD).m_274409_(), x >> 2, 40, z >> 2, sampler(OVERWORLD)))
                    floor = got;
            }
        // If no such column turns up, floor stays null and this check fails.
        assertTrue(floors.contains(floor), String.valueOf(floor));
    }

    @Test
    void armedLandTakesItsProvinceAndBeforeArmingEveryLayerLeavesTheSourcesAnswer() {
        int changed = 0;
        // Six columns along x at qy 60 must each equal landAt, and at least one must differ from
        // the source's own answer.
        for (int x = 0; x <= 500; x += 100) {
            Holder<Biome> got = chain(OVERWORLD, x >> 2, 60, 0);
            assertSame(LandProvinces.landAt(x >> 2, 0, sampler(OVERWORLD)), got);
            if (got != own(OVERWORLD, x >> 2, 60, 0)) changed++;
        }
        assertTrue(changed > 0);

        int qx = 0;
        while (CaveProvinces.get(qx, -12, 0, sampler(OVERWORLD)) == null) qx++;
        int[][] at = {{75, 60, 0}, {qx, -12, 0}};   // province land, a cave province
        ServerAboutToStartEvent start = new ServerAboutToStartEvent(Fixture.server());
        // With both properties false, running the start handlers again disarms the layers, so both
        // points return the source's own answer.
        System.setProperty("lithoform.landProvinces", "false");
        System.setProperty("lithoform.caveProvinces", "false");
        try {
            LandProvinces.onServerAboutToStart(start);
            CaveProvinces.onServerAboutToStart(start);
            for (int[] p : at) assertSame(own(OVERWORLD, p[0], p[1], p[2]), chain(OVERWORLD, p[0], p[1], p[2]));
        } finally {
            System.clearProperty("lithoform.landProvinces");
            System.clearProperty("lithoform.caveProvinces");
            // Clearing the properties and running the handlers in finally rearms both layers even
            // after a failed assertion.
            LandProvinces.onServerAboutToStart(start);
            CaveProvinces.onServerAboutToStart(start);
        }
        // Once rearmed, both points again differ from the source's own answer.
        for (int[] p : at) assertNotSame(own(OVERWORLD, p[0], p[1], p[2]), chain(OVERWORLD, p[0], p[1], p[2]));
    }

    /** The hand-on's head goes in before TerraBlender's on the same lookup (default priority 1000), which always answers. */
    @Test
    void theBiomeHandOnAppliesBeforeTerraBlender() throws Exception {
        ClassNode mixin = new ClassNode();
        try (InputStream in = MultiNoiseBiomeSourceMixin.class.getResourceAsStream("MultiNoiseBiomeSourceMixin.class")) {
            // Only annotations are needed, so code is skipped. @Mixin is read from the invisible
            // annotations, and a missing priority counts as the default 1000.
            new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
        }
        int priority = Annotations.getValue(Annotations.getInvisible(mixin, Mixin.class), "priority", 1000);
        assertTrue(priority < 1000, String.valueOf(priority));
    }

    /** Tracing on, each layer's answer logs one line (the spent budget stops it); the source's own answers log none. */
    @Test
    void tracedProvincesLogFortyAnswersWithTheirLayer() throws Exception {
        ServerAboutToStartEvent start = new ServerAboutToStartEvent(Fixture.server());
        // dump sets the trace property while the body runs and returns the log; 60 Nether lookups,
        // qx from -300 to 290, run inside it.
        String log = ServerDumpsTest.dump("lithoform.traceProvinces", "true", e -> {
            CaveProvinces.onServerAboutToStart(start);
            for (int qx = -300; qx < 300; qx += 10) chain(Fixture.nether(), qx, 8, 0);
        });
        // The handler runs again after the dump, as the test above does after changing a property.
        CaveProvinces.onServerAboutToStart(start);
        // The pattern matches one full trace line: the quart x, z 0, y32, layer nether and a
        // namespaced biome id.
        assertEquals(40, ServerDumpsTest.count(log, "\\[trace] -?\\d+ 0 y32 layer=nether biome=\\w+:\\w+\\n"), log);
    }

    /** The server's initial spawn, picked through InitialSpawnMixin's redirect. */
    @Test
    void spawnSiteMovesTheSpawnToLandWhoseShareMatchesTheSeedsCoin() {
        Climate.Sampler sampler = sampler(OVERWORLD);
        ChunkGenerator generator = OVERWORLD.m_7726_().m_8481_();
        RandomState random = OVERWORLD.m_7726_().m_214994_();
        BlockPos start = sampler.m_183230_(), spawn = Fixture.HOST.spawn;
        // landShare is measured around the spawn with 384. Inland worlds need at least 0.75, and
        // other worlds need between 0.3 and 0.6.
        double share = SpawnSite.landShare(generator, OVERWORLD, random, spawn.m_123341_(), spawn.m_123343_(), 384);
        assertTrue(SpawnSite.inland(OVERWORLD.m_7328_()) ? share >= 0.75 : share >= 0.3 && share <= 0.6, spawn + " " + share);
        // The ocean-floor height at the spawn must lie above the generator's m_6337_ value.
        assertTrue(generator.m_214096_(spawn.m_123341_(), spawn.m_123343_(), Heightmap.Types.OCEAN_FLOOR_WG, OVERWORLD, random)
                > generator.m_6337_());
        // The spawn has moved from the sampler's start but keeps its y.
        assertNotEquals(start, spawn);
        assertEquals(start.m_123342_(), spawn.m_123342_());
    }
}
