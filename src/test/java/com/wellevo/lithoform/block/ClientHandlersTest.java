/*
 * Drives the mod's client handlers by posting events on fixture clients built over a temp
 * directory. A static block writes a shots script there and sets the system properties DevShots
 * reads. Two ordered tests run that script over client ticks and then delete it to check the
 * failure path. The other tests post colour-handler registrations and read tints from stub levels,
 * or post fog events to check the nether fog. DIR, the properties and DevShots' static fields are
 * shared, so the Order 2 test must run after Order 1.
 */
package com.wellevo.lithoform.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.biome_modifier_types.BiomeEffects;
import com.wellevo.lithoform.mixin.BiomeAccessor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ModifiableBiomeInfo;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client handlers as the start registers them (annotation scan onto both buses), driven by their events. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientHandlersTest {
    /**
     * The run directory of every client built here. It holds the script and the screenshots folder
     * the first test checks.
     */
    private static final Path DIR;

    static {
        Fixture.server();
        try {
            DIR = Files.createTempDirectory("lithoform-client");
            // The first test traces this script: /time set day is sent without its slash, ground
            // becomes a tp at the player's column, view becomes a tp with all five numbers, and
            // view and plain each save a png under their own names.
            Path script = Files.writeString(DIR.resolve("shots.txt"),
                    "wait 5\n\n/time set day\nground 2\nview 1 90 2 45 30\nplain\n");
            // DevShots reads these when its class first runs, at the first client tick below.
            System.setProperty("lithoform.shots", script.toString());
            System.setProperty("lithoform.shotSettle", "5");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A client level of empty chunks within radius of chunk (0, 0), every biome the given one. */
    private static ClientLevel level(ResourceKey<Level> dimension, String biome, int radius) {
        // The level and each chunk span heights 0 to 256. radius 0 gives only chunk (0, 0), and
        // radius 7 gives a 15 by 15 block of chunks.
        ClientLevel level = new ClientLevel(dimension, 0, 256, 32);
        for (int cz = -radius; cz <= radius; cz++)
            for (int cx = -radius; cx <= radius; cx++)
                level.chunks.put(ChunkPos.m_45589_(cx, cz), new ChunkAccess(new ChunkPos(cx, cz), 0, 256, Fixture.biome(biome)));
        return level;
    }

    private static Minecraft client(ClientLevel level, double x, double y, double z) {
        Minecraft mc = new Minecraft(DIR.toFile());
        mc.f_91073_ = level;
        mc.f_91074_ = new LocalPlayer(new ClientPacketListener());
        mc.f_91074_.setPos(x, y, z);
        return mc;
    }

    private static void ticks(int n) {
        // Only END-phase client ticks are posted, one per loop turn.
        for (int i = 0; i < n; i++) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    @Order(1)
    void devShotsRunsTheScriptAfterTheWorldLoadsThenStopsTheClient() {
        ClientLevel level = level(Level.f_46428_, "lithoform:amber_wood", 0);
        level.m_7731_(new BlockPos(8, 70, 8), Blocks.f_50440_.m_49966_(), 3);
        level.m_7731_(new BlockPos(8, 74, 8), Blocks.f_49999_.m_49966_(), 3);
        level.m_7731_(new BlockPos(8, 75, 8), Blocks.f_50050_.m_49966_(), 3);
        Minecraft mc = client(level, 8.5, 100, 8.5);
        List<String> sent = mc.f_91074_.f_108617_.commands;
        // After 299 ticks nothing has been sent. The 1000 further ticks let the script run to its
        // end.
        ticks(299);
        assertTrue(sent.isEmpty(), "the script waits 300 ticks for the world");
        ticks(1000);
        // ground skips the leaves and the log above the grass at 70
        assertEquals(List.of("time set day", "tp @s 8 73 8", "tp @s 1 90 2 45 30"), sent);
        assertTrue(Files.isRegularFile(DIR.resolve("screenshots/view.png")));
        assertTrue(Files.isRegularFile(DIR.resolve("screenshots/plain.png")));
        assertTrue(mc.f_91066_.f_92062_, "GUI hidden for the shots");
        // Finishing the script stops the client.
        assertFalse(mc.isRunning());
    }

    /** A run whose script cannot be read logs once and stops: later ticks do not read it again. */
    @Test
    @Order(2)
    void devShotsStopsForGoodWhenItsScriptCannotBeRead() throws Exception {
        // Resets DevShots' static state to no lines, index 0 and wait 1, so the next ticks try to
        // read the script again.
        for (Object[] field : new Object[][]{{"lines", null}, {"index", 0}, {"wait", 1}}) {
            Field f = DevShots.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
        // With the file gone, that read fails.
        Files.delete(DIR.resolve("shots.txt"));
        client(level(Level.f_46428_, "lithoform:amber_wood", 0), 8.5, 100, 8.5);
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is captured only for these ticks and restored in finally, so a throwing tick
        // still puts it back.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ticks(5);
        } finally {
            System.setErr(err);
        }
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // exact count of "shots failed". Over five ticks it must be logged exactly once.
        assertEquals(1, out.toString(StandardCharsets.UTF_8).split("shots failed", -1).length - 1);
    }

    @Test
    void colorsTintPerBiomeInTheWorldAndMatchTheInventoryForFixedLeaves() {
        RegisterColorHandlersEvent.Block blocks = new RegisterColorHandlersEvent.Block();
        RegisterColorHandlersEvent.Item items = new RegisterColorHandlersEvent.Item();
        // Both registrations go to the mod event bus, and each ends with 12 entries.
        FMLJavaModLoadingContext.get().getModEventBus().post(blocks);
        FMLJavaModLoadingContext.get().getModEventBus().post(items);
        assertEquals(12, blocks.colors.size());
        assertEquals(12, items.colors.size());
        BlockColor glow = blocks.colors.get(LithoformBlocks.GLOW_VINE.get());
        BlockPos pos = new BlockPos(3, 40, 3);
        ClientLevel vale = level(Level.f_46428_, "lithoform:wisteria_vale", 0);
        client(vale, 0, 64, 0);
        assertEquals(0xF0C8FF, glow.m_92566_(null, vale, pos, 1));
        assertEquals(0x48B518, glow.m_92566_(null, vale, pos, 0));
        // The level argument is still vale, yet the colour is the default 0xFFA53A. The glow
        // colour therefore follows the current client's amber_wood level, not the level passed in.
        client(level(Level.f_46428_, "lithoform:amber_wood", 0), 0, 64, 0);
        assertEquals(0xFFA53A, glow.m_92566_(null, vale, pos, 1), "a biome without its own glow");
        // an effects modifier's colours, on the biome as the server-start pass puts them, tint grass (dark forest) and foliage
        Holder<Biome> frost = Fixture.biome("lithoform:frost_blossom");
        ModifiableBiomeInfo info = new ModifiableBiomeInfo(frost.m_203334_().modifiableBiomeInfo().get());
        info.applyBiomeModifiers(frost, List.of(Fixture.decode(Lithoform.BIOME_EFFECTS.get(), "{'biomes': 'lithoform:frost_blossom',"
                + " 'grass_color': 8421504, 'foliage_color': 3368601, 'grass_color_modifier': 'dark_forest'}")));
        ((BiomeAccessor) frost.m_203334_()).lithoform$setSpecialEffects(info.get().effects());
        ClientLevel blossom = level(Level.f_46428_, "lithoform:frost_blossom", 0);
        // The dark forest modifier turns grass colour 8421504 (0x808080) into 0x545A45. Foliage
        // 3368601 is 0x336699, used by petal litter and by the glow vine at index 0.
        assertEquals(0x545A45, blocks.colors.get(LithoformBlocks.LONG_GRASS.get()).m_92566_(null, blossom, pos, 0));
        assertEquals(0x336699, blocks.colors.get(LithoformBlocks.PETAL_LITTER.get()).m_92566_(null, blossom, pos, 0));
        assertEquals(0x336699, glow.m_92566_(null, blossom, pos, 0));
        // Frost_blossom's shared effects were overwritten above. Rerunning the server-start pass
        // writes back the effects from each biome's own info, which the copy left untouched.
        BiomeEffects.onServerAboutToStart(new ServerAboutToStartEvent(Fixture.server()));
        // With no client level and null level and position arguments, each handler returns a fixed
        // colour.
        client(null, 0, 64, 0);
        assertEquals(0xFFA53A, glow.m_92566_(null, null, null, 1));
        assertEquals(0x91BD59, blocks.colors.get(LithoformBlocks.LONG_GRASS.get()).m_92566_(null, null, null, 0));
        assertEquals(0xB592E6, items.colors.get(LithoformBlocks.HANGING_BLOOM.get()).m_92671_(null, 0));
        assertEquals(0xFFA53A, items.colors.get(LithoformBlocks.GLOW_VINE.get()).m_92671_(null, 1));
        // For these five leaves the inventory colour must equal the in-world colour in the vale,
        // so they do not vary by biome.
        for (Block leaves : List.of(LithoformBlocks.RED_MAPLE_LEAVES.get(), LithoformBlocks.GOLD_LARCH_LEAVES.get(),
                LithoformBlocks.GREEN_LARCH_LEAVES.get(), LithoformBlocks.OLIVE_LEAVES.get(), LithoformBlocks.PALE_LEAVES.get()))
            assertEquals(items.colors.get(leaves).m_92671_(null, 0), blocks.colors.get(leaves).m_92566_(null, vale, pos, 0), leaves.toString());
    }

    @Test
    void netherFogOpensWithTheViewAndClosesWhenWalledIn() {
        // radius 7 covers chunks -7 to 7 on both axes around the player.
        ClientLevel nether = level(Level.f_46429_, "minecraft:nether_wastes", 7);
        client(nether, 8.5, 64, 8.5);
        ticks(100);
        // Open nether terrain fog at 64: post returns true, the far plane lands in (134.4, 140.8],
        // and the near plane is 0.3 of it within 1.5.
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.NONE, 64, 48);
        assertTrue(MinecraftForge.EVENT_BUS.post(fog));
        assertTrue(fog.getFarPlaneDistance() > 64 * 2.1 && fog.getFarPlaneDistance() <= 64 * 2.2, "far " + fog.getFarPlaneDistance());
        assertEquals(fog.getFarPlaneDistance() * 0.3, fog.getNearPlaneDistance(), 1.5);
        // Asked for 160, the far plane is capped at 192, 12 chunks of 16 blocks.
        fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.NONE, 160, 100);
        MinecraftForge.EVENT_BUS.post(fog);
        assertEquals(12 * 16, fog.getFarPlaneDistance(), "capped at the render distance");
        // Sky fog is left alone: post returns false and the far plane stays 64.
        fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_SKY, FogType.NONE, 64, 48);
        assertFalse(MinecraftForge.EVENT_BUS.post(fog));
        assertEquals(64, fog.getFarPlaneDistance());
        // walled in: every ray stops at its first step
        for (int x = 4; x <= 13; x++)
            for (int z = 4; z <= 13; z++)
                for (int y = 60; y <= 71; y++) nether.m_7731_(new BlockPos(x, y, z), Blocks.f_50134_.m_49966_(), 16);
        // After the walls go up, 150 more ticks pass, and then terrain fog is no longer changed.
        ticks(150);
        fog = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.NONE, 64, 48);
        assertFalse(MinecraftForge.EVENT_BUS.post(fog));
        assertEquals(64, fog.getFarPlaneDistance());
    }
}
