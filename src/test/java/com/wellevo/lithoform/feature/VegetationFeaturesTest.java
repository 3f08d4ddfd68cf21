/*
 * Places the mod's vegetation features on flat grass and checks the shapes they leave. Each test
 * builds a world through world, which lays the FLAT column over chunks around (0, 0) in a chosen
 * biome. It then places a placed feature from the chunk corner and scans a box of blocks with
 * find. Because find returns hits sorted by height, then z, then x, the tests can take the first
 * and last entries as the bottom and top or as the ends of a run. The ancient tree test first
 * probes which chunks the feature fires in, then builds a world large enough to hold them all.
 */
package com.wellevo.lithoform.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.block.LithoformBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import org.junit.jupiter.api.Test;

/** The vegetation features, each placed from the mod's placed feature on flat ground in a biome that lists it. */
class VegetationFeaturesTest {
    /** Flat ground: grass on top at y 64, dirt, then stone. */
    static final Fixture.Column FLAT = (x, y, z) -> y > 64 ? null
            : (y == 64 ? Blocks.f_50440_ : y > 60 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();

    /** Flat ground, its biome biome(block x), the chunks within radius of chunk (0, 0). */
    static ServerLevel world(IntFunction<String> biome, long seed, int radius) {
        // The overworld serves as the template, and the chunks are centred on chunk (0, 0).
        return Fixture.world(Fixture.overworld(), biome, 0, 0, radius, seed, FLAT);
    }

    /**
     * The box covers x and z from from up to but not including to, and y from y0 through y1. Loops
     * run y outermost, then z, then x, which fixes the order of the returned list. A position
     * appears once for each listed block it matches.
     */
    private static List<BlockPos> find(ServerLevel level, int from, int to, int y0, int y1, Block... blocks) {
        List<BlockPos> found = new ArrayList<>();
        for (int y = y0; y <= y1; y++)
            for (int z = from; z < to; z++)
                for (int x = from; x < to; x++)
                    for (Block block : blocks)
                        if (level.m_8055_(new BlockPos(x, y, z)).m_60713_(block)) found.add(new BlockPos(x, y, z));
        return found;
    }

    @Test
    void fallenLogLiesAsOneHorizontalRunOnTheGround() {
        ServerLevel level = world(x -> "lithoform:amber_wood", 7501, 1);
        // The feature is placed from the chunk's corner at the bottom of the world with the same
        // seed as the world. Its own modifiers choose the spot, and the test expects the call to
        // report more than zero.
        assertTrue(Fixture.place(level, "lithoform:fallen_log", new BlockPos(0, -64, 0), 7501) > 0);
        // Logs on layer 65 whose axis is not Y are the lying ones. Standing trunks of the same log
        // are filtered out.
        List<BlockPos> run = find(level, -16, 32, 65, 65, LithoformBlocks.BEECH_LOG.get()).stream()
                .filter(p -> level.m_8055_(p).m_61143_(RotatedPillarBlock.f_55923_) != Direction.Axis.Y).toList();
        assertTrue(run.size() >= 4 && run.size() <= 7, run.toString());
        // find sorts by z then x, so the first entry is the west or north end. Each later block
        // must sit i steps east or south of it, with no gap, and share its axis.
        Direction.Axis axis = level.m_8055_(run.get(0)).m_61143_(RotatedPillarBlock.f_55923_);
        Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        for (int i = 0; i < run.size(); i++) {
            assertEquals(run.get(0).m_5484_(along, i), run.get(i));
            assertEquals(axis, level.m_8055_(run.get(i)).m_61143_(RotatedPillarBlock.f_55923_));
        }
    }

    @Test
    void modFlowersScatterTheConfiguredFlowersOnGrass() {
        ServerLevel steppe = world(x -> "lithoform:scrub_steppe", 7502, 1);
        // The test expects more than four heather or gorse blocks, each on layer 65 directly over
        // grass.
        Fixture.place(steppe, "lithoform:mod_flowers", new BlockPos(0, -64, 0), 7502);
        List<BlockPos> flowers = find(steppe, -16, 32, 64, 70, LithoformBlocks.HEATHER.get(), LithoformBlocks.GORSE.get());
        assertTrue(flowers.size() > 4, flowers.toString());
        for (BlockPos p : flowers) assertTrue(p.m_123342_() == 65 && steppe.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50440_), p.toString());
        // short grass on the ground is replaced by the flower, not a reason to pass the column over
        ServerLevel tufted = world(x -> "lithoform:scrub_steppe", 7502, 1);
        for (int x = -16; x < 32; x++) for (int z = -16; z < 32; z++) tufted.m_7731_(new BlockPos(x, 65, z), Blocks.f_50034_.m_49966_(), 2);
        Fixture.place(tufted, "lithoform:mod_flowers", new BlockPos(0, -64, 0), 7502);
        assertTrue(find(tufted, -16, 32, 65, 65, LithoformBlocks.HEATHER.get(), LithoformBlocks.GORSE.get()).size() > 4);
    }

    @Test
    void haycockRaisesAGrassCappedCalciteMound() {
        ServerLevel hills = world(x -> "lithoform:chocolate_hills", 7503, 1);
        Fixture.place(hills, "lithoform:haycock", new BlockPos(0, -64, 0), 7503);
        // More than 20 calcite blocks between layers 65 and 85 must form the mound's core.
        assertTrue(find(hills, -16, 32, 65, 85, Blocks.f_152497_).size() > 20, "calcite core");
        List<BlockPos> turf = find(hills, -16, 32, 66, 85, Blocks.f_50440_);
        // Grass above the flat ground level must exist, and each such block must have air directly
        // over it, so the mound is capped by turf.
        assertTrue(!turf.isEmpty() && turf.stream().allMatch(p -> hills.m_8055_(p.m_7494_()).m_60795_()), "grass capped mound");
    }

    @Test
    void spireTreesStand7To13TallAndKeepTheirTrunkGap() {
        ServerLevel cypress = world(x -> "lithoform:cypress_hills", 7504, 1);
        Fixture.place(cypress, "lithoform:spire_tree", new BlockPos(0, -64, 0), 7504);
        Map<Long, List<BlockPos>> trunks = new TreeMap<>();
        // Logs are grouped by column: ChunkPos.asLong packs the block x and z into one key.
        // Because find sorts by height first, each list runs bottom to top.
        for (BlockPos p : find(cypress, -16, 32, 65, 80, Blocks.f_50000_, Blocks.f_50001_))
            trunks.computeIfAbsent(ChunkPos.m_45589_(p.m_123341_(), p.m_123343_()), k -> new ArrayList<>()).add(p);
        assertTrue(!trunks.isEmpty());
        for (List<BlockPos> trunk : trunks.values()) {
            BlockPos top = trunk.get(trunk.size() - 1);
            // Each trunk counts 7 to 13 logs from layer 65, and its top log has a leaf directly
            // over it.
            assertTrue(trunk.size() >= 7 && trunk.size() <= 13 && trunk.get(0).m_123342_() == 65, trunk.toString());
            assertTrue(cypress.m_8055_(top.m_7494_()).m_204336_(BlockTags.f_13035_), "crown leaf over " + top);
            // trunk_gap 2: a later trunk never stands within 2 blocks of an earlier one
            for (List<BlockPos> other : trunks.values())
                assertTrue(other == trunk || Math.hypot(other.get(0).m_123341_() - top.m_123341_(),
                        other.get(0).m_123343_() - top.m_123343_()) > 2);
        }
    }

    @Test
    void ancientTreeGrowsAtItsCellSiteAcrossChunks() {
        long seed = 7505;
        // Radius -1 asks for no chunks around (0, 0). The probe is used only to look up the placed
        // feature and to ask where it fires.
        ServerLevel probe = world(x -> "minecraft:forest", seed, -1);
        var placed = probe.m_9598_().m_175515_(Registries.PLACED_FEATURE).get(new ResourceLocation("lithoform:ancient_tree"));
        // Cell (0, 0) of the 480-block grid holds its site 96..384 blocks from the origin; find the chunks it reaches.
        List<ChunkPos> covered = new ArrayList<>();
        // Chunks 4 through 25 span blocks 64 to 415, which covers the 96 to 384 range where the
        // cell's site can lie. A chunk counts as covered when placement from its corner reports
        // success.
        for (int cz = 4; cz < 26; cz++)
            for (int cx = 4; cx < 26; cx++)
                if (placed.place(probe, probe.m_7726_().m_8481_(), new LegacyRandomSource(seed), new BlockPos(cx << 4, -64, cz << 4)))
                    covered.add(new ChunkPos(cx, cz));
        assertTrue(!covered.isEmpty());
        int x0 = covered.stream().mapToInt(c -> c.f_45578_).min().orElseThrow(), x1 = covered.stream().mapToInt(c -> c.f_45578_).max().orElseThrow();
        int z0 = covered.stream().mapToInt(c -> c.f_45579_).min().orElseThrow(), z1 = covered.stream().mapToInt(c -> c.f_45579_).max().orElseThrow();
        // The world is centred on the middle of the covered span, with half the larger side plus
        // one as its radius. For example, covered x from 6 to 20 gives centre 13 and radius 8,
        // which reaches chunks 5 to 21.
        ServerLevel level = Fixture.world(probe, x -> "minecraft:forest", (x0 + x1) / 2, (z0 + z1) / 2,
                Math.max(x1 - x0, z1 - z0) / 2 + 1, seed, FLAT);
        // The tree is placed chunk by chunk with the probe's seed, so the parts from neighbouring
        // chunks must line up into one tree.
        for (ChunkPos c : covered) Fixture.place(level, "lithoform:ancient_tree", new BlockPos(c.f_45578_ << 4, -64, c.f_45579_ << 4), seed);
        // One square box from the smaller min to the larger max chunk, in blocks, covers the
        // covered chunks on both axes.
        int from = Math.min(x0, z0) << 4, to = (Math.max(x1, z1) + 1) << 4;
        List<BlockPos> wood = find(level, from, to, 40, 200, Blocks.f_50011_);
        // find orders by height, so the first and last wood blocks give the trunk's lowest and
        // highest layers. The trunk must reach layer 64 or lower and rise at least 40 above 65.
        int low = wood.get(0).m_123342_(), high = wood.get(wood.size() - 1).m_123342_();
        assertTrue(low <= 64 && high - 65 >= 40, "oak trunk from " + low + " to " + high);
        assertTrue(find(level, from, to, 90, 200, Blocks.f_50050_).size() > 500, "oak crown");
    }
}
