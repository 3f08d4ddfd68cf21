/*
 * Checks which compatibility packs StructureFixPacks offers for each pack type, depending on which
 * mods the test ModList holds, and takes the added mods out again afterwards.
 */
package com.wellevo.lithoform.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellevo.lithoform.Fixture;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

class FixPacksTest {
    /** The packs the mod's pack-finder listener offers for the type. */
    private static List<String> packs(PackType type) {
        List<String> ids = new ArrayList<>();
        // The event's consumer calls m_7686_ on the listener's source with a callback that records
        // each offered pack's id, in order.
        StructureFixPacks.onAddPackFinders(new AddPackFindersEvent(type, source -> source.m_7686_(p -> ids.add(p.getId()))));
        return ids;
    }

    @Test
    void aFixPackIsAddedOnlyWhileItsModIsLoadedAndTheExcludingOneIsNot() throws ReflectiveOperationException {
        Fixture.server();
        // With none of these mods loaded, no pack is offered.
        assertEquals(List.of(), packs(PackType.SERVER_DATA));
        ModList.get().add("legendary_monsters", null);
        ModList.get().add("terramity", null);
        try {
            assertEquals(List.of("lithoform_fix_terramity", "lithoform_fix_legendary_monsters",
                    "lithoform_fix_legendary_monsters_nests"), packs(PackType.SERVER_DATA));
            assertEquals(List.of(), packs(PackType.CLIENT_RESOURCES));
            // Once boslm is loaded, the nests pack drops out and the other two stay.
            ModList.get().add("boslm", null);
            assertEquals(List.of("lithoform_fix_terramity", "lithoform_fix_legendary_monsters"), packs(PackType.SERVER_DATA));
        } finally {
            // The added mods are removed from ModList's private map by reflection, so later tests
            // see the list as it was.
            Field mods = ModList.class.getDeclaredField("mods");
            mods.setAccessible(true);
            ((Map<?, ?>) mods.get(ModList.get())).keySet().removeAll(List.of("legendary_monsters", "terramity", "boslm"));
        }
    }
}
