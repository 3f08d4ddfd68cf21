// Stand-in for Minecraft's ClientLevel: the client's level over the chunks the host puts in it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, int seaLevel) {
        super(dimension, minY, height, seaLevel);
    }
}
