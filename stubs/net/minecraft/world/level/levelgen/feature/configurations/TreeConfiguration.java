// Stand-in for Minecraft's TreeConfiguration: trunk, foliage and dirt states (simple state providers only), placers and decorators.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

/**
 * Reads a tree configuration from JSON into fixed block states for trunk, foliage and dirt; unlike
 * Minecraft, which keeps block state providers that may pick a state per position, this stub
 * accepts only simple state providers and throws on any other provider type.
 */
public class TreeConfiguration implements FeatureConfiguration {
    /** The game's tree JSON; minimum_size, ignore_vines and root placers are not read. */
    public static final Codec<TreeConfiguration> CODEC = json -> {
        if (!json.isJsonObject()) throw new JsonParseException("not an object: " + json);
        JsonObject o = json.getAsJsonObject();
        return new TreeConfiguration(stateProvider(o.get("trunk_provider"), "trunk_provider"),
                stateProvider(o.get("foliage_provider"), "foliage_provider"),
                o.has("dirt_provider") ? stateProvider(o.get("dirt_provider"), "dirt_provider") : Blocks.f_50493_.m_49966_(),
                TrunkPlacer.CODEC.fieldOf("trunk_placer").decode(o), FoliagePlacer.CODEC.fieldOf("foliage_placer").decode(o),
                TreeDecorator.CODEC.listOf().optionalFieldOf("decorators", List.of()).decode(o),
                Codec.BOOL.optionalFieldOf("force_dirt", false).decode(o));
    };

    public final BlockState trunkState;
    public final BlockState foliageState;
    public final BlockState dirtState;
    public final TrunkPlacer trunkPlacer;
    public final FoliagePlacer foliagePlacer;
    public final List<TreeDecorator> decorators;
    public final boolean forceDirt;

    public TreeConfiguration(BlockState trunkState, BlockState foliageState, BlockState dirtState, TrunkPlacer trunkPlacer,
                             FoliagePlacer foliagePlacer, List<TreeDecorator> decorators, boolean forceDirt) {
        this.trunkState = trunkState;
        this.foliageState = foliageState;
        this.dirtState = dirtState;
        this.trunkPlacer = trunkPlacer;
        this.foliagePlacer = foliagePlacer;
        this.decorators = decorators;
        this.forceDirt = forceDirt;
    }

    /** A minecraft:simple_state_provider: {"type": ..., "state": {...}}. */
    private static BlockState stateProvider(JsonElement json, String name) {
        if (json == null || !json.isJsonObject()) throw new JsonParseException(name + ": missing state provider");
        String type = Codec.STRING.fieldOf("type").decode(json.getAsJsonObject());
        if (!type.equals("minecraft:simple_state_provider") && !type.equals("simple_state_provider"))
            throw new JsonParseException(name + ": only simple_state_provider is supported, not " + type);
        return BlockState.CODEC.fieldOf("state").decode(json.getAsJsonObject());
    }
}
