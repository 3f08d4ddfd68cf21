// Stand-in for Minecraft's DoublePlantBlock: a two-block plant whose upper half stands on its lower half.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike the game, the lower half stays when the upper half goes, and placement does not check for
 * room above.
 */
public class DoublePlantBlock extends BushBlock {
    public static final EnumProperty<DoubleBlockHalf> f_52858_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    public DoublePlantBlock(Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52858_, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52858_);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        if (state.m_61143_(f_52858_) != DoubleBlockHalf.UPPER) return super.m_7898_(state, level, pos);
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_60713_(this) && below.m_61143_(f_52858_) == DoubleBlockHalf.LOWER;
    }

    /** Writes the lower half at pos and the upper half above it; waterlogged where water stands. */
    public static void m_153173_(LevelAccessor level, BlockState state, BlockPos pos, int flags) {
        BlockPos above = pos.m_7494_();
        level.m_7731_(pos, waterlogged(level, pos, state.m_61124_(f_52858_, DoubleBlockHalf.LOWER)), flags);
        level.m_7731_(above, waterlogged(level, above, state.m_61124_(f_52858_, DoubleBlockHalf.UPPER)), flags);
    }

    private static BlockState waterlogged(LevelReader level, BlockPos pos, BlockState state) {
        return state.m_61138_(BlockStateProperties.f_61362_) ? state.m_61124_(BlockStateProperties.f_61362_,
                level.m_6425_(pos).getType() == Fluids.f_76193_) : state;
    }
}
