// Stand-in for Minecraft's CaveSurface: the ceiling or floor side of a cave surface.
package net.minecraft.world.level.levelgen.placement;

public enum CaveSurface {
    CEILING, FLOOR
}
