// Stand-in for Minecraft's ItemStack: a parameter type only.
package net.minecraft.world.item;

public class ItemStack {
}
