// Stand-in for Forge's ModList: the loaded mods the host names, with the resource folder of each.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, Path> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Host side: marks a mod loaded; its files are read from the resources folder (the current folder when null). */
    public void add(String modId, @Nullable Path resources) {
        mods.put(modId, resources == null ? Path.of("") : resources);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    /** Null when the mod is not loaded. */
    @Nullable
    public IModFileInfo getModFileById(String modId) {
        Path root = mods.get(modId);
        return root == null ? null : () -> parts -> root.resolve(String.join("/", parts));
    }
}
