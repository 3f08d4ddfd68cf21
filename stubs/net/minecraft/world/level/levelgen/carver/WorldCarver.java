// Stand-in for Minecraft's WorldCarver: declaration only, the target of a mixin (carvers are not rebuilt).
package net.minecraft.world.level.levelgen.carver;

public abstract class WorldCarver<C extends CarverConfiguration> {
}
