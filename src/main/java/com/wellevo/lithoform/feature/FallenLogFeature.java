/*
 * Lays a horizontal log of four to seven blocks from the origin, toward east or south. A first
 * pass checks every cell and its grounding before anything is placed. The configured state is
 * turned to the run's axis when it has that property. Each log cell's top then gets moss, a
 * mushroom or Blocks.f_50016_, and an unrotated stump may stand two blocks behind the origin.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;

/**
 * A fallen log lying east or south on dirt, often topped with moss carpet,
 * sometimes with a stump two blocks behind its base.
 */
public final class FallenLogFeature extends Feature<BlockStateConfiguration> {
    public FallenLogFeature(Codec<BlockStateConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<BlockStateConfiguration> context) {
        var level = context.m_159774_();
        var random = context.m_225041_();
        var origin = context.m_159777_();
        Direction dir = random.m_188499_() ? Direction.EAST : Direction.SOUTH;
        int length = 4 + random.m_188503_(4);
        var p = new BlockPos.MutableBlockPos();

        int unsupported = 0;
        for (int i = 0; i < length; i++) {
            p.m_122154_(origin, dir.m_122429_() * i, 0, dir.m_122431_() * i);
            // Any cell failing both checks aborts the feature before any block is placed.
            if (!level.m_46859_(p) && !level.m_8055_(p).m_247087_()) return false;
            boolean anchored = level.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_144274_);
            // both ends need ground; one inner block may span a one-block
            // dip with ground two below
            if (!anchored) {
                // Ends must rest on the tag. For length 5, an unanchored cell at i = 2 passes if
                // the tag is two below, but a second such cell aborts.
                if (i == 0 || i == length - 1
                        || !level.m_8055_(p.m_6625_(2)).m_204336_(BlockTags.f_144274_)) return false;
                if (++unsupported > 1) return false;
            }
        }

        var log = context.m_159778_().f_67547_;
        // States without the axis property are used unchanged.
        if (log.m_61138_(RotatedPillarBlock.f_55923_))
            log = log.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_());
        // Whether the log is mossy is decided once for the whole log. Each cell then gets carpet
        // with a further 55% chance.
        boolean mossy = random.m_188501_() < 0.6f;
        for (int i = 0; i < length; i++) {
            p.m_122154_(origin, dir.m_122429_() * i, 0, dir.m_122431_() * i);
            m_5974_(level, p, log);
            var up = p.m_7494_();
            if (level.m_46859_(up) || level.m_8055_(up).m_247087_()) {
                // When neither roll hits, Blocks.f_50016_ overwrites whatever passed the check
                // above.
                if (mossy && random.m_188501_() < 0.55f)
                    m_5974_(level, up, Blocks.f_152543_.m_49966_());
                else if (random.m_188501_() < 0.04f) // the odd mushroom
                    m_5974_(level, up, (random.m_188499_() ? Blocks.f_50072_ : Blocks.f_50073_).m_49966_());
                else m_5974_(level, up, Blocks.f_50016_.m_49966_());
            }
        }
        // a stump two blocks behind the log's base
        if (random.m_188501_() < 0.35f) {
            // The stump uses the configured state before rotation and needs ground on the tag
            // beneath it.
            p.m_122154_(origin, -dir.m_122429_() * 2, 0, -dir.m_122431_() * 2);
            if ((level.m_46859_(p) || level.m_8055_(p).m_247087_())
                    && level.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_144274_)) {
                m_5974_(level, p, context.m_159778_().f_67547_);
            }
        }
        return true;
    }
}
