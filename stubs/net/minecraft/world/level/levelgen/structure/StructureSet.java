// Stand-in for Minecraft's StructureSet: only its placement is read (structures are not rebuilt).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(StructurePlacement f_210004_) {
    /** The game's structure set JSON; only "placement" is read. */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::f_210004_)
    ).apply(i, StructureSet::new));

    /** Declaration only: one structure of a set (a mixin parameter type). */
    public record StructureSelectionEntry() {
    }
}
