/*
 * Tests three biome stages on the fixture's overworld: CaveProvinces lookups over a quart grid,
 * EdgeBiomes filling a chunk and keeping the resolver's answers for EdgeBiomes.raw, and SkyGuard
 * rewriting quart biomes from the blocks of a hand-built chunk. The kept answers last until a
 * chunk load, a chunk unload or a host stop clears them. OVERWORLD and SAMPLER are static and
 * shared by every test.
 */
package com.wellevo.lithoform.biome;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.compat.LandProvinces;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Test;

/** The cave layer, the recorded chunk biomes and the sky guard, on the start's overworld. */
class CaveEdgeSkyTest {
    private static final ServerLevel OVERWORLD = Fixture.overworld();
    /**
     * One sampler taken from the overworld and passed to every lookup below.
     */
    private static final Climate.Sampler SAMPLER = OVERWORLD.m_7726_().m_214994_().m_224579_();

    private static Holder<Biome> b(String id) {
        return Fixture.biome(id);
    }

    @Test
    void armedCaveProvincesPlaceTheirTierDeepAndLeaveHighGroundAlone() {
        Set<Holder<Biome>> tier = Set.of(b("lithoform:karst_caves"), b("lithoform:magma_caves"), b("lithoform:rime_caves"),
                b("lithoform:lichen_hollows")), seen = new HashSet<>();
        // Quart x and z step by 80 from -800 to 720, a 20 by 20 grid. At quart y -12 each answer
        // must be null, one of the four tier biomes, or doline_caverns. At quart y 40 it must
        // always be null.
        for (int qx = -800; qx < 800; qx += 80)
            for (int qz = -800; qz < 800; qz += 80) {
                Holder<Biome> deep = CaveProvinces.get(qx, -12, qz, SAMPLER);
                assertTrue(deep == null || tier.contains(deep) || deep == b("lithoform:doline_caverns"), String.valueOf(deep));
                seen.add(deep);
                assertNull(CaveProvinces.get(qx, 40, qz, SAMPLER));
            }
        // Every tier biome and at least one null must appear somewhere in the grid; doline_caverns
        // is allowed but not required.
        assertTrue(seen.containsAll(tier) && seen.contains(null), seen.toString());
    }

    @Test
    void edgeBiomesKeepTheSourcesFillUntilTheChunkLoadsUnloadsOrTheServerStops() {
        Holder<Biome> plains = b("minecraft:plains"), own = b("minecraft:forest");
        // resolver always answers forest and other always answers plains, so whichever a raw read
        // returns shows whether a kept value was used.
        BiomeSource resolver = Fixture.source(x -> "minecraft:forest"), other = Fixture.source(x -> "minecraft:plains");
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(5, 5), -64, 384, plains);
        EdgeBiomes.fill(chunk, resolver, SAMPLER, false, SAMPLER);   // a foreign resolver: stock fill, nothing kept
        // Even with the flag false the chunk itself takes the resolver's forest; only raw reads
        // through other keep giving plains.
        assertSame(own, chunk.m_203495_(21, 16, 22));
        assertSame(plains, EdgeBiomes.raw(other, 21, 16, 22, SAMPLER));
        // Each round refills with the flag true, checks the kept value, then runs one way of
        // forgetting: a load event, an unload event, or stopping the host.
        for (Runnable forget : new Runnable[]{() -> MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk)),
                () -> MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk)), Fixture.HOST::stop}) {
            EdgeBiomes.fill(chunk, resolver, SAMPLER, true, SAMPLER);
            assertSame(own, chunk.m_203495_(21, 16, 22));
            // With the flag set, a raw read through other at quart (21, 16, 22) of chunk (5, 5)
            // returns the kept forest instead of other's plains.
            assertSame(own, EdgeBiomes.raw(other, 21, 16, 22, SAMPLER));
            // A different sampler, here the nether's, does not match the kept entry, so the read
            // falls back to other's plains.
            assertSame(plains, EdgeBiomes.raw(other, 21, 16, 22, Fixture.nether().m_7726_().m_214994_().m_224579_()));
            // Quart x 24 is already in chunk 6, outside chunk 5's quarts 20 to 23, so nothing is
            // kept there.
            assertSame(plains, EdgeBiomes.raw(other, 24, 16, 22, SAMPLER));
            forget.run();
            assertSame(plains, EdgeBiomes.raw(other, 21, 16, 22, SAMPLER));
        }
    }

    /**
     * Quart columns of chunk (0, 0), row z 0: an underground biome up to the surface, a dry river at 70, water to 62 over
     * forest and over snowy plains; row z 1: water over swamp, a river at 62; the rest forest at 70.
     */
    @Test
    void skyGuardLiftsUndergroundTopsAndReplacesHighRiversAndFloodedLand() {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(0, 0), -64, 384, b("minecraft:forest"));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                // cell numbers the 16 quart columns row by row. Cells 2, 3 and 4 get a floor at 50
                // with the second state filling up to 62. Cell 5 is solid to 62. Every other cell
                // is solid to 70.
                int cell = (z >> 2) * 4 + (x >> 2), floor = cell == 2 || cell == 3 || cell == 4 ? 50 : cell == 5 ? 62 : 70;
                for (int y = -64; y <= Math.max(floor, 62); y++)
                    chunk.m_6978_(pos.m_122178_(x, y, z), (y <= floor ? Blocks.f_50069_ : Blocks.f_49990_).m_49966_(), false);
            }
        String[] cells = {"lithoform:lichen_hollows", "minecraft:river", "minecraft:forest", "minecraft:snowy_plains",
                "minecraft:swamp", "minecraft:river"};
        chunk.m_183442_((x, y, z, s) -> {
            // x, y and z are quart coordinates here, so z & 3 and x & 3 rebuild the same cell
            // index as the block loop. Cells 6 to 15 fall through to forest, as does cell 0 from
            // quart y 20 up.
            int cell = (z & 3) * 4 + (x & 3);
            return cell == 0 && y >= 20 || cell >= cells.length ? b("minecraft:forest") : b(cells[cell]);
        }, SAMPLER);
        SkyGuard.apply(chunk, OVERWORLD.m_7726_().m_214994_());
        Holder<Biome> land = LandProvinces.landAt(1, 0, SAMPLER);
        for (int y = -16; y < 80; y++) {
            // Quart y runs from -16 to 79. The rewrites begin at quart 16 for cells 0 and 1 and at
            // quart 11 for the flooded cells 2 and 3. Swamp in cell 4, the river at 62 in cell 5,
            // and cell 15 stay as they were set.
            assertSame(y < 16 ? b(cells[0]) : b("minecraft:forest"), chunk.m_203495_(0, y, 0), "underground top " + y);
            assertSame(y < 16 ? b("minecraft:river") : land, chunk.m_203495_(1, y, 0), "dry river " + y);
            assertSame(y < 11 ? b("minecraft:forest") : b("minecraft:river"), chunk.m_203495_(2, y, 0), "flooded " + y);
            assertSame(y < 11 ? b(cells[3]) : b("minecraft:frozen_river"), chunk.m_203495_(3, y, 0), "flooded cold " + y);
            assertSame(b("minecraft:swamp"), chunk.m_203495_(0, y, 1), "holds water " + y);
            assertSame(b("minecraft:river"), chunk.m_203495_(1, y, 1), "low river " + y);
            assertSame(b("minecraft:forest"), chunk.m_203495_(3, y, 3), "untouched " + y);
        }
    }

    /** The start's terrain fill runs the sky guard: in chunk (-8, 4) it gives a river quart whose floor is at 67 to the land. */
    @Test
    void theStartsTerrainFillGuardsTheSky() {
        ChunkAccess chunk = Fixture.chunk(OVERWORLD, -8, 4);
        // The source alone answers river at quart (-32, 16, 18), which lies in chunk (-8, 4). The
        // filled chunk holds LandProvinces' land biome there instead.
        assertSame(b("minecraft:river"), OVERWORLD.m_7726_().m_8481_().m_62218_().m_203407_(-32, 16, 18, SAMPLER));
        assertSame(LandProvinces.landAt(-32, 18, SAMPLER), chunk.m_203495_(-32, 16, 18));
    }

    /** Surface reads outside the chunk take the raw source where the nearest chunk cell was left as the source had it. */
    @Test
    void skyGuardEdgesReadTheSourceBesideUntouchedCellsAndTheChunkBesideRewrittenOnes() {
        Holder<Biome> plains = b("minecraft:plains"), forest = b("minecraft:forest"), salt = b("lithoform:salt_mirror");
        BiomeSource striped = Fixture.source(x -> x < 96 ? "minecraft:plains" : "minecraft:forest");
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(6, 6), -64, 384, forest);
        // x == 24 && z == 24 are quart coordinates: the north-west cell of chunk (6, 6), whose
        // quarts run from 24 to 27. Only that cell differs from striped's answer.
        chunk.m_183442_((x, y, z, s) -> x == 24 && z == 24 ? salt : striped.m_203407_(x, y, z, s), SAMPLER);
        BiomeManager edges = SkyGuard.edges(new BiomeManager(chunk, 0), chunk, striped, SAMPLER);
        // y 64 is listed twice, so a repeated read of the same positions must give the same
        // answers.
        for (int y : new int[]{0, 64, 64}) {
            assertSame(salt, edges.getBiome(new BlockPos(92, y, 96)));     // quart 23, 24: beside the rewritten cell
            assertSame(plains, edges.getBiome(new BlockPos(92, y, 104)));  // quart 23, 26: beside an untouched one
            assertSame(forest, edges.getBiome(new BlockPos(100, y, 100))); // inside
            assertSame(salt, edges.getBiome(new BlockPos(96, y, 96)));
        }
    }
}
