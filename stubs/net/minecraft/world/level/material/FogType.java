// Stand-in for Minecraft's FogType: what the camera is inside.
package net.minecraft.world.level.material;

public enum FogType {
    NONE
}
