/*
 * Registers the mod's world-generation features and placement modifier types under the lithoform
 * namespace through two static DeferredRegister instances. Each field adds an entry whose supplier
 * builds its instance only when the matching registry event runs, so the constructors and the
 * block states they receive are evaluated then, not when the class loads. Several entries reuse
 * one feature class and differ only in region keys, shape or style enums, block-state arrays and
 * numbers. register(IEventBus) must be called on the mod event bus before registration runs; until
 * then the RegistryObject handles cannot be resolved.
 */
package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.bowl.BowlWaterFeature;
import com.wellevo.lithoform.bowl.FallCleanFeature;
import com.wellevo.lithoform.compat.LithoformRegion;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The feature and placement modifier registry.
 */
public final class LithoformFeatures {
    /**
     * Holds the feature entries below and is keyed by the Forge feature registry, so each entry's
     * id becomes lithoform:name, for example lithoform:banks.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, "lithoform");
    /**
     * Placement modifier types are registered through a vanilla registry key rather than a
     * ForgeRegistries constant, but under the same namespace, so keep_apart becomes
     * lithoform:keep_apart.
     */
    public static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.f_256843_, "lithoform");

    // --- Placement modifiers --------------------------------------------------------

    public static final RegistryObject<PlacementModifierType<KeepApart>> KEEP_APART =
            PLACEMENTS.register("keep_apart", () -> () -> KeepApart.CODEC);

    /**
     * Each placement entry nests two lambdas. The outer one is the registry supplier. The inner
     * one is the PlacementModifierType itself, whose single method returns the codec that reads
     * and writes that modifier's settings.
     */
    public static final RegistryObject<PlacementModifierType<OrchardRows>> ORCHARD_ROWS =
            PLACEMENTS.register("orchard_rows", () -> () -> OrchardRows.CODEC);

    /**
     * These names are the ids that placed-feature data refers to, so renaming one breaks any data
     * that still uses the old id.
     */
    public static final RegistryObject<PlacementModifierType<EdgeFade>> EDGE_FADE =
            PLACEMENTS.register("edge_fade", () -> () -> EdgeFade.CODEC);

    public static final RegistryObject<PlacementModifierType<TrunkGap>> TRUNK_GAP =
            PLACEMENTS.register("trunk_gap", () -> () -> TrunkGap.CODEC);

    public static final RegistryObject<PlacementModifierType<EdgeRing>> EDGE_RING =
            PLACEMENTS.register("edge_ring", () -> () -> EdgeRing.CODEC);

    /**
     * Feature entries like this pass the codec for the empty configuration, so they take no
     * settings from data. Anything they vary must come from their own code or from constructor
     * arguments.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BANKS =
            FEATURES.register("banks", () -> new BankFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * BowlWaterFeature and FallCleanFeature come from the bowl package but are registered here
     * alongside the rest.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BOWL_WATER =
            FEATURES.register("bowl_water", () -> new BowlWaterFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> FALL_CLEAN =
            FEATURES.register("fall_clean", () -> new FallCleanFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * Features with their own settings use a Config type nested in the feature class. The Feature
     * type parameter of the field must match that codec's type for the supplier to compile.
     */
    public static final RegistryObject<Feature<SnowStripFeature.Config>> SNOW_STRIP =
            FEATURES.register("snow_strip", () -> new SnowStripFeature(SnowStripFeature.Config.CODEC));

    public static final RegistryObject<Feature<EdgeSpillFeature.Config>> EDGE_SPILL =
            FEATURES.register("edge_spill", () -> new EdgeSpillFeature(EdgeSpillFeature.Config.CODEC));

    /**
     * Placement types and features go into separate registers, so declaring this placement between
     * feature fields does not change when or where it is registered.
     */
    public static final RegistryObject<PlacementModifierType<Thickness>> THICKNESS =
            PLACEMENTS.register("thickness", () -> () -> Thickness.CODEC);

    /**
     * Uses the stock single-block-state configuration, so the block this feature places comes from
     * the configured feature data and is not fixed here.
     */
    public static final RegistryObject<Feature<BlockStateConfiguration>> FALLEN_LOG =
            FEATURES.register("fallen_log", () -> new FallenLogFeature(BlockStateConfiguration.f_67546_));

    public static final RegistryObject<Feature<ModFlowersFeature.Config>> MOD_FLOWERS =
            FEATURES.register("mod_flowers", () -> new ModFlowersFeature(ModFlowersFeature.Config.CODEC));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> HAYCOCK =
            FEATURES.register("haycock", () -> new HaycockFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SNOW_DRIFT =
            FEATURES.register("snow_drift", () -> new SnowDriftFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> GLACIER =
            FEATURES.register("glacier", () -> new GlacierFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SKY_ISLES =
            FEATURES.register("sky_isles", () -> new SkyIsleFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * PondFeature is built here with three block-state arrays, two doubles, then three more
     * doubles and an int. The other ponds use the shorter form with only the arrays and two
     * doubles. A state listed twice in an array is passed as two separate entries, and the array
     * lengths differ from pond to pond.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TARN_POND =
            FEATURES.register("tarn_pond", () -> new PondFeature(NoneFeatureConfiguration.f_67815_,
                    new BlockState[]{
                            Blocks.f_50069_.m_49966_(), Blocks.f_50334_.m_49966_(),
                            Blocks.f_49994_.m_49966_(), Blocks.f_49994_.m_49966_(),
                            Blocks.f_50652_.m_49966_()},
                    new BlockState[]{Blocks.f_49994_.m_49966_(), Blocks.f_50069_.m_49966_(),
                            Blocks.f_50069_.m_49966_(), Blocks.f_50334_.m_49966_()},
                    new BlockState[]{Blocks.f_50035_.m_49966_(),
                            Blocks.f_50034_.m_49966_(),
                            Blocks.f_50034_.m_49966_()},
                    0.0, 0.22, 7.0, 12.5, 2.0, 4));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> KNOLL =
            FEATURES.register("knoll", () -> new KnollFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ISLET =
            FEATURES.register("islet", () -> new IsletFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> OASIS =
            FEATURES.register("oasis", () -> new OasisFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * The short form passes the three arrays and two doubles. The pond variants below differ only
     * in these arguments; here the first double is 0.0, as in tarn_pond.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BOREAL_POND =
            FEATURES.register("boreal_pond",
                    () -> new PondFeature(NoneFeatureConfiguration.f_67815_,
                            new BlockState[]{Blocks.f_49994_.m_49966_(),
                                    Blocks.f_50546_.m_49966_(),
                                    Blocks.f_152544_.m_49966_()},
                            new BlockState[]{Blocks.f_49994_.m_49966_(),
                                    Blocks.f_50129_.m_49966_(),
                                    Blocks.f_50493_.m_49966_()},
                            new BlockState[]{Blocks.f_50035_.m_49966_(),
                                    Blocks.f_50035_.m_49966_(),
                                    Blocks.f_50034_.m_49966_()},
                            0.0, 0.35));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> PLAINS_POND =
            FEATURES.register("plains_pond",
                    () -> new PondFeature(NoneFeatureConfiguration.f_67815_,
                            new BlockState[]{Blocks.f_50129_.m_49966_(),
                                    Blocks.f_49994_.m_49966_(),
                                    Blocks.f_50546_.m_49966_()},
                            new BlockState[]{Blocks.f_50129_.m_49966_(),
                                    Blocks.f_50493_.m_49966_(),
                                    Blocks.f_49992_.m_49966_()},
                            new BlockState[]{Blocks.f_50130_.m_49966_(),
                                    Blocks.f_50130_.m_49966_(),
                                    Blocks.f_50034_.m_49966_()},
                            0.05, 0.3));

    /**
     * cherry_pond passes arrays of three, two and two states, fewer than the three-three-three of
     * the other short-form ponds.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> CHERRY_POND =
            FEATURES.register("cherry_pond",
                    () -> new PondFeature(NoneFeatureConfiguration.f_67815_,
                            new BlockState[]{Blocks.f_152544_.m_49966_(),
                                    Blocks.f_49994_.m_49966_(),
                                    Blocks.f_50079_.m_49966_()},
                            new BlockState[]{Blocks.f_50129_.m_49966_(),
                                    Blocks.f_49994_.m_49966_()},
                            new BlockState[]{Blocks.f_50035_.m_49966_(),
                                    Blocks.f_271445_.m_49966_()},
                            0.14, 0.3));

    /**
     * oasis_pond is a PondFeature entry separate from the oasis entry above; both ids are
     * registered independently.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> OASIS_POND =
            FEATURES.register("oasis_pond",
                    () -> new PondFeature(NoneFeatureConfiguration.f_67815_,
                            new BlockState[]{Blocks.f_49992_.m_49966_(),
                                    Blocks.f_49992_.m_49966_(),
                                    Blocks.f_50440_.m_49966_()},
                            new BlockState[]{Blocks.f_49992_.m_49966_(),
                                    Blocks.f_50129_.m_49966_(),
                                    Blocks.f_220864_.m_49966_()},
                            new BlockState[]{Blocks.f_50130_.m_49966_(),
                                    Blocks.f_50035_.m_49966_(),
                                    Blocks.f_50034_.m_49966_()},
                            0.12, 0.4));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ICE_SHEET =
            FEATURES.register("ice_sheet", () -> new IceSheetFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SPIRE_TREE =
            FEATURES.register("spire_tree", () -> new SpireTreeFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SALT_CRUST =
            FEATURES.register("salt_crust", () -> new SaltCrustFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> RICE_TERRACE =
            FEATURES.register("rice_terrace", () -> new TerraceFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> PATTERNED_GROUND =
            FEATURES.register("patterned_ground",
                    () -> new PatternedGroundFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * TravertineFeature takes a region key, a long literal, one block state and two state arrays.
     * travertine and rust_travertine share the class and differ only in these arguments.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TRAVERTINE =
            FEATURES.register("travertine", () -> new TravertineFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.TRAVERTINE_TERRACES, 631777L, Blocks.f_152497_.m_49966_(),
                    new BlockState[]{Blocks.f_152497_.m_49966_()},
                    new BlockState[]{Blocks.f_152497_.m_49966_(),
                            Blocks.f_152497_.m_49966_(),
                            Blocks.f_50228_.m_49966_()}));

    /**
     * Here the two arrays hold three and five states, against one and three for plain travertine,
     * with a different region key and long value.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> RUST_TRAVERTINE =
            FEATURES.register("rust_travertine", () -> new TravertineFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.RUST_TERRACES, 11863L,
                    Blocks.f_152497_.m_49966_(),
                    new BlockState[]{Blocks.f_152497_.m_49966_(),
                            Blocks.f_50288_.m_49966_(), Blocks.f_152497_.m_49966_()},
                    new BlockState[]{Blocks.f_50288_.m_49966_(),
                            Blocks.f_50291_.m_49966_(),
                            Blocks.f_50288_.m_49966_(),
                            Blocks.f_50299_.m_49966_(),
                            Blocks.f_152497_.m_49966_()}));

    // --- Monoliths: buttes, domes, towers --------------------------------------------

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BUTTE =
            FEATURES.register("butte", () -> new MonolithFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.BUTTE_VALLEY, MonolithFeature.Shape.BUTTE, 118.0, 722814L));

    /**
     * The three monoliths share MonolithFeature and are told apart by region key, Shape value, a
     * double and a long. The double ranges from 40.0 for karst_tower to 260.0 for granite_dome.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> GRANITE_DOME =
            FEATURES.register("granite_dome", () -> new MonolithFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.GRANITE_DOMES, MonolithFeature.Shape.DOME, 260.0, 53310L));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> KARST_TOWER =
            FEATURES.register("karst_tower", () -> new MonolithFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.KARST_BAY, MonolithFeature.Shape.TOWER, 40.0, 4853878L));

    // --- Streams ---------------------------------------------------------------------

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> CRISTALES_STREAM =
            FEATURES.register("cristales_stream", () -> new StreamFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.CANO_CRISTALES, 51776L, StreamFeature.Style.CRISTALES, 130.0));

    /**
     * Stream entries follow the monolith pattern: one StreamFeature class, with a region key, a
     * long, a Style value and a double for each entry.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> GLACIAL_STREAM =
            FEATURES.register("glacial_stream", () -> new StreamFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.LUPINE_FIELDS, 400065L, StreamFeature.Style.GLACIAL, 170.0));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> LIMESTONE_CREEK =
            FEATURES.register("limestone_creek", () -> new StreamFeature(NoneFeatureConfiguration.f_67815_,
                    LithoformRegion.BLUEBONNET_CREEK, 728032L, StreamFeature.Style.LIMESTONE, 180.0));

    /**
     * mist_sinkhole and bayou_flood are IsleFeature entries distinguished only by their Style
     * value; this constructor takes no region key.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> MIST_SINKHOLE =
            FEATURES.register("mist_sinkhole",
                    () -> new IsleFeature(NoneFeatureConfiguration.f_67815_, IsleFeature.Style.SINKHOLE));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BAYOU_FLOOD =
            FEATURES.register("bayou_flood",
                    () -> new IsleFeature(NoneFeatureConfiguration.f_67815_, IsleFeature.Style.BAYOU));

    /**
     * SpikeFeature receives a list of biome keys that mixes a vanilla biome with a mod region key.
     * List.of rejects null elements, so both keys must be initialised when this supplier runs,
     * which happens at registration rather than at class load.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SKY_ICE =
            FEATURES.register("sky_ice",
                    () -> new SpikeFeature(NoneFeatureConfiguration.f_67815_,
                            List.of(Biomes.f_48182_, LithoformRegion.GLACIER_SPIRES)));

    /**
     * The remaining entries each construct their own feature class with only the
     * empty-configuration codec.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ANCIENT_TREE =
            FEATURES.register("ancient_tree",
                    () -> new AncientTreeFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> CENOTE_PIT =
            FEATURES.register("cenote_pit",
                    () -> new CenotePitFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * magma_pocket builds MagmaPocketFeature, which changes nothing and returns false unless its
     * origin is the host rock with no air or fluid on any of its six faces. Otherwise it replaces
     * matching rock within squared distance 5 of the origin and then sets the core block at the
     * origin itself. For example, offset (2,1,0) gives 4+1+0=5 and is included, while (2,1,1)
     * gives 6 and is skipped.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> MAGMA_POCKET =
            FEATURES.register("magma_pocket",
                    () -> new MagmaPocketFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> LAVA_CROSSINGS =
            FEATURES.register("lava_crossings",
                    () -> new LavaCrossingFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> OBSIDIAN_FLOW =
            FEATURES.register("obsidian_flow",
                    () -> new ObsidianFlowFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> GEODE_HALLS =
            FEATURES.register("geode_halls",
                    () -> new GeodeHallsFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BONE_REEF =
            FEATURES.register("bone_reef",
                    () -> new BoneReefFeature(NoneFeatureConfiguration.f_67815_));

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SOUL_MARSH =
            FEATURES.register("soul_marsh",
                    () -> new SoulMarshFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * Holds static registry fields only; the private constructor keeps the class from being
     * instantiated.
     */
    private LithoformFeatures() {}

    /**
     * Call this once from the mod constructor with the mod event bus. Without it, none of the
     * suppliers above ever run and none of the ids in this class exist in the game.
     */
    public static void register(IEventBus bus) {
        FEATURES.register(bus);
        // The placement register is attached separately, so leaving out this line would leave
        // every placement type id unregistered while the features still load.
        PLACEMENTS.register(bus);
    }
}
