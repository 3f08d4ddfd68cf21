/*
 * Grows each of the mod's configured trees with the game's tree feature on flat grass around ROOT.
 * grow checks the rules every tree must keep: a log at ROOT on dirt, all logs joined by faces, and
 * every leaf of the configured foliage block. Every leaf must also be reachable within six face
 * steps through leaves from some log. grow returns the logs and leaves for shape checks on each
 * placer. reach, a breadth-first walk, serves both the joined-logs check and the leaf-distance
 * check. Separate tests decode foliage and trunk placers with bad fields and run the tidy
 * decorator on hand-placed logs and leaves.
 */
package com.wellevo.lithoform.feature.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;
import com.wellevo.lithoform.Fixture;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;
import org.junit.jupiter.api.Test;

/** The mod's configured trees grown by the game's tree feature through TreeShapes' placers and the tidy decorator. */
class TreeShapesTest {
    /**
     * ROOT is the middle of chunk (0, 0), one layer above the grass at y 64, so the trunk's first
     * log sits on the ground.
     */
    private static final BlockPos ROOT = new BlockPos(8, 65, 8);

    /** A tree's level, logs and leaves. */
    private record Tree(ServerLevel level, Set<BlockPos> logs, Set<BlockPos> leaves) {
        long row(int y) {
            // The count of leaf blocks on one layer is used to read crown width and to find empty
            // rows.
            return leaves.stream().filter(p -> p.m_123342_() == y).count();
        }
    }

    private static ServerLevel grass(long seed) {
        // Radius 1 builds chunks -1 to 1, which is blocks -16 to 31, the same box grow scans. Dirt
        // fills every layer below the grass.
        return Fixture.world(Fixture.overworld(), x -> "minecraft:forest", 0, 0, 1, seed,
                (x, y, z) -> y > 64 ? null : (y == 64 ? Blocks.f_50440_ : Blocks.f_50493_).m_49966_());
    }

    /** The configured tree id grown at ROOT on flat grass. */
    private static Tree grow(String id, long seed) {
        ServerLevel level = grass(seed);
        ConfiguredFeature<?, ?> tree = level.m_9598_().m_175515_(Registries.CONFIGURED_FEATURE).get(new ResourceLocation("lithoform", id));
        // Placement must report success, or the id is named in the failure.
        assertTrue(tree.m_224953_(level, level.m_7726_().m_8481_(), new LegacyRandomSource(seed), ROOT), id);
        Set<BlockPos> logs = new HashSet<>(), leaves = new HashSet<>();
        for (int y = 64; y < 110; y++)
            for (int z = -16; z < 32; z++)
                for (int x = -16; x < 32; x++) {
                    BlockState state = level.m_8055_(new BlockPos(x, y, z));
                    if (state.m_204336_(BlockTags.f_13106_)) logs.add(new BlockPos(x, y, z));
                    if (state.m_204336_(BlockTags.f_13035_)) leaves.add(new BlockPos(x, y, z));
                }
        // The expected leaf block is read from the tree's own configuration, so the crown check
        // follows whatever foliage the JSON names.
        Block foliage = ((TreeConfiguration) tree.f_65378_()).foliageState.m_60734_();
        // The block under ROOT must be dirt, although the flat world laid grass there.
        assertTrue(logs.contains(ROOT) && level.m_8055_(ROOT.m_7495_()).m_60713_(Blocks.f_50493_), id + " trunk on dirt");
        // Starting at ROOT and walking only through logs for up to 99 steps must reach every log,
        // so no log floats apart from the trunk.
        assertEquals(logs, reach(Set.of(ROOT), logs, 99), id + " logs joined by faces");
        assertTrue(leaves.size() > 20 && leaves.stream().allMatch(p -> level.m_8055_(p).m_60713_(foliage)), id + " crown");
        // The walk starts from all logs and passes only through leaves, so a leaf counts only if a
        // chain of leaves links it to a log within 6 face steps.
        assertTrue(reach(logs, leaves, 6).containsAll(leaves), id + " leaves within 6 of a log");
        return new Tree(level, logs, leaves);
    }

    /** The positions reached from start through the set within the given face steps. */
    private static Set<BlockPos> reach(Set<BlockPos> start, Set<BlockPos> through, int steps) {
        Map<BlockPos, Integer> seen = new HashMap<>();
        // Start positions are recorded at depth 0 and are part of the returned set.
        start.forEach(p -> seen.put(p, 0));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(start);
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values())
                if (seen.get(p) < steps && through.contains(p.m_121945_(d)) && seen.putIfAbsent(p.m_121945_(d), seen.get(p) + 1) == null)
                    queue.add(p.m_121945_(d));
        }
        return seen.keySet();
    }

    @Test
    void eachConfiguredTreeGrowsItsTrunkAndCrownJoinedAndTidy() {
        // buttressed + round: a 2x2 trunk at least base_height 12 tall, a root stub out of each side at the foot
        Tree beech = grow("beech", 7605);
        // i % 2 and i / 2 cycle through the four columns x 8 to 9, z 8 to 9, checked on each layer
        // from 65 to 76.
        for (int y = 65; y < 77; y++)
            for (int i = 0; i < 4; i++) assertTrue(beech.logs.contains(new BlockPos(8 + i % 2, y, 8 + i / 2)), "2x2 at " + y);
        for (Direction d : Direction.Plane.HORIZONTAL)
            assertTrue(beech.logs.stream().anyMatch(p -> p.m_123342_() == 65
                    && (p.m_123341_() - 8.5) * d.m_122429_() + (p.m_123343_() - 8.5) * d.m_122431_() > 1), "root stub " + d);
        // leaning with lean 0 + whorl: a straight trunk, then a one-leaf spike two rows over it
        Tree fir = grow("fir", 7603);
        // All fir logs sit in column (8, 8) from layer 65 up, so the top log lies at 64 plus the
        // log count.
        BlockPos top = new BlockPos(8, 64 + fir.logs.size(), 8);
        assertTrue(fir.logs.stream().allMatch(p -> p.m_123341_() == 8 && p.m_123343_() == 8));
        // The leaf two above the top log must be the only leaf on its layer, with none on the
        // layer above it.
        assertTrue(fir.leaves.contains(top.m_6630_(2)) && fir.row(top.m_123342_() + 2) == 1 && fir.row(top.m_123342_() + 3) == 0);
        // leaning with lean 1 + cone: the trunk steps sideways once; one leaf on top, the crown widest in its lower half
        Tree larch = grow("larch", 7605);
        // Dropping y and counting distinct columns gives exactly 2, which is one sideways step.
        assertEquals(2, larch.logs.stream().map(p -> new BlockPos(p.m_123341_(), 0, p.m_123343_())).distinct().count());
        int high = larch.leaves.stream().mapToInt(BlockPos::m_123342_).max().orElseThrow();
        int low = larch.leaves.stream().mapToInt(BlockPos::m_123342_).min().orElseThrow();
        // Stream.max keeps the first of equal rows, so on a tie the lowest widest layer is the one
        // compared with the crown's midpoint.
        int widest = IntStream.rangeClosed(low, high).boxed().max(Comparator.comparingLong(larch::row)).orElseThrow();
        assertTrue(larch.row(high) == 1 && widest < (low + high) / 2.0, "cone widest at " + widest + " of " + low + ".." + high);
        // leaning + umbrella: a flat panel at most three rows deep, its middle disc radius 3 wide
        Tree olive = grow("olive", 7605);
        int oliveLow = olive.leaves.stream().mapToInt(BlockPos::m_123342_).min().orElseThrow();
        // The layer three above the lowest leaf must be empty. The layer above the lowest must
        // hold at least 29 leaves, the number of cells with x² + z² ≤ 9.
        assertTrue(olive.row(oliveLow + 3) == 0 && olive.row(oliveLow + 1) >= 29, "panel " + olive.row(oliveLow + 1));
        // branching: branches leave the trunk no more than branch_length 3 out
        Tree maple = grow("red_maple", 7609);
        assertTrue(maple.logs.stream().anyMatch(p -> p.m_123341_() != 8 || p.m_123343_() != 8));
        // Every log must stay within 3 of column (8, 8) on both axes, measured as the larger of
        // the two offsets.
        assertTrue(maple.logs.stream().allMatch(p -> Math.max(Math.abs(p.m_123341_() - 8), Math.abs(p.m_123343_() - 8)) <= 3));
        // leaning + fronds: two leaves stacked over the trunk's top, arms no longer than 3
        Tree fern = grow("tree_fern", 7609);
        BlockPos tip = fern.leaves.stream().max(Comparator.comparingInt(BlockPos::m_123342_)).orElseThrow();
        // The highest leaf must be alone on its layer, with a leaf under it and a log two below
        // it.
        assertTrue(fern.row(tip.m_123342_()) == 1 && fern.leaves.contains(tip.m_7495_()) && fern.logs.contains(tip.m_6625_(2)));
        assertTrue(fern.leaves.stream().allMatch(p -> Math.max(Math.abs(p.m_123341_() - tip.m_123341_()), Math.abs(p.m_123343_() - tip.m_123343_())) <= 3));
    }

    @Test
    void placerCodecsRefuseOutOfRangeFields() {
        String base = "'radius':3,'offset':1,";
        // An accepted cone configuration must decode to TreeShapes.Cone, which shows that the type
        // string reaches that placer.
        assertInstanceOf(TreeShapes.Cone.class, Fixture.decode(FoliagePlacer.CODEC,
                "{'type':'lithoform:cone_foliage_placer'," + base + "'trunk_height':3,'tier':3,'ragged':0.3}"));
        // Each string continues a JSON type value, so the closing quote follows the placer name.
        // Each changes an accepted configuration in a way the test expects the codec to refuse,
        // for example tier 7 where tier 3 passes.
        for (String bad : List.of("cone_foliage_placer'," + base + "'trunk_height':3,'tier':7,'ragged':0.3",
                "whorl_foliage_placer'," + base + "'trunk_height':3,'whorl':1,'step':2,'sides':0.6,'droop':0.4",
                "round_foliage_placer'," + base + "'height':19,'flat':0.5,'trim':0.3",
                "umbrella_foliage_placer'," + base + "'sweep':2"))
            assertThrows(JsonParseException.class, () -> Fixture.decode(FoliagePlacer.CODEC, "{'type':'lithoform:" + bad + "}"), bad);
        String trunk = "'base_height':6,'height_rand_a':2,'height_rand_b':1,";
        // The same check applies to the trunk placers, all sharing the same base height fields.
        for (String bad : List.of("leaning_trunk_placer'," + trunk + "'lean':9",
                "branching_trunk_placer'," + trunk + "'branches':3,'branch_length':3,'crown_start':0.6,'rise':5",
                "buttressed_trunk_placer'," + trunk + "'branches':3,'branch_length':7"))
            assertThrows(JsonParseException.class, () -> Fixture.decode(TrunkPlacer.CODEC, "{'type':'lithoform:" + bad + "}"), bad);
    }

    @Test
    void tidyJoinsDiagonalLogsAndClearsLeavesMoreThanSixStepsFromALog() {
        ServerLevel level = grass(7610);
        TreeDecorator tidy = Fixture.decode(TreeDecorator.CODEC, "{'type':'lithoform:tidy'}");
        // Blocks are set with flags 19, that is 1, 2 and 16 combined, both here and in the
        // decorator's setter.
        BlockState log = Blocks.f_49999_.m_49966_(), leaf = Blocks.f_50050_.m_49966_();
        // The two logs touch only diagonally: one east and one up.
        Set<BlockPos> logs = Set.of(new BlockPos(0, 70, 0), new BlockPos(1, 71, 0)), leaves = new HashSet<>();
        logs.forEach(p -> level.m_7731_(p, log, 19));
        // A row of leaves runs west from the first log, 1 to 7 steps away, plus one leaf far from
        // any log.
        for (int k = 1; k <= 7; k++) leaves.add(new BlockPos(-k, 70, 0));
        leaves.add(new BlockPos(10, 70, 10));
        leaves.forEach(p -> level.m_7731_(p, leaf, 19));
        tidy.m_214187_(new TreeDecorator.Context(level, (p, s) -> level.m_7731_(p, s, 19), logs, leaves));
        // The bridge log must appear at (1, 70, 0) with axis X, so the gap is closed by stepping
        // along x before rising.
        assertEquals(Direction.Axis.X, level.m_8055_(new BlockPos(1, 70, 0)).m_61143_(RotatedPillarBlock.f_55923_), "bridge x first");
        assertTrue(level.m_8055_(new BlockPos(-6, 70, 0)).m_60713_(Blocks.f_50050_));
        // The leaf 7 steps out and the lone leaf must both be cleared to air, while the leaf 6
        // steps out must stay.
        assertTrue(level.m_8055_(new BlockPos(-7, 70, 0)).m_60795_() && level.m_8055_(new BlockPos(10, 70, 10)).m_60795_());
    }
}
