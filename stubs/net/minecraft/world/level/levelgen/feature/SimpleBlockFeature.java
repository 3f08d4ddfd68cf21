// Stand-in for Minecraft's SimpleBlockFeature: one block at the origin where it can survive (here from a BlockStateConfiguration, unregistered).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;

public class SimpleBlockFeature extends Feature<BlockStateConfiguration> {
    public SimpleBlockFeature(Codec<BlockStateConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<BlockStateConfiguration> context) {
        BlockState state = context.m_159778_().f_67547_;
        if (!state.m_60710_(context.m_159774_(), context.m_159777_())) return false;
        m_5974_(context.m_159774_(), context.m_159777_(), state);
        return true;
    }
}
