package com.wellevo.lithoform.compat;

import com.wellevo.lithoform.Lithoform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.ModList;

/**
 * Optional compat data packs bundled under {@code resourcepacks/} that fix other mods' content for the nether.
 *
 * <p>Each pack is added only when its mod is loaded, the mod named by {@code unless} (if any) is not,
 * and the pack directory exists. Added packs sit at the top of the pack order.
 */
public final class StructureFixPacks {

    /**
     * A compat pack: live only when {@code mod} is loaded and {@code unless} (if any) is not.
     */
    private record Fix(String pack, String mod, String unless) {}

    /**
     * Order and duplicates matter: both legendary_monsters entries can be added together, and the
     * nests pack is dropped only when boslm is loaded.
     */
    private static final List<Fix> FIXES = List.of(
        new Fix("lithoform_fix_terramity", "terramity", null),

        new Fix("lithoform_fix_adamsarsplus", "adamsarsplus", null),

        new Fix("lithoform_fix_legendary_monsters", "legendary_monsters",
            null),

        new Fix("lithoform_fix_legendary_monsters_nests", "legendary_monsters", "boslm")
    );

    private StructureFixPacks() {}

    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Client resource scans are ignored; these packs carry server data only.
        if (event.getPackType() != PackType.SERVER_DATA) return;

        ModList mods = ModList.get();
        for (Fix fix : FIXES) {
            // Skip when the target mod is absent or the excluding mod is present; a null unless
            // never excludes.
            if (!mods.isLoaded(fix.mod()) || (fix.unless() != null && mods.isLoaded(fix.unless()))) continue;

            Path path = mods.getModFileById("lithoform").getFile()
                .findResource("resourcepacks", fix.pack());
            // A pack directory missing from the jar is skipped quietly, so a listed fix without
            // bundled files adds nothing.
            if (!Files.isDirectory(path)) continue;

            // The repository source captures this fix's path; the pack is built when the
            // repository scans, not here.
            event.addRepositorySource(add -> {
                Pack pack = Pack.m_245429_(fix.pack(),
                    Component.m_237113_("Lithoform: " + fix.mod() + " nether fix"),
                    true, id -> new PathPackResources(id, path, false),
                    PackType.SERVER_DATA, Pack.Position.TOP, PackSource.f_10528_);
                // A null pack from the factory is dropped rather than passed on.
                if (pack != null) add.accept(pack);
            });
            Lithoform.LOGGER.info("Added the nether height fix pack for {}.", fix.mod());
        }
    }

}
