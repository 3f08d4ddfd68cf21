// Stand-in for Minecraft's Fluid: a fluid type with its source state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState source;

    protected Fluid(boolean empty) {
        this.source = new FluidState(this, !empty);
    }

    /** Official name: the source state (the empty state for the empty fluid). */
    public FluidState defaultFluidState() {
        return source;
    }
}
