/*
 * Hooks Lithoform into TerraBlender in two stages. During common setup it registers an overworld
 * region and a nether region at the shared weight, and adds surface rules under the lithoform
 * namespace for both dimensions. When a server is about to start, it reads the loaded overworld
 * noise settings' surface rule and makes it TerraBlender's overworld default. register must be
 * given the mod event bus, because the setup listener goes there while the server-start listener
 * goes on the global Forge bus.
 */
package com.wellevo.lithoform.compat;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.mixin.NoiseGeneratorSettingsAccessor;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import terrablender.api.Regions;
import terrablender.api.SurfaceRuleManager;

/**
 * Registers Lithoform's overworld and nether regions and surface rules with TerraBlender, and
 * makes the overworld noise settings' surface rule TerraBlender's overworld default.
 */
public final class TerraBlenderCompat {

    /**
     * The weight given to both Lithoform regions.
     */
    public static final int REGION_WEIGHT = 1_000_000_000;

    private TerraBlenderCompat() {}

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(TerraBlenderCompat::onCommonSetup);
        MinecraftForge.EVENT_BUS.addListener(TerraBlenderCompat::onServerAboutToStart);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs these registrations on the main thread after parallel mod setup, so
        // TerraBlender's static registries are not touched concurrently.
        event.enqueueWork(() -> {
            Regions.register(new LithoformRegion(REGION_WEIGHT));

            Regions.register(new NetherRegion(REGION_WEIGHT));
            SurfaceRuleManager.addSurfaceRules(SurfaceRuleManager.RuleCategory.NETHER, "lithoform",
                NetherSurface.rules());
            Lithoform.LOGGER.info("Registered the Lithoform overworld region at weight {}.", REGION_WEIGHT);

            SurfaceRuleManager.addSurfaceRules(SurfaceRuleManager.RuleCategory.OVERWORLD, "lithoform",
                LithoformSurface.rules());
            Lithoform.LOGGER.info("Installed the Lithoform surface lithology rules for the lithoform namespace.");
        });
    }

    /**
     * Hands the overworld noise settings' surface rule to TerraBlender as its overworld default.
     */
    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        RegistryAccess registries = event.getServer().m_206579_();
        // Reading at server start rather than during setup uses the registries of the world
        // actually being launched.
        var noiseSettings = registries.m_175515_(Registries.f_256932_);

        NoiseGeneratorSettings overworld = noiseSettings.m_6246_(NoiseGeneratorSettings.f_64432_);
        // When the overworld key is absent, the lookup yields null and TerraBlender's existing
        // default is left in place.
        if (overworld == null) {
            Lithoform.LOGGER.warn("No overworld noise settings found; leaving TerraBlender's surface rules alone.");
            return;
        }

        // The cast relies on the accessor mixin being applied to NoiseGeneratorSettings.
        SurfaceRules.RuleSource vanilla = ((NoiseGeneratorSettingsAccessor) overworld).lithoform$getSurfaceRule();
        SurfaceRuleManager.setDefaultSurfaceRules(SurfaceRuleManager.RuleCategory.OVERWORLD, vanilla);
        Lithoform.LOGGER.info("Installed Lithoform surface rules as TerraBlender's overworld default.");
    }
}
