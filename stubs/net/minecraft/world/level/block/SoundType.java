// Stand-in for Minecraft's SoundType: a block's sound set (a plain value; no sounds play).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_154664_ = new SoundType();
    public static final SoundType f_154667_ = new SoundType();
}
