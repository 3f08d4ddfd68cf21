// Stand-in for Minecraft's ServerLevelData: a server level's saved data (a parameter type only).
package net.minecraft.world.level.storage;

public interface ServerLevelData {
}
