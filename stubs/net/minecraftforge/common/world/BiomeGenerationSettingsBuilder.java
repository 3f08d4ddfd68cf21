// Stand-in for Forge's BiomeGenerationSettingsBuilder: a biome's placed features per decoration step, open to additions.
package net.minecraftforge.common.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettingsBuilder {
    private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

    public BiomeGenerationSettingsBuilder(BiomeGenerationSettings original) {
        for (HolderSet<PlacedFeature> step : original.m_47818_()) features.add(new ArrayList<>(step.m_203614_().toList()));
    }

    /** Appends the feature to the step's list (missing steps are added empty). */
    public BiomeGenerationSettingsBuilder addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
        while (features.size() <= step.ordinal()) features.add(new ArrayList<>());
        features.get(step.ordinal()).add(feature);
        return this;
    }

    public BiomeGenerationSettings build() {
        return new BiomeGenerationSettings(features.stream().<HolderSet<PlacedFeature>>map(HolderSet::direct).toList());
    }
}
