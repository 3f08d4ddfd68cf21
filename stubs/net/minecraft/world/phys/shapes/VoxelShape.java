// Stand-in for Minecraft's VoxelShape: a block shape (shapes are recorded, never traced).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
