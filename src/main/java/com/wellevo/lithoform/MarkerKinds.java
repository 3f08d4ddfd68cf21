package com.wellevo.lithoform;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Tells whether a marker is one of the two column-only vanilla wrappers (flat cache or 2D cache).
 * They are recognized by identity against the codecs of real vanilla wrappers, captured lazily.
 */
public final class MarkerKinds {

    private static volatile Object flatCodec;
    private static volatile Object cache2dCodec;

    private MarkerKinds() {
    }

    /**
     * The codecs are taken from freshly built vanilla wrappers around a constant and compared by
     * identity, so only the real flat-cache and 2D-cache wrappers match. Two threads may both
     * build them; either result compares the same.
     */
    public static boolean columnOnly(DensityFunction marker) {
        Object flat = flatCodec;
        Object cache2d = cache2dCodec;
        if (flat == null || cache2d == null) {
            flat = DensityFunctions.m_208361_(DensityFunctions.m_208263_()).m_214023_();
            cache2d = DensityFunctions.m_208373_(DensityFunctions.m_208263_()).m_214023_();
            flatCodec = flat;
            cache2dCodec = cache2d;
        }
        Object codec = marker.m_214023_();
        return codec == flat || codec == cache2d;
    }
}
