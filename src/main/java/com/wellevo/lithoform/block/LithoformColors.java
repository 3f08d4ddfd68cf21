/*
 * Registers client-side color handlers for the tinted blocks on the mod event bus. Block handlers
 * compute a tint from the biome grass or foliage color at the position, from a fixed RGB value, or
 * from a per-biome glow table, falling back to fixed values when level or position is null. Item
 * handlers have no position, so they use fixed tints that stand in for the in-world look.
 */
package com.wellevo.lithoform.block;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Block and item color handlers for the tinted blocks.
 */
@Mod.EventBusSubscriber(modid = "lithoform", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class LithoformColors {
    /**
     * Item tint for four blocks that are biome-tinted in the world.
     */
    private static final int LILAC = 0xB592E6;
    // Glow tint for biomes without their own entry.
    private static final int AMBER_GLOW = 0xFFA53A;

    // Glow tint per biome id.
    private static final Map<String, Integer> GLOW = Map.ofEntries(
            Map.entry("lithoform:magma_caves", 0xFF6A1A),
            Map.entry("lithoform:rime_caves", 0xA8F4FF),
            Map.entry("lithoform:karst_caves", 0xB8FF5A),
            Map.entry("lithoform:lichen_hollows", 0xD8FF40),
            Map.entry("lithoform:doline_caverns", 0xFFF0A0),
            Map.entry("lithoform:spore_hollow", 0xD890FF),
            Map.entry("lithoform:wisteria_vale", 0xF0C8FF),
            Map.entry("lithoform:laurel_hollow", 0x9CF0FF),
            Map.entry("lithoform:moss_rainforest", 0xFFD070),
            Map.entry("lithoform:old_growth_moss_rainforest", 0xFFD070),
            Map.entry("lithoform:crimson_bayou", 0xFF5070),
            Map.entry("minecraft:lush_caves", 0xFFB040),
            Map.entry("minecraft:dripstone_caves", 0xFFD9A0),
            Map.entry("minecraft:deep_dark", 0x40E8FF),
            Map.entry("lithoform:soulfire_marsh", 0x5CE8FF));

    /**
     * Holds only static handlers.
     */
    private LithoformColors() {}

    /**
     * Reads the client's current level, not the level passed to the handler, and looks up the
     * biome key at pos; e.g. "minecraft:deep_dark" gives 0x40E8FF, while a biome absent from GLOW
     * or one without a key gives AMBER_GLOW.
     */
    private static int glow(BlockPos pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || pos == null) return AMBER_GLOW;
        return level.m_204166_(pos).m_203543_()
                .map(k -> GLOW.getOrDefault(k.m_135782_().toString(), AMBER_GLOW))
                .orElse(AMBER_GLOW);
    }

    /**
     * Handlers ignore the block state, so BERRIES changes only the glow vine's light, not its
     * tint; for GLOW_VINE, tint 1 in "lithoform:rime_caves" gives 0xA8F4FF and tint 0 the biome
     * foliage color.
     */
    @SubscribeEvent
    public static void blocks(RegisterColorHandlersEvent.Block event) {
        // Biome grass color.
        event.register((state, level, pos, tint) ->
                level == null || pos == null ? GrassColor.m_276205_() : BiomeColors.m_108793_(level, pos),
                LithoformBlocks.LONG_GRASS.get(), LithoformBlocks.BLOOM_MOSS.get(),
                LithoformBlocks.BLOOM_MOSS_CARPET.get());
        // Biome foliage color.
        event.register((state, level, pos, tint) ->
                level == null || pos == null ? FoliageColor.m_46113_() : BiomeColors.m_108804_(level, pos),
                LithoformBlocks.PETAL_LITTER.get(), LithoformBlocks.HANGING_BLOOM.get());
        // Fixed leaf tints.
        event.register((s, l, p, t) -> 0xB8402A, LithoformBlocks.RED_MAPLE_LEAVES.get());
        // These RGB values are repeated in the item handlers, so changing one here needs the
        // matching change there.
        event.register((s, l, p, t) -> 0xD9A23A, LithoformBlocks.GOLD_LARCH_LEAVES.get());
        event.register((s, l, p, t) -> 0x8DBF5C, LithoformBlocks.GREEN_LARCH_LEAVES.get());
        event.register((s, l, p, t) -> 0x7E8E64, LithoformBlocks.OLIVE_LEAVES.get());
        // Blocks absent from this method, such as the wisteria blocks, AMBER_LEAVES, BEECH_LOG,
        // HEATHER and GORSE, get no handler.
        event.register((s, l, p, t) -> 0xBCD4E0, LithoformBlocks.PALE_LEAVES.get());
        // Tree-fern fronds use the biome foliage color.
        event.register((s, l, p, t) -> l == null || p == null ? FoliageColor.m_46113_()
                : BiomeColors.m_108804_(l, p), LithoformBlocks.TREE_FERN_FROND.get());
        // Tint index 1 takes the per-biome glow color, the rest the biome
        // foliage color.
        event.register((state, level, pos, tint) -> tint == 1 ? glow(pos)
                        : level == null || pos == null ? FoliageColor.m_46113_() : BiomeColors.m_108804_(level, pos),
                LithoformBlocks.GLOW_VINE.get());
    }

    /**
     * Without a level or position, biome colors cannot be looked up, so each icon uses a fixed
     * value.
     */
    @SubscribeEvent
    public static void items(RegisterColorHandlersEvent.Item event) {
        // Inventory icons use fixed tints.
        event.register((stack, tint) -> GrassColor.m_276205_(), LithoformBlocks.LONG_GRASS.get());
        // HANGING_BLOOM and PETAL_LITTER show LILAC as items though their world tint is the biome
        // foliage color.
        event.register((stack, tint) -> LILAC,
                LithoformBlocks.BLOOM_MOSS.get(), LithoformBlocks.BLOOM_MOSS_CARPET.get(),
                LithoformBlocks.PETAL_LITTER.get(), LithoformBlocks.HANGING_BLOOM.get());
        // Tint 1 uses AMBER_GLOW, the same value glow falls back to when no biome entry applies.
        event.register((stack, tint) -> tint == 1 ? AMBER_GLOW : FoliageColor.m_46113_(),
                LithoformBlocks.GLOW_VINE.get());
        // Same values as the fixed leaf tints in blocks.
        event.register((stack, tint) -> 0xB8402A, LithoformBlocks.RED_MAPLE_LEAVES.get());
        event.register((stack, tint) -> 0xD9A23A, LithoformBlocks.GOLD_LARCH_LEAVES.get());
        event.register((stack, tint) -> 0x8DBF5C, LithoformBlocks.GREEN_LARCH_LEAVES.get());
        event.register((stack, tint) -> 0x7E8E64, LithoformBlocks.OLIVE_LEAVES.get());
        event.register((stack, tint) -> 0xBCD4E0, LithoformBlocks.PALE_LEAVES.get());
        // The default foliage color stands in for the biome foliage tint the frond gets in the
        // world.
        event.register((stack, tint) -> FoliageColor.m_46113_(), LithoformBlocks.TREE_FERN_FROND.get());
    }
}
