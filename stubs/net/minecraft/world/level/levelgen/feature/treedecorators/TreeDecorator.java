// Stand-in for Minecraft's TreeDecorator: decorates a finished tree through its context.
package net.minecraft.world.level.levelgen.feature.treedecorators;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;

public abstract class TreeDecorator {
    /** Dispatches on "type" through the tree decorator type registry. */
    public static final Codec<TreeDecorator> CODEC =
            BuiltInRegistries.TREE_DECORATOR_TYPE.byNameCodec().dispatch(TreeDecorator::m_6663_, TreeDecoratorType::codec);

    protected abstract TreeDecoratorType<?> m_6663_();

    public abstract void m_214187_(Context context);

    /**
     * This stub's context carries no random source and no root positions, unlike the game's, where
     * decorators can read both.
     */
    public static final class Context {
        private final LevelSimulatedReader level;
        private final BiConsumer<BlockPos, BlockState> decorationSetter;
        private final ObjectArrayList<BlockPos> logs;
        private final ObjectArrayList<BlockPos> leaves;

        /** Logs and leaves are listed bottom up. */
        public Context(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> decorationSetter, Set<BlockPos> logs,
                       Set<BlockPos> leaves) {
            this.level = level;
            this.decorationSetter = decorationSetter;
            this.logs = new ObjectArrayList<>(logs);
            this.logs.sort(Comparator.comparingInt(BlockPos::m_123342_));
            this.leaves = new ObjectArrayList<>(leaves);
            this.leaves.sort(Comparator.comparingInt(BlockPos::m_123342_));
        }

        public LevelSimulatedReader m_226058_() {
            return level;
        }

        public boolean m_226059_(BlockPos pos) {
            return level.m_7433_(pos, BlockState::m_60795_);
        }

        public void m_226061_(BlockPos pos, BlockState state) {
            decorationSetter.accept(pos, state);
        }

        public ObjectArrayList<BlockPos> m_226068_() {
            return logs;
        }

        public ObjectArrayList<BlockPos> m_226069_() {
            return leaves;
        }
    }
}
