/*
 * Declares every block of the mod in a deferred block register under the "lithoform" namespace,
 * each built lazily by a supplier, and a block item of the same name for each in a second
 * register. Most blocks copy the properties of a vanilla block and override the map color; two
 * helpers build the leaf and hanging variants. Nothing reaches the game until register attaches
 * both registers to an event bus.
 */
package com.wellevo.lithoform.block;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LithoformBlocks {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "lithoform");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "lithoform");

    /**
     * Copies Blocks.f_50050_'s properties; only the map color differs.
     */
    public static final RegistryObject<Block> AMBER_LEAVES = BLOCKS.register("amber_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)
                    .m_284180_(MapColor.f_283750_)));

    /**
     * LongGrassBlock with copied properties; LithoformColors tints it with the biome grass color.
     */
    public static final RegistryObject<Block> LONG_GRASS = BLOCKS.register("long_grass",
            () -> new LongGrassBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50359_)));

    /**
     * Tinted with the biome grass color in the world and LILAC as an item.
     */
    public static final RegistryObject<Block> BLOOM_MOSS = BLOCKS.register("bloom_moss",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152544_)));

    public static final RegistryObject<Block> BLOOM_MOSS_CARPET =
            BLOCKS.register("bloom_moss_carpet",
                    () -> new CarpetBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_152543_)));

    /**
     * Built exactly like WISTERIA_PETALS; only the registered name differs.
     */
    public static final RegistryObject<Block> PETAL_LITTER = BLOCKS.register("petal_litter",
            () -> new CarpetBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_271445_)
                    .m_60910_().m_280170_()));

    /**
     * Uses the hanging helper, so it is a HangingBloomBlock with the shared hanging properties and
     * tip rules.
     */
    public static final RegistryObject<Block> HANGING_BLOOM = BLOCKS.register("hanging_bloom",
            () -> new HangingBloomBlock(hanging(MapColor.f_283889_).m_60918_(SoundType.f_154667_)));

    /**
     * The light function reads BERRIES from each state, so a vine with berries gives 12 and one
     * without gives 0.
     */
    public static final RegistryObject<Block> GLOW_VINE = BLOCKS.register("glow_vine",
            () -> new GlowVineBlock(hanging(MapColor.f_283915_).m_60918_(SoundType.f_154664_)
                    .m_60953_(GlowVineBlock::light)));

    /**
     * Same chain as AMBER_LEAVES with the map color of HANGING_BLOOM.
     */
    public static final RegistryObject<Block> WISTERIA_LEAVES = BLOCKS.register("wisteria_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)
                    .m_284180_(MapColor.f_283889_)));

    /**
     * No map color override, so it keeps what it copies.
     */
    public static final RegistryObject<Block> BUDDING_WISTERIA_LEAVES =
            BLOCKS.register("budding_wisteria_leaves",
                    () -> new LeavesBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50050_)));

    /**
     * Same class and properties as HANGING_BLOOM, but LithoformColors registers no color handler
     * for it.
     */
    public static final RegistryObject<Block> WISTERIA_VINES = BLOCKS.register("wisteria_vines",
            () -> new HangingBloomBlock(hanging(MapColor.f_283889_).m_60918_(SoundType.f_154667_)));

    public static final RegistryObject<Block> WISTERIA_PETALS =
            BLOCKS.register("wisteria_petals",
                    () -> new CarpetBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_271445_)
                            .m_60910_().m_280170_()));

    /**
     * RotatedPillarBlock with copied properties and its own map color.
     */
    public static final RegistryObject<Block> BEECH_LOG = BLOCKS.register("beech_log",
            () -> new RotatedPillarBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_49999_)
                    .m_284180_(MapColor.f_283779_)));

    // Leaves tinted in LithoformColors.
    public static final RegistryObject<Block> RED_MAPLE_LEAVES =
            leaves("red_maple_leaves", MapColor.f_283913_);
    /**
     * Each of these gets a fixed tint in LithoformColors, except TREE_FERN_FROND, which follows
     * the biome foliage color.
     */
    public static final RegistryObject<Block> GOLD_LARCH_LEAVES =
            leaves("gold_larch_leaves", MapColor.f_283757_);
    public static final RegistryObject<Block> GREEN_LARCH_LEAVES =
            leaves("green_larch_leaves", MapColor.f_283915_);
    public static final RegistryObject<Block> OLIVE_LEAVES =
            leaves("olive_leaves", MapColor.f_283916_);
    public static final RegistryObject<Block> PALE_LEAVES =
            leaves("pale_leaves", MapColor.f_283811_);
    /**
     * Built through leaves, so it is a LeavesBlock despite its name.
     */
    public static final RegistryObject<Block> TREE_FERN_FROND =
            leaves("tree_fern_frond", MapColor.f_283915_);

    /**
     * HEATHER and GORSE share the copied base and differ only in map color.
     */
    public static final RegistryObject<Block> HEATHER = BLOCKS.register("heather",
            () -> new BushBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50035_)
                    .m_284180_(MapColor.f_283889_)));

    public static final RegistryObject<Block> GORSE = BLOCKS.register("gorse",
            () -> new BushBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50035_)
                    .m_284180_(MapColor.f_283832_)));

    // A block item for every block, named after its block.
    static {
        // These two are registered by hand, so adding them to the list below too would register
        // the same item name twice.
        ITEMS.register("amber_leaves", () -> new BlockItem(AMBER_LEAVES.get(), new Item.Properties()));
        ITEMS.register("long_grass", () -> new BlockItem(LONG_GRASS.get(), new Item.Properties()));
        // This block runs after the field initializers above in textual order, so every
        // RegistryObject it lists is already assigned.
        for (RegistryObject<Block> block : List.of(BLOOM_MOSS, BLOOM_MOSS_CARPET, PETAL_LITTER,
                HANGING_BLOOM, GLOW_VINE, WISTERIA_LEAVES, BUDDING_WISTERIA_LEAVES,
                WISTERIA_VINES, WISTERIA_PETALS, BEECH_LOG,
                RED_MAPLE_LEAVES, GOLD_LARCH_LEAVES, GREEN_LARCH_LEAVES,
                OLIVE_LEAVES, PALE_LEAVES, TREE_FERN_FROND, HEATHER, GORSE)) {
            // Each supplier captures its own loop variable and calls get() only when ITEMS
            // performs its registration, not while this block runs.
            ITEMS.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), new Item.Properties()));
        }
    }

    /**
     * The same chain as AMBER_LEAVES with the map color as a parameter.
     */
    private static RegistryObject<Block> leaves(String name, MapColor mapColor) {
        return BLOCKS.register(name, () -> new LeavesBlock(BlockBehaviour.Properties
                .m_60926_(Blocks.f_50050_).m_284180_(mapColor)));
    }

    private static BlockBehaviour.Properties hanging(MapColor mapColor) {
        // Starts from fresh properties rather than copying a block, and sets the DESTROY push
        // reaction.
        return BlockBehaviour.Properties.m_284310_().m_284180_(mapColor).m_60910_()
                .m_60966_().m_278166_(PushReaction.DESTROY);
    }

    private LithoformBlocks() {}

    /**
     * Call once with the event bus; calling any static method here also runs the static
     * initialization, so all blocks and items are queued before the registers attach.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
