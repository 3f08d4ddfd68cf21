// Stand-in for Minecraft's FeatureConfiguration: the marker type of feature configurations.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
