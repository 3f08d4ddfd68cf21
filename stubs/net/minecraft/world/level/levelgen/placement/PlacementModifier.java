// Stand-in for Minecraft's PlacementModifier: turns one position into any number of positions.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    /** Dispatches on "type" through the placement modifier type registry. */
    public static final Codec<PlacementModifier> CODEC = BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.byNameCodec()
            .dispatch(PlacementModifier::m_183327_, PlacementModifierType::m_183982_);

    public abstract Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> m_183327_();
}
