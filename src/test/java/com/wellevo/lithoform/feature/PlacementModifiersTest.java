/*
 * Tests the mod's placement modifiers. Each one is decoded from a JSON object whose type names a
 * lithoform modifier, then fed block positions. The helper run sends a list of positions through
 * one modifier in a single pass, with one shared context and one seeded random. Any state a
 * modifier keeps within a pass therefore shows in its output. The helper mean instead repeats one
 * position a thousand times, with a fresh context each roll, and averages the output count. That
 * turns a keep chance or a scaled count into a number the tests can compare. Exact expected
 * positions rest on the seeds given.
 */
package com.wellevo.lithoform.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;
import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.compat.LandProvinces;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import org.junit.jupiter.api.Test;

/** The placement modifier types, each decoded from JSON through its registered type and run on the positions it is given. */
class PlacementModifiersTest {
    /**
     * Wraps the fields in an object whose type is "lithoform:" plus the given name, so the codec's
     * type field chooses which registered modifier decodes the rest.
     */
    private static PlacementModifier decode(String type, String fields) {
        return Fixture.decode(PlacementModifier.CODEC, "{'type':'lithoform:" + type + "'," + fields + "}");
    }

    /**
     * The context pairs the level with its chunk generator and carries no placed feature, which is
     * all these modifiers are given.
     */
    private static PlacementContext context(ServerLevel level) {
        return new PlacementContext(level, level.m_7726_().m_8481_(), Optional.empty());
    }

    /** The positions the modifier turns the given ones into, in one placement pass. */
    private static List<BlockPos> run(PlacementModifier modifier, ServerLevel level, long seed, BlockPos... in) {
        // One context and one random serve every input position, so a modifier that remembers what
        // it kept earlier in the pass sees all earlier inputs. Each input's output stream is
        // appended in input order.
        PlacementContext context = context(level);
        RandomSource random = new LegacyRandomSource(seed);
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : in) modifier.m_213676_(context, random, pos).forEach(out::add);
        return out;
    }

    /** Mean count of positions the modifier makes of pos over many rolls. */
    private static double mean(PlacementModifier modifier, ServerLevel level, BlockPos pos) {
        // The seed is fixed at 7, so the average repeats from run to run. A new context is made
        // for every roll, so no roll can see another's kept positions.
        RandomSource random = new LegacyRandomSource(7);
        long n = 0;
        // Counts summed over 1000 rolls give the mean, for example 766 positions in total give
        // 0.766.
        for (int i = 0; i < 1000; i++) n += modifier.m_213676_(context(level), random, pos).count();
        return n / 1000.0;
    }

    @Test
    void eachTypeDecodesThroughItsRegisteredCodecAndRefusesOutOfRangeFields() {
        // Each row holds a type name, fields the codec accepts, then one or more field sets it
        // must refuse. The last edge_ring entry leaves distance out altogether.
        String[][] cases = {
                {"keep_apart", "'distance':5", "'distance':0", "'distance':65"},
                {"orchard_rows", "'plot':96,'along':6,'between':7,'empty':0.4,'missing':0.1",
                        "'plot':15,'along':6,'between':7,'empty':0,'missing':0",
                        "'plot':96,'along':6,'between':33,'empty':0,'missing':0",
                        "'plot':96,'along':6,'between':7,'empty':1.5,'missing':0"},
                {"edge_fade", "'min_width':12,'max_width':40,'at_line':0.3",
                        "'min_width':7,'max_width':40,'at_line':0.3", "'min_width':12,'max_width':40,'at_line':-0.1"},
                {"trunk_gap", "'radius':2", "'radius':0", "'radius':16"},
                {"thickness", "'open':0.4,'thick':1.8,'edge':48",
                        "'open':4.5,'thick':1.8,'edge':48", "'open':0.4,'thick':1.8,'edge':129"},
                {"edge_ring", "'distance':48,'keep':0.3", "'distance':161,'keep':0.3", "'distance':48,'keep':1.2",
                        "'keep':0.3"}};
        for (String[] c : cases) {
            PlacementModifier modifier = decode(c[0], c[1]);
            // The decoded modifier must report the very type object registered under lithoform and
            // the same name, which shows the JSON type field routed it there.
            assertSame(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.get(new ResourceLocation("lithoform", c[0])),
                    modifier.m_183327_(), c[0]);
            for (int i = 2; i < c.length; i++) {
                String fields = c[i];
                assertThrows(JsonParseException.class, () -> decode(c[0], fields), c[0] + " " + fields);
            }
        }
    }

    @Test
    void keepApartDropsPositionsWithinItsDistanceOfOneKeptInTheSamePass() {
        // Distance 5 on a first-come basis: each input is checked only against positions already
        // kept in this pass.
        PlacementModifier keep = decode("keep_apart", "'distance':5");
        ServerLevel level = Fixture.overworld();
        BlockPos first = new BlockPos(0, 70, 0), near = new BlockPos(3, 40, 3);
        // Near lies 30 blocks lower than first but is still dropped, so height does not save it.
        // The point 5 blocks east is kept, while the one 4 blocks north is dropped. The point (9,
        // 9) is kept because it is well away from both kept points.
        assertEquals(List.of(first, new BlockPos(5, 70, 0), new BlockPos(9, 70, 9)), run(keep, level, 1,
                first, near, new BlockPos(5, 70, 0), new BlockPos(0, 70, -4), new BlockPos(9, 70, 9)));
        // The same position, first in a new run, has nothing kept before it.
        assertEquals(List.of(near), run(keep, level, 1, near), "a new pass forgets what the last one kept");
    }

    @Test
    void orchardRowsEmitsTheChunksTreeSlotsAtTheInputHeight() {
        // The plot spacing is 96, with trees 4 apart along a row and rows 12 apart. Empty and
        // missing are 0, so every slot is filled.
        PlacementModifier rows = decode("orchard_rows", "'plot':96,'along':4,'between':12,'empty':0,'missing':0");
        ServerLevel level = Fixture.overworld();
        List<BlockPos> all = new ArrayList<>();
        for (int cz = 0; cz < 8; cz++)
            for (int cx = 0; cx < 8; cx++) {
                // Two different x/z inside the same chunk and two seeds must give the same list,
                // so the slots depend only on which chunk the input falls in.
                List<BlockPos> out = run(rows, level, 1, new BlockPos(cx * 16 + 3, 70, cz * 16 + 11));
                assertEquals(out, run(rows, level, 2, new BlockPos(cx * 16 + 12, 70, cz * 16)), "input x/z ignored");
                // A shift right by 4 is floor division by 16, which gives the chunk coordinate of
                // each output. Every output must lie in the input's chunk at the input's height
                // 70.
                for (BlockPos p : out) assertTrue(p.m_123341_() >> 4 == cx && p.m_123343_() >> 4 == cz && p.m_123342_() == 70, p.toString());
                all.addAll(out);
            }
        // Sixty-four chunks of 256 columns with one tree per 4 by 12 cell give about 341 trees,
        // checked to within 10 percent.
        assertEquals(64 * 256 / 48.0, all.size(), 64 * 256 / 48.0 * 0.1, "one tree per along x between");
        List<Double> nearest = new ArrayList<>();
        for (BlockPos a : all)
            nearest.add(all.stream().filter(b -> b != a)
                    .mapToDouble(b -> Math.hypot(a.m_123341_() - b.m_123341_(), a.m_123343_() - b.m_123343_())).min().orElseThrow());
        nearest.sort(null);
        // For each tree the nearest other tree is found, and the median of those distances should
        // be near the along spacing of 4, not the row gap of 12.
        double median = nearest.get(nearest.size() / 2);
        assertTrue(median >= 3 && median <= 5, "neighbours along a row are about `along` apart: " + median);
        // Empty 1 leaves every slot empty, so nothing is emitted.
        assertTrue(run(decode("orchard_rows", "'plot':96,'along':6,'between':7,'empty':1,'missing':0"),
                level, 1, new BlockPos(0, 70, 0)).isEmpty());
    }

    @Test
    void edgeFadeDropsAtTheLineAndNearLogsButKeepsTheInterior() {
        // Forest covers x below 0 and plains covers the rest, so the biome line lies at x = 0.
        ServerLevel level = VegetationFeaturesTest.world(x -> x < 0 ? "minecraft:forest" : "minecraft:plains", 7511, 1);
        // Width 8 with at_line 0 gives a keep chance of t squared. For example, t = 0.5 gives
        // 0.25, and t = 0.875 gives 0.765625, which the test rounds to 0.766.
        PlacementModifier fade = decode("edge_fade", "'min_width':8,'max_width':8,'at_line':0");
        // The plains cell nearest x = -8 is 4 blocks off (t = 0.5), at x = -11 7 (t = 0.875), at x = -12 past the width.
        assertEquals(0.0, mean(fade, level, new BlockPos(-1, 65, 0)));
        assertEquals(0.25, mean(fade, level, new BlockPos(-8, 65, 0)), 0.05);
        assertEquals(0.766, mean(fade, level, new BlockPos(-11, 65, 0)), 0.05);
        assertEquals(1.0, mean(fade, level, new BlockPos(-12, 65, 0)));
        // A log at x = -6 crowds x = -10 (radius 20 * 0.25 = 5) but not x = -11 (radius 3).
        level.m_7731_(new BlockPos(-6, 66, 0), Blocks.f_49999_.m_49966_(), 2);
        // With at_line 1, the test expects x = -11 to be kept outright on seed 1, so the only drop
        // left in that run is x = -10 crowded by the log.
        PlacementModifier always = decode("edge_fade", "'min_width':8,'max_width':8,'at_line':1");
        assertEquals(List.of(new BlockPos(-11, 65, 0)), run(always, level, 1, new BlockPos(-11, 65, 0), new BlockPos(-10, 65, 0)));
    }

    @Test
    void trunkGapDropsAPositionWithALogOneToThreeAboveWithinItsRadius() {
        // Each log is placed over the grass at y 64 with update flag 2, and each lies a different
        // height and distance from the probe below it.
        ServerLevel level = VegetationFeaturesTest.world(x -> "minecraft:forest", 7512, 1);
        for (BlockPos log : List.of(new BlockPos(1, 67, 1), new BlockPos(10, 69, 10), new BlockPos(2, 66, 11)))
            level.m_7731_(log, Blocks.f_49999_.m_49966_(), 2);
        BlockPos under = new BlockPos(0, 65, 0), tooLow = new BlockPos(10, 65, 10), outside = new BlockPos(0, 65, 10);
        // Under sits 2 below a log one block off on each axis, so it is dropped. TooLow's log is 4
        // above it, and outside's log is about 2.24 away, past radius 2. Both are kept.
        assertEquals(List.of(tooLow, outside), run(decode("trunk_gap", "'radius':2"), level, 1, under, tooLow, outside));
    }

    @Test
    void thicknessScalesTheCountByNoiseAndThinsNearAnotherBiome() {
        // Radius 0 builds only chunk (0, 0), with plains starting at x = 16.
        ServerLevel level = VegetationFeaturesTest.world(x -> x < 16 ? "minecraft:forest" : "minecraft:plains", 7513, 0);
        BlockPos thick = null, open = null;
        // The scan steps x by 64 until it has seen region noise at or above 0.25 and at or below
        // -0.25. A later match can overwrite thick while the scan still looks for open.
        for (int x = 0; (thick == null || open == null) && x < 100000; x += 64) {
            double noise = Thickness.region(7513, x, 0);
            if (noise >= 0.25) thick = new BlockPos(x, 65, 0);
            if (noise <= -0.25) open = new BlockPos(x, 65, 0);
        }
        // With open 0 and thick 3, the test expects noise at either extreme to give the full open
        // or thick count. Edge 0 keeps the biome probe out of it.
        PlacementModifier scale = decode("thickness", "'open':0,'thick':3,'edge':0");
        assertEquals(List.of(thick, thick, thick), run(scale, level, 1, thick));
        assertEquals(List.of(), run(scale, level, 1, open));
        // Plains (not wooded) from x = 16, 8 blocks east of the chunk's centre: the first ring that reaches it sets
        // the factor (d - 8) / edge, floored at 0.12; edge 0 turns the probe off.
        BlockPos middle = new BlockPos(8, 65, 8);
        // Worked factors: edge 8 gives (8 - 8) / 8 = 0, raised to the floor 0.12. Edge 16 gives
        // 0.5, and edge 48 gives 8 / 48. Open and thick are both 1, so the mean count equals the
        // factor.
        double[][] expected = {{0, 1}, {8, 0.12}, {16, 0.5}, {48, 8 / 48.0}};
        for (double[] e : expected)
            assertEquals(e[1], mean(decode("thickness", "'open':1,'thick':1,'edge':" + (int) e[0]), level, middle),
                    0.04, "edge " + e[0]);
    }

    @Test
    void edgeRingThinsTowardAProvinceBorder() {
        ServerLevel level = Fixture.overworld();
        // The climate sampler comes from the overworld's random state, the same source the
        // province distance reads.
        Climate.Sampler sampler = level.m_7726_().m_214994_().m_224579_();
        Integer edge = null, mid = null, far = null;
        // The scan steps x by 4 up to 4000, keeping the first border point (distance 0), the first
        // point near 24 blocks in, and the first at the 48 cap or beyond.
        for (int x = 0; x < 4000; x += 4) {
            double d = LandProvinces.edgeDistance(sampler, x, 0, 48);
            if (d == 0 && edge == null) edge = x;
            if (Math.abs(d - 24) < 2 && mid == null) mid = x;
            if (d >= 48 && far == null) far = x;
        }
        PlacementModifier ring = decode("edge_ring", "'distance':48,'keep':0.3");
        assertEquals(0.3, mean(ring, level, new BlockPos(edge, 70, 0)), 0.05);
        // The keep chance climbs linearly from 0.3 at the border. For example, d = 24 gives 0.3 +
        // 0.7 * 0.5 = 0.65.
        assertEquals(0.3 + 0.7 * LandProvinces.edgeDistance(sampler, mid, 0, 48) / 48, mean(ring, level, new BlockPos(mid, 70, 0)), 0.05);
        assertEquals(1.0, mean(ring, level, new BlockPos(far, 70, 0)));
    }
}
