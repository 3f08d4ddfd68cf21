// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under their vanilla ids at class init.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Plain rules: blocks with collision are solid and sturdy on every face, except leaves (solid, not sturdy) and
 * carpets, snow layers, amethyst and the lily pad (neither); plants, fire, vines, water, lava and air have no
 * collision; the replaceable ones are flagged as in the game. FARMLAND is named only for the bush rule.
 */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(p().air().m_60910_().m_280170_()));
    public static final Block f_50627_ = register("cave_air", new Block(p().air().m_60910_().m_280170_()));
    public static final Block f_50069_ = register("stone", new Block(p()));
    public static final Block f_50122_ = register("granite", new Block(p()));
    public static final Block f_50175_ = register("polished_granite", new Block(p()));
    public static final Block f_50228_ = register("diorite", new Block(p()));
    public static final Block f_50334_ = register("andesite", new Block(p()));
    public static final Block f_50440_ = register("grass_block", new SnowyDirtBlock(p()));
    public static final Block f_50493_ = register("dirt", new Block(p()));
    public static final Block f_50546_ = register("coarse_dirt", new Block(p()));
    public static final Block f_50599_ = register("podzol", new SnowyDirtBlock(p()));
    public static final Block f_50652_ = register("cobblestone", new Block(p()));
    public static final Block f_50752_ = register("bedrock", new Block(p()));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, p().m_60910_().m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.LAVA, p().m_60910_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_49992_ = register("sand", new Block(p()));
    public static final Block f_49993_ = register("red_sand", new Block(p()));
    public static final Block f_49994_ = register("gravel", new Block(p()));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(p()));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(p()));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(p()));
    public static final Block f_50011_ = register("oak_wood", new RotatedPillarBlock(p()));
    public static final Block f_50012_ = register("spruce_wood", new RotatedPillarBlock(p()));
    public static final Block f_50013_ = register("birch_wood", new RotatedPillarBlock(p()));
    public static final Block f_50014_ = register("jungle_wood", new RotatedPillarBlock(p()));
    public static final Block f_50015_ = register("acacia_wood", new RotatedPillarBlock(p()));
    public static final Block f_50043_ = register("dark_oak_wood", new RotatedPillarBlock(p()));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_50054_ = register("acacia_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_50055_ = register("dark_oak_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_50062_ = register("sandstone", new Block(p()));
    public static final Block f_50034_ = register("grass", new BushBlock(p().m_60910_().m_60966_().m_280170_()));
    public static final Block f_50035_ = register("fern", new BushBlock(p().m_60910_().m_60966_().m_280170_()));
    /**
     * Dead bush takes the inherited dirt or farmland rule; in the game it also grows on sand and
     * terracotta.
     */
    public static final Block f_50036_ = register("dead_bush", new BushBlock(p().m_60910_().m_60966_().m_280170_()));
    /**
     * Seagrass keeps the dirt or farmland rule here; the game's seagrass needs a sturdy top face
     * that is not magma.
     */
    public static final Block f_50037_ = register("seagrass", new SeagrassBlock(p().m_60910_().m_60966_().m_280170_()));
    public static final Block f_50113_ = register("blue_orchid", new BushBlock(p().m_60910_().m_60966_()));
    public static final Block f_50115_ = register("azure_bluet", new BushBlock(p().m_60910_().m_60966_()));
    /**
     * Mushrooms here need dirt or farmland; the game lets them grow on mycelium and podzol, or on
     * solid blocks in low light.
     */
    public static final Block f_50072_ = register("brown_mushroom", new BushBlock(p().m_60910_().m_60966_()));
    public static final Block f_50073_ = register("red_mushroom", new BushBlock(p().m_60910_().m_60966_()));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(p()));
    public static final Block f_50080_ = register("obsidian", new Block(p()));
    /**
     * Soul fire is a plain block here and survives anywhere; the game's soul fire needs a soul
     * fire base block below.
     */
    public static final Block f_50084_ = register("soul_fire", new Block(p().m_60910_().m_60966_().m_280170_().m_60953_(s -> 10)));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(p().m_280170_()));
    public static final Block f_50126_ = register("ice", new Block(p().noOcclusion()));
    public static final Block f_50127_ = register("snow_block", new Block(p()));
    public static final Block f_50129_ = register("clay", new Block(p()));
    /**
     * Sugar cane is a plain block with no age or survival rule; the game needs sand or dirt beside
     * water.
     */
    public static final Block f_50130_ = register("sugar_cane", new Block(p().m_60910_().m_60966_()));
    public static final Block FARMLAND = register("farmland", new Block(p()));
    public static final Block f_50134_ = register("netherrack", new Block(p()));
    public static final Block f_50135_ = register("soul_sand", new Block(p()));
    public static final Block f_50136_ = register("soul_soil", new Block(p()));
    public static final Block f_50137_ = register("basalt", new RotatedPillarBlock(p()));
    public static final Block f_50147_ = register("white_stained_glass", new Block(p().noOcclusion()));
    public static final Block f_50191_ = register("vine", new VineBlock(p().m_60910_().m_280170_()));
    public static final Block f_50195_ = register("mycelium", new SnowyDirtBlock(p()));
    /**
     * The lily pad keeps collision but is neither solid nor sturdy, and unlike the game it need
     * not sit on water.
     */
    public static final Block f_50196_ = register("lily_pad", new Block(p().noOcclusion()) {
        @Override
        protected boolean fullCube() {
            return false;
        }
    });
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(p()));
    public static final Block f_50287_ = register("white_terracotta", new Block(p()));
    public static final Block f_50288_ = register("orange_terracotta", new Block(p()));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(p()));
    public static final Block f_50293_ = register("pink_terracotta", new Block(p()));
    public static final Block f_50295_ = register("light_gray_terracotta", new Block(p()));
    public static final Block f_50299_ = register("brown_terracotta", new Block(p()));
    public static final Block f_50301_ = register("red_terracotta", new Block(p()));
    public static final Block f_50333_ = register("quartz_block", new Block(p()));
    public static final Block f_50352_ = register("terracotta", new Block(p()));
    public static final Block f_50354_ = register("packed_ice", new Block(p()));
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(p().m_60910_().m_60966_().m_280170_()));
    public static final Block f_50394_ = register("red_sandstone", new Block(p()));
    /**
     * Slabs are plain full blocks here, with no type or waterlogged property; the game's slabs can
     * be half height.
     */
    public static final Block f_50409_ = register("cobblestone_slab", new Block(p()));
    public static final Block f_50450_ = register("magma_block", new Block(p()));
    public static final Block f_50453_ = register("bone_block", new RotatedPillarBlock(p()));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(p()));
    public static final Block f_50472_ = register("smooth_quartz", new Block(p()));
    public static final Block f_50506_ = register("white_concrete_powder", new Block(p()));
    public static final Block f_50542_ = register("white_concrete", new Block(p()));
    public static final Block f_50553_ = register("brain_coral_fan", new BaseCoralPlantTypeBlock(p().m_60910_().m_60966_()));
    public static final Block f_50555_ = register("fire_coral_fan", new BaseCoralPlantTypeBlock(p().m_60910_().m_60966_()));
    public static final Block f_50556_ = register("horn_coral_fan", new BaseCoralPlantTypeBlock(p().m_60910_().m_60966_()));
    public static final Block f_50568_ = register("blue_ice", new Block(p()));
    public static final Block f_50585_ = register("brain_coral_block", new Block(p()));
    public static final Block f_50587_ = register("fire_coral_block", new Block(p()));
    public static final Block f_50588_ = register("horn_coral_block", new Block(p()));
    public static final Block f_50595_ = register("brain_coral", new BaseCoralPlantTypeBlock(p().m_60910_().m_60966_()));
    public static final Block f_50597_ = register("fire_coral", new BaseCoralPlantTypeBlock(p().m_60910_().m_60966_()));
    public static final Block f_50598_ = register("horn_coral", new BaseCoralPlantTypeBlock(p().m_60910_().m_60966_()));
    public static final Block f_50647_ = register("mossy_cobblestone_slab", new Block(p()));
    public static final Block f_50650_ = register("smooth_quartz_slab", new Block(p()));
    /**
     * These roots take the dirt or farmland rule; the game also lets them grow on nylium and soul
     * soil.
     */
    public static final Block f_50693_ = register("warped_roots", new BushBlock(p().m_60910_().m_60966_().m_280170_()));
    public static final Block f_50694_ = register("nether_sprouts", new BushBlock(p().m_60910_().m_60966_().m_280170_()));
    public static final Block f_50723_ = register("crying_obsidian", new Block(p()));
    public static final Block f_50730_ = register("blackstone", new Block(p()));
    public static final Block f_50733_ = register("blackstone_slab", new Block(p()));
    /**
     * Glow lichen is a plain block with no face or waterlogged properties, and survives anywhere.
     */
    public static final Block f_152475_ = register("glow_lichen", new Block(p().m_60910_().m_280170_()));
    public static final Block f_152490_ = register("amethyst_block", new Block(p()));
    public static final Block f_152492_ = register("amethyst_cluster", new AmethystClusterBlock(p().noOcclusion()));
    public static final Block f_152494_ = register("medium_amethyst_bud", new AmethystClusterBlock(p().noOcclusion()));
    public static final Block f_152496_ = register("tuff", new Block(p()));
    public static final Block f_152497_ = register("calcite", new Block(p()));
    public static final Block f_152499_ = register("powder_snow", new Block(p().noOcclusion()));
    public static final Block f_152537_ = register("dripstone_block", new Block(p()));
    public static final Block f_152538_ = register("cave_vines", new CaveVinesBlock(p().m_60910_().m_60966_()));
    public static final Block f_152539_ = register("cave_vines_plant", new CaveVinesBlock(p().m_60910_().m_60966_()));
    public static final Block f_152543_ = register("moss_carpet", new CarpetBlock(p()));
    public static final Block f_152544_ = register("moss_block", new Block(p()));
    public static final Block f_152547_ = register("small_dripleaf", new SmallDripleafBlock(p().m_60910_().m_60966_()));
    public static final Block f_152548_ = register("hanging_roots", new Block(p().m_60910_().m_280170_()));
    public static final Block f_152549_ = register("rooted_dirt", new Block(p()));
    public static final Block f_152550_ = register("deepslate", new RotatedPillarBlock(p()));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(p()));
    public static final Block f_152597_ = register("smooth_basalt", new Block(p()));
    public static final Block f_220861_ = register("pearlescent_froglight", new RotatedPillarBlock(p()));
    public static final Block f_220864_ = register("mud", new Block(p()));
    public static final Block f_271115_ = register("cherry_leaves", new LeavesBlock(p().noOcclusion()));
    public static final Block f_271348_ = register("cherry_wood", new RotatedPillarBlock(p()));
    /**
     * Pink petals carry no facing or flower count here, unlike the game.
     */
    public static final Block f_271445_ = register("pink_petals", new BushBlock(p().m_60910_().m_60966_()));

    private static BlockBehaviour.Properties p() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static Block register(String id, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceKey.m_135785_(Registries.BLOCK, new ResourceLocation(id)), block);
        return block;
    }
}
