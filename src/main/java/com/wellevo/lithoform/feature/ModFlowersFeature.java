/*
 * Scatters one weighted-random flower kind per placement around the origin. Config lazily turns
 * its id/weight list into index-aligned block and cumulative-weight arrays, and the place method
 * rolls against the running total to pick one block. For each try it picks a nearby column, lets
 * ground find the cell above real ground, and hands that cell to place, which writes a two-block,
 * stacked "stem" or single block. Both ground and place use the same mutable position, so ground
 * must run first on each try.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Weighted random flower scatter: picks one flower per placement and tries to
 * put it on open ground around the origin.
 */
public class ModFlowersFeature extends Feature<ModFlowersFeature.Config> {

    public record Entry(String id, int weight) {
        /**
         * Ids stay plain strings here and are only checked against the block registry in
         * resolved().
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                ExtraCodecs.f_144629_.optionalFieldOf("weight", Integer.valueOf(1)).forGetter(Entry::weight)
        ).apply(i, Entry::new));
    }

    public static final class Config implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                Entry.CODEC.listOf().fieldOf("flowers").forGetter(c -> c.flowers),
                ExtraCodecs.f_144629_.optionalFieldOf("tries", Integer.valueOf(24)).forGetter(c -> c.tries),
                ExtraCodecs.f_144629_.optionalFieldOf("spread", Integer.valueOf(4)).forGetter(c -> c.spread)
        ).apply(i, Config::new));

        final List<Entry> flowers;
        final int tries;
        final int spread;
        /**
         * Built on first use and published through this volatile field; threads racing on the
         * first call may each build an array, and the last write is kept.
         */
        private volatile Object[] resolved;

        Config(List<Entry> flowers, int tries, int spread) {
            this.flowers = flowers;
            this.tries = tries;
            this.spread = spread;
        }

        // [0] Block[] choices, [1] int[] cumulative weights, index-aligned
        Object[] resolved() {
            Object[] result = resolved;
            if (result == null) {
                List<Block> blocks = new ArrayList<>();
                List<Integer> cum = new ArrayList<>();
                int total = 0;
                // Ids that fail to parse or are not registered are dropped along with their
                // weight, so weights 3, 2, 1 with a bad middle id give blocks [a, c] and cum [3,
                // 4].
                for (Entry e : flowers) {
                    ResourceLocation rl = ResourceLocation.m_135820_(e.id());
                    if (rl != null && ForgeRegistries.BLOCKS.containsKey(rl)) {
                        blocks.add(ForgeRegistries.BLOCKS.getValue(rl));
                        cum.add(total += e.weight());
                    }
                }
                resolved = result = new Object[] { blocks.toArray(new Block[0]),
                        cum.stream().mapToInt(Integer::intValue).toArray() };
            }
            return result;
        }
    }

    public ModFlowersFeature(Codec<Config> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        Config config = context.m_159778_();
        Object[] resolvedData = config.resolved();
        Block[] blocks = (Block[]) resolvedData[0];
        int[] cum = (int[]) resolvedData[1];
        // An empty list, or one where no id resolved, places nothing.
        if (blocks.length == 0) return false;

        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        int roll = random.m_188503_(cum[cum.length - 1]);
        // Scans for the first cumulative weight above the roll: with cum [3, 4], a roll of 2 stops
        // at index 0, while a roll of 3 passes cum[0] because 3 <= 3 and stops at index 1.
        int k = 0;
        while (cum[k] <= roll) k++;
        Block block = blocks[k];
        IntegerProperty stem = stemProperty(block.m_49966_());

        BlockPos origin = context.m_159777_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int placed = 0;
        for (int t = 0; t < config.tries; t++) {
            // Subtracting two draws with the same bound centres the offsets on the origin column
            // instead of skewing them to one side.
            int x = origin.m_123341_() + random.m_188503_(config.spread + 1) - random.m_188503_(config.spread + 1);
            int z = origin.m_123343_() + random.m_188503_(config.spread + 1) - random.m_188503_(config.spread + 1);
            if (ground(level, p, x, z) && place(level, p, block, stem, random)) placed++;
        }
        return placed > 0;
    }

    // walk down from the surface past skippable blocks; leaves p on the empty or replaceable cell above the first real ground
    private static boolean ground(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        // The downward scan stops 48 cells below the heightmap value, or at the bound from
        // m_141937_ if that is higher.
        int floor = Math.max(level.m_141937_(), y - 48);
        p.m_122178_(x, y, z);
        while (p.m_123342_() > floor) {
            p.m_122184_(0, -1, 0);
            BlockState state = level.m_8055_(p);
            if (!state.m_60819_().m_76178_()) return false;
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || state.m_247087_()) continue;
            if (state.m_204336_(BlockTags.f_13106_)) return false;
            // The first state not skipped or rejected above counts as ground; p steps back up one
            // cell, which must pass m_46859_ or m_247087_.
            p.m_122184_(0, 1, 0);
            return level.m_46859_(p) || level.m_8055_(p).m_247087_();
        }
        return false;
    }

    private static boolean place(WorldGenLevel level, BlockPos pos, Block block, IntegerProperty stem, RandomSource random) {
        BlockState state = block.m_49966_();
        if (block instanceof DoublePlantBlock) {
            // The state must pass m_60710_ at pos and the cell above must pass m_46859_ before the
            // two-block helper writes it.
            if (!state.m_60710_(level, pos) || !level.m_46859_(pos.m_7494_())) return false;
            DoublePlantBlock.m_153173_(level, state, pos, 2);
            return true;
        }
        if (stem != null) return placeStack(level, pos, state, stem, random);
        if (!state.m_60710_(level, pos)) return false;
        level.m_7731_(pos, state, 2);
        return true;
    }

    private static boolean placeStack(WorldGenLevel level, BlockPos pos, BlockState state, IntegerProperty stem, RandomSource random) {
        BlockState bottom = state.m_61124_(stem, 1);
        if (!level.m_46859_(pos.m_7494_()) || !bottom.m_60710_(level, pos)) return false;
        // Height is 2 plus a draw bounded by 2; the bottom cell gets stem 1, middle cells 2 and
        // the top 3, so a height of 3 writes 1, 2, 3 upward.
        int height = 2 + random.m_188503_(2);
        level.m_7731_(pos, bottom, 2);
        for (int i = 1; i < height; i++) {
            BlockPos q = pos.m_6630_(i);
            // A cell is capped early with stem 3 when the one above fails m_46859_, so each cell
            // written above pos was checked by the previous step or the check at the start.
            boolean top = i == height - 1 || !level.m_46859_(q.m_7494_());
            level.m_7731_(q, state.m_61124_(stem, top ? 3 : 2), 2);
            if (top) break;
        }
        return true;
    }

    private static IntegerProperty stemProperty(BlockState state) {
        for (Property<?> prop : state.m_61147_()) {
            // Only an integer property named "stem" whose values include 3, the top value
            // placeStack writes, qualifies; other blocks yield null and take the single-block
            // path.
            if (prop instanceof IntegerProperty ip && prop.m_61708_().equals("stem") && ip.m_6908_().contains(3)) return ip;
        }
        return null;
    }
}
