package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Narrow column trees: a straight 7-13 block log trunk wrapped in a collar of leaves,
 * with a single leaf on top.
 */
public class SpireTreeFeature extends Feature<NoneFeatureConfiguration> {
    public SpireTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos base = context.m_159777_();
        // Only on the expected ground block.
        if (!level.m_8055_(base.m_7495_()).m_60713_(Blocks.f_50440_)) return false;
        RandomSource random = context.m_225041_();

        boolean cypress = random.m_188499_();
        // Cypress is 7..10 tall, the other kind 9..13.
        int height = cypress ? 7 + random.m_188503_(4) : 9 + random.m_188503_(5);   // cypress shorter

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Checks the whole trunk column before placing anything, so a blocked tree leaves no
        // partial trunk.
        for (int dy = 0; dy < height; dy++) {   // bail if there's no room up
            p.m_122178_(base.m_123341_(), base.m_123342_() + dy, base.m_123343_());
            BlockState s = level.m_8055_(p);   // only air or replaceable blocks
            if (!s.m_60795_() && !s.m_247087_()) return false;
        }

        BlockState log = (cypress ? Blocks.f_50000_ : Blocks.f_50001_).m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState leaf = (cypress ? Blocks.f_50051_ : Blocks.f_50052_).m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true);
        int skirt = cypress ? 1 : 2;   // leaves start lower on cypress

        for (int dy = 0; dy < height; dy++) {
            p.m_122178_(base.m_123341_(), base.m_123342_() + dy, base.m_123343_());
            level.m_7731_(p, log, 2);
            // A collar of leaves girdles the trunk from the skirt height up.
            if (dy >= skirt)
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    p.m_122178_(base.m_123341_() + d.m_122429_(), base.m_123342_() + dy, base.m_123343_() + d.m_122431_());
                    // Leaves only fill air, so they never overwrite neighbouring blocks.
                    if (level.m_8055_(p).m_60795_()) level.m_7731_(p, leaf, 2);
                }
        }
        // Crown leaf above the top.
        p.m_122178_(base.m_123341_(), base.m_123342_() + height, base.m_123343_());
        if (level.m_8055_(p).m_60795_()) level.m_7731_(p, leaf, 2);
        // Returns true once the trunk is placed, even if every leaf was blocked.
        return true;
    }
}
