package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A small pocket enclosed in rock: the rock around the origin is replaced by a shell
 * block and the origin itself by a core block.
 */
public class MagmaPocketFeature extends Feature<NoneFeatureConfiguration> {
    public MagmaPocketFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Any of these four states can be turned into the shell. The origin must be the first one
     * specifically.
     */
    private static boolean rock(BlockState s) {
        return s.m_60713_(Blocks.f_50134_) || s.m_60713_(Blocks.f_50730_) || s.m_60713_(Blocks.f_50137_)
                || s.m_60713_(Blocks.f_50136_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos pos = ctx.m_159777_();
        // The origin itself must be the host rock.
        if (!level.m_8055_(pos).m_60713_(Blocks.f_50134_)) return false;
        // Enclosed: no neighbour may be air or hold any fluid.
        for (Direction d : Direction.values()) {
            BlockState s = level.m_8055_(pos.m_121945_(d));
            // A block that is air or holds any fluid, including a waterlogged block, cancels the
            // whole placement before anything is written. The pocket is therefore never exposed on
            // any face.
            if (s.m_60795_() || !s.m_60819_().m_76178_()) return false;
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Shell: rock within a squared radius of 5 around the origin, the origin excluded.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    // Squared offsets from 1 to 5 select 56 cells: 6 at r=1, 12 at r=2, 8 at r=3,
                    // 6 at r=4 and 24 at r=5, as in (2,1,0). Skipping r=0 keeps the origin for the
                    // core.
                    int r = dx * dx + dy * dy + dz * dz;
                    if (r == 0 || r > 5) continue;
                    m.m_122154_(pos, dx, dy, dz);
                    // Only cells that pass rock() are replaced, so any other block in range stays
                    // as it is. The shell may therefore have gaps. Flag 2 sends the change to
                    // clients without neighbour updates.
                    if (rock(level.m_8055_(m)))
                        level.m_7731_(m, Blocks.f_50450_.m_49966_(), 2);
                }
        // Core block at the origin.
        level.m_7731_(pos, Blocks.f_49991_.m_49966_(), 2);
        // The core at the origin is written after the shell. The shell loop skips the origin, so
        // reversing the order would give the same blocks.
        return true;
    }
}
