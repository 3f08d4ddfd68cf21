// Stand-in for DataFixerUpper's MapCodec: decodes fields out of a JSON object (no encoding).
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract A decode(JsonObject obj);

    /** The getter serves encoding only, which this stand-in does not do. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this);
    }

    public Codec<A> codec() {
        return json -> {
            if (!json.isJsonObject()) throw new JsonParseException("not an object: " + json);
            return decode(json.getAsJsonObject());
        };
    }
}
