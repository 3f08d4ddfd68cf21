// Stand-in for Minecraft's Pack: a pack offered to the pack repository.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Nullable;

public class Pack {
    private final String id;

    private Pack(String id) {
        this.id = id;
    }

    /** Null when the pack has no pack.mcmeta, as in the game. */
    @Nullable
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
            PackType type, Position position, PackSource source) {
        if (resources.m_247679_(id).getRootResource("pack.mcmeta") == null) return null;
        return new Pack(id);
    }

    /** Host side (official name). */
    public String getId() {
        return id;
    }

    public enum Position {
        TOP
    }

    public interface ResourcesSupplier {
        PackResources m_247679_(String id);
    }
}
