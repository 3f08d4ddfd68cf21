// Stand-in for Forge's FMLPaths: the config folder (./config unless the host sets the game directory).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
        this.path = Path.of(relative);
    }

    /** Host side (Forge's name): places every path under the game directory. */
    public static void loadAbsolutePaths(Path gameDirectory) {
        for (FMLPaths p : values()) p.path = gameDirectory.resolve(p.relative);
    }

    public Path get() {
        return path;
    }
}
