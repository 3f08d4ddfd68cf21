// Stand-in for Minecraft's StructurePlacement: where a structure set may start (only random spread exists here).
package net.minecraft.world.level.levelgen.structure.placement;

import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

public abstract class StructurePlacement {
    /** Dispatches on "type"; only minecraft:random_spread is known. */
    public static final Codec<StructurePlacement> CODEC = json -> {
        String type = Codec.STRING.fieldOf("type").decode(json.getAsJsonObject());
        if (!type.equals("minecraft:random_spread")) throw new JsonParseException("unknown structure placement " + type);
        return RandomSpreadStructurePlacement.CODEC.decode(json);
    };
}
