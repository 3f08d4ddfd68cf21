package com.wellevo.lithoform.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The landform and water features of the mod's data, each placed on a world that suits it and on one that does not. */
class LandWaterFeatureTest {
    private static final long SEED = 0x2A70000000L;

    /** A world of the chunks within radius of chunk (cx, cz), its biome biomes ("west,east" of x 0, or one biome). */
    static ServerLevel world(long seed, int cx, int cz, int radius, String biomes, Fixture.Column column) {
        String[] sides = biomes.split(",");
        return Fixture.world(Fixture.overworld(), x -> sides[x < 0 ? 0 : sides.length - 1], cx, cz, radius, seed, column);
    }

    /**
     * The ground: "block height [water]" (stone, three of dirt, the block on top, water up to the level), "pond" (grass
     * at 64 with a strip of water two deep at x 2..7) or "drift" (a snow layer on grass at 64, grass at 67 from x 10).
     */
    static Fixture.Column ground(String spec) {
        String[] s = spec.split(" ");
        if (s[0].equals("pond")) {
            Fixture.Column grass = ground("grass_block 64"), pool = ground("dirt 62 64");
            return (x, y, z) -> (x >= 2 && x < 8 ? pool : grass).at(x, y, z);
        }
        if (s[0].equals("drift")) {
            Fixture.Column low = ground("grass_block 64"), high = ground("grass_block 67");
            return (x, y, z) -> x >= 10 ? high.at(x, y, z) : y == 65 ? Blocks.f_50125_.m_49966_() : low.at(x, y, z);
        }
        Block top = block(s[0]);
        int height = Integer.parseInt(s[1]), water = s.length > 2 ? Integer.parseInt(s[2]) : height;
        return (x, y, z) -> y > height ? (y <= water ? Blocks.f_49990_.m_49966_() : null)
                : (y == height ? top : y > height - 3 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
    }

    static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(new ResourceLocation(id));
    }

    /** The states of the 5x5 chunks around chunk (cx, cz), full height. */
    static BlockState[] area(ServerLevel level, int cx, int cz) {
        BlockState[] states = new BlockState[80 * 80 * 384];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < states.length; i++)
            states[i] = level.m_8055_(p.m_122178_(cx * 16 - 32 + i / 384 / 80, i % 384 - 64, cz * 16 - 32 + i / 384 % 80));
        return states;
    }

    /**
     * Places the feature at the corner of chunk (cx, cz) as the game decorates it; the blocks now at the positions it
     * changed, counted per block, with null counting changes outside the 3x3 chunks a decoration may write.
     */
    static Map<Block, Integer> place(ServerLevel level, String id, int cx, int cz, long seed) {
        BlockState[] before = area(level, cx, cz);
        Fixture.place(level, "lithoform:" + id, new BlockPos(cx * 16, -64, cz * 16), seed);
        BlockState[] after = area(level, cx, cz);
        Map<Block, Integer> changed = new HashMap<>();
        for (int i = 0; i < after.length; i++) {
            int dx = i / 384 / 80, dz = i / 384 % 80;
            boolean inside = dx >= 16 && dx < 64 && dz >= 16 && dz < 64;
            if (after[i] != before[i]) changed.merge(inside ? after[i].m_60734_() : null, 1, Integer::sum);
        }
        return changed;
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            // id       | its biome(s), west,east of x 0    | its ground     | other biome(s)        | other ground   | it shows | seed | chunk
            "banks       | minecraft:desert                    | pond           | lithoform:salt_mirror | pond           | sand        | 1    | 0 0",
            "snow_strip  | minecraft:snowy_plains,minecraft:plains | grass_block 64 | minecraft:plains  | grass_block 64 | snow        | 3    | 0 0",
            "edge_spill  | lithoform:red_maple_wood,minecraft:plains | grass_block 64 | minecraft:plains | grass_block 64 | lithoform:red_maple_leaves | 5 | 0 0",
            "snow_drift  | minecraft:snowy_plains              | drift          | minecraft:plains      | drift          | snow        | 7    | 0 0",
            "glacier     | minecraft:frozen_peaks              | stone 280      | minecraft:frozen_peaks | stone 200     | blue_ice    | 9    | 0 0",
            "sky_isles   | lithoform:sky_isles                 | grass_block 70 | minecraft:plains      | grass_block 70 | grass_block | 11   | 0 0",
            "tarn_pond   | minecraft:windswept_hills           | grass_block 70 | minecraft:windswept_hills | grass_block 64 | water | 13   | 0 0",
            "boreal_pond | minecraft:taiga                     | grass_block 70 | minecraft:taiga       | grass_block 64 | water       | 15   | 0 0",
            "plains_pond | minecraft:plains                    | grass_block 70 | minecraft:plains      | grass_block 64 | water       | 17   | 0 0",
            "cherry_pond | minecraft:cherry_grove              | grass_block 70 | minecraft:cherry_grove | grass_block 64 | water      | 19   | 0 0",
            "oasis_pond  | minecraft:savanna                   | grass_block 70 | minecraft:savanna     | grass_block 64 | water       | 21   | 0 0",
            "knoll       | lithoform:birch_cathedral           | grass_block 70 | minecraft:plains      | grass_block 70 | grass_block | 23   | 0 0",
            // grass tops only land raised above the water surface (63)
            "islet       | lithoform:alder_mire                | sand 60 63     | lithoform:alder_mire  | grass_block 64 | grass_block | 25   | 0 0",
            // with centres anywhere in the chunk, this seed's oasis wrote 17 blocks past the chunk's edge
            "oasis       | minecraft:desert                    | sand 70        | minecraft:desert      | grass_block 70 | water       | 9408 | 0 0",
            // sheets lie hundreds of blocks from the origin; this seed has one across chunk (29, 21)
            "ice_sheet   | minecraft:ice_spikes                | grass_block 70 | minecraft:plains      | grass_block 70 | packed_ice  | 1000 | 29 21",
            "salt_crust  | lithoform:salt_mirror               | mud 70         | minecraft:plains      | mud 70         | white_concrete_powder | 27 | 0 0",
    })
    void placesOnAWorldThatSuitsItAndLeavesAnotherAlone(String id, String biomes, String ground, String otherBiomes,
            String otherGround, String shows, long seed, String chunk) {
        int cx = Integer.parseInt(chunk.split(" ")[0]), cz = Integer.parseInt(chunk.split(" ")[1]);
        Map<Block, Integer> changed = place(world(SEED + seed, cx, cz, 2, biomes, ground(ground)), id, cx, cz, seed);
        assertTrue(changed.getOrDefault(block(shows), 0) > 0, id + " placed no " + shows + ": " + changed);
        assertFalse(changed.containsKey(null), id + " wrote outside the 3x3 chunks around its own");
        ServerLevel other = world(SEED + 100_000 + seed, cx, cz, 1, otherBiomes, ground(otherGround));
        assertEquals(0, Fixture.place(other, "lithoform:" + id, new BlockPos(cx * 16, -64, cz * 16), seed), id);
    }

    @Test
    void snowDriftLaysSnowOnTheGroundUnderATreeCanopy() {
        // larch_tundra decorates its larches before snow_drift; the trees stand on the terrain's OCEAN_FLOOR_WG
        ServerLevel level = world(SEED + 29, 0, 0, 2, "lithoform:larch_tundra", ground("grass_block 64"));
        assertTrue(Fixture.place(level, "lithoform:larch", new BlockPos(0, -64, 0), 29) > 0);
        Map<Block, Integer> changed = place(level, "snow_drift", 0, 0, 29);
        assertTrue(changed.getOrDefault(Blocks.f_50125_, 0) > 0, "no snow under the canopy: " + changed);
    }

    @Test
    void iceSheetDebrisTakesEveryDebrisBlock() {
        // the ice_sheet row's world
        ServerLevel level = world(SEED + 1000, 29, 21, 1, "minecraft:ice_spikes", ground("grass_block 70"));
        Fixture.place(level, "lithoform:ice_sheet", new BlockPos(29 * 16, -64, 21 * 16), 1000);
        // the debris ridge outside the sheet replaces the ground block itself; the sheet starts above it
        Set<Block> debris = new HashSet<>();
        for (int x = 29 * 16; x < 30 * 16; x++)
            for (int z = 21 * 16; z < 22 * 16; z++) debris.add(level.m_8055_(new BlockPos(x, 70, z)).m_60734_());
        assertEquals(Set.of(Blocks.f_50440_, Blocks.f_49994_, Blocks.f_50652_, Blocks.f_152496_, Blocks.f_50334_, Blocks.f_50354_),
                debris);
    }
}
