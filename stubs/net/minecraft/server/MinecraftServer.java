// Stand-in for Minecraft's MinecraftServer: the levels, registries, world data and directory the host gives it.
package net.minecraft.server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    /** Host side: the server's levels by dimension; the host adds them after constructing the server. */
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registries;
    private final WorldData worldData;
    private final File directory;

    public MinecraftServer(RegistryAccess.Frozen registries, WorldData worldData, File directory) {
        this.registries = registries;
        this.worldData = worldData;
        this.directory = directory;
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public RegistryAccess.Frozen m_206579_() {
        return registries;
    }

    public File m_6237_() {
        return directory;
    }
}
