// Stand-in for Minecraft's CarvingMask: declaration only (carvers are not rebuilt).
package net.minecraft.world.level.chunk;

public class CarvingMask {
}
