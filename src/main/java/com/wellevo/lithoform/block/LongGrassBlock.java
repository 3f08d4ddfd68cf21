/*
 * Models a plant three cells tall as one block type whose PART state marks each cell as lower,
 * middle or upper. Placement yields the default lower state only when the two cells above can be
 * replaced, and the placed callback then writes the middle and upper cells. Survival and shape
 * updates check the vertical chain: each part above the bottom needs its expected part directly
 * beneath it, and a lower or middle part turns to air when its expected partner above is gone.
 */
package com.wellevo.lithoform.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Three-block-tall grass made of a lower, middle and upper part.
 */
public class LongGrassBlock extends BushBlock {
    public enum Part implements StringRepresentable {
        LOWER, MIDDLE, UPPER;

        @Override
        public String m_7912_() {
            // Locale.ROOT keeps the lowercase form the same whatever the system language, so
            // MIDDLE always serializes as middle.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    /**
     * The box is in sixteenths of a block: 2 to 14 on both horizontal axes and the full height, a
     * 12 by 16 by 12 column centred in the cell.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 16, 14);

    public LongGrassBlock(BlockBehaviour.Properties props) {
        super(props);
        // Lower is the default, so the plain default state returned at placement is always the
        // bottom cell.
        m_49959_(f_49792_.m_61090_().m_61124_(PART, Part.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(PART);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Part part = state.m_61143_(PART);
        // Only the bottom cell uses the ordinary bush ground rule; the parts above depend solely
        // on the chain beneath them.
        if (part == Part.LOWER) return super.m_7898_(state, level, pos);
        BlockState below = level.m_8055_(pos.m_7495_());
        // Middle requires lower directly below and upper requires middle directly below; another
        // block, or the wrong part, fails the check.
        return below.m_60713_(this) && below.m_61143_(PART) == (part == Part.MIDDLE ? Part.LOWER : Part.MIDDLE);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        Part part = state.m_61143_(PART);
        // Only an update from above matters here: lower expects middle over it and middle expects
        // upper. Upper is never removed by this check; it falls to the inherited update, which
        // applies the survival rule, so breaking the middle clears lower here and upper there.
        if (dir == Direction.UP && part != Part.UPPER
                && (!neighbor.m_60713_(this) || neighbor.m_61143_(PART) != (part == Part.LOWER ? Part.MIDDLE : Part.UPPER))) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, dir, neighbor, level, pos, neighborPos);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        Level level = ctx.m_43725_();
        // The upper cell sits at y+2 and must stay under the build limit; with a limit of 256, y
        // 253 is allowed (top at 255) and y 254 is refused.
        if (pos.m_123342_() >= level.m_151558_() - 2) return null;
        // Returning null cancels the placement; both cells above must be replaceable in this
        // placement context.
        if (!level.m_8055_(pos.m_7494_()).m_60629_(ctx)) return null;
        if (!level.m_8055_(pos.m_6630_(2)).m_60629_(ctx)) return null;
        return m_49966_();
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Flag 3 notifies neighbours and sends the change to clients, so the lower cell's shape
        // update sees the new middle above it and keeps it.
        level.m_7731_(pos.m_7494_(), state.m_61124_(PART, Part.MIDDLE), 3);
        level.m_7731_(pos.m_6630_(2), state.m_61124_(PART, Part.UPPER), 3);
    }
}
