// Stand-in for Minecraft's PlacementContext: the level, generator and (for biome checks) the placed feature being placed.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class PlacementContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    public WorldGenLevel m_191831_() {
        return level;
    }

    public ChunkGenerator m_191833_() {
        return generator;
    }

    /** Host side (official name). */
    public Optional<PlacedFeature> topFeature() {
        return topFeature;
    }
}
