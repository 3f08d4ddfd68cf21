package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Placement filter that thins features near a biome edge. The keep chance
 * rises from @c atLine at the edge to one at a position-varying width
 * inward, and placements near logs are dropped within a radius that grows
 * toward the edge.
 *
 * @c toward: "open" fades forest-edge biomes toward open (neither wooded nor
 * water) biomes; "other" fades toward any different biome.
 */
public final class EdgeFade extends PlacementFilter {
    /**
     * Both widths are limited to 8 to 128; nothing requires min_width not to exceed max_width.
     */
    public static final Codec<EdgeFade> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(8, 128).fieldOf("min_width").forGetter(f -> f.lo),
            Codec.intRange(8, 128).fieldOf("max_width").forGetter(f -> f.hi),
            Codec.floatRange(0f, 1f).fieldOf("at_line").forGetter(f -> f.atLine),
            Codec.STRING.optionalFieldOf("toward", "open").forGetter(f -> f.toward)
    ).apply(i, EdgeFade::new));

    /**
     * A JVM system property; when false, this filter keeps every placement and the spill feature
     * places nothing.
     */
    static final boolean ON = Boolean.parseBoolean(System.getProperty("lithoform.edgeFade", "true"));

    private static final int SPACING = 20;

    private final int lo, hi;
    private final float atLine;
    private final String toward;

    public EdgeFade(int lo, int hi, float atLine, String toward) {
        this.lo = lo;
        this.hi = hi;
        this.atLine = atLine;
        this.toward = toward;
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource random, BlockPos pos) {
        var level = context.m_191831_();
        var home = level.m_204166_(pos);
        boolean other = toward.equals("other");
        // In "open" mode, placements outside forest_edge biomes pass straight through.
        if (!ON || (!other && !home.m_203656_(Edges.FADES))) return true;

        // nearest edge biome within the taper width
        double width = Edges.width(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), lo, hi);
        var generator = context.m_191833_();
        var d = new double[1];
        // The search radius is the rounded-up width, so a match can lie only up to that far away.
        var there = Edges.nearest(level, generator, pos.m_123341_(), pos.m_123343_(), (int) Math.ceil(width),
                other ? b -> !b.equals(home) : Edges::open, d);
        if (there == null) return true;                        // no contrast here — not an edge

        double t = d[0] / width;                               // 0 at the line, 1 in the interior
        // Keep chance rises quadratically: with atLine 0.2 and t 0.5 it is 0.2 + 0.8 * 0.25 = 0.4.
        if (random.m_188500_() >= atLine + (1.0 - atLine) * t * t) return false;
        // keep clear of logs, more widely closer to the edge
        return !Edges.crowded(level, pos, (int) Math.round(SPACING * (1.0 - t)));
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return LithoformFeatures.EDGE_FADE.get();
    }
}
