/*
 * Runs each server-start debug dump through its listener with its system property set, then checks
 * what it wrote to a file in the server directory or logged. The dump helper holds the order: set
 * the property and lower the log level, capture System.err, fire a ServerStartedEvent, then
 * restore all three in a finally block, so one test's setting cannot leak into the next. Each file
 * test reads its output back and recomputes some cells from the generator, random state and
 * density router of the fixture's levels. The log tests count lines that match a fixed regular
 * expression.
 */
package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.bowl.Bowls;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.Test;

/** The server-start debug dumps, each run through its listener with its property set. */
class ServerDumpsTest {
    /**
     * The fixture server's directory, where the file-writing dumps are read back.
     */
    private static final Path DIR = Fixture.server().m_6237_().toPath();

    /** Runs the listener as at server start with the property set (cleared after); returns what the mod logged, at info level. */
    static String dump(String property, String value, Consumer<ServerStartedEvent> listener) throws Exception {
        // The logger's level is a private int field, read and set by reflection.
        Field level = Lithoform.LOGGER.getClass().getDeclaredField("currentLogLevel");
        level.setAccessible(true);
        int was = level.getInt(Lithoform.LOGGER);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setProperty(property, value);
        // Caps the level at 20 so the info lines the doc comment speaks of are emitted; a level
        // already lower is kept.
        level.setInt(Lithoform.LOGGER, Math.min(was, 20));
        // Log lines are captured from System.err, decoded as UTF-8, with autoflush so nothing is
        // left buffered.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // The listener runs synchronously, so everything it logs is in the buffer when it
            // returns.
            listener.accept(new ServerStartedEvent(Fixture.server()));
        } finally {
            // Restores the stream first, so an exception from the listener is still reported on
            // the real System.err.
            System.setErr(err);
            level.setInt(Lithoform.LOGGER, was);
            System.clearProperty(property);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads a dump file from the server directory, one line per list entry.
     */
    private static List<String> written(String file) throws Exception {
        return Files.readAllLines(DIR.resolve(file));
    }

    /**
     * Counts every non-overlapping match of the pattern anywhere in the log.
     */
    static int count(String log, String regex) {
        return (int) Pattern.compile(regex).matcher(log).results().count();
    }

    @Test
    void biomeMapWritesTheAskedGridOfBiomesAtGroundHeight() throws Exception {
        // Deletes any earlier output, so the check cannot pass on a stale file.
        Files.deleteIfExists(DIR.resolve("biome_map.txt"));
        dump("lithoform.biomeMap", "40,-24,8,8", LandProvinces::onServerStarted);
        List<String> lines = written("biome_map.txt");
        // For spec "40,-24,8,8" the file has a header, a names line and two grid rows, so the grid
        // is 2×2.
        assertEquals(List.of("40 -24 8 8", 4), List.of(lines.get(0), lines.size()));
        String[] names = lines.get(1).split(" ");
        ServerLevel level = Fixture.overworld();
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.m_7726_().m_8481_();
        RandomState random = level.m_7726_().m_214994_();
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                // Each cell is "index:height"; the index picks a name from the names line.
                String[] cell = lines.get(2 + i).split(" ")[j].split(":");
                // Columns fall at x 32 and 40 and rows at z -32 and -24, as traced from this spec.
                int x = 32 + 8 * j, z = -32 + 8 * i;
                // Height is the OCEAN_FLOOR_WG heightmap, and the biome is sampled at the quart
                // positions of x, that height and z.
                int y = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                assertEquals(y, Integer.parseInt(cell[1]));
                assertEquals(Fixture.id(generator.m_62218_().m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y),
                        QuartPos.m_175400_(z), random.m_224579_())),
                        names[Integer.parseInt(cell[0])]);
            }
        // several specs: one numbered file each
        dump("lithoform.biomeMap", "0,0,4,4;8,8,4,4", LandProvinces::onServerStarted);
        assertEquals("0 0 4 4", written("biome_map_0.txt").get(0));
        assertEquals("8 8 4 4", written("biome_map_1.txt").get(0));
    }

    @Test
    void traceColumnsLogsEachColumnAroundItsGround() throws Exception {
        String log = dump("lithoform.traceColumns", "0,0;64,-64", LandProvinces::onServerStarted);
        // This message would mean the trace found no parameter list to read.
        assertFalse(log.contains("no parameter list"), log);
        // Nine lines per column, for each of the two columns named in the property.
        assertEquals(9, count(log, "\\[trace] 0 0 y"), log);
        assertEquals(9, count(log, "\\[trace] 64 -64 y-?\\d+ ground-?\\d+ depth\\S+ found=\\w+:\\w+ "), log);
    }

    @Test
    void leakScanLogsOneSummaryPerSpec() throws Exception {
        // Two specs, so two summary lines are expected.
        String log = dump("lithoform.leakScan", "0,0,4;100,100,2", LandProvinces::onServerStarted);
        Matcher m = Pattern.compile("\\[leaks] 0,0,4 around 0 0: (\\d+) water columns, (\\d+) leaking").matcher(log);
        assertTrue(m.find(), log);
        // Leaking columns never exceed water columns, and for spec "0,0,4" water columns stay at
        // or under 64.
        assertTrue(Integer.parseInt(m.group(2)) <= Integer.parseInt(m.group(1)) && Integer.parseInt(m.group(1)) <= 64, log);
        assertEquals(1, count(log, "\\[leaks] 100,100,2 around 100 100: \\d+ water columns"), log);
    }

    @Test
    void fallScanLogsTheFallSitesInTheBox() throws Exception {
        String log = dump("lithoform.fallScan", "-3000,-3000,3000,3000", LandProvinces::onServerStarted);
        Matcher m = Pattern.compile("\\[falls] (\\d+) sites in \\d+ ms").matcher(log);
        assertTrue(m.find(), log);
        assertTrue(Integer.parseInt(m.group(1)) > 0, log);
        // The summary's site count must equal the number of per-site lines.
        assertEquals(Integer.parseInt(m.group(1)), count(log, "\\[falls] -?\\d+ -?\\d+ lip -?\\d+ foot -?\\d+ dir"), log);
    }

    @Test
    void fallDumpWritesTheFallsWithinHalf() throws Exception {
        Files.deleteIfExists(DIR.resolve("falls.txt"));
        // The log must include the dump's own tag as well as the file.
        String log = dump("lithoform.fallDump", "3000", LandProvinces::onServerStarted);
        assertTrue(log.contains("[fall-dump]"), log);
        List<String> lines = written("falls.txt");
        // The header is the half-width and the fall count; one line per fall follows it.
        String[] head = lines.get(0).split(" ");
        assertEquals("3000", head[0]);
        assertTrue(Integer.parseInt(head[1]) > 0);
        assertEquals(Integer.parseInt(head[1]) + 1, lines.size());
        for (String fall : lines.subList(1, lines.size())) {
            String[] v = fall.split(" ");
            // Each fall's x and z lie within the half-width of the origin.
            assertTrue(Math.abs(Integer.parseInt(v[0])) <= 3000 && Math.abs(Integer.parseInt(v[1])) <= 3000, fall);
        }
    }

    @Test
    void fieldMapWritesEachAskedFieldAtY64() throws Exception {
        // Two density functions are named, separated by ';'; the file keeps them in that order.
        dump("lithoform.fieldMap", "8,8,8,4,minecraft:overworld/continents;minecraft:overworld/erosion", FieldMap::onServerStarted);
        List<String> lines = written("field_map.txt");
        assertEquals(List.of("8 8 8 4", "minecraft:overworld/continents minecraft:overworld/erosion"), lines.subList(0, 2));
        // Two header lines, then four rows for each field.
        assertEquals(2 + 2 * 4, lines.size());
        var router = Fixture.overworld().m_7726_().m_214994_().router();
        List<DensityFunction> fields = List.of(router.continents(), router.erosion());
        for (int f = 0; f < 2; f++)
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < 4; j++)
                    assertEquals((float) fields.get(f).m_207386_(new DensityFunction.SinglePointContext(4 * j, 64, 4 * i)),
                            Float.parseFloat(lines.get(2 + 4 * f + i).split(" ")[j]));
    }

    @Test
    void atlasWritesBiomeHeightsAndProvinceKindPerCell() throws Exception {
        // Spec "0,0,8,8" gives a 2×2 atlas; the cell read below is row 1, column 1.
        dump("lithoform.atlas", "0,0,8,8", Atlas::onServerStarted);
        List<String> lines = written("atlas.txt");
        assertEquals(List.of("0 0 8 8", 4), List.of(lines.get(0), lines.size()));
        ServerLevel level = Fixture.overworld();
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.m_7726_().m_8481_();
        RandomState random = level.m_7726_().m_214994_();
        // Cell fields after the index are the ocean-floor height, the world-surface height and the
        // province kind.
        String[] cell = lines.get(3).split(" ")[1].split(":");
        int ground = generator.m_214096_(0, 0, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
        assertEquals(List.of(ground, generator.m_214096_(0, 0, Heightmap.Types.WORLD_SURFACE_WG, level, random)),
                List.of(Integer.parseInt(cell[1]), Integer.parseInt(cell[2])));
        // The kind is recomputed from the climate at the column's ground quart.
        Climate.TargetPoint t = random.m_224579_().m_183445_(0, QuartPos.m_175400_(ground), 0);
        assertEquals(LandProvinces.kind(t), cell[3]);
        // At this column the kind must be a real table name, not the "?" placeholder.
        assertFalse(cell[3].equals("?"));
    }

    @Test
    void netherAtlasWritesTheNetherBiomesAtY100() throws Exception {
        dump("lithoform.netherAtlas", "16,16", Atlas::onServerStarted);
        List<String> lines = written("nether_atlas.txt");
        // Spec "16,16" gives a 2×2 grid, at x and z of -16 and 0.
        assertEquals(List.of("16 16", 4), List.of(lines.get(0), lines.size()));
        ServerLevel nether = Fixture.nether();
        String[] names = lines.get(1).split(" ");
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                assertEquals(Fixture.id(nether.m_7726_().m_8481_().m_62218_().m_203407_(QuartPos.m_175400_(-16 + 16 * j), 25,
                                QuartPos.m_175400_(-16 + 16 * i), nether.m_7726_().m_214994_().m_224579_())),
                        names[Integer.parseInt(lines.get(2 + i).split(" ")[j])]);
    }

    /** The probe's RandomStates activate the bowls for their seeds; the world's own state is back after. */
    @Test
    void spawnProbeLogsBothSearchesPerSeed() throws Exception {
        // Kept so the assertion below can check that the world's state is restored after the
        // probe.
        Bowls.Active world = Bowls.active();
        String log = dump("lithoform.spawnProbe", "1", SpawnSite::onServerStarted);
        assertSame(world, Bowls.active());
        // The seed the probe line must report for this property value.
        long seed = 0x9E3779B97F4A7C15L;
        // Exactly one line for the seed, with the coin side SpawnSite.inland gives for it, then
        // both searches' results and timing.
        assertEquals(1, count(log, "\\[spawnProbe] seed " + seed + " coin " + (SpawnSite.inland(seed) ? "inland" : "coast")
                + " \\| vanilla land \\d+% \\| coast \\d+ m away land \\d+% relief [\\d.,]+ in \\d+ ms \\| inland \\d+ m away"), log);
    }
}
