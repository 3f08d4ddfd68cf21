// Stand-in for Minecraft's CollisionContext: who a shape is asked for (a parameter type only).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
