// Stand-in for Minecraft's LivingEntity: a parameter type only.
package net.minecraft.world.entity;

public class LivingEntity {
}
