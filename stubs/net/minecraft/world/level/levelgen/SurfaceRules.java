// Stand-in for Minecraft's SurfaceRules: factories that record the rule tree (name and arguments); rules are not evaluated.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.Arrays;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class SurfaceRules {
    public static final ConditionSource f_189375_ = m_202171_(0, false, 0, CaveSurface.FLOOR);
    public static final ConditionSource f_189376_ = m_202171_(0, true, 0, CaveSurface.FLOOR);
    public static final ConditionSource f_189377_ = m_202171_(0, false, 0, CaveSurface.CEILING);
    public static final ConditionSource f_189378_ = m_202171_(0, true, 0, CaveSurface.CEILING);

    public interface RuleSource {
        /** A surface rule from data, kept as its JSON text. */
        Codec<RuleSource> CODEC = json -> new Recorded("data", List.of(json.toString()));
    }

    public interface ConditionSource {
    }

    /** One recorded factory call: its name and arguments (nested rules and conditions are Recorded too). */
    public record Recorded(String name, List<Object> args) implements RuleSource, ConditionSource {
    }

    private static Recorded record(String name, Object... args) {
        return new Recorded(name, Arrays.asList(args));
    }

    public static ConditionSource m_189381_() {
        return record("steep");
    }

    public static ConditionSource m_189382_(int offset, int surfaceDepthMultiplier) {
        return record("waterBlockCheck", offset, surfaceDepthMultiplier);
    }

    public static RuleSource m_189390_(BlockState state) {
        return record("state", state);
    }

    public static ConditionSource m_189392_(ConditionSource target) {
        return record("not", target);
    }

    public static RuleSource m_189394_(ConditionSource condition, RuleSource then) {
        return record("ifTrue", condition, then);
    }

    public static ConditionSource m_189400_(VerticalAnchor anchor, int surfaceDepthMultiplier) {
        return record("yBlockCheck", anchor, surfaceDepthMultiplier);
    }

    /**
     * Keeps the name as a plain string, while the game parses it into a resource location, which
     * throws on invalid characters.
     */
    public static ConditionSource m_189403_(String randomName, VerticalAnchor trueAtAndBelow, VerticalAnchor falseAtAndAbove) {
        return record("verticalGradient", randomName, trueAtAndBelow, falseAtAndAbove);
    }

    public static ConditionSource m_189409_(ResourceKey<NormalNoise.NoiseParameters> noise, double minThreshold) {
        return record("noiseCondition", noise, minThreshold, Double.MAX_VALUE);
    }

    /**
     * A null key is recorded as given, while the game copies the keys with List.of, which throws
     * on null.
     */
    @SafeVarargs
    public static ConditionSource m_189416_(ResourceKey<Biome>... biomes) {
        return record("isBiome", (Object[]) biomes);
    }

    public static ConditionSource m_189418_() {
        return record("hole");
    }

    public static ConditionSource m_189425_() {
        return record("abovePreliminarySurface");
    }

    /**
     * An empty array gives an empty sequence here, while the game throws an
     * IllegalArgumentException.
     */
    public static RuleSource m_198272_(RuleSource... rules) {
        return record("sequence", (Object[]) rules);
    }

    public static ConditionSource m_202171_(int offset, boolean addSurfaceDepth, int secondaryDepthRange,
                                            CaveSurface surfaceType) {
        return record("stoneDepthCheck", offset, addSurfaceDepth, secondaryDepthRange, surfaceType);
    }
}
