// Stand-in for Minecraft's CarvingContext: declaration only (carvers are not rebuilt).
package net.minecraft.world.level.levelgen.carver;

public class CarvingContext {
}
