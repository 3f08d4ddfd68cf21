// Stand-in for Minecraft's RandomSource: the random draws the mod makes (LegacyRandomSource implements it).
package net.minecraft.util;

public interface RandomSource {
    boolean m_188499_();

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    long m_188505_();
}
