/*
 * Models a hanging plant column whose TIP flag marks its lowest segment. Placement and neighbour
 * updates keep the flag in step with the block below, while m_7898_ decides from the block above
 * whether a segment may stay. The flag also picks between two outline shapes.
 */
package com.wellevo.lithoform.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A hanging plant that hangs from its own kind, leaves, or a sturdy face
 * above. The lowest segment is the tip, with a shorter shape; segments above
 * it are full height.
 */
public class HangingBloomBlock extends Block {
    /**
     * True when the block below is not this same block.
     */
    public static final BooleanProperty TIP = BooleanProperty.m_61465_("tip");
    /**
     * BODY spans 2 to 14 across and 0 to 16 high; TIP_SHAPE, 3 to 13 across and 4 to 16 high, is
     * narrower and 4 units shorter, hanging from the top.
     */
    private static final VoxelShape BODY = Block.m_49796_(2, 0, 2, 14, 16, 14);
    private static final VoxelShape TIP_SHAPE = Block.m_49796_(3, 4, 3, 13, 16, 13);

    public HangingBloomBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lone new segment starts as a tip.
        m_49959_(f_49792_.m_61090_().m_61124_(TIP, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // GlowVineBlock calls this through super before adding BERRIES, so TIP must stay
        // registered here.
        builder.m_61104_(TIP);
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return state.m_61143_(TIP) ? TIP_SHAPE : BODY;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Support is checked only above: this same block, a block in BlockTags.f_13035_, or a
        // block whose m_60783_ check passes for the downward face at up.
        BlockPos up = pos.m_7494_();
        BlockState above = level.m_8055_(up);
        return above.m_60713_(this) || above.m_204336_(BlockTags.f_13035_)
                || above.m_60783_(level, up, Direction.DOWN);
    }

    @Override
    @SuppressWarnings("deprecation")
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // A change above that leaves the segment unsupported turns it into Blocks.f_50016_'s
        // default state.
        if (direction == Direction.UP && !m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        // A change below recomputes TIP; in a two-segment column the upper segment sees this block
        // below and gets false, the lower sees something else and gets true.
        if (direction == Direction.DOWN) {
            return state.m_61124_(TIP, !neighbour.m_60713_(this));
        }
        return state;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Same TIP rule, read from the position under the target; the state is then returned only
        // if m_7898_ accepts the spot, else null.
        BlockState state = m_49966_().m_61124_(TIP,
                !context.m_43725_().m_8055_(context.m_8083_().m_7495_()).m_60713_(this));
        return m_7898_(state, context.m_43725_(), context.m_8083_()) ? state : null;
    }
}
