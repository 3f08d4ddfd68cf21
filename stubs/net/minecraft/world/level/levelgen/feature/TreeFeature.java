// Stand-in for Minecraft's TreeFeature: trunk placer, then foliage at each attachment, then decorators (no roots, vines or leaf distances).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

public class TreeFeature extends Feature<TreeConfiguration> {
    public TreeFeature(Codec<TreeConfiguration> codec) {
        super(codec);
    }

    /** Air or a block trees may replace. */
    public static boolean validTreePos(LevelSimulatedReader level, BlockPos pos) {
        return level.m_7433_(pos, state -> state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || state.m_247087_());
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<TreeConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos origin = context.m_159777_();
        TreeConfiguration config = context.m_159778_();
        Set<BlockPos> logs = new HashSet<>(), leaves = new HashSet<>();
        BiConsumer<BlockPos, BlockState> trunkSetter = (pos, state) -> {
            logs.add(pos.m_7949_());
            level.m_7731_(pos, state, 19);
        };
        FoliagePlacer.FoliageSetter foliageSetter = (pos, state) -> {
            leaves.add(pos.m_7949_());
            level.m_7731_(pos, state, 19);
        };
        int height = config.trunkPlacer.getTreeHeight(random);
        int foliageHeight = config.foliagePlacer.m_214116_(random, height, config);
        int radius = config.foliagePlacer.foliageRadius(random, height - foliageHeight);
        if (origin.m_123342_() < level.m_141937_() + 1 || origin.m_123342_() + height + 1 > level.m_151558_()) return false;
        // Only the full sampled height passes here, while the game also accepts a shorter tree
        // when minimum_size sets a minimum clipped height.
        if (freeHeight(level, height, origin, config) < height) return false;
        List<FoliagePlacer.FoliageAttachment> attachments =
                config.trunkPlacer.m_213934_(level, trunkSetter, random, height, origin, config);
        for (FoliagePlacer.FoliageAttachment attachment : attachments)
            config.foliagePlacer.createFoliage(level, foliageSetter, random, config, height, attachment, foliageHeight, radius);
        if (logs.isEmpty() && leaves.isEmpty()) return false;
        if (!config.decorators.isEmpty()) {
            TreeDecorator.Context decorating = new TreeDecorator.Context(level,
                    (pos, state) -> level.m_7731_(pos, state, 19), logs, leaves);
            for (TreeDecorator decorator : config.decorators) decorator.m_214187_(decorating);
        }
        return true;
    }

    /** Rows free for the trunk above the origin, up to height + 1 (the game's check without its size limits). */
    private static int freeHeight(LevelSimulatedReader level, int height, BlockPos origin, TreeConfiguration config) {
        for (int y = 0; y <= height + 1; y++) {
            if (!config.trunkPlacer.isFree(level, origin.m_6630_(y))) return y - 2;
        }
        return height;
    }
}
