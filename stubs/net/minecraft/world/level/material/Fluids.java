// Stand-in for Minecraft's Fluids: the empty fluid, water and lava.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(true);
    public static final FlowingFluid f_76193_ = new FlowingFluid();
    public static final FlowingFluid LAVA = new FlowingFluid();
}
