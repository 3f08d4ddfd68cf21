/*
 * Builds small nether worlds from column functions, where a null state leaves air, places each
 * nether feature of the mod's data, and inspects chunk (0, 0) for the blocks it must leave. Each
 * test also places the feature on a second world, differing in biome or ground, where
 * Fixture.place must report zero.
 */
package com.wellevo.lithoform.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The six nether features placed from the mod's data on nether worlds built through the fixture. */
class NetherFeaturesTest {
    private static final BlockState RACK = Blocks.f_50134_.m_49966_();

    /** A nether world of chunks -1..1 around (0, 0), every noise biome the given one. */
    private static ServerLevel world(String biome, long seed, Fixture.Column column) {
        return Fixture.world(Fixture.nether(), x -> biome, 0, 0, 1, seed, column);
    }

    private static int place(ServerLevel level, String id) {
        // The fixed origin in chunk (0, 0) and seed 7 make each placement repeat the same way, so
        // only the world decides the outcome.
        return Fixture.place(level, "lithoform:" + id, new BlockPos(0, 64, 0), 7L);
    }

    /** Blocks of the type in chunk (0, 0) of the level, between y0 and y1 inclusive. */
    private static int count(ServerLevel level, Block block, int y0, int y1) {
        // Scans the 16x16 columns of chunk (0, 0); if y1 is below y0 the count is 0.
        int n = 0;
        for (int y = y0; y <= y1; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) if (level.m_8055_(new BlockPos(x, y, z)).m_60713_(block)) n++;
        return n;
    }

    @Test
    void magmaPocketFillsEnclosedNetherrackOnly() {
        ServerLevel solid = world("lithoform:obsidian_flows", 1601L, (x, y, z) -> y < 130 ? RACK : null);
        assertTrue(place(solid, "magma_pocket") > 0);
        int cores = 0;
        // Every core block found below y 130 must have all six neighbours of the shell block;
        // cores is counted so the check cannot pass on none.
        for (int y = 0; y < 130; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!solid.m_8055_(pos).m_60713_(Blocks.f_49991_)) continue;
                    cores++;
                    for (Direction d : Direction.values())
                        assertTrue(solid.m_8055_(pos.m_121945_(d)).m_60713_(Blocks.f_50450_), "lava core not shelled at " + pos);
                }
        assertTrue(cores > 0);
        // Netherrack only on even y leaves every netherrack block with air above and below, so
        // nothing is enclosed and the feature must set nothing.
        ServerLevel layered = world("lithoform:obsidian_flows", 1602L, (x, y, z) -> (y & 1) == 0 ? RACK : null);
        assertEquals(0, place(layered, "magma_pocket"));
    }

    @Test
    void lavaCrossingsRiseFromTheSeaAtThirtyOneOnly() {
        // Netherrack up to y 19 with the sea block from y 20 to 31, so the surface is y 31 and air
        // starts at y 32.
        Fixture.Column sea = (x, y, z) -> y < 20 ? RACK : y < 32 ? Blocks.f_49991_.m_49966_() : null;
        ServerLevel level = world("minecraft:nether_wastes", 1603L, sea);
        assertTrue(place(level, "lava_crossings") > 0);
        // Any of three block types in the five layers just above the sea shows that a crossing was
        // raised.
        assertTrue(count(level, Blocks.f_50134_, 32, 36) + count(level, Blocks.f_50730_, 32, 36)
                + count(level, Blocks.f_50137_, 32, 36) > 0);
        // The same column cut below y 31 lowers the surface to y 30, where nothing may be placed.
        ServerLevel low = world("minecraft:nether_wastes", 1604L, (x, y, z) -> y < 31 ? sea.at(x, y, z) : null);
        assertEquals(0, place(low, "lava_crossings"));
    }

    @Test
    void obsidianFlowRestylesTopsInItsBiomeOnly() {
        Fixture.Column ground = (x, y, z) -> y < 60 ? RACK : null;
        ServerLevel flows = world("lithoform:obsidian_flows", 1605L, ground);
        assertTrue(place(flows, "obsidian_flow") > 0);
        // The ground's top layer is y 59; one of the two restyled blocks must appear there.
        assertTrue(count(flows, Blocks.f_50080_, 59, 59) + count(flows, Blocks.f_50730_, 59, 59) > 0);
        assertEquals(0, place(world("minecraft:nether_wastes", 1606L, ground), "obsidian_flow"));
    }

    @Test
    void geodeHallsLineCeilingsInTheirBiomeOnly() {
        Fixture.Column hall = (x, y, z) -> y < 60 || y >= 100 ? RACK : null;
        ServerLevel geode = world("lithoform:geode_halls", 1607L, hall);
        assertTrue(place(geode, "geode_halls") > 0);
        // The ceiling's lowest layer is y 100; no netherrack may remain there anywhere in chunk
        // (0, 0).
        assertEquals(0, count(geode, Blocks.f_50134_, 100, 100), "ceiling left unlined");
        assertEquals(0, place(world("minecraft:nether_wastes", 1608L, hall), "geode_halls"));
    }

    @Test
    void soulMarshRestylesSoulSandFloorsOnly() {
        ServerLevel marsh = world("lithoform:soulfire_marsh", 1609L, (x, y, z) -> y < 60 ? Blocks.f_50135_.m_49966_() : null);
        assertTrue(place(marsh, "soul_marsh") > 0);
        // Both blocks on the top layer at y 59 show that paths were cut into the sand floor rather
        // than the whole floor replaced.
        assertTrue(count(marsh, Blocks.f_50136_, 59, 59) > 0 && count(marsh, Blocks.f_50135_, 59, 59) > 0, "no soil paths in sand");
        assertEquals(0, place(world("lithoform:soulfire_marsh", 1610L, (x, y, z) -> y < 60 ? RACK : null), "soul_marsh"));
    }

    @Test
    void boneReefLiesOnItsFloorInTheReefOnly() {
        // Chunk (103, -67) of the nether holds the start of the spine of the reef site at (1646, -1057): floor near
        // y 69 for its third sample, then lost for seven; it starts again here. Chunk (0, 0) lies far from any reef.
        ServerLevel nether = Fixture.nether();
        Fixture.chunk(nether, 103, -67);
        assertTrue(Fixture.place(nether, "lithoform:bone_reef", new BlockPos(103 * 16, 0, -67 * 16), 1L) > 0);
        // x 1648..1663 and z -1072..-1057 are chunk (103, -67); no block of the checked type may
        // lie below y 60 there.
        for (int y = 0; y < 60; y++)
            for (int z = -1072; z < -1056; z++)
                for (int x = 1648; x < 1664; x++)
                    assertTrue(!nether.m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_50453_), "bone sunk to y " + y);
        Fixture.chunk(nether, 0, 0);
        assertEquals(0, Fixture.place(nether, "lithoform:bone_reef", new BlockPos(0, 0, 0), 1L));
    }
}
