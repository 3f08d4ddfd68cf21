// Stand-in for Minecraft's BlockBehaviour: block settings, the overridable behaviour, and the state queries built on them.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Official name: waterlogged states hold water, others nothing (liquid blocks override). */
    public FluidState getFluidState(BlockState state) {
        return state.m_61138_(BlockStateProperties.f_61362_) && state.m_61143_(BlockStateProperties.f_61362_)
                ? Fluids.f_76193_.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    /** Official name: whether placing a block here replaces this state. */
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable;
    }

    /** Stand-in rule: a block with collision fills its cell (isSolid); thin blocks override. */
    protected boolean fullCube() {
        return properties.hasCollision;
    }

    /** Stand-in rule: a full cube is sturdy on every face; leaves and thin blocks are not. */
    protected boolean sturdy() {
        return fullCube();
    }

    /** Map colour, strength, sound and piston reaction are taken and not kept: nothing here reads them. */
    public static class Properties {
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;

        public static Properties m_284310_() {
            return new Properties();
        }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties from = block.properties;
            Properties p = new Properties();
            p.lightEmission = from.lightEmission;
            p.hasCollision = from.hasCollision;
            p.canOcclude = from.canOcclude;
            p.isAir = from.isAir;
            p.replaceable = from.replaceable;
            return p;
        }

        public Properties m_284180_(MapColor color) {
            return this;
        }

        public Properties m_60910_() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        /** Official name; used for the vanilla blocks that let light and sight through. */
        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        /** Official name; used for air and cave air. */
        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties m_280170_() {
            replaceable = true;
            return this;
        }

        public Properties m_60966_() {
            return this;
        }

        public Properties m_60918_(SoundType sound) {
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> light) {
            lightEmission = light;
            return this;
        }

        public Properties m_278166_(PushReaction reaction) {
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block m_60734_() {
            return owner;
        }

        public boolean m_60713_(Block block) {
            return owner == block;
        }

        /** Answered from the tag data the host bound on the block registry. */
        public boolean m_204336_(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).m_203656_(tag);
        }

        public boolean m_60795_() {
            return owner.properties.isAir;
        }

        /** getLightEmission: the block's light level function asked for this state. */
        public int m_60791_() {
            return owner.properties.lightEmission.applyAsInt(asState());
        }

        public boolean m_247087_() {
            return owner.properties.replaceable;
        }

        public boolean m_60629_(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean m_280296_() {
            return owner.fullCube();
        }

        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            return owner.sturdy();
        }

        public boolean m_60815_() {
            return owner.properties.canOcclude;
        }

        public FluidState m_60819_() {
            return owner.getFluidState(asState());
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return owner.m_7898_(asState(), level, pos);
        }

        /** updateShape: this state's answer to a change of the neighbour on the given side. */
        public BlockState m_60728_(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos,
                BlockPos neighbourPos) {
            return owner.m_7417_(asState(), direction, neighbour, level, pos, neighbourPos);
        }
    }
}
