/*
 * Hooks four steps of noise chunk generation. SkyGuard.apply runs on the chunk after doFill
 * returns and again after every applyCarvers call, so it also sees blocks the carvers changed.
 * Biome filling goes through EdgeBiomes.fill in place of the chunk's own fill. The surface pass
 * takes its BiomeManager from SkyGuard.edges in place of the region's.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.biome.EdgeBiomes;
import com.wellevo.lithoform.biome.SkyGuard;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public class NoiseChunkGeneratorMixin {
    @Inject(method = "doFill", at = @At("RETURN"))
    private void lithoform$skyGuard(Blender b, StructureManager sm, RandomState rs, ChunkAccess chunk,
                                    int h, int cw, CallbackInfoReturnable<ChunkAccess> cir) {
        SkyGuard.apply(cir.getReturnValue(), rs);
    }

    @Inject(method = "applyCarvers", at = @At("RETURN"))
    private void lithoform$skyGuardAfterCarving(WorldGenRegion region, long seed, RandomState rs,
                                                BiomeManager biomes, StructureManager sm, ChunkAccess chunk,
                                                GenerationStep.Carving step, CallbackInfo ci) {
        SkyGuard.apply(chunk, rs);
    }

    /**
     * require = 0 means a missing call site leaves the original biome fill in place rather than
     * failing.
     */
    @Redirect(method = "doCreateBiomes", require = 0,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/ChunkAccess;fillBiomesFromNoise(Lnet/minecraft/world/level/biome/BiomeResolver;Lnet/minecraft/world/level/biome/Climate$Sampler;)V"))
    private void lithoform$recordEdges(ChunkAccess chunk, BiomeResolver resolver, Climate.Sampler climate,
                                       Blender b, RandomState rs, StructureManager sm, ChunkAccess same) {
        // The original fill call is replaced, so EdgeBiomes.fill must fill the chunk's biomes
        // itself. The flag is true only when the resolver is the same object as this generator's
        // m_62218_ result.
        EdgeBiomes.fill(chunk, resolver, climate, resolver == ((ChunkGenerator) (Object) this).m_62218_(),
                        rs.m_224579_());
    }

    @Redirect(method = "buildSurface(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
              at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/WorldGenRegion;getBiomeManager()Lnet/minecraft/world/level/biome/BiomeManager;"))
    private BiomeManager lithoform$surfaceEdges(WorldGenRegion region, WorldGenRegion same, StructureManager sm,
                                                RandomState rs, ChunkAccess chunk) {
        // Every getBiomeManager call inside this buildSurface overload gets the SkyGuard manager;
        // uses of the region outside buildSurface still see the region's own manager.
        return SkyGuard.edges(region.m_7062_(), chunk, ((ChunkGenerator) (Object) this).m_62218_(), rs.m_224579_());
    }
}
