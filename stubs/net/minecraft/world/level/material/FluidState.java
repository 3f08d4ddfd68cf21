// Stand-in for Minecraft's FluidState: a fluid type and whether it is a source (only sources exist here).
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public boolean m_76170_() {
        return source;
    }

    public boolean m_76178_() {
        return type == Fluids.EMPTY;
    }

    /** Official name: the fluid type. */
    public Fluid getType() {
        return type;
    }
}
