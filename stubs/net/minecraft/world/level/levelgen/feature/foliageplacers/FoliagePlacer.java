// Stand-in for Minecraft's FoliagePlacer: radius and offset providers, leaf rows and single leaves; subclasses shape the crown.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class FoliagePlacer {
    /** Dispatches on "type" through the foliage placer type registry. */
    public static final Codec<FoliagePlacer> CODEC =
            BuiltInRegistries.FOLIAGE_PLACER_TYPE.byNameCodec().dispatch(FoliagePlacer::m_5897_, FoliagePlacerType::codec);

    protected final IntProvider radius;
    protected final IntProvider offset;

    public FoliagePlacer(IntProvider radius, IntProvider offset) {
        this.radius = radius;
        this.offset = offset;
    }

    protected static <P extends FoliagePlacer> Products.P2<RecordCodecBuilder.Mu<P>, IntProvider, IntProvider> m_68573_(
            RecordCodecBuilder.Instance<P> instance) {
        return instance.group(IntProvider.m_146545_(0, 16).fieldOf("radius").forGetter(p -> p.radius),
                IntProvider.m_146545_(0, 16).fieldOf("offset").forGetter(p -> p.offset));
    }

    protected abstract FoliagePlacerType<?> m_5897_();

    /** Host side (official name): the crown at one attachment, with a sampled offset. */
    public void createFoliage(LevelSimulatedReader level, FoliageSetter setter, RandomSource random, TreeConfiguration config,
                              int maxFreeTreeHeight, FoliageAttachment attachment, int foliageHeight, int foliageRadius) {
        m_213633_(level, setter, random, config, maxFreeTreeHeight, attachment, foliageHeight, foliageRadius,
                offset.m_214085_(random));
    }

    protected abstract void m_213633_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                      TreeConfiguration config, int maxFreeTreeHeight, FoliageAttachment attachment,
                                      int foliageHeight, int foliageRadius, int offset);

    public abstract int m_214116_(RandomSource random, int height, TreeConfiguration config);

    /** Host side (official name). */
    public int foliageRadius(RandomSource random, int trunkHeight) {
        return radius.m_214085_(random);
    }

    protected abstract boolean m_214203_(RandomSource random, int dx, int y, int dz, int radius, boolean giantTrunk);

    /** Folds a signed offset (two-wide for a giant trunk) into the distances shouldSkipLocation reads. */
    protected boolean shouldSkipLocationSigned(RandomSource random, int dx, int y, int dz, int radius, boolean giantTrunk) {
        int x = giantTrunk ? Math.min(Math.abs(dx), Math.abs(dx - 1)) : Math.abs(dx);
        int z = giantTrunk ? Math.min(Math.abs(dz), Math.abs(dz - 1)) : Math.abs(dz);
        return m_214203_(random, x, y, z, radius, giantTrunk);
    }

    /** One square row of leaves of the radius at height y above pos, skipping what shouldSkipLocation drops. */
    protected void m_225628_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random, TreeConfiguration config,
                             BlockPos pos, int radius, int y, boolean giantTrunk) {
        int extra = giantTrunk ? 1 : 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius + extra; dx++)
            for (int dz = -radius; dz <= radius + extra; dz++)
                if (!shouldSkipLocationSigned(random, dx, y, dz, radius, giantTrunk))
                    m_272253_(level, setter, random, config, p.m_122154_(pos, dx, y, dz));
    }

    /** Places the foliage state where a tree may grow; false elsewhere. */
    protected static boolean m_272253_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                       TreeConfiguration config, BlockPos pos) {
        if (!TreeFeature.validTreePos(level, pos)) return false;
        // The configured state is placed as it is, while the game also sets the leaves'
        // waterlogged property to match a water source at that spot.
        setter.set(pos, config.foliageState);
        return true;
    }

    /**
     * Only set is declared here, while the game's FoliageSetter also has isSet, which reports
     * whether a position already got foliage.
     */
    public interface FoliageSetter {
        void set(BlockPos pos, BlockState state);
    }

    public static final class FoliageAttachment {
        private final BlockPos pos;
        private final int radiusOffset;
        private final boolean doubleTrunk;

        public FoliageAttachment(BlockPos pos, int radiusOffset, boolean doubleTrunk) {
            this.pos = pos;
            this.radiusOffset = radiusOffset;
            this.doubleTrunk = doubleTrunk;
        }

        public BlockPos m_161451_() {
            return pos;
        }

        public int m_68589_() {
            return radiusOffset;
        }

        public boolean m_68590_() {
            return doubleTrunk;
        }
    }
}
