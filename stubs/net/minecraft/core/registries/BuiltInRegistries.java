// Stand-in for Minecraft's BuiltInRegistries: the static registries (official names), all listed in REGISTRY.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacerType;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacerType;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Fills only the eight registries declared here, and does so when this class loads, by touching
 * Blocks and Feature and running two bootstraps. Minecraft has many more registries and freezes
 * them after its bootstrap step.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("root")));
    public static final MappedRegistry<Block> BLOCK = registerSimple(Registries.BLOCK);
    public static final MappedRegistry<Item> ITEM = registerSimple(Registries.ITEM);
    public static final MappedRegistry<Feature<?>> FEATURE = registerSimple(Registries.FEATURE);
    public static final MappedRegistry<Codec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = registerSimple(Registries.f_256746_);
    public static final MappedRegistry<PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = registerSimple(Registries.f_256843_);
    public static final MappedRegistry<FoliagePlacerType<?>> FOLIAGE_PLACER_TYPE = registerSimple(Registries.f_256905_);
    public static final MappedRegistry<TrunkPlacerType<?>> TRUNK_PLACER_TYPE = registerSimple(Registries.f_256963_);
    public static final MappedRegistry<TreeDecoratorType<?>> TREE_DECORATOR_TYPE = registerSimple(Registries.f_256845_);

    static {
        // The vanilla blocks register themselves into BLOCK when Blocks initialises.
        Block air = Blocks.f_50016_;
        // The vanilla worldgen types the stand-in has: density function types, placement modifiers, the tree feature.
        DensityFunctions.bootstrap(DENSITY_FUNCTION_TYPE);
        PlacementModifierType.bootstrap(PLACEMENT_MODIFIER_TYPE);
        Feature<?> tree = Feature.TREE;
    }

    /** Creates a registry and lists it in REGISTRY (also used for Forge's own registries). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> MappedRegistry<T> registerSimple(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register((ResourceKey) ResourceKey.m_135785_((ResourceKey) REGISTRY.key(), key.m_135782_()), registry);
        return registry;
    }
}
