// Stand-in for Minecraft's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Official name: decodes {"Name": block id, "Properties": {name: value}} from the block registry. */
    public static final Codec<BlockState> CODEC = BlockState::decode;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    /**
     * Malformed input throws JsonParseException here, whereas the game's codec reports errors
     * through a DataResult and reads any DynamicOps format, not only JSON.
     */
    private static BlockState decode(JsonElement json) {
        if (!json.isJsonObject()) throw new JsonParseException("not a block state: " + json);
        JsonObject object = json.getAsJsonObject();
        ResourceLocation id = ResourceLocation.m_135820_(Codec.STRING.fieldOf("Name").decode(object));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) throw new JsonParseException("Name: unknown block " + object.get("Name"));
        BlockState state = block.m_49966_();
        if (object.has("Properties")) {
            for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("Properties").entrySet()) {
                Property<?> property = state.m_61147_().stream().filter(p -> p.m_61708_().equals(e.getKey())).findFirst()
                        .orElseThrow(() -> new JsonParseException("Properties: " + id + " has no property " + e.getKey()));
                state = with(state, property, Codec.STRING.decode(e.getValue()));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.m_61124_(property, property.getValue(value).orElseThrow(
                () -> new JsonParseException("Properties: " + value + " is not a value of " + property.m_61708_())));
    }
}
