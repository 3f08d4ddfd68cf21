// Stand-in for Minecraft's TrunkPlacer: trunk height settings and log/dirt placement; subclasses shape the trunk.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

public abstract class TrunkPlacer {
    /** Dispatches on "type" through the trunk placer type registry. */
    public static final Codec<TrunkPlacer> CODEC =
            BuiltInRegistries.TRUNK_PLACER_TYPE.byNameCodec().dispatch(TrunkPlacer::m_7362_, TrunkPlacerType::codec);

    protected final int baseHeight;
    protected final int heightRandA;
    protected final int heightRandB;

    public TrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        this.baseHeight = baseHeight;
        this.heightRandA = heightRandA;
        this.heightRandB = heightRandB;
    }

    protected static <P extends TrunkPlacer> Products.P3<RecordCodecBuilder.Mu<P>, Integer, Integer, Integer> m_70305_(
            RecordCodecBuilder.Instance<P> instance) {
        return instance.group(Codec.intRange(0, 32).fieldOf("base_height").forGetter(p -> p.baseHeight),
                Codec.intRange(0, 24).fieldOf("height_rand_a").forGetter(p -> p.heightRandA),
                Codec.intRange(0, 24).fieldOf("height_rand_b").forGetter(p -> p.heightRandB));
    }

    protected abstract TrunkPlacerType<?> m_7362_();

    public abstract List<FoliagePlacer.FoliageAttachment> m_213934_(LevelSimulatedReader level,
                                                                    BiConsumer<BlockPos, BlockState> setter,
                                                                    RandomSource random, int freeTreeHeight, BlockPos pos,
                                                                    TreeConfiguration config);

    /** Host side (official name). */
    public int getTreeHeight(RandomSource random) {
        return baseHeight + random.m_188503_(heightRandA + 1) + random.m_188503_(heightRandB + 1);
    }

    /** Puts the dirt state below a trunk unless the ground there is already dirt (other than grass or mycelium). */
    protected static void m_226169_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter, RandomSource random,
                                    BlockPos pos, TreeConfiguration config) {
        boolean dirt = level.m_7433_(pos, state -> state.m_204336_(BlockTags.f_144274_)
                && !state.m_60713_(Blocks.f_50440_) && !state.m_60713_(Blocks.f_50195_));
        if (config.forceDirt || !dirt) setter.accept(pos, config.dirtState);
    }

    /** Places the trunk state (passed through the function) where a tree may grow. */
    protected boolean m_226175_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter, RandomSource random,
                                BlockPos pos, TreeConfiguration config, Function<BlockState, BlockState> change) {
        // This stub calls TreeFeature.validTreePos directly, while the game goes through
        // TrunkPlacer's own overridable validTreePos, which a subclass can widen; isFree below
        // does the same.
        if (!TreeFeature.validTreePos(level, pos)) return false;
        setter.accept(pos, change.apply(config.trunkState));
        return true;
    }

    /** Places a log where the spot is free (a valid tree position or already a log). */
    protected void m_226187_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter, RandomSource random,
                             BlockPos.MutableBlockPos pos, TreeConfiguration config) {
        if (isFree(level, pos)) m_226175_(level, setter, random, pos, config, Function.identity());
    }

    /** Host side (official name). */
    public boolean isFree(LevelSimulatedReader level, BlockPos pos) {
        return TreeFeature.validTreePos(level, pos) || level.m_7433_(pos, state -> state.m_204336_(BlockTags.f_13106_));
    }
}
