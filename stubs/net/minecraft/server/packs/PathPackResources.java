// Stand-in for Minecraft's PathPackResources: a pack read from a folder.
package net.minecraft.server.packs;

import java.nio.file.Files;
import java.nio.file.Path;

public class PathPackResources implements PackResources {
    private final Path root;

    public PathPackResources(String name, Path root, boolean builtin) {
        this.root = root;
    }

    @Override
    public Path getRootResource(String... path) {
        Path file = root.resolve(String.join("/", path));
        return Files.exists(file) ? file : null;
    }
}
