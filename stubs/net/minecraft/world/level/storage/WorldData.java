// Stand-in for Minecraft's WorldData: gives the world generation options (seed).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions m_246337_();
}
