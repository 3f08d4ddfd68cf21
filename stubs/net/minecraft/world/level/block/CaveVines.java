// Stand-in for Minecraft's CaveVines: the berries flag shared by cave vines and their plant part.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public interface CaveVines {
    BooleanProperty f_152949_ = BooleanProperty.m_61465_("berries");
}
