// Stand-in for TerraBlender's SurfaceRuleManager: surface rules kept per category, by namespace, plus a default per category.
package terrablender.api;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class SurfaceRuleManager {
    private static final Map<RuleCategory, Map<String, SurfaceRules.RuleSource>> RULES = new EnumMap<>(RuleCategory.class);
    private static final Map<RuleCategory, SurfaceRules.RuleSource> DEFAULTS = new EnumMap<>(RuleCategory.class);

    public static synchronized void addSurfaceRules(RuleCategory category, String namespace, SurfaceRules.RuleSource rules) {
        RULES.computeIfAbsent(category, c -> new LinkedHashMap<>()).put(namespace, rules);
    }

    public static synchronized void setDefaultSurfaceRules(RuleCategory category, SurfaceRules.RuleSource rules) {
        DEFAULTS.put(category, rules);
    }

    /** Host side: the rules added for a category, by namespace. */
    public static synchronized Map<String, SurfaceRules.RuleSource> getRules(RuleCategory category) {
        return Map.copyOf(RULES.getOrDefault(category, Map.of()));
    }

    /** Host side: the default rules of a category, or null when none were set. */
    public static synchronized SurfaceRules.RuleSource getDefaultSurfaceRules(RuleCategory category) {
        return DEFAULTS.get(category);
    }

    public enum RuleCategory {
        OVERWORLD, NETHER
    }
}
