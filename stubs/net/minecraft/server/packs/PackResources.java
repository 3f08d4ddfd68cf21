// Stand-in for Minecraft's PackResources: the files of a pack.
package net.minecraft.server.packs;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public interface PackResources {
    /** Official name (returning the file's path here): a file at the pack root, or null when absent. */
    @Nullable
    Path getRootResource(String... path);
}
