// Stand-in for Minecraft's CarverConfiguration: declaration only (carvers are not rebuilt).
package net.minecraft.world.level.levelgen.carver;

public class CarverConfiguration {
}
