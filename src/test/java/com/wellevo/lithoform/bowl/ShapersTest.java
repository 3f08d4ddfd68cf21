/*
 * Tests the mod's density function types, decoded from JSON, at four points: a plateau's centre,
 * just above a fang tooth's root, inside a wonder's hollow and a column no place reaches. Each
 * type shapes only at the points inside sites and returns its offset or argument elsewhere, and it
 * does the same everywhere once the static active state in Bowls is cleared by reflection. The
 * remaining tests follow the shapers behind these types: the enclosed range's grid, the wonder
 * hollow and its springs, the channel and pool cut at a fall, and the bowl_water and fall_clean
 * features placed in small stone worlds. The helpers come from PlacesTest, and all of these tests
 * share one active world.
 */
package com.wellevo.lithoform.bowl;

import static com.wellevo.lithoform.Fixture.at;
import static com.wellevo.lithoform.bowl.PlacesTest.active;
import static com.wellevo.lithoform.bowl.PlacesTest.fall;
import static com.wellevo.lithoform.bowl.PlacesTest.far;
import static com.wellevo.lithoform.bowl.PlacesTest.nearest;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import java.lang.reflect.Field;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import org.junit.jupiter.api.Test;

/** The density function types and the shapers behind them, the bowl water and fall clean features, on the start's world. */
class ShapersTest {
    /**
     * The functions are decoded once, when the class loads. decode calls active() before each
     * decode, so the world exists before any type is resolved.
     */
    private static final DensityFunction BOWL = decode("{'type':'lithoform:bowl','offset':-0.7,'temperature':0,"
            + "'vegetation':0,'seed':'lithoform:nether_seed'}");
    /**
     * The empty column below expects 2 times Valleys.mask at keep 0, so the argument scales the
     * valley mask and keep is passed to it.
     */
    private static final DensityFunction MASK = decode("{'type':'lithoform:bowl_mask','keep':0,'argument':2}");
    /**
     * SOLID and HOLLOW differ only in the sign of their argument, which each returns outside the
     * sites.
     */
    private static final DensityFunction SOLID = decode("{'type':'lithoform:special3d','argument':-1}");
    private static final DensityFunction HOLLOW = decode("{'type':'lithoform:special3d','argument':1}");
    private static final DensityFunction DRY = decode("{'type':'lithoform:special_dry','argument':1}");
    private static final DensityFunction GATE = decode("{'type':'lithoform:mouth_gate','argument':-1}");
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();

    private static DensityFunction decode(String json) {
        active();
        return Fixture.decode(DensityFunction.f_208218_, json);
    }

    /** {plateau centre, a fang tooth's root, a wonder's hollow, a column no place reaches}, each {x, y, z}. */
    private static int[][] points() {
        Bowls.Site plateau = nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.PLATEAU);
        // teeth holds x, z and then the height in its first three slots, so the point built below
        // is {x, height + 2, z}.
        double[] t = nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.FANG).teeth;
        Wonders.Site w = nearest(Wonders.Site.class, s -> true);
        int[] far = far();
        // The wonder point sits half a radius east of the centre and five blocks above the floor;
        // the empty column is sampled at y 64.
        return new int[][]{{(int) plateau.cx, 100, (int) plateau.cz}, {(int) t[0], (int) t[2] + 2, (int) t[1]},
                {(int) (w.cx + w.r / 2), (int) w.floor + 5, (int) w.cz}, {far[0], 64, far[1]}};
    }

    @Test
    void densityTypesFromJsonShapeInsideTheSitesAndPassElsewhere() {
        int[][] p = points();
        // at samples the function at each of the four points and returns the values in the same
        // order.
        double[] bowl = at(BOWL, p);
        // At the plateau the offset maps to a height more than 20 above the site's reference
        // height. At the empty column the JSON's -0.7 comes back unchanged.
        assertTrue(Bowls.heightOf(bowl[0]) > nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.PLATEAU).refY + 20);
        assertEquals(-0.7, bowl[3]);
        // other carvers give way on the plateau's floor and over the wonder's mound
        double[] mask = at(MASK, p);
        assertEquals(0, mask[0]);
        assertEquals(0, mask[2]);
        assertEquals(2 * Valleys.mask(p[3][0], p[3][2], 0), mask[3]);
        // Only the tooth point turns SOLID to 0.5. Only the wonder turns HOLLOW to -0.5 and DRY to
        // -10, and every other point returns the argument.
        assertArrayEquals(new double[]{-1, 0.5, -1, -1}, at(SOLID, p));
        assertArrayEquals(new double[]{1, 1, -0.5, 1}, at(HOLLOW, p));
        assertArrayEquals(new double[]{1, 1, -10, 1}, at(DRY, p));
        // the gate closes a box at a bowl's teeth, and over a wonder
        assertArrayEquals(new double[]{-1, 10, 10, -1}, at(GATE, p));
    }

    @Test
    void withNoActiveWorldEveryShaperPassesThrough() throws ReflectiveOperationException {
        int[][] p = points();
        int[] f = fall();
        // The static field active is set to null by reflection and put back in finally, so later
        // tests still find the world.
        Field field = Bowls.class.getDeclaredField("active");
        field.setAccessible(true);
        Bowls.Active real = active();
        field.set(null, null);
        try {
            // With no world, each function returns its own offset or argument at every point; MASK
            // gives a flat 2 and no valley mask.
            assertArrayEquals(new double[]{-0.7, -0.7, -0.7, -0.7}, at(BOWL, p));
            assertArrayEquals(new double[]{2, 2, 2, 2}, at(MASK, p));
            assertArrayEquals(new double[]{-1, -1, -1, -1}, at(SOLID, p));
            assertArrayEquals(new double[]{1, 1, 1, 1}, at(HOLLOW, p));
            assertArrayEquals(new double[]{1, 1, 1, 1}, at(DRY, p));
            assertArrayEquals(new double[]{-1, -1, -1, -1}, at(GATE, p));
            // fallSites and waterAt fall silent too: no rows in a box around a known fall, and NaN
            // where its channel lies.
            assertEquals(0, Bowls.fallSites(new int[]{f[0] - 8, f[1] - 8, f[0] + 8, f[1] + 8}).length);
            assertTrue(Double.isNaN(Bowls.waterAt(f[0] - 6 * f[4] / 1000, f[1] - 6 * f[5] / 1000)));
        } finally {
            field.set(null, real);
        }
    }

    @Test
    void rangeTakesItsGridHeightAndReachWaterInsideAndLeavesTheTerrainOutside() {
        Enclosures.Site r = nearest(Enclosures.Site.class, s -> true);
        GorgeHead.Grid g = GorgeHead.grid(r);
        int x = (int) r.cx, z = (int) r.cz;
        double h = g.height(x - r.cx, z - r.cz);
        // Inside the range, offset ignores the value passed in and maps the grid height through h
        // / 128 - 1, so h = 192 gives 0.5 and h = 64 gives -0.5.
        assertEquals(h / 128 - 1, Enclosures.offset(0.3, x, z), 1e-9);
        assertEquals(h / 128 - 1, Enclosures.offset(-0.2, x, z), 1e-9);
        // the range shapes last, so the whole chain ends on the grid
        assertEquals(h, Spill.surface(active(), x, z), 1e-6);
        int wet = 0;
        // Samples a 41 by 41 lattice six blocks apart, reaching 120 blocks around the centre.
        for (int dx = -120; dx <= 120; dx += 6)
            for (int dz = -120; dz <= 120; dz += 6) {
                int k = g.cell(x + dx - r.cx, z + dz - r.cz);
                // reach counts from 1, so reach 1 reads LEVELS[0]; cells with reach 0, or whose
                // column has a positive keep, are skipped.
                if (g.reach[k] > 0 && Enclosures.column(x + dx, z + dz).keep <= 0) {
                    wet++;
                    assertEquals(GorgeHead.LEVELS[g.reach[k] - 1], Bowls.waterAt(x + dx, z + dz));
                }
            }
        assertTrue(wet > 0);
        // One block beyond the bound the range hands the terrain its own offset back, holds no
        // water and no longer blocks structures.
        int out = (int) (r.cx + r.bound + 1);
        assertEquals(0.3, Enclosures.offset(0.3, out, z));
        assertTrue(Double.isNaN(Enclosures.waterAt(out, z)));
        assertTrue(Enclosures.noStructures(x, z));
        assertFalse(Enclosures.noStructures(out, z));
    }

    @Test
    void wonderHollowIsDryAndLushAndItsSpringsLieInTheAskedChunks() {
        Wonders.Site w = nearest(Wonders.Site.class, s -> true);
        int x = (int) (w.cx + w.r / 2), z = (int) w.cz, y = (int) w.floor + 5;
        assertNotNull(Wonders.lush);
        assertTrue(Wonders.dry(x, y, z));
        // biome takes quart coordinates, so each block coordinate shifts right by 2; x = 103 gives
        // 25.
        assertSame(Wonders.lush, Wonders.biome(x >> 2, y >> 2, z >> 2));
        // below its floor, above its dome, beyond its wall
        for (int[] o : new int[][]{{x, y - 12, z}, {x, y + 60, z}, {(int) (w.cx + 1.5 * w.r), y, z}}) {
            assertFalse(Wonders.dry(o[0], o[1], o[2]));
            assertNull(Wonders.biome(o[0] >> 2, o[1] >> 2, o[2] >> 2));
        }
        int springs = 0;
        // Walks every chunk that the wonder's square bound touches. >> 4 turns block coordinates
        // into chunk coordinates and << 4 gives back the chunk's corner.
        for (int cx = (int) (w.cx - w.r) >> 4; cx <= (int) (w.cx + w.r) >> 4; cx++)
            for (int cz = (int) (w.cz - w.r) >> 4; cz <= (int) (w.cz + w.r) >> 4; cz++)
                for (int[] s : Wonders.springs(cx << 4, cz << 4)) {
                    // Every spring must lie in the chunk that was asked for, so each one is
                    // counted exactly once across neighbouring chunks.
                    assertEquals(cx, s[0] >> 4);
                    assertEquals(cz, s[2] >> 4);
                    springs++;
                }
        assertEquals(3, springs); // three a grotto
    }

    @Test
    void fallCutsAChannelAndAPlungePoolBelowTheLandBesideThem() {
        int[] f = fall();
        // Dividing the stored direction by 1000.0 gives a unit vector; (707, 707) becomes about
        // (0.707, 0.707).
        double dx = f[4] / 1000.0, dz = f[5] / 1000.0;
        // behind the lip the channel, in front of it the pool; 16 blocks aside along the wall, the land
        for (int t : new int[]{-6, 3}) {
            // t = -6 lands in the channel behind the lip and t = 3 lands in the pool in front of
            // it.
            int x = (int) Math.floor(f[0] + t * dx), z = (int) Math.floor(f[1] + t * dz);
            double here = Bowls.surfaceAt(x, z);
            assertFalse(Double.isNaN(Bowls.waterAt(x, z)));
            for (int side : new int[]{-16, 16}) {
                // (-dz, dx) is the direction turned a quarter; for a fall facing +x this keeps x
                // and moves z by 16 either way.
                int sx = (int) Math.floor(x - side * dz), sz = (int) Math.floor(z + side * dx);
                assertTrue(here < Bowls.surfaceAt(sx, sz), t + " " + side);
                assertTrue(Double.isNaN(Bowls.waterAt(sx, sz)), t + " " + side);
            }
        }
        // The channel's water lies at least 20 above the pool's.
        assertTrue(Bowls.waterAt(f[0] - 6 * f[4] / 1000, f[1] - 6 * f[5] / 1000)
                >= Bowls.waterAt(f[0] + 3 * f[4] / 1000, f[1] + 3 * f[5] / 1000) + 20);
    }

    /** The chunk that holds the foot of the fall's curtain, two blocks in front of the lip. */
    private static int[] fallChunk(int[] f) {
        // For a lip at x = 100 facing +x, 102 >> 4 gives chunk 6.
        return new int[]{(f[0] + 2 * f[4] / 1000) >> 4, (f[1] + 2 * f[5] / 1000) >> 4};
    }

    @Test
    void bowlWaterFillsToTheLevelWaterAtGivesAndHangsTheFallsCurtain() {
        int[] f = fall(), c = fallChunk(f);
        // A world around the curtain's chunk with plains biomes and its own seed, stone below y 90
        // and nothing above.
        ServerLevel level = Fixture.world(Fixture.overworld(), x -> "minecraft:plains", c[0], c[1], 1, 9101L,
                (x, y, z) -> y < 90 ? STONE : null);
        // The feature is placed at the chunk's corner and must report a count above zero.
        assertTrue(Fixture.place(level, "lithoform:bowl_water", new BlockPos(c[0] << 4, 64, c[1] << 4), 1L) > 0);
        double lip = Bowls.waterAt(f[0] - 6 * f[4] / 1000, f[1] - 6 * f[5] / 1000);
        int wet = 0, curtain = 0;
        for (int x = c[0] << 4; x < (c[0] << 4) + 16; x++)
            for (int z = c[1] << 4; z < (c[1] << 4) + 16; z++) {
                double w = Bowls.waterAt(x, z);
                // A column with no water level counts its top as 90, where the stone ends, so
                // everything above must stay dry.
                int top = Double.isNaN(w) ? 90 : (int) w;
                for (int y = 90; y < 140; y++) {
                    boolean water = level.m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_49990_);
                    // On the row just below the lip, a column whose own water lies lower may hold
                    // curtain water; those blocks are counted and not checked.
                    if (y == (int) lip - 1 && top < lip - 1) curtain += water ? 1 : 0;
                    else assertEquals(y < top, water, x + " " + y + " " + z);
                }
                wet += top > 90 ? 1 : 0;
            }
        // At least one filled column and at least one curtain block must exist.
        assertTrue(wet > 0 && curtain > 0, wet + " " + curtain);
        int[] far = far();
        ServerLevel dry = Fixture.world(Fixture.overworld(), x -> "minecraft:plains", far[0] >> 4, far[1] >> 4, 0, 9102L,
                (x, y, z) -> y < 90 ? STONE : null);
        // & ~15 rounds a coordinate down to its chunk's corner, e.g. 1000 & ~15 = 992; at an empty
        // column the feature places nothing.
        assertEquals(0, Fixture.place(dry, "lithoform:bowl_water", new BlockPos(far[0] & ~15, 64, far[1] & ~15), 1L));
    }

    @Test
    void fallCleanClearsTheCurtainOverAFallAndLeavesOtherGroundAlone() {
        int[] f = fall(), c = fallChunk(f);
        ServerLevel level = Fixture.world(Fixture.overworld(), x -> "minecraft:plains", c[0], c[1], 0, 9103L,
                (x, y, z) -> y < 200 ? STONE : null);
        int cleared = Fixture.place(level, "lithoform:fall_clean", new BlockPos(c[0] << 4, 64, c[1] << 4), 1L);
        assertTrue(cleared > 0);
        double lip = Bowls.waterAt(f[0] - 6 * f[4] / 1000, f[1] - 6 * f[5] / 1000);
        double pool = Bowls.waterAt(f[0] + 3 * f[4] / 1000, f[1] + 3 * f[5] / 1000);
        int air = 0;
        for (int x = c[0] << 4; x < (c[0] << 4) + 16; x++)
            for (int z = c[1] << 4; z < (c[1] << 4) + 16; z++)
                for (int y = 60; y < 200; y++)
                    if (level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                        air++;
                        // Every air block must lie between the pool's water level and two above
                        // the lip's, and there must be exactly as many as the feature reported.
                        assertTrue(y >= pool && y <= lip + 2, x + " " + y + " " + z);
                    }
        assertEquals(cleared, air);
        int[] far = far();
        ServerLevel other = Fixture.world(Fixture.overworld(), x -> "minecraft:plains", far[0] >> 4, far[1] >> 4, 0, 9104L,
                (x, y, z) -> y < 200 ? STONE : null);
        // At a column no place reaches, fall_clean clears nothing.
        assertEquals(0, Fixture.place(other, "lithoform:fall_clean", new BlockPos(far[0] & ~15, 64, far[1] & ~15), 1L));
    }
}
