// Stand-in for Minecraft's BiomeSpecialEffects: a biome's colours, grass colour modifier, sounds and music.
package net.minecraft.world.level.biome;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * A record, so its values are read through fogColor(), waterColor() and the other component
 * accessors, where the game's class exposes getters such as getFogColor() and
 * getGrassColorModifier(); the game's class also holds an optional ambient particle setting, for
 * which this record has no component.
 */
public record BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor,
                                  Optional<Integer> foliageColorOverride, Optional<Integer> grassColorOverride,
                                  GrassColorModifier grassColorModifier, Optional<Holder<SoundEvent>> ambientLoopSoundEvent,
                                  Optional<AmbientMoodSettings> ambientMoodSettings,
                                  Optional<AmbientAdditionsSettings> ambientAdditionsSettings,
                                  Optional<Music> backgroundMusic) {
    /** The game's "effects" object (no particles). */
    public static final Codec<BiomeSpecialEffects> CODEC = json -> {
        if (!json.isJsonObject()) throw new JsonParseException("not an object: " + json);
        JsonObject o = json.getAsJsonObject();
        Builder b = new Builder().m_48019_(Codec.INT.fieldOf("fog_color").decode(o))
                .m_48034_(Codec.INT.fieldOf("water_color").decode(o))
                .m_48037_(Codec.INT.fieldOf("water_fog_color").decode(o))
                .m_48040_(Codec.INT.fieldOf("sky_color").decode(o))
                .m_48031_(GrassColorModifier.f_48050_.optionalFieldOf("grass_color_modifier", GrassColorModifier.NONE).decode(o));
        Codec.INT.optionalFieldOf("foliage_color").decode(o).ifPresent(b::m_48043_);
        Codec.INT.optionalFieldOf("grass_color").decode(o).ifPresent(b::m_48045_);
        SoundEvent.f_263130_.optionalFieldOf("ambient_sound").decode(o).ifPresent(b::m_48023_);
        AmbientMoodSettings.f_47386_.optionalFieldOf("mood_sound").decode(o).ifPresent(b::m_48027_);
        AmbientAdditionsSettings.f_47371_.optionalFieldOf("additions_sound").decode(o).ifPresent(b::m_48025_);
        Music.f_11620_.optionalFieldOf("music").decode(o).ifPresent(b::m_48021_);
        return b.build();
    };

    /**
     * Has no setter for an ambient particle, unlike the game's builder, whose ambientParticle
     * method fills that optional slot.
     */
    public static class Builder {
        protected Optional<Integer> fogColor = Optional.empty();
        protected Optional<Integer> waterColor = Optional.empty();
        protected Optional<Integer> waterFogColor = Optional.empty();
        protected Optional<Integer> skyColor = Optional.empty();
        protected Optional<Integer> foliageColorOverride = Optional.empty();
        protected Optional<Integer> grassColorOverride = Optional.empty();
        protected GrassColorModifier grassColorModifier = GrassColorModifier.NONE;
        protected Optional<Holder<SoundEvent>> ambientLoopSoundEvent = Optional.empty();
        protected Optional<AmbientMoodSettings> ambientMoodSettings = Optional.empty();
        protected Optional<AmbientAdditionsSettings> ambientAdditionsSettings = Optional.empty();
        protected Optional<Music> backgroundMusic = Optional.empty();

        public Builder m_48019_(int color) {
            fogColor = Optional.of(color);
            return this;
        }

        public Builder m_48034_(int color) {
            waterColor = Optional.of(color);
            return this;
        }

        public Builder m_48037_(int color) {
            waterFogColor = Optional.of(color);
            return this;
        }

        public Builder m_48040_(int color) {
            skyColor = Optional.of(color);
            return this;
        }

        public Builder m_48043_(int color) {
            foliageColorOverride = Optional.of(color);
            return this;
        }

        public Builder m_48045_(int color) {
            grassColorOverride = Optional.of(color);
            return this;
        }

        public Builder m_48031_(GrassColorModifier modifier) {
            grassColorModifier = modifier;
            return this;
        }

        public Builder m_48023_(Holder<SoundEvent> sound) {
            ambientLoopSoundEvent = Optional.of(sound);
            return this;
        }

        public Builder m_48027_(AmbientMoodSettings settings) {
            ambientMoodSettings = Optional.of(settings);
            return this;
        }

        public Builder m_48025_(AmbientAdditionsSettings settings) {
            ambientAdditionsSettings = Optional.of(settings);
            return this;
        }

        public Builder m_48021_(Music music) {
            backgroundMusic = Optional.of(music);
            return this;
        }

        /** Host side (official name); fog, water, water fog and sky colours are required. */
        public BiomeSpecialEffects build() {
            return new BiomeSpecialEffects(required(fogColor, "fog"), required(waterColor, "water"),
                    required(waterFogColor, "water fog"), required(skyColor, "sky"), foliageColorOverride,
                    grassColorOverride, grassColorModifier, ambientLoopSoundEvent, ambientMoodSettings,
                    ambientAdditionsSettings, backgroundMusic);
        }

        private static int required(Optional<Integer> color, String name) {
            return color.orElseThrow(() -> new IllegalStateException("Missing '" + name + "' color."));
        }
    }

    public enum GrassColorModifier {
        NONE, DARK_FOREST, SWAMP;

        /** The game's biome info noise (one simplex octave, seed 2345) that splits swamp grass in two colours. */
        private static final SimplexNoise NOISE = new SimplexNoise(new LegacyRandomSource(2345L));

        public static final Codec<GrassColorModifier> f_48050_ = json -> {
            String name = Codec.STRING.decode(json);
            for (GrassColorModifier modifier : values())
                if (modifier.name().toLowerCase(Locale.ROOT).equals(name)) return modifier;
            throw new JsonParseException("unknown grass color modifier " + name);
        };

        /** modifyColor: the grass colour at (x, z) under this modifier. */
        public int m_6583_(double x, double z, int color) {
            return switch (this) {
                case NONE -> color;
                case DARK_FOREST -> (color & 0xFEFEFE) + 0x28340A >> 1;
                case SWAMP -> NOISE.m_75464_(x * 0.0225, z * 0.0225) < -0.1 ? 0x4C763B : 0x6A7039;
            };
        }
    }
}
