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
import java.lang.reflect.Method;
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** What MultiNoiseBiomeSourceMixin and InitialSpawnMixin hand on, followed through the code they call. */
class BiomeHandOnTest {
    private static final ServerLevel OVERWORLD = Fixture.overworld();

    private static MultiNoiseBiomeSource source(ServerLevel level) {
        return (MultiNoiseBiomeSource) level.m_7726_().m_8481_().m_62218_();
    }

    private static Climate.Sampler sampler(ServerLevel level) {
        return level.m_7726_().m_214994_().m_224579_();
    }

    /** The hand-on mixin's handler run as plain Java on the level's source; the source's own answer where it passes. */
    private static Holder<Biome> chain(ServerLevel level, int qx, int qy, int qz) throws ReflectiveOperationException {
        MultiNoiseBiomeSourceMixin mixin = new MultiNoiseBiomeSourceMixin() {
            @Override
            protected Climate.ParameterList<Holder<Biome>> m_274409_() {
                return source(level).m_274409_();
            }
        };
        Method handler = MultiNoiseBiomeSourceMixin.class.getDeclaredMethod("lithoform$provinces",
                int.class, int.class, int.class, Climate.Sampler.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        CallbackInfoReturnable<Holder<Biome>> cir = new CallbackInfoReturnable<>("getNoiseBiome", true);
        handler.invoke(mixin, qx, qy, qz, sampler(level), cir);
        return cir.isCancelled() ? cir.getReturnValue() : source(level).m_203407_(qx, qy, qz, sampler(level));
    }

    private static Set<Holder<Biome>> biomes(String... ids) {
        Set<Holder<Biome>> out = new HashSet<>();
        for (String id : ids) out.add(Fixture.biome(id));
        return out;
    }

    @Test
    void theNetherListTakesNetherProvincesWholeColumnsAtATime() throws Exception {
        ServerLevel nether = Fixture.nether();
        Set<Holder<Biome>> deck = biomes("minecraft:nether_wastes", "minecraft:soul_sand_valley", "minecraft:crimson_forest",
                "minecraft:warped_forest", "minecraft:basalt_deltas", "lithoform:obsidian_flows", "lithoform:geode_halls",
                "lithoform:bone_reef", "lithoform:soulfire_marsh"), seen = new HashSet<>();
        int differs = 0;
        for (int qx = -200; qx < 200; qx += 40)
            for (int qz = -200; qz < 200; qz += 40) {
                Holder<Biome> got = chain(nether, qx, 8, qz);
                assertTrue(deck.contains(got), String.valueOf(got));
                assertSame(got, chain(nether, qx, 40, qz));
                seen.add(got);
                if (got != source(nether).m_203407_(qx, 8, qz, sampler(nether))) differs++;
            }
        assertTrue(seen.size() > 3 && differs > 0, seen + " " + differs);
    }

    @Test
    void aBowlSiteImposesItsFloorBiomeOverTheProvince() throws Exception {
        Set<Holder<Biome>> floors = biomes("minecraft:meadow", "lithoform:paradise_meadow", "minecraft:flower_forest",
                "lithoform:red_maple_wood", "minecraft:cherry_grove", "lithoform:amber_wood", "lithoform:wisteria_vale",
                "lithoform:moss_rainforest", "minecraft:jungle", "minecraft:bamboo_jungle",
                "lithoform:old_growth_moss_rainforest", "lithoform:birch_cathedral");
        // Above ground, columns inside a site's rim answer the province or, on the floor, a floor biome over it.
        Holder<Biome> floor = null;
        for (int x = 200; x < 330 && floor == null; x += 32)
            for (int z = 264; z < 370 && floor == null; z += 32) {
                Holder<Biome> got = chain(OVERWORLD, x >> 2, 40, z >> 2);
                if (Bowls.column(x, z).inside() && got != LandProvinces.lookup(source(OVERWORLD).m_274409_(), x >> 2, 40, z >> 2, sampler(OVERWORLD)))
                    floor = got;
            }
        assertTrue(floors.contains(floor), String.valueOf(floor));
    }

    @Test
    void armedLandTakesItsProvinceAndBeforeArmingEveryLayerLeavesTheSourcesAnswer() throws Exception {
        int changed = 0;
        for (int x = 0; x <= 500; x += 100) {
            Holder<Biome> got = chain(OVERWORLD, x >> 2, 60, 0);
            assertSame(LandProvinces.landAt(x >> 2, 0, sampler(OVERWORLD)), got);
            if (got != source(OVERWORLD).m_203407_(x >> 2, 60, 0, sampler(OVERWORLD))) changed++;
        }
        assertTrue(changed > 0);

        int qx = 0;
        while (CaveProvinces.get(qx, -12, 0, sampler(OVERWORLD)) == null) qx++;
        int[][] at = {{75, 60, 0}, {qx, -12, 0}};   // province land, a cave province
        ServerAboutToStartEvent start = new ServerAboutToStartEvent(Fixture.server());
        System.setProperty("lithoform.landProvinces", "false");
        System.setProperty("lithoform.caveProvinces", "false");
        try {
            LandProvinces.onServerAboutToStart(start);
            CaveProvinces.onServerAboutToStart(start);
            for (int[] p : at) assertSame(source(OVERWORLD).m_203407_(p[0], p[1], p[2], sampler(OVERWORLD)), chain(OVERWORLD, p[0], p[1], p[2]));
        } finally {
            System.clearProperty("lithoform.landProvinces");
            System.clearProperty("lithoform.caveProvinces");
            LandProvinces.onServerAboutToStart(start);
            CaveProvinces.onServerAboutToStart(start);
        }
        for (int[] p : at) assertNotSame(source(OVERWORLD).m_203407_(p[0], p[1], p[2], sampler(OVERWORLD)), chain(OVERWORLD, p[0], p[1], p[2]));
    }

    @Test
    void spawnSiteMovesTheSpawnToLandWhoseShareMatchesTheSeedsCoin() {
        Climate.Sampler sampler = sampler(OVERWORLD);
        ChunkGenerator generator = OVERWORLD.m_7726_().m_8481_();
        RandomState random = OVERWORLD.m_7726_().m_214994_();
        BlockPos start = sampler.m_183230_(), spawn = SpawnSite.find(OVERWORLD, sampler);
        double share = SpawnSite.landShare(generator, OVERWORLD, random, spawn.m_123341_(), spawn.m_123343_(), 384);
        assertTrue(SpawnSite.inland(OVERWORLD.m_7328_()) ? share >= 0.75 : share >= 0.3 && share <= 0.6, spawn + " " + share);
        assertTrue(generator.m_214096_(spawn.m_123341_(), spawn.m_123343_(), Heightmap.Types.OCEAN_FLOOR_WG, OVERWORLD, random)
                > generator.m_6337_());
        assertNotEquals(start, spawn);
        assertEquals(start.m_123342_(), spawn.m_123342_());
    }
}
