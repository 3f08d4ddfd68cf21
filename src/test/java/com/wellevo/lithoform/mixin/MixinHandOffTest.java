/*
 * Tests the code the mod's mixins hand off to, running it without the mixins applied. Where a rule
 * lives only inside a mixin class, the test makes an empty anonymous subclass of it. Its private
 * handlers and fields are then reached by reflection through call and field, with null passed for
 * any argument the handler does not read. The remaining tests call ordinary mod classes directly
 * on fixture worlds: thinning, marker kinds, the per-thread memo of the map-all pass, and
 * structure ranges. A further check reads the mixin config and matches its list against the source
 * files in the mixin folder.
 */
package com.wellevo.lithoform.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.MarkerKinds;
import com.wellevo.lithoform.bowl.Enclosures;
import com.wellevo.lithoform.density_function_types.MapAllMemo;
import com.wellevo.lithoform.feature.LithoformFeatures;
import com.wellevo.lithoform.feature.Thinning;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.SimpleBlockFeature;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixins are not applied here: the mod code each hands to is run on the fixture's world; where a rule lives only in
 * the mixin (carver cap, open sky, namespaced rule), its handler is called as plain Java.
 */
class MixinHandOffTest {
    /** Calls a handler the mixin declares (the target is an instance of an anonymous subclass). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // An anonymous subclass declares nothing, so the handler is searched for on its
        // superclass. The first method with that name is invoked, without telling overloads apart.
        for (Method m : target.getClass().getSuperclass().getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        // A field is looked up on the superclass in the same way, and made accessible so private
        // fields can be set and read.
        Field f = target.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void everyMixinClassIsListedInTheConfig() throws Exception {
        // Both paths are relative to the working directory, so the test expects to run from the
        // project root.
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("src/main/resources/lithoform.mixins.json"))).getAsJsonObject();
        assertEquals(BiomeAccessor.class.getPackageName(), config.get("package").getAsString());
        Set<String> listed = new TreeSet<>();
        config.getAsJsonArray("mixins").forEach(e -> listed.add(e.getAsString()));
        try (Stream<Path> files = Files.list(Path.of("src/main/java/com/wellevo/lithoform/mixin"))) {
            // File names lose their ".java" suffix, and both sides go into sorted sets, so order
            // and repeats do not matter. Every class file must be listed, and nothing else.
            assertEquals(files.map(f -> f.getFileName().toString().replace(".java", "")).collect(Collectors.toCollection(TreeSet::new)), listed);
        }
    }

    @Test
    void thinningSkipsAShareOfGroundCoverAndTreesOnlyInOverworldGeneration() {
        // Empty columns across radius 8 give chunks -8 to 8, which covers the sampled grid from
        // -128 to 143.
        ServerLevel world = Fixture.world(Fixture.overworld(), x -> "lithoform:amber_wood", 0, 0, 8, 7001, (x, y, z) -> null);
        WorldGenRegion region = new WorldGenRegion(world, new ArrayList<>(world.chunks.values()));
        ServerLevel netherWorld = Fixture.world(Fixture.nether(), x -> "minecraft:nether_wastes", 0, 0, 0, 7002, (x, y, z) -> null);
        WorldGenRegion nether = new WorldGenRegion(netherWorld, new ArrayList<>(netherWorld.chunks.values()));
        // The feature's codec is null, and only the feature's class is checked here.
        Feature<?> ground = new SimpleBlockFeature(null);
        Feature<?> other = LithoformFeatures.BANKS.get();
        int groundSkips = 0, treeSkips = 0, n = 0;
        // The grid steps by 8 from -128 to 143 on both axes, giving 34 by 34, or 1156, positions.
        for (int x = -128; x < 144; x += 8)
            for (int z = -128; z < 144; z += 8) {
                BlockPos pos = new BlockPos(x, 64, z);
                n++;
                if (Thinning.skip(region, ground, pos)) groundSkips++;
                if (Thinning.skip(region, Feature.TREE, pos)) treeSkips++;
                assertFalse(Thinning.skip(region, other, pos), "not ground cover or a tree");
                assertFalse(Thinning.skip(world, ground, pos), "not a generation region");
                // The nether world holds only chunk (0, 0), so & 15 folds each position into it.
                assertFalse(Thinning.skip(nether, ground, new BlockPos(x & 15, 64, z & 15)), "the nether");
            }
        // The thinning must skip some ground cover but less than half of it. Trees may be skipped
        // more often, but under 80 percent.
        assertTrue(groundSkips > 0 && groundSkips < n / 2, groundSkips + " of " + n);
        assertTrue(treeSkips > 0 && treeSkips < n * 0.8, treeSkips + " of " + n);
    }

    @Test
    void markerKindsTellTheColumnCachesFromOtherFunctions() {
        for (String type : List.of("flat_cache", "cache_2d"))
            assertTrue(MarkerKinds.columnOnly(Fixture.decode(DensityFunction.f_208218_, "{'type': 'minecraft:" + type + "', 'argument': 1}")), type);
        assertFalse(MarkerKinds.columnOnly(DensityFunctions.m_208264_(1)));
    }

    @Test
    void mapAllMemoKeepsOnePassPerVisitorKeyedByHolderIdentity() throws Exception {
        DensityFunction.Visitor a = f -> f, b = f -> f;
        // Two holders wrap the zero function separately, so only holder identity, not the wrapped
        // value, can tell them apart.
        Holder<DensityFunction> one = Holder.m_205709_(DensityFunctions.m_208263_());
        Holder<DensityFunction> same = Holder.m_205709_(DensityFunctions.m_208263_());
        MapAllMemo.functions(a).put(one, "mapped");
        assertEquals("mapped", MapAllMemo.functions(a).get(one));
        assertNull(MapAllMemo.functions(a).get(same));
        assertTrue(MapAllMemo.coordinates(a).isEmpty(), "functions and coordinates are apart");
        // A lookup from another thread sees nothing, so the memo is kept per thread.
        assertNull(CompletableFuture.supplyAsync(() -> MapAllMemo.functions(a).get(one)).get(), "per thread");
        // Asking with a different visitor starts a new pass. The following check depends on this
        // call coming first, since a's entries must be gone afterwards.
        assertTrue(MapAllMemo.functions(b).isEmpty());
        assertTrue(MapAllMemo.functions(a).isEmpty(), "a new visitor started a new pass");
    }

    @Test
    void carverCapLeavesHighGroundAbove40() throws Exception {
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(0, 0), -64, 384, Fixture.biome("lithoform:amber_wood"));
        int[] tops = {110, 111};
        for (int x = 0; x < 2; x++)
            for (int y = -64; y <= tops[x]; y++) chunk.m_6978_(new BlockPos(x, y, 0), Blocks.f_50069_.m_49966_(), false);
        CarverCapMixin<CarverConfiguration> cap = new CarverCapMixin<>() {};
        Function<int[], Boolean> carved = p -> {
            // Carving counts as allowed when the handler leaves the callback uncancelled.
            // Exceptions from the reflective call are rethrown unchecked because a Function cannot
            // throw checked ones.
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("carveBlock", true);
            try {
                call(cap, "lithoform$highGround", (CarvingContext) null, null, chunk, null, (CarvingMask) null,
                        new BlockPos.MutableBlockPos(p[0], p[1], 0), null, (Aquifer) null, new MutableBoolean(), cir);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !cir.isCancelled();
        };
        // Ground topping out at 110 still carves at y 100. At 111, y 41 is refused while y 40
        // carves, so the cap covers layers above 40 once the ground reaches 111.
        assertTrue(carved.apply(new int[] {0, 100}), "ocean floor 110");
        assertFalse(carved.apply(new int[] {1, 41}), "ocean floor 111, y 41");
        assertTrue(carved.apply(new int[] {1, 40}), "y 40");
    }

    @Test
    void openSkyIsAirWellAboveThePreliminarySurface() throws Exception {
        RandomState random = Fixture.overworld().m_7726_().m_214994_();
        var settings = ((NoiseBasedChunkGenerator) Fixture.overworld().m_7726_().m_8481_()).m_224341_().m_203334_();
        // A noise chunk at origin (0, 0) gives the preliminary surface height the handler compares
        // against.
        NoiseChunk noise = new NoiseChunk(4, random, 0, 0, settings.noiseSettings(), null, settings, null, Blender.m_190153_());
        int x = 0;
        while (noise.m_198256_(x, 0) < 40 && x < 4096) x += 16; // a column where the 40 blocks reach past 63
        // y is 41 above the surface, one layer past the 40-block margin the next checks probe.
        int surface = noise.m_198256_(x, 0), y = surface + 41;
        AquiferSkyMixin sky = new AquiferSkyMixin() {};
        int[] water = {Integer.MIN_VALUE};
        // The three fields the handler reads are set: the noise chunk, a fluid picker whose level
        // comes from water[0], and a flag starting true that the last assertion expects to be
        // cleared.
        field(sky, "f_188407_").set(sky, noise);
        field(sky, "f_188411_").set(sky, (Aquifer.FluidPicker) (px, py, pz) -> new Aquifer.FluidStatus(water[0], Blocks.f_49990_.m_49966_()));
        field(sky, "f_158000_").set(sky, true);
        // Positive density means solid, so the handler does not report open sky.
        assertFalse(sky.lithoform$openSky(new DensityFunction.SinglePointContext(x, y, 0), 0.1), "solid");
        // Exactly 40 above the surface, even with density -1, is not yet open sky.
        assertFalse(sky.lithoform$openSky(new DensityFunction.SinglePointContext(x, y - 1, 0), -1), "40 above the surface " + surface);
        assertFalse(sky.lithoform$openSky(new DensityFunction.SinglePointContext(0, 63, 0), -1), "y 63");
        // A fluid level one above y from the picker must also stop the handler from reporting open
        // sky.
        water[0] = y + 1;
        assertFalse(sky.lithoform$openSky(new DensityFunction.SinglePointContext(x, y, 0), -1), "fluid from the picker");
        water[0] = Integer.MIN_VALUE;
        assertTrue(sky.lithoform$openSky(new DensityFunction.SinglePointContext(x, y, 0), -1));
        assertEquals(false, field(sky, "f_158000_").get(sky), "no fluid update");
    }

    @Test
    void namespacedRuleSkipsTheBiomeLookupWithoutRules() throws Exception {
        NamespacedRuleMixin rule = new NamespacedRuleMixin() {};
        field(rule, "rules").set(rule, new HashMap<>());
        // With an empty rule map the handler must not call the supplier, because fail would throw.
        // It must instead return a holder whose value is null.
        Object none = call(rule, "lithoform$skipLookup", (Supplier<Object>) () -> fail("biome looked up"));
        assertNull(((Holder<?>) none).m_203334_());
        field(rule, "rules").set(rule, Map.of("lithoform", new Object()));
        // Once a rule exists under "lithoform", the supplier's value must come back unchanged.
        assertSame(Blocks.f_50069_, call(rule, "lithoform$skipLookup", (Supplier<Object>) () -> Blocks.f_50069_));
    }

    @Test
    void structuresKeepOutOfRangesOnly() {
        // The server is started before Enclosures is queried. Both probes are block coordinates on
        // 16-block boundaries, one inside the range and one at spawn.
        Fixture.server();
        // seed 42 lays a range out around (2700, -4350); spawn lies on none
        assertTrue(Enclosures.noStructures(2688, -4352) && !Enclosures.noStructures(0, 0));
    }
}
