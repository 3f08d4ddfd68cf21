// Stand-in for Minecraft's SoundType: a block's sound set (a named value; no sounds play).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType f_154664_ = new SoundType("cave_vines");
    public static final SoundType f_154667_ = new SoundType("flowering_azalea");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
