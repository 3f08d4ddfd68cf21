package com.wellevo.lithoform.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.compat.LandProvinces;
import java.util.function.IntBinaryOperator;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Terraces, ground patterns, travertine, monoliths, streams, isles, ice spikes and cenotes: placed from the mod's data. */
class LandformFeaturesTest {
    /** A world of 5x5 chunks around (cx, cz), its columns, the one biome and the seed (fresh per world). */
    record World(String biome, int cx, int cz, Fixture.Column column, long seed) {
        World at(int x, int z) {
            return new World(biome, x, z, column, seed);
        }

        ServerLevel build() {
            return Fixture.world(Fixture.overworld(), x -> biome, cx, cz, 2, seed, column);
        }
    }

    /**
     * Per feature: a block it leaves, a world that suits it and one that does not (why, at the end of the row). Sites
     * on a lattice (monoliths, ice spikes) come from seeds whose sites lie in the world; the second world's seed would
     * place too where it suits. The isles sit on the disc isleDisc gives for cell (0, -1).
     */
    static Stream<Arguments> features() {
        Fixture.server(); // arms the land provinces
        double[] disc = LandProvinces.isleDisc(400, -200);
        int dx = (int) Math.floor(disc[0]) >> 4, dz = (int) Math.floor(disc[1]) >> 4;
        IntBinaryOperator raised = (x, z) -> Math.hypot(x - disc[0], z - disc[1]) < 16 ? 64 : 75;
        return Stream.of(
                arguments("rice_terrace", "mud", w("lithoform:rice_terraces", 80, 1001), w("minecraft:plains", 80, 1002)), // biome
                arguments("patterned_ground", "cobblestone", w("lithoform:patterned_tundra", 80, 1003),
                        w("lithoform:patterned_tundra", (x, z) -> 140 + 2 * x, null, 1004)), // steps of 2
                arguments("travertine", "calcite", w("lithoform:travertine_terraces", 80, 1005),
                        w("lithoform:travertine_terraces", 64, 1006)), // springs not above sea + 2
                arguments("rust_travertine", "orange_terracotta", w("lithoform:rust_terraces", 80, 1007),
                        w("lithoform:travertine_terraces", 80, 1008)), // the other travertine's biome
                arguments("butte", "brown_terracotta", w("lithoform:butte_valley", 70, 1013),
                        w("minecraft:plains", 70, 1010)), // biome source
                arguments("granite_dome", "diorite", w("lithoform:granite_domes", 70, 1166),
                        w("lithoform:granite_domes", 64, 1183)), // not above sea + 2
                arguments("karst_tower", "mossy_cobblestone", w("lithoform:karst_bay", 70, 1011),
                        w("lithoform:karst_bay", 30, 1012)), // more than 24 under the sea
                arguments("cristales_stream", "smooth_basalt", w("lithoform:cano_cristales", 80, 1015),
                        w("lithoform:cano_cristales", (x, z) -> 80, Blocks.f_50034_, 1016)), // plants
                arguments("glacial_stream", "gravel", w("lithoform:lupine_fields", 80, 1017),
                        w("minecraft:plains", 80, 1018)), // biome
                arguments("limestone_creek", "calcite", w("lithoform:bluebonnet_creek", 80, 1019),
                        w("lithoform:bluebonnet_creek", 65, 1020)), // water would not stand above sea + 1
                arguments("mist_sinkhole", "water", w("lithoform:sandstone_pillars", 80, 1021).at(dx, dz),
                        w("lithoform:sandstone_pillars", 80, 1022)), // far from any disc
                arguments("bayou_flood", "mud", w("lithoform:crimson_bayou", 64, 1023).at(dx, dz),
                        w("lithoform:crimson_bayou", raised, null, 1024).at(dx + 4, dz)), // over 6 above the disc's water
                arguments("sky_ice", "packed_ice", w("minecraft:ice_spikes", 70, 3057),
                        w("minecraft:snowy_plains", 70, 2355)), // biome source
                arguments("cenote_pit", "water", w("lithoform:cenote_forest", 80, 1027),
                        w("lithoform:cenote_forest", 63, 1028))); // pool would lie under sea - 4
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("features")
    void placesOnAWorldThatSuitsItAndLeavesOneThatDoesNotAlone(String id, String sign, World suits, World not) {
        ServerLevel level = suits.build();
        assertTrue(place(level, id, suits) > 0, id + " placed nothing");
        Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(sign));
        assertTrue(holds(level, suits, block), id + " left no " + sign);
        assertEquals(0, place(not.build(), id, not), id + " changed a world that does not suit it");
    }

    /** Stone, three dirt and grass up to height, plant (if any) on top, water up to sea level over low ground. */
    static World w(String biome, IntBinaryOperator height, Block plant, long seed) {
        return new World(biome, 0, 0, (x, y, z) -> {
            int h = height.applyAsInt(x, z);
            Block b = y > h ? (y == h + 1 && plant != null ? plant : y < 63 ? Blocks.f_49990_ : null)
                    : y == h ? Blocks.f_50440_ : y > h - 4 ? Blocks.f_50493_ : Blocks.f_50069_;
            return b == null ? null : b.m_49966_();
        }, seed);
    }

    static World w(String biome, int height, long seed) {
        return w(biome, (x, z) -> height, null, seed);
    }

    /** The placed feature at each of the 3x3 chunks in the middle of the world; blocks set. */
    private static int place(ServerLevel level, String id, World w) {
        int set = 0;
        for (int cz = w.cz - 1; cz <= w.cz + 1; cz++)
            for (int cx = w.cx - 1; cx <= w.cx + 1; cx++)
                set += Fixture.place(level, "lithoform:" + id, new BlockPos(cx << 4, level.m_141937_(), cz << 4), w.seed + cx * 31L + cz);
        return set;
    }

    private static boolean holds(ServerLevel level, World w, Block block) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (w.cx - 2) * 16; x < (w.cx + 3) * 16; x++)
            for (int z = (w.cz - 2) * 16; z < (w.cz + 3) * 16; z++)
                for (int y = level.m_141937_(); y < level.m_151558_(); y++)
                    if (level.m_8055_(p.m_122178_(x, y, z)).m_60713_(block)) return true;
        return false;
    }
}
