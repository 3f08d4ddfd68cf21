// Stand-in for Minecraft's InSquarePlacement (minecraft:in_square): a random column of the 16x16 square from the position.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class InSquarePlacement extends PlacementModifier {
    private static final InSquarePlacement INSTANCE = new InSquarePlacement();
    public static final Codec<InSquarePlacement> CODEC = Codec.unit(() -> INSTANCE);

    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = random.m_188503_(16) + pos.m_123341_();
        int z = random.m_188503_(16) + pos.m_123343_();
        return Stream.of(new BlockPos(x, pos.m_123342_(), z));
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.IN_SQUARE;
    }
}
