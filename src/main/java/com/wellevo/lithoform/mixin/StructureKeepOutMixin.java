/*
 * Lets Enclosures block structure starts. Before the generator tries a structure set entry in a
 * chunk, the values from m_151390_ and m_151393_ of the chunk position go to
 * Enclosures.noStructures, and a true result cancels the attempt.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.bowl.Enclosures;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGenerator.class)
public abstract class StructureKeepOutMixin {
    /**
     * Of all the arguments, only the chunk position decides; the entry, seed, chunk and registries
     * are not consulted.
     */
    @Inject(
        method = "tryGenerateStructure",
        at = @At("HEAD"),
        cancellable = true
    )
    private void lithoform$keepOut(StructureSet.StructureSelectionEntry entry, StructureManager structureManager,
                                   RegistryAccess registry, RandomState randomState,
                                   StructureTemplateManager templates, long seed, ChunkAccess chunk,
                                   ChunkPos pos, SectionPos placed, CallbackInfoReturnable<Boolean> cir) {
        // Checked by the chunk's middle block before any structure work; a veto reports false as a failed
        // attempt and the structure does not start in that chunk.
        if (Enclosures.noStructures(pos.m_151390_(), pos.m_151393_())) {
            // Cancelling at the head skips all of the attempt's own work, including the
            // structure's placement checks, and this repeats for each entry tried in the chunk.
            cir.setReturnValue(false);
        }
    }
}
