// Stand-in for Minecraft's RandomSpreadStructurePlacement: one start per spacing x spacing chunk region, linear spread.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * Only linear spread exists here: the game's spread_type, frequency, exclusion_zone and
 * locate_offset are not read, so a triangular set still picks positions linearly.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final Codec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter((RandomSpreadStructurePlacement p) -> p.spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(p -> p.separation),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(p -> p.salt)
    ).apply(i, RandomSpreadStructurePlacement::new));

    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        if (spacing <= separation) throw new IllegalArgumentException("Spacing has to be larger than separation");
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int m_205003_() {
        return spacing;
    }

    /** The start chunk of the region holding chunk (x, z), seeded like the game's large-feature seed. */
    public ChunkPos m_227008_(long seed, int x, int z) {
        int regionX = Math.floorDiv(x, spacing), regionZ = Math.floorDiv(z, spacing);
        LegacyRandomSource random = new LegacyRandomSource(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
        int room = spacing - separation;
        return new ChunkPos(regionX * spacing + random.m_188503_(room), regionZ * spacing + random.m_188503_(room));
    }
}
