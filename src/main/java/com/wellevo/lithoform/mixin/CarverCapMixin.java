/*
 * Hooks the start of WorldCarver's carveBlock and vetoes the carve at positions above a fixed
 * height in columns where the worldgen ocean-floor heightmap is above a threshold. Any other
 * position is carved as usual.
 */
package com.wellevo.lithoform.mixin;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cap for carvers. Skips any carved block above y 40 in a column whose
 * ocean-floor height is above 110, so high ground is left intact.
 */
@Mixin(WorldCarver.class)
public abstract class CarverCapMixin<C extends CarverConfiguration> {

    /**
     * Runs before the carver's own logic. Because it is cancellable, setting a return value ends
     * carveBlock early with that result, while returning without setting one lets the normal carve
     * run.
     */
    @Inject(method = "carveBlock", at = @At("HEAD"), cancellable = true)
    private void lithoform$highGround(CarvingContext ctx, C config, ChunkAccess chunk,
                                      Function<BlockPos, Holder<Biome>> biomes,
                                      CarvingMask mask, BlockPos.MutableBlockPos pos,
                                      BlockPos.MutableBlockPos check, Aquifer aquifer,
                                      MutableBoolean surface,
                                      CallbackInfoReturnable<Boolean> cir) {
        // Positions at 40 or below are never vetoed and skip the heightmap lookup entirely.
        if (pos.m_123342_() <= 40) return;
        // Masking with 15 turns world coordinates into a chunk-local column index from 0 to 15,
        // also for negatives: -3 & 15 is 13.
        int surf = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG,
                pos.m_123341_() & 15, pos.m_123343_() & 15);
        // The comparison is strict, so a column height of exactly 110 still carves, while 111 with
        // a position value of 41 returns false and leaves the block.
        if (surf > 110) cir.setReturnValue(false);
    }
}
