/*
 * Boots the fixture server, then reads every static RegistryObject field of four owner classes by
 * reflection, resolving each one and counting them against a fixed total. It then decorates the
 * nine nether chunks around chunk (0, 0) and scans the same area for any block outside a fixed
 * fill set. Fixture.server() is called first, so the registry reads happen on a started server.
 */
package com.wellevo.lithoform;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.block.LithoformBlocks;
import com.wellevo.lithoform.feature.LithoformFeatures;
import com.wellevo.lithoform.feature.tree.TreeShapes;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void bootRegistersEveryIdAndTheGeneratedAreaHoldsFeatureBlocks() throws IllegalAccessException {
        Fixture.server();
        int ids = 0;
        // Only fields whose declared type is exactly RegistryObject are counted. They are static,
        // which is why field.get takes null.
        for (Class<?> owner : List.of(LithoformBlocks.class, LithoformFeatures.class, TreeShapes.class, Lithoform.class))
            for (Field field : owner.getDeclaredFields())
                if (field.getType() == RegistryObject.class) {
                    // Without this, reading a private field would throw IllegalAccessException.
                    field.setAccessible(true);
                    RegistryObject<?> entry = (RegistryObject<?>) field.get(null);
                    // Resolving the entry must not throw, and its id is the failure message.
                    assertDoesNotThrow(entry::get, entry.getId().toString());
                    if (owner == LithoformBlocks.class)
                        assertTrue(BuiltInRegistries.ITEM.containsKey(entry.getId()), "no block item " + entry.getId());
                    ids++;
                }
        // The sum is 85. Adding or removing a RegistryObject field in any of the four owners
        // changes the count and fails here.
        assertEquals(20 + 43 + 6 + 9 + 7, ids);

        ServerLevel nether = Fixture.nether();
        Map<ResourceLocation, Integer> placed = new HashMap<>();
        for (int cz = -1; cz <= 1; cz++)
            for (int cx = -1; cx <= 1; cx++) Fixture.decorate(nether, cx, cz).forEach((id, n) -> placed.merge(id, n, Integer::sum));
        assertTrue(placed.keySet().stream().anyMatch(id -> id.m_135827_().equals("lithoform")), placed.toString());
        Set<Block> fill = Set.of(Blocks.f_50016_, Blocks.f_50752_, Blocks.f_50134_, Blocks.f_49991_);
        int featureBlocks = 0;
        // x and z run from -16 to 31, which is exactly chunks -1 to 1, the nine chunks decorated
        // above. y covers 0 to 255.
        for (int x = -16; x < 32; x++)
            for (int z = -16; z < 32; z++)
                for (int y = 0; y < 256; y++)
                    if (!fill.contains(nether.m_8055_(new BlockPos(x, y, z)).m_60734_())) featureBlocks++;
        assertTrue(featureBlocks > 0, "no block in the area differs from the terrain fill");
    }
}
