// Stand-in for Minecraft's HeightmapPlacement (minecraft:heightmap): the position moved to the heightmap's first free y.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    private static final Codec<Heightmap.Types> TYPE = json -> {
        try {
            return Heightmap.Types.valueOf(Codec.STRING.decode(json));
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("unknown heightmap " + json);
        }
    };
    public static final Codec<HeightmapPlacement> CODEC = RecordCodecBuilder.create(i -> i.group(
            TYPE.fieldOf("heightmap").forGetter((HeightmapPlacement p) -> p.heightmap)
    ).apply(i, HeightmapPlacement::new));

    private final Heightmap.Types heightmap;

    public HeightmapPlacement(Heightmap.Types heightmap) {
        this.heightmap = heightmap;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = pos.m_123341_(), z = pos.m_123343_();
        int y = context.m_191831_().m_6924_(heightmap, x, z);
        return y > context.m_191831_().m_141937_() ? Stream.of(new BlockPos(x, y, z)) : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.HEIGHTMAP;
    }
}
