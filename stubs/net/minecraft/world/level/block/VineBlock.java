// Stand-in for Minecraft's VineBlock: a vine with one flag per face it clings to (up and the four sides).
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

public class VineBlock extends Block {
    private static final Map<Direction, BooleanProperty> BY_FACE = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) {
            if (d != Direction.DOWN) BY_FACE.put(d, BooleanProperty.m_61465_(d.m_7912_()));
        }
    }

    public VineBlock(Properties properties) {
        super(properties);
        BlockState state = m_49966_();
        for (BooleanProperty face : BY_FACE.values()) state = state.m_61124_(face, false);
        m_49959_(state);
    }

    /** Null for DOWN, as in the game. */
    @Nullable
    public static BooleanProperty m_57883_(Direction face) {
        return BY_FACE.get(face);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BY_FACE.values().toArray(new BooleanProperty[0]));
    }
}
