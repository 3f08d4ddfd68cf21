// Stand-in for Minecraft's SectionPos: a 16-block section position (a parameter type only).
package net.minecraft.core;

public class SectionPos {
}
