// Stand-in for DataFixerUpper's Codec: decodes a Gson JsonElement (no encoding), failing with a JsonParseException.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

@FunctionalInterface
public interface Codec<A> {
    /**
     * The library's decode instead takes DynamicOps and an input and returns a DataResult holding
     * a Pair of the value and the rest of the input.
     */
    A decode(JsonElement json);

    Codec<Integer> INT = json -> number(json).intValue();
    Codec<Float> FLOAT = json -> number(json).floatValue();
    Codec<Double> DOUBLE = json -> number(json).doubleValue();
    Codec<String> STRING = json -> {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) throw new JsonParseException("not a string: " + json);
        return json.getAsString();
    };
    Codec<Boolean> BOOL = json -> {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isBoolean()) throw new JsonParseException("not a boolean: " + json);
        return json.getAsBoolean();
    };

    static Codec<Integer> intRange(int min, int max) { return range(INT, min, max); }

    static Codec<Float> floatRange(float min, float max) { return range(FLOAT, min, max); }

    static Codec<Double> doubleRange(double min, double max) { return range(DOUBLE, min, max); }

    static <A> Codec<A> unit(Supplier<A> value) { return json -> value.get(); }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override public A decode(JsonObject obj) {
                JsonElement value = field(obj, name);
                if (value == null) throw new JsonParseException(name + ": missing field");
                return Codec.this.decodeAt(name, value);
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            @Override public Optional<A> decode(JsonObject obj) {
                JsonElement value = field(obj, name);
                return value == null ? Optional.empty() : Optional.of(Codec.this.decodeAt(name, value));
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override public A decode(JsonObject obj) { return optional.decode(obj).orElse(defaultValue); }
        };
    }

    default Codec<List<A>> listOf() {
        return json -> {
            if (!json.isJsonArray()) throw new JsonParseException("not a list: " + json);
            JsonArray array = json.getAsJsonArray();
            List<A> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) list.add(decodeAt("[" + i + "]", array.get(i)));
            return list;
        };
    }

    /** Decodes "type" with this codec, then the whole object with the codec of that type; {@code type} only encodes. */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return json -> codec.apply(fieldOf("type").codec().decode(json)).decode(json);
    }

    /** Only the decoding direction is used; {@code from} is kept for the real signature. */
    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return json -> to.apply(decode(json));
    }

    /** Decodes {@code json}, putting {@code path} in front of the message of any failure. */
    private A decodeAt(String path, JsonElement json) {
        try {
            return decode(json);
        } catch (JsonParseException e) {
            throw new JsonParseException(path + ": " + e.getMessage(), e);
        }
    }

    /** A field's value, or null when it is absent or JSON null. */
    private static JsonElement field(JsonObject obj, String name) {
        JsonElement value = obj.get(name);
        return value == null || value.isJsonNull() ? null : value;
    }

    private static Number number(JsonElement json) {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) throw new JsonParseException("not a number: " + json);
        return json.getAsNumber();
    }

    private static <N extends Number & Comparable<N>> Codec<N> range(Codec<N> codec, N min, N max) {
        return json -> {
            N value = codec.decode(json);
            if (value.compareTo(min) < 0 || value.compareTo(max) > 0)
                throw new JsonParseException("value " + value + " outside of range [" + min + ":" + max + "]");
            return value;
        };
    }
}
