package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.compat.SpawnSite;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The initial spawn chunk comes from the spot for this level's coin instead of the sampler's own
 * spawn; SpawnSite starts its search from that spawn, so only x and z move.
 */
@Mixin(MinecraftServer.class)
public class InitialSpawnMixin {
    @Redirect(method = "setInitialSpawn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/Climate$Sampler;findSpawnPosition()Lnet/minecraft/core/BlockPos;"))
    private static BlockPos lithoform$spawnSite(Climate.Sampler sampler, ServerLevel level, ServerLevelData data,
                                                boolean bonusChest, boolean debug) {
        return SpawnSite.find(level, sampler);
    }
}
