/*
 * Sets up the mod when the loader constructs it. Two deferred registers carry one biome modifier
 * codec and five density function codecs. Registrars for blocks, features and tree shapes are
 * attached to the mod event bus, and server lifecycle, command and chunk listeners from the other
 * classes go on the Forge bus. Links to other mods are made only when the partner mod is present:
 * hydroform is offered a fall-site function over inter-mod messaging, and TerraBlender
 * compatibility is registered when TerraBlender is loaded.
 */
package com.wellevo.lithoform;

import com.wellevo.lithoform.biome.CaveProvinces;
import com.wellevo.lithoform.biome.EdgeBiomes;
import com.wellevo.lithoform.biome_modifier_types.BiomeEffects;
import com.wellevo.lithoform.block.LithoformBlocks;
import com.wellevo.lithoform.bowl.BowlMask;
import com.wellevo.lithoform.bowl.BowlOffset;
import com.wellevo.lithoform.bowl.Bowls;
import com.wellevo.lithoform.bowl.MouthGate;
import com.wellevo.lithoform.bowl.Places;
import com.wellevo.lithoform.bowl.Special3D;
import com.wellevo.lithoform.bowl.SpecialDry;
import com.wellevo.lithoform.compat.Atlas;
import com.wellevo.lithoform.compat.FieldMap;
import com.wellevo.lithoform.compat.LandProvinces;
import com.wellevo.lithoform.compat.NetherProvinces;
import com.wellevo.lithoform.compat.SpawnSite;
import com.wellevo.lithoform.compat.StructureFixPacks;
import com.wellevo.lithoform.compat.TerraBlenderCompat;
import com.wellevo.lithoform.density_function_types.NetherShape;
import com.wellevo.lithoform.feature.LithoformFeatures;
import com.wellevo.lithoform.feature.tree.TreeShapes;
import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod id here must match MODID, which also namespaces every registry entry made below.
 */
@Mod("lithoform")
public class Lithoform {


    public static final String MODID = "lithoform";

    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Entries are registered under MODID, so the codec below is addressed as lithoform:effects in
     * biome modifier data.
     */
    private static final DeferredRegister<Codec<? extends BiomeModifier>> BIOME_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, MODID);

    public static final RegistryObject<Codec<BiomeEffects>> BIOME_EFFECTS = BIOME_MODIFIERS.register("effects", () -> BiomeEffects.CODEC);

    /**
     * Holds codecs for the custom density functions; each entry below becomes lithoform:<name>,
     * the type string that worldgen data uses to select that codec.
     */
    private static final DeferredRegister<Codec<? extends DensityFunction>> DENSITY_TYPES =
            DeferredRegister.create(Registries.f_256746_, MODID);

    /**
     * The suppliers defer reading each class's CODEC until the register fires, and the codec
     * handed over is the one f_216232_ returns from it.
     */
    public static final RegistryObject<Codec<NetherShape>> NETHER_SHAPE =
            DENSITY_TYPES.register("nether_shape", () -> NetherShape.CODEC.f_216232_());

    public static final RegistryObject<Codec<BowlOffset>> BOWL =
            DENSITY_TYPES.register("bowl", () -> BowlOffset.CODEC.f_216232_());
    public static final RegistryObject<Codec<BowlMask>> BOWL_MASK =
            DENSITY_TYPES.register("bowl_mask", () -> BowlMask.CODEC.f_216232_());
    public static final RegistryObject<Codec<Special3D>> SPECIAL_3D =
            DENSITY_TYPES.register("special3d", () -> Special3D.CODEC.f_216232_());
    public static final RegistryObject<Codec<MouthGate>> MOUTH_GATE =
            DENSITY_TYPES.register("mouth_gate", () -> MouthGate.CODEC.f_216232_());
    public static final RegistryObject<Codec<SpecialDry>> SPECIAL_DRY =
            DENSITY_TYPES.register("special_dry", () -> SpecialDry.CODEC.f_216232_());

    /**
     * Runs once when the loader builds the mod, so every registration and listener below is
     * attached before the mod bus delivers registry events.
     */
    public Lithoform() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        LithoformBlocks.register(modEventBus);

        LithoformFeatures.register(modEventBus);

        TreeShapes.register(modEventBus);

        // Both deferred registers only take effect once attached to the mod bus; without these two
        // calls none of the codecs above would ever be registered or resolve.
        BIOME_MODIFIERS.register(modEventBus);
        DENSITY_TYPES.register(modEventBus);

        modEventBus.addListener(StructureFixPacks::onAddPackFinders);

        // The cast gives the supplied value the concrete Function<int[], int[][]> type, which a
        // receiving mod can cast back to. The message is sent only when hydroform is loaded, so
        // nothing is queued otherwise.
        modEventBus.addListener((InterModEnqueueEvent e) -> {
            if (ModList.get().isLoaded("hydroform")) InterModComms.sendTo("hydroform", "fall_sites", () -> (Function<int[], int[][]>) Bowls::fallSites);
        });

        // These listeners go on the Forge bus rather than the mod bus because they react to
        // server, command and chunk events. EdgeBiomes drops a chunk's cache entry on load and
        // unload and empties the whole cache when the server stops.
        MinecraftForge.EVENT_BUS.addListener(BiomeEffects::onServerAboutToStart);
        MinecraftForge.EVENT_BUS.addListener(LandProvinces::onServerAboutToStart);
        MinecraftForge.EVENT_BUS.addListener(LandProvinces::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(Bowls::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(Places::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(FieldMap::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(SpawnSite::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(Atlas::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(CaveProvinces::onServerAboutToStart);
        MinecraftForge.EVENT_BUS.addListener(NetherProvinces::onServerAboutToStart);
        MinecraftForge.EVENT_BUS.addListener(EdgeBiomes::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(EdgeBiomes::onChunkUnload);
        MinecraftForge.EVENT_BUS.addListener(EdgeBiomes::onServerStopped);

        // TerraBlenderCompat is reached only inside this check, so that path runs only when
        // TerraBlender is present.
        if (ModList.get().isLoaded("terrablender")) {
            TerraBlenderCompat.register(modEventBus);
        }

        LOGGER.info("Lithoform initialized");
    }

}
