// Stand-in for Minecraft's ItemLike: something an item stands for (blocks and items; a type only here).
package net.minecraft.world.level;

public interface ItemLike {
}
