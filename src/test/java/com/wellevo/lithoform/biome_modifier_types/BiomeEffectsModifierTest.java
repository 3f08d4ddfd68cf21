/*
 * Checks the lithoform:effects biome modifier, decoded from JSON through the codec registered
 * under that id. It must change only the fields it names, only for the biomes it lists, and not in
 * the ADD or AFTER_EVERYTHING phase. A second test checks that the server-about-to-start handler
 * writes each biome's modified effects into the Biome field f_47443_.
 */
package com.wellevo.lithoform.biome_modifier_types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.serialization.Codec;
import com.wellevo.lithoform.Fixture;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class BiomeEffectsModifierTest {
    /** The biome's current info, modified afresh by the given modifiers. */
    private static ModifiableBiomeInfo.BiomeInfo modified(Holder<Biome> biome, BiomeModifier modifier) {
        // The modifier is applied to a fresh ModifiableBiomeInfo seeded from the biome's current
        // info, not to the biome's own one, so each call starts from the same base.
        ModifiableBiomeInfo info = new ModifiableBiomeInfo(biome.m_203334_().modifiableBiomeInfo().get());
        info.applyBiomeModifiers(biome, List.of(modifier));
        return info.get();
    }

    @Test
    void effectsChangeOnlyTheNamedFieldsOfTheNamedBiomesInTheModifyPhase() {
        Fixture.server();
        // The serializer registry is found by its key in BuiltInRegistries.REGISTRY. Its entry
        // under lithoform:effects is the codec that decodes the JSON.
        Registry<?> types = BuiltInRegistries.REGISTRY.get(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS.m_135782_());
        BiomeModifier effects = Fixture.decode((Codec<? extends BiomeModifier>) types.get(new ResourceLocation("lithoform", "effects")),
                "{'type': 'lithoform:effects', 'biomes': ['minecraft:plains'], 'grass_color': 1234, 'fog_color': 99,"
                        + " 'grass_color_modifier': 'dark_forest', 'temperature': 0.1, 'downfall': 0.9}");
        Holder<Biome> plains = Fixture.biome("minecraft:plains"), forest = Fixture.biome("minecraft:forest");
        ModifiableBiomeInfo.BiomeInfo before = plains.m_203334_().modifiableBiomeInfo().get(), after = modified(plains, effects);
        // grass_color 1234 comes back wrapped in Optional as a grass override, the string
        // dark_forest becomes DARK_FOREST, and temperature and downfall come back as floats.
        assertEquals(List.of(Optional.of(1234), 99, BiomeSpecialEffects.GrassColorModifier.DARK_FOREST, 0.1f, 0.9f),
                List.of(after.effects().grassColorOverride(), after.effects().fogColor(), after.effects().grassColorModifier(),
                        after.climateSettings().temperature(), after.climateSettings().downfall()));
        // Fields the JSON leaves out must keep their values from before.
        assertEquals(List.of(before.effects().waterColor(), before.effects().skyColor(), before.effects().foliageColorOverride(),
                        before.climateSettings().hasPrecipitation()),
                List.of(after.effects().waterColor(), after.effects().skyColor(), after.effects().foliageColorOverride(),
                        after.climateSettings().hasPrecipitation()));
        // forest is not in the biomes list, so its effects and climate must equal its current
        // info.
        ModifiableBiomeInfo.BiomeInfo other = modified(forest, effects);
        assertEquals(forest.m_203334_().modifiableBiomeInfo().get().effects(), other.effects());
        assertEquals(forest.m_203334_().modifiableBiomeInfo().get().climateSettings(), other.climateSettings());
        // Calling modify directly in ADD or AFTER_EVERYTHING on a copy of the plains info must
        // leave the effects untouched.
        for (BiomeModifier.Phase phase : List.of(BiomeModifier.Phase.ADD, BiomeModifier.Phase.AFTER_EVERYTHING)) {
            ModifiableBiomeInfo.BiomeInfo.Builder builder = ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(before);
            effects.modify(plains, phase, builder);
            assertEquals(before.effects(), builder.build().effects(), phase.name());
        }
    }

    @Test
    void serverStartPassGivesEveryBiomeItsModifiedEffects() throws ReflectiveOperationException {
        Field field = Biome.class.getDeclaredField("f_47443_");
        field.setAccessible(true);
        Biome plains = Fixture.biome("minecraft:plains").m_203334_();
        // The field is nulled first, so the identity check below can only pass if the handler
        // wrote the value back.
        field.set(plains, null);
        BiomeEffects.onServerAboutToStart(new ServerAboutToStartEvent(Fixture.server()));
        // Every biome must end up holding its info's effects instance, compared by identity, not
        // only the biomes the modifier names.
        for (Biome biome : Fixture.biomes())
            assertSame(biome.modifiableBiomeInfo().get().effects(), field.get(biome));
    }
}
