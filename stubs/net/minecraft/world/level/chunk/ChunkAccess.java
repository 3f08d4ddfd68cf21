// Stand-in for Minecraft's ChunkAccess: one 16x16 column of sections over the build height, its heightmaps (the *_WG ones fixed once features start) and noise biomes.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkAccess implements BlockGetter, BiomeManager.NoiseBiomeSource {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    /** Set when features start here (the game's feature status): the *_WG heightmaps keep the terrain's heights. */
    public boolean features;

    /** An all-air chunk whose noise biomes are all {@code biome}; minY and height are multiples of 16. */
    public ChunkAccess(ChunkPos pos, int minY, int height, Holder<Biome> biome) {
        this.pos = pos;
        this.minY = minY;
        this.height = height;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(Blocks.f_50016_.m_49966_(), biome);
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    @Override
    public int m_141928_() {
        return height;
    }

    public int m_151559_() {
        return sections.length;
    }

    public int m_151564_(int y) {
        return (y >> 4) - (minY >> 4);
    }

    public int m_151568_(int index) {
        return index + (minY >> 4);
    }

    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    /** Air outside the build height. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < minY || y >= minY + height) return Blocks.f_50016_.m_49966_();
        return sections[m_151564_(y)].getBlockState(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    /** Sets a block (ignored outside the build height) and updates the heightmaps it keeps; returns the replaced state. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int x = pos.m_123341_() & 15, y = pos.m_123342_(), z = pos.m_123343_() & 15;
        if (y < minY || y >= minY + height) return null;
        BlockState old = sections[m_151564_(y)].setBlockState(x, y & 15, z, state);
        for (Map.Entry<Heightmap.Types, Heightmap> e : heightmaps.entrySet())
            if (!features || !e.getKey().name().endsWith("_WG")) e.getValue().update(x, y, z, state);
        return old;
    }

    /** Y of the highest block of the type at local or world (x, z); min y - 1 when there is none. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** The noise biome at absolute quart coordinates, y clamped to the chunk. */
    @Override
    public Holder<Biome> m_203495_(int x, int y, int z) {
        int bottom = QuartPos.m_175400_(minY);
        int top = bottom + QuartPos.m_175400_(height) - 1;
        int qy = Mth.m_14045_(y, bottom, top);
        return sections[m_151564_(QuartPos.m_175402_(qy))].getNoiseBiome(x & 3, qy & 3, z & 3);
    }

    /** Fills every section's biomes from the resolver, asked at absolute quart coordinates. */
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx = QuartPos.m_175404_(pos.f_45578_), qz = QuartPos.m_175404_(pos.f_45579_);
        for (int i = 0; i < sections.length; i++)
            sections[i].m_280631_(resolver, sampler, qx, QuartPos.m_175404_(m_151568_(i)), qz);
    }
}
