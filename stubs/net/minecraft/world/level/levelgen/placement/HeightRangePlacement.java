// Stand-in for Minecraft's HeightRangePlacement (minecraft:height_range): the position moved to a y of its height (minecraft:uniform only).
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.VerticalAnchor;

public class HeightRangePlacement extends PlacementModifier {
    /** {"absolute": y} | {"above_bottom": n} | {"below_top": n}. */
    private static final Codec<VerticalAnchor> ANCHOR = json -> {
        JsonObject o = json.getAsJsonObject();
        if (o.has("absolute")) return VerticalAnchor.m_158922_(Codec.INT.fieldOf("absolute").decode(o));
        if (o.has("above_bottom")) return VerticalAnchor.m_158930_(Codec.INT.fieldOf("above_bottom").decode(o));
        if (o.has("below_top")) return VerticalAnchor.m_158935_(Codec.INT.fieldOf("below_top").decode(o));
        throw new JsonParseException("not a vertical anchor: " + json);
    };
    private static final Codec<VerticalAnchor[]> UNIFORM = json -> {
        if (!Codec.STRING.fieldOf("type").decode(json.getAsJsonObject()).equals("minecraft:uniform"))
            throw new JsonParseException("only minecraft:uniform heights are known: " + json);
        return new VerticalAnchor[]{ANCHOR.fieldOf("min_inclusive").decode(json.getAsJsonObject()),
                ANCHOR.fieldOf("max_inclusive").decode(json.getAsJsonObject())};
    };
    public static final Codec<HeightRangePlacement> CODEC = RecordCodecBuilder.create(i -> i.group(
            UNIFORM.fieldOf("height").forGetter((HeightRangePlacement p) -> p.height)
    ).apply(i, HeightRangePlacement::new));

    private final VerticalAnchor[] height;

    public HeightRangePlacement(VerticalAnchor[] height) {
        this.height = height;
    }

    /** A y between the two anchors, both included (the lower one when they cross). */
    @Override
    public Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos) {
        int min = resolve(height[0], context.m_191831_()), max = resolve(height[1], context.m_191831_());
        // When min equals max no random number is drawn, though the game's uniform height still
        // draws one, so later samples from the same source can differ; crossed anchors give min
        // without the game's warning.
        int y = min >= max ? min : min + random.m_188503_(max - min + 1);
        return Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
    }

    /**
     * Anchors are resolved from the WorldGenLevel alone, while the game's placement context takes
     * the narrower of the level's range and the chunk generator's range.
     */
    private static int resolve(VerticalAnchor anchor, WorldGenLevel level) {
        if (anchor instanceof VerticalAnchor.Absolute a) return a.y();
        if (anchor instanceof VerticalAnchor.AboveBottom a) return level.m_141937_() + a.offset();
        return level.m_141937_() + level.m_141928_() - 1 - ((VerticalAnchor.BelowTop) anchor).offset();
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return PlacementModifierType.HEIGHT_RANGE;
    }
}
