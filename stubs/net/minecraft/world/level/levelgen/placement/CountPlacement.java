// Stand-in for Minecraft's CountPlacement (minecraft:count): the position repeated a sampled number of times.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;

public class CountPlacement extends PlacementModifier {
    public static final Codec<CountPlacement> CODEC = RecordCodecBuilder.create(i -> i.group(
            IntProvider.m_146545_(0, 256).fieldOf("count").forGetter((CountPlacement p) -> p.count)
    ).apply(i, CountPlacement::new));

    private final IntProvider count;

    public CountPlacement(IntProvider count) {
        this.count = count;
    }

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        return IntStream.range(0, count.m_214085_(random)).mapToObj(i -> pos);
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.COUNT;
    }
}
