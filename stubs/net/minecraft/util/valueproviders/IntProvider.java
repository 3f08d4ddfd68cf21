// Stand-in for Minecraft's IntProvider: a constant (bare int or "minecraft:constant") or "minecraft:uniform" int.
package net.minecraft.util.valueproviders;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;

public final class IntProvider {
    private static final Codec<IntProvider> BARE = Codec.INT.xmap(value -> new IntProvider(value, value), p -> p.min);
    private static final Codec<IntProvider> CONSTANT = BARE.fieldOf("value").codec();
    private static final Codec<IntProvider> UNIFORM = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("min_inclusive").forGetter((IntProvider p) -> p.min),
            Codec.INT.fieldOf("max_inclusive").forGetter((IntProvider p) -> p.max)).apply(i, IntProvider::uniform));

    private final int min;
    private final int max;

    private IntProvider(int min, int max) {
        this.min = min;
        this.max = max;
    }

    private static IntProvider uniform(int min, int max) {
        if (max < min) throw new JsonParseException("max_inclusive " + max + " is below min_inclusive " + min);
        return new IntProvider(min, max);
    }

    /** Decodes a provider whose values all lie in [min, max]. */
    public static Codec<IntProvider> m_146545_(int min, int max) {
        return json -> {
            IntProvider provider = decode(json);
            if (provider.min < min || provider.max > max)
                throw new JsonParseException("values [" + provider.min + "-" + provider.max + "] outside of range ["
                        + min + "-" + max + "]");
            return provider;
        };
    }

    private static IntProvider decode(JsonElement json) {
        if (json.isJsonPrimitive()) return BARE.decode(json);
        if (!json.isJsonObject()) throw new JsonParseException("not an int provider: " + json);
        String type = Codec.STRING.fieldOf("type").decode(json.getAsJsonObject());
        // Decodes only constant and uniform; other Minecraft provider types, such as clamped or
        // biased_to_bottom, fail here as unknown.
        return switch (type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type) {
            case "constant" -> CONSTANT.decode(json);
            case "uniform" -> UNIFORM.decode(json);
            default -> throw new JsonParseException("type: unknown int provider " + type);
        };
    }

    public int m_214085_(RandomSource random) {
        // Equal bounds skip the draw even for uniform, unlike Minecraft's UniformInt, which still
        // consumes one random value.
        return min == max ? min : min + random.m_188503_(max - min + 1);
    }
}
