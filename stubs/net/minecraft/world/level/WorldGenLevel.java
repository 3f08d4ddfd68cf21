// Stand-in for Minecraft's WorldGenLevel: a level that features write to, with its server level and seed.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel m_6018_();

    long m_7328_();
}
