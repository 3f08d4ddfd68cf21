/*
 * Places and breaks the mod's plant blocks on a fresh one-chunk level per test. It checks the
 * three-part placement and breaking of long grass, how hanging plants attach and update TIP, how
 * the glow vine keeps BERRIES and its light, and the tags and survival rules of copied blocks.
 * Tests build worlds only through level() and place(). place returns null wherever the block would
 * not go, and tests assert on that null.
 */
package com.wellevo.lithoform.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.block.LongGrassBlock.Part;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The mod's blocks as LithoformBlocks registers them, placed and broken on a level from the fixture. */
class PlantBlocksTest {
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Incremented on every level() call, so each test's level gets its own seed counting up from
     * 700.
     */
    private static long seed = 700;

    /** One chunk: stone below 63, grass at 63, air above (build limit 320). */
    private static ServerLevel level() {
        // The biome lambda ignores its argument, so every position is wisteria_vale.
        return Fixture.world(Fixture.overworld(), x -> "lithoform:wisteria_vale", 0, 0, 0, seed++,
                (x, y, z) -> y < 63 ? Blocks.f_50069_.m_49966_() : y == 63 ? Blocks.f_50440_.m_49966_() : null);
    }

    /** As a block item places: the placement state where it can survive, set with flag 3, then setPlacedBy. */
    private static BlockState place(ServerLevel level, BlockPos pos, Block block) {
        BlockState state = block.m_5573_(new BlockPlaceContext(level, pos));
        // Null covers two cases: the block gives no placement state, or that state cannot survive
        // at pos.
        if (state == null || !state.m_60710_(level, pos)) return null;
        level.m_7731_(pos, state, 3);
        block.m_6402_(level, pos, state, null, null);
        return state;
    }

    private static BlockState at(ServerLevel level, int x, int y, int z) {
        return level.m_8055_(new BlockPos(x, y, z));
    }

    @Test
    void longGrassPlacesThreePartsWhereThereIsRoomAndBreaksAsOne() {
        ServerLevel level = level();
        Block grass = LithoformBlocks.LONG_GRASS.get();
        // Each round places a fresh stack at x = part and then clears height 64 + part, so bottom,
        // middle and top are each removed once. Every time, all three must go.
        for (int part = 0; part < 3; part++) {
            assertNotNull(place(level, new BlockPos(part, 64, 0), grass));
            for (int y = 0; y < 3; y++)
                assertEquals(Part.values()[y], at(level, part, 64 + y, 0).m_61143_(LongGrassBlock.PART));
            level.m_7731_(new BlockPos(part, 64 + part, 0), AIR, 3);
            for (int y = 0; y < 3; y++) assertTrue(at(level, part, 64 + y, 0).m_60795_(), "part " + part + " broken, y " + y);
        }
        // no room: a solid block two above; a replaceable one is fine
        level.m_7731_(new BlockPos(5, 66, 5), Blocks.f_50069_.m_49966_(), 3);
        assertNull(place(level, new BlockPos(5, 64, 5), grass));
        level.m_7731_(new BlockPos(6, 65, 6), Blocks.f_50359_.m_49966_(), 3);
        assertNotNull(place(level, new BlockPos(6, 64, 6), grass));
        // survival: the lower part needs its ground (grass, not stone), the middle a lower part below
        BlockState lower = grass.m_49966_();
        assertTrue(lower.m_60710_(level, new BlockPos(7, 64, 7)));
        // At y 62 the block below is stone, since only y 63 is grass.
        assertFalse(lower.m_60710_(level, new BlockPos(7, 62, 7)));
        assertFalse(lower.m_61124_(LongGrassBlock.PART, Part.MIDDLE).m_60710_(level, new BlockPos(7, 64, 7)));
        // the build limit: the upper part must fit below 320
        assertNotNull(grass.m_5573_(new BlockPlaceContext(level, new BlockPos(8, 317, 8))));
        assertNull(grass.m_5573_(new BlockPlaceContext(level, new BlockPos(8, 318, 8))));
    }

    @Test
    void hangingPlantsHangFromTheirBlockLeavesOrASturdyFaceAndFollowTheBlockBelowForTheTip() {
        ServerLevel level = level();
        for (Block hanging : List.of(LithoformBlocks.HANGING_BLOOM.get(), LithoformBlocks.WISTERIA_VINES.get())) {
            // other is whichever of the two hanging plants is not under test. It hangs at x 6 so
            // the test can refuse placement beneath a different hanging plant.
            Block other = hanging == LithoformBlocks.HANGING_BLOOM.get() ? LithoformBlocks.WISTERIA_VINES.get()
                    : LithoformBlocks.HANGING_BLOOM.get();
            // Anchors at y 80 along x 0, 2, 4 and 6: leaves, a sturdy block, a carpet, and the
            // other hanging plant. x 8 is left as air.
            level.m_7731_(new BlockPos(0, 80, 0), LithoformBlocks.AMBER_LEAVES.get().m_49966_(), 3);
            level.m_7731_(new BlockPos(2, 80, 0), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(new BlockPos(4, 80, 0), LithoformBlocks.BLOOM_MOSS_CARPET.get().m_49966_(), 3);
            level.m_7731_(new BlockPos(6, 80, 0), other.m_49966_(), 3);
            assertNotNull(place(level, new BlockPos(2, 79, 0), hanging), "under stone");
            assertNull(place(level, new BlockPos(4, 79, 0), hanging), "under a carpet");
            assertNull(place(level, new BlockPos(6, 79, 0), hanging), "under another hanging plant");
            assertNull(place(level, new BlockPos(8, 79, 0), hanging), "under air");
            // a strand under leaves: each segment is a tip until one hangs below it
            for (int y = 79; y >= 77; y--) assertTrue(place(level, new BlockPos(0, y, 0), hanging).m_61143_(HangingBloomBlock.TIP));
            assertFalse(at(level, 0, 79, 0).m_61143_(HangingBloomBlock.TIP));
            assertFalse(at(level, 0, 78, 0).m_61143_(HangingBloomBlock.TIP));
            // breaking the middle: the one above turns tip again, the one below falls
            level.m_7731_(new BlockPos(0, 78, 0), AIR, 3);
            assertTrue(at(level, 0, 79, 0).m_61143_(HangingBloomBlock.TIP));
            assertTrue(at(level, 0, 77, 0).m_60795_());
            // losing the leaves drops the rest
            place(level, new BlockPos(0, 78, 0), hanging);
            level.m_7731_(new BlockPos(0, 80, 0), AIR, 3);
            assertTrue(at(level, 0, 79, 0).m_60795_() && at(level, 0, 78, 0).m_60795_());
        }
    }

    @Test
    void glowVineKeepsItsBerriesAcrossTipChangesAndOnlyBerriesGiveLight() {
        ServerLevel level = level();
        Block vine = LithoformBlocks.GLOW_VINE.get();
        // The default state has no berries and gives no light.
        assertFalse(vine.m_49966_().m_61143_(GlowVineBlock.BERRIES));
        assertEquals(0, vine.m_49966_().m_60791_());
        level.m_7731_(new BlockPos(0, 80, 0), Blocks.f_50069_.m_49966_(), 3);
        // place only yields the placement state, so BERRIES is set by a second write of that state
        // at 79.
        level.m_7731_(new BlockPos(0, 79, 0), place(level, new BlockPos(0, 79, 0), vine).m_61124_(GlowVineBlock.BERRIES, true), 3);
        place(level, new BlockPos(0, 78, 0), vine);
        BlockState upper = at(level, 0, 79, 0);
        // Placing a segment below turned TIP false on the upper one, yet BERRIES stayed true with
        // light 12. The lower segment has no berries and gives 0.
        assertFalse(upper.m_61143_(HangingBloomBlock.TIP));
        assertTrue(upper.m_61143_(GlowVineBlock.BERRIES));
        assertEquals(12, upper.m_60791_());
        assertEquals(0, at(level, 0, 78, 0).m_60791_());
    }

    @Test
    void copiedBlocksKeepWhatTheModsFeaturesRelyOn() {
        ServerLevel level = level();
        int leaves = 0;
        for (Block block : BuiltInRegistries.BLOCK)
            if (block instanceof LeavesBlock && BuiltInRegistries.BLOCK.getKey(block).m_135827_().equals("lithoform")) {
                assertTrue(block.m_49966_().m_204336_(BlockTags.f_13035_), block + " not in #leaves");
                assertTrue(block.m_49966_().m_61124_(LeavesBlock.f_54419_, true).m_61143_(LeavesBlock.f_54419_));
                leaves++;
            }
        // There must be exactly nine. Adding or removing such a leaves block changes this count.
        assertEquals(9, leaves);
        BlockState log = LithoformBlocks.BEECH_LOG.get().m_49966_();
        assertTrue(log.m_204336_(BlockTags.f_13106_));
        assertEquals(Direction.Axis.X, log.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X).m_61143_(RotatedPillarBlock.f_55923_));
        for (Block bush : List.of(LithoformBlocks.HEATHER.get(), LithoformBlocks.GORSE.get())) {
            // Heather and gorse survive at 64 on grass but not at 62 on stone.
            assertTrue(bush.m_49966_().m_60710_(level, new BlockPos(0, 64, 0)));
            assertFalse(bush.m_49966_().m_60710_(level, new BlockPos(0, 62, 0)));
        }
        assertTrue(LithoformBlocks.BLOOM_MOSS_CARPET.get().m_49966_().m_60710_(level, new BlockPos(0, 64, 0)));
        // The carpet survives at 64 above grass but not at 70 above air.
        assertFalse(LithoformBlocks.BLOOM_MOSS_CARPET.get().m_49966_().m_60710_(level, new BlockPos(0, 70, 0)));
        for (Block petals : List.of(LithoformBlocks.PETAL_LITTER.get(), LithoformBlocks.WISTERIA_PETALS.get()))
            assertTrue(petals.m_49966_().m_247087_() && !petals.m_49966_().m_280296_());
        // a carpet goes when the block under it is broken
        for (Block carpet : List.of(LithoformBlocks.BLOOM_MOSS_CARPET.get(), LithoformBlocks.PETAL_LITTER.get(), LithoformBlocks.WISTERIA_PETALS.get())) {
            // The supporting block at 70 is set fresh each round and then cleared, so every carpet
            // starts on solid ground and is checked after its support goes.
            level.m_7731_(new BlockPos(3, 70, 3), Blocks.f_50069_.m_49966_(), 3);
            assertNotNull(place(level, new BlockPos(3, 71, 3), carpet));
            level.m_7731_(new BlockPos(3, 70, 3), AIR, 3);
            assertTrue(at(level, 3, 71, 3).m_60795_(), carpet + " left floating");
        }
    }
}
