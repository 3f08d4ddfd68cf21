/*
 * Tests, on the shared test world, how places are found and handed out: near() with its reach and
 * how it behaves on flat worlds, the reset of sites and cached columns when the seed changes, the
 * place and fall commands, the fall_sites message sent to hydroform, the server-start hook, and
 * the keep-off that Country and Ponds apply. The helpers nearest, far and fall search the live
 * world for a matching spot, an empty column or a fall with a cut channel, and ShapersTest reuses
 * them. Bowls holds one active state that every later test reads, so any test that activates
 * another world restores the real one in a finally block.
 */
package com.wellevo.lithoform.bowl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.wellevo.lithoform.Fixture;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.InterModComms;
import org.junit.jupiter.api.Test;
import start.Host;

/** Places, the command, the fall sites sent to hydroform and the rules the shapers rest on, on the start's world. */
class PlacesTest {
    /** The overworld's bowl state, activated by its random state's router at boot. */
    static Bowls.Active active() {
        // The server is started first, so every helper and test can call active() without setting
        // the world up itself.
        Fixture.server();
        return Bowls.active();
    }

    /** The spot of the type nearest the origin, within 6000 blocks, that passes the test. */
    static <T extends Places.Spot> T nearest(Class<T> type, Predicate<T> test) {
        // Scans a 49 by 49 grid of columns 250 blocks apart, from -6000 to 6000 on each axis, and
        // keeps the matching spot with the smallest distance from the origin. A spot that several
        // grid columns hand out is just compared again, and the result is null when nothing
        // matches.
        Bowls.Active a = active();
        T best = null;
        for (int x = -6000; x <= 6000; x += 250)
            for (int z = -6000; z <= 6000; z += 250)
                for (Places.Spot s : Places.near(a, x, z))
                    if (type.isInstance(s) && test.test(type.cast(s))
                            && (best == null || Math.hypot(s.cx, s.cz) < Math.hypot(best.cx, best.cz)))
                        best = type.cast(s);
        return best;
    }

    /** A column no place reaches (near() hands out nothing there). */
    static int[] far() {
        // Walks outward along the diagonal in 500-block steps, (500, 500), then (1000, 1000) and
        // so on, and returns the first column where near() hands out no spot.
        for (int d = 500; ; d += 500)
            if (Places.near(active(), d, d).length == 0) return new int[]{d, d};
    }

    /** The fall site nearest the origin whose channel is cut: {x, z, lipY, footY, dirX*1000, dirZ*1000}. */
    static int[] fall() {
        // Directions are stored times 1000, so 6 * f[4] / 1000 steps six blocks back from the lip
        // in integer arithmetic; with f[4] = 707 that is 4242 / 1000 = 4. A water level there that
        // is not NaN marks a cut channel. Of those rows the one closest to the origin wins, and
        // orElseThrow fails the calling test when the box holds none.
        return Arrays.stream(Bowls.fallSites(new int[]{-3000, -3000, 3000, 3000}))
                .filter(f -> !Double.isNaN(Bowls.waterAt(f[0] - 6 * f[4] / 1000, f[1] - 6 * f[5] / 1000)))
                .min(Comparator.comparingDouble(f -> Math.hypot(f[0], f[1]))).orElseThrow();
    }

    /** Activates the world's state again as a new mapping would (a new state for the same seed). */
    private static void restore(Bowls.Active a) {
        // Feeding the same seed and density parts into a new Active mirrors a fresh random state
        // for that seed, so a test that swapped worlds leaves Bowls as the other tests expect it.
        Bowls.activate(new Bowls.Active(a.seed(), a.offset(), a.temperature(), a.vegetation(), a.ridges()));
    }

    /**
     * Builds a world for the seed from four functions made by the same DensityFunctions factory:
     * the offset from the given value, temperature and vegetation from 0, and ridges from 1.
     */
    private static Bowls.Active flat(long seed, double offset) {
        return new Bowls.Active(seed, DensityFunctions.m_208264_(offset), DensityFunctions.m_208264_(0),
                DensityFunctions.m_208264_(0), DensityFunctions.m_208264_(1));
    }

    @Test
    void nearHandsOutTheSitesBuildAcceptsFarEnoughForTheKeepOff() {
        Bowls.Active real = active();
        Places.Spot plateau = nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.PLATEAU);
        // every caller re-tests the distance; ponds keep up to bound + 143 clear, so near must still hand it out there
        for (int k = 0; k < 8; k++) {
            // Each point lies 143 blocks past the bound, in eight directions 45 degrees apart. The
            // int casts truncate, so a point can shift by up to a block.
            double r = plateau.bound + 143;
            assertTrue(List.of(Places.near(real, (int) (plateau.cx + r * Math.cos(k * Math.PI / 4)),
                    (int) (plateau.cz + r * Math.sin(k * Math.PI / 4)))).contains(plateau), "direction " + k);
        }
        try {
            // level land suits every kind, so candidates turn into sites; the sea suits none, so nothing comes out
            Bowls.activate(flat(11, -0.3));
            int sites = 0;
            // Nine columns along the x axis, 1000 blocks apart; one spot anywhere among them is
            // enough.
            for (int x = -4000; x <= 4000; x += 1000) sites += Places.near(Bowls.active(), x, 0).length;
            assertTrue(sites > 0);
            Bowls.activate(flat(12, -0.7));
            for (int x = -4000; x <= 4000; x += 1000) assertEquals(0, Places.near(Bowls.active(), x, 0).length);
        } finally {
            // The restore sits in finally so a failed assertion still leaves the real world
            // active.
            restore(real);
        }
    }

    @Test
    void aNewSeedResetsPlacesAndColumnsAndTheSameSeedKeepsThem() {
        Bowls.Active real = active();
        Bowls.Site plateau = nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.PLATEAU);
        int x = (int) plateau.cx, z = (int) plateau.cz;
        // assertSame shows that column() resolves to the very Site object near() handed out.
        assertSame(plateau, Bowls.column(x, z).site());
        // The overworld's noise settings are taken from the host's registries, so the new random
        // states below are built as the real level's are.
        NoiseGeneratorSettings settings = Fixture.HOST.registries.m_175515_(Registries.f_256932_)
                .get(new ResourceLocation("overworld"));
        try {
            // a random state for the same seed activates a new state through the router's lithoform:bowl and keeps the sites
            RandomState.m_255302_(settings, Fixture.HOST.registries.m_255025_(Registries.f_256865_), Host.SEED);
            assertNotSame(real, Bowls.active());
            assertEquals(real.seed(), Bowls.active().seed());
            assertSame(plateau, Bowls.column(x, z).site());
            // another seed: other places, and no column answers from the old world
            RandomState.m_255302_(settings, Fixture.HOST.registries.m_255025_(Registries.f_256865_), 7L);
            assertNotEquals(real.seed(), Bowls.active().seed());
            assertFalse(List.of(Places.near(Bowls.active(), x, z)).contains(plateau));
            assertNotSame(plateau, Bowls.column(x, z).site());
        } finally {
            // Restoring activates a new state for the first seed, so the column below has to be
            // resolved against that state and is not served from the seed-7 world.
            restore(real);
        }
        // back on the first seed the site is resolved anew
        Bowls.Site again = (Bowls.Site) Bowls.column(x, z).site();
        // A different object with the same bound shows that the site is rebuilt from the seed and
        // comes out the same.
        assertNotSame(plateau, again);
        assertEquals(plateau.bound, again.bound);
    }

    @Test
    void placeCommandAnswersInsideASiteAndOutsideEverySite() throws CommandSyntaxException {
        Bowls.Site plateau = nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.PLATEAU);
        StringBuilder said = new StringBuilder();
        // Run from the plateau's centre at y 80, the command returns 1 and names the kind first.
        assertEquals(1, command("lithoform place", plateau.cx, plateau.cz, said));
        assertTrue(said.toString().startsWith("PLATEAU ") && said.toString().contains("inside the rim"), said.toString());
        int[] far = far();
        said.setLength(0);
        // From an empty column the command returns 0 and gives this exact message.
        assertEquals(0, command("lithoform place", far[0], far[1], said));
        assertEquals("Not in a place.", said.toString());
        int[] fall = fall();
        said.setLength(0);
        assertEquals(1, command("lithoform fall", fall[0], fall[1], said));
        assertTrue(said.toString().startsWith("Nearest fall: view from "), said.toString());
        // The same input from a source at permission level 0, where command() uses 2, must throw
        // and not answer.
        assertThrows(CommandSyntaxException.class, () -> Fixture.HOST.commands.execute("lithoform place",
                new CommandSourceStack(c -> {}, new Vec3(0, 80, 0), 0)));
    }

    private static int command(String input, double x, double z, StringBuilder said) throws CommandSyntaxException {
        // Each feedback component's text is appended to said, so the test reads exactly what the
        // command reported.
        return Fixture.HOST.commands.execute(input, new CommandSourceStack(c -> said.append(c.getString()),
                new Vec3(x, 80, z), 2));
    }

    @Test
    @SuppressWarnings("unchecked")
    void fallSitesAnswerHydroformsContract() {
        active();
        // The message supplier hands over the function itself. It takes a box {minX, minZ, maxX,
        // maxZ} and returns one six-value row per fall site.
        Function<int[], int[][]> sites = (Function<int[], int[][]>) InterModComms.getMessages("hydroform")
                .filter(m -> m.method().equals("fall_sites")).findFirst().orElseThrow().messageSupplier().get();
        int[] box = {-3000, -3000, 3000, 3000};
        int[][] all = sites.apply(box);
        assertTrue(all.length > 1);
        for (int[] f : all) {
            // Each row has six values and lies inside the box. Its lip stands at least 20 above
            // its foot, and its direction has length 1000, give or take 2 for rounding.
            assertEquals(6, f.length);
            assertTrue(f[0] >= box[0] && f[0] <= box[2] && f[1] >= box[1] && f[1] <= box[3]);
            assertTrue(f[2] - f[3] >= 20, Arrays.toString(f));
            assertEquals(1000, Math.hypot(f[4], f[5]), 2);
            // the direction runs from the plateau down to the floor
            assertTrue(Bowls.surfaceAt(f[0] + 6 * f[4] / 1000, f[1] + 6 * f[5] / 1000)
                    < Bowls.surfaceAt(f[0] - 6 * f[4] / 1000, f[1] - 6 * f[5] / 1000), Arrays.toString(f));
        }
        int[] f = all[0];
        // A box shrunk to one site's own column returns exactly that site's row and nothing else.
        assertTrue(Arrays.deepEquals(new int[][]{f}, sites.apply(new int[]{f[0], f[1], f[0], f[1]})));
        int[] far = far();
        // A 16-block box at an empty column yields no rows.
        assertEquals(0, sites.apply(new int[]{far[0], far[1], far[0] + 16, far[1] + 16}).length);
    }

    @Test
    void serverStartResolvesTheBiomeListsAndRunsTheProbeAndScan() {
        active();
        assertEquals(List.of("minecraft:meadow", "lithoform:paradise_meadow", "minecraft:flower_forest"),
                Bowls.meadow.stream().map(Fixture::id).toList());
        // The three contrast lists hold three biomes each.
        assertEquals(List.of(3, 3, 3), Bowls.contrast.stream().map(List::size).toList());
        assertEquals(Fixture.biome("minecraft:jagged_peaks"), Bowls.snowcap);
        Holder<Biome> lush = Fixture.biome("minecraft:lush_caves");
        assertEquals(lush, Wonders.lush);
        // The probe and scan properties are set only around this call and cleared in finally, so
        // later tests start without them. The hook must finish without throwing.
        System.setProperty("lithoform.bowls.probe", "0,0,64,2");
        System.setProperty("lithoform.bowls.scan", "3000");
        try {
            assertDoesNotThrow(() -> Bowls.onServerStarted(new ServerStartedEvent(Fixture.server())));
        } finally {
            System.clearProperty("lithoform.bowls.probe");
            System.clearProperty("lithoform.bowls.scan");
        }
        // Wonders.lush is still the same holder after the server-start hook has run.
        assertEquals(lush, Wonders.lush);
    }

    @Test
    void countryAndPondsKeepOffThePlaces() {
        Bowls.Active a = active();
        Bowls.Site plateau = nearest(Bowls.Site.class, s -> s.kind == Bowls.Kind.PLATEAU);
        int[] far = far();
        // The keep-off gives 0 at the plateau's centre and 1 at an empty column.
        assertEquals(0, Country.awayFromPlaces(a, (int) plateau.cx, (int) plateau.cz));
        assertEquals(1, Country.awayFromPlaces(a, far[0], far[1]));
        // Samples every 16 blocks over a square reaching bound blocks either side of the centre;
        // no pond may hold water anywhere in it.
        for (int dx = -(int) plateau.bound; dx <= plateau.bound; dx += 16)
            for (int dz = -(int) plateau.bound; dz <= plateau.bound; dz += 16)
                assertTrue(Double.isNaN(Ponds.waterAt((int) plateau.cx + dx, (int) plateau.cz + dz)));
    }
}
