/*
 * A feature whose placement passes the context's m_159774_ value and the chunk-aligned origin to
 * Scarps.clean, and always reports success.
 */
package com.wellevo.lithoform.bowl;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Runs Scarps' clean-up pass over the chunk that contains the feature origin.
 */
public final class FallCleanFeature extends Feature<NoneFeatureConfiguration> {
    public FallCleanFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // & ~15 rounds down to a multiple of 16, negatives included: -5 becomes -16.
        Scarps.clean(context.m_159774_(), context.m_159777_().m_123341_() & ~15,
            context.m_159777_().m_123343_() & ~15);
        return true;
    }
}
