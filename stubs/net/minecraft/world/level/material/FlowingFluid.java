// Stand-in for Minecraft's FlowingFluid: a fluid that would flow (water, lava); nothing flows here.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    protected FlowingFluid() {
        super(false);
    }
}
