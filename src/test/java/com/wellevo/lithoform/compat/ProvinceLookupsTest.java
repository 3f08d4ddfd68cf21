package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import org.junit.jupiter.api.Test;

/** Land provinces as armed at the start's server start, and the rules their picks rest on. */
class ProvinceLookupsTest {
    private static final ServerLevel OVERWORLD = Fixture.overworld();
    private static final MultiNoiseBiomeSource SOURCE = (MultiNoiseBiomeSource) OVERWORLD.m_7726_().m_8481_().m_62218_();
    private static final Climate.Sampler SAMPLER = OVERWORLD.m_7726_().m_214994_().m_224579_();
    private static final Set<String> FLAT = Set.of("flat", "flat_variant", "hills", "upland", "plateau", "plateau_variant");

    private static Climate.TargetPoint target(float... v) {
        long[] q = new long[6];
        for (int k = 0; k < 6; k++) q[k] = Climate.m_186779_(v[k]);
        return new Climate.TargetPoint(q[0], q[1], q[2], q[3], q[4], q[5]);
    }

    @Test
    void armedProvincesAnswerLookupLandFloodEdgesIslesKindsAndLocates() {
        // lookup: flat-class land takes its province (landAt's answer), shores, oceans and mushroom fields pass through
        Set<Holder<Biome>> picks = new HashSet<>(), raw = new HashSet<>();
        for (int x = -1500; x <= 1500; x += 100) {
            int qx = x >> 2;
            Holder<Biome> got = LandProvinces.lookup(SOURCE.m_274409_(), qx, 60, 0, SAMPLER),
                    own = SOURCE.m_274409_().findValuePositional(SAMPLER.m_183445_(qx, 60, 0), qx, 60, 0);
            String kind = LandProvinces.kind(SAMPLER.m_183445_(qx, 60, 0));
            assertSame(FLAT.contains(kind) ? LandProvinces.landAt(qx, 0, SAMPLER) : own, got, x + " " + kind);
            if (FLAT.contains(kind)) {
                picks.add(got);
                raw.add(own);
            }
        }
        assertTrue(picks.size() > 1 && picks.size() < raw.size(), picks + " " + raw);

        assertEquals("minecraft:river", Fixture.id(LandProvinces.floodFor(Fixture.biome("minecraft:forest"))));
        assertEquals("minecraft:frozen_river", Fixture.id(LandProvinces.floodFor(Fixture.biome("minecraft:snowy_plains"))));
        assertNull(LandProvinces.floodFor(Fixture.biome("minecraft:swamp")));   // holds water itself
        assertNull(LandProvinces.floodFor(Fixture.biome("minecraft:ocean")));   // not province land

        // edgeDistance: a host change between columns 64 apart puts one of them near the edge; inside it is the limit
        int inside = 0;
        for (int x = -400; x < 1300; x += 64) {
            double here = LandProvinces.edgeDistance(SAMPLER, x, 0, 48), next = LandProvinces.edgeDistance(SAMPLER, x + 64, 0, 48);
            assertTrue(here >= 0 && here <= 48, x + " " + here);
            if (LandProvinces.landAt(x >> 2, 0, SAMPLER) != LandProvinces.landAt((x + 64) >> 2, 0, SAMPLER))
                assertTrue(Math.min(here, next) < 48, x + " " + here + " " + next);
            if (here == 48) inside++;
        }
        assertTrue(inside > 0);

        // isleDisc: 70% of 768-block cells roll a disc; where its host has isles, landAt shows the isle inside the rim only
        int discs = 0;
        for (int c = 0; c < 200; c++) if (LandProvinces.isleDisc(c * 768, 5000) != null) discs++;
        assertTrue(discs > 120 && discs < 160, "discs " + discs);
        double[] disc = LandProvinces.isleDisc(-19523, -18641);
        double u = disc[0] / 768 + 26, v = disc[1] / 768 + 25;
        assertTrue(u >= 0.25 && u < 0.75 && v >= 0.25 && v < 0.75 && disc[2] >= 80 && disc[2] < 160, Arrays.toString(disc));
        int cx = (int) disc[0], cz = (int) disc[1], rim = (int) disc[2] + 30;
        assertEquals("lithoform:bluebell_wood", Fixture.id(LandProvinces.landAt(cx >> 2, cz >> 2, SAMPLER)));
        assertEquals("minecraft:forest", Fixture.id(LandProvinces.landAt((cx + rim) >> 2, cz >> 2, SAMPLER)));

        // kind: the One Map table a climate point reads
        assertEquals("flat", LandProvinces.kind(target(0.3F, -0.5F, 0.5F, 0.2F, 0, -0.95F)));
        assertEquals("flat_variant", LandProvinces.kind(target(0.3F, -0.5F, 0.5F, 0.2F, 0, 0.95F)));
        assertEquals("lowland", LandProvinces.kind(target(0.3F, -0.5F, 0.5F, 0.6F, 0, -0.95F)));
        assertEquals("peak", LandProvinces.kind(target(0.3F, -0.5F, 0.5F, -0.9F, 0, -0.65F)));
        assertEquals("ocean", LandProvinces.kind(target(0.3F, -0.5F, -0.3F, 0.2F, 0, -0.95F)));

        // locates: pool cards, isles, takeovers and dense variants; findClosest: the nearest matching column of the source
        for (String id : List.of("minecraft:plains", "lithoform:palm_oasis", "lithoform:red_maple_wood", "lithoform:old_growth_moss_rainforest"))
            assertTrue(LandProvinces.locates(h -> id.equals(Fixture.id(h))), id);
        assertFalse(LandProvinces.locates(h -> "minecraft:ocean".equals(Fixture.id(h))));
        Holder<Biome> mushroom = Fixture.biome("minecraft:mushroom_fields");
        BlockPos at = LandProvinces.findClosest(SOURCE, new BlockPos(-600, 200, 0), 256, 64, 64, h -> h == mushroom, SAMPLER, OVERWORLD).getFirst();
        assertSame(mushroom, SOURCE.m_203407_(at.m_123341_() >> 2, at.m_123342_() >> 2, at.m_123343_() >> 2, SAMPLER));
        assertTrue(Math.abs(at.m_123341_() + 600) <= 256 && Math.abs(at.m_123343_()) <= 256, at.toString());
        assertNull(LandProvinces.findClosest(SOURCE, new BlockPos(0, 64, 0), 64, 64, 64, h -> false, SAMPLER, OVERWORLD));
    }

    /** A parent turns dense only on the sites whose roll allows it, and there in noise patches, not site-wide. */
    @Test
    void denseVariantsComeInPatchesOnRolledSitesOnly() {
        Holder<Biome> moss = Fixture.biome("lithoform:moss_rainforest"), dense = Fixture.biome("lithoform:old_growth_moss_rainforest");
        Map<Holder<Biome>, Integer> rolled = province(-3000, -600, moss), plain = province(480, 3296, moss);
        assertTrue(rolled.getOrDefault(moss, 0) > 0 && rolled.getOrDefault(dense, 0) > 0, rolled.toString());
        assertTrue(plain.getOrDefault(moss, 0) > 5 && !plain.containsKey(dense), plain.toString());
    }

    /** Lookup answers over the columns around (x0, z0) whose flat-class province is the given biome. */
    private static Map<Holder<Biome>, Integer> province(int x0, int z0, Holder<Biome> host) {
        Map<Holder<Biome>, Integer> answers = new HashMap<>();
        for (int x = x0 - 512; x <= x0 + 512; x += 128)
            for (int z = z0 - 512; z <= z0 + 512; z += 128)
                if (LandProvinces.landAt(x >> 2, z >> 2, SAMPLER) == host)
                    answers.merge(LandProvinces.lookup(SOURCE.m_274409_(), x >> 2, 60, z >> 2, SAMPLER), 1, Integer::sum);
        return answers;
    }

    @Test
    void handsReserveTheHeadlinerAlwaysDealCalmCardsAndNeverRepeatAFamily() {
        // cards 1 and 2 are look-alikes, as are 3 and 4; card 1 may headline; card 6 is calm
        int[] shares = {0, 2, 1, 1, 1, 1, 0}, family = {0, 1, 1, 3, 3, 5, 6}, heads = {1}, calm = {6};
        Set<Integer> headliners = new HashSet<>();
        for (int block = 0; block < 40; block++) {
            int[] hand = LandProvinces.deal(7, block, 0, 0, 0, shares, heads, family, calm);
            assertEquals(12, hand.length);
            Map<Integer, Set<Integer>> cards = new HashMap<>();
            for (int card : hand) cards.computeIfAbsent(family[card], f -> new HashSet<>()).add(card);
            assertTrue(cards.values().stream().allMatch(c -> c.size() == 1), Arrays.toString(hand));
            int[] count = new int[7];
            for (int card : hand) count[card]++;
            // three draws, two cards each; the headliner (or base) holds the three reserved cards and the spare one
            int head = count[1] == 4 ? 1 : 0;
            assertEquals(4, count[head], Arrays.toString(hand));
            assertEquals(1, count[6], Arrays.toString(hand));
            headliners.add(head);
        }
        assertEquals(Set.of(0, 1), headliners);
        // Nine calm cards fill every slot past the three reserved ones; a tenth leaves no room for the hand.
        int[] nine = new int[9], ten = new int[10];
        Arrays.fill(nine, 6);
        Arrays.fill(ten, 6);
        int[] full = LandProvinces.deal(7, 0, 1, 0, 0, shares, new int[0], family, nine);
        Arrays.sort(full);
        assertEquals("[0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 6]", Arrays.toString(full));
        assertThrows(RuntimeException.class, () -> LandProvinces.deal(7, 0, 2, 0, 0, shares, new int[0], family, ten));
    }
}
