// Stand-in for Minecraft's StructureManager: a parameter type only (no structures are generated).
package net.minecraft.world.level;

public class StructureManager {
}
