/*
 * Scales a wrapped density function by a per-column mask from Bowls, computed from two coordinates
 * of each context and the keep value. Single-point and batched evaluation give the same result:
 * the batch first fills the array from the argument, then multiplies each entry by the mask of its
 * own context. Mapping rebuilds the record around the mapped argument before handing it to the
 * visitor.
 */
package com.wellevo.lithoform.bowl;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Multiplies a density function by the bowl mask of each column.
 */
public record BowlMask(DensityFunction argument, double keep) implements DensityFunction {
    public static final KeyDispatchDataCodec<BowlMask> CODEC = KeyDispatchDataCodec.m_216238_(
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.f_208218_.fieldOf("argument").forGetter(BowlMask::argument),
                    Codec.DOUBLE.fieldOf("keep").forGetter(BowlMask::keep)).apply(i, BowlMask::new)));

    @Override
    public double m_207386_(DensityFunction.FunctionContext ctx) {
        return argument.m_207386_(ctx) * Bowls.mask(ctx.m_207115_(), ctx.m_207113_(), keep);
    }

    @Override
    public void m_207362_(double[] out, DensityFunction.ContextProvider provider) {
        argument.m_207362_(out, provider);
        // Index i of the array matches context i of the provider, so every entry is scaled by the
        // mask at its own position.
        for (int i = 0; i < out.length; i++) {
            DensityFunction.FunctionContext ctx = provider.m_207263_(i);
            out[i] *= Bowls.mask(ctx.m_207115_(), ctx.m_207113_(), keep);
        }
    }

    @Override
    public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        // keep is carried over unchanged; only the argument is mapped.
        return visitor.m_214017_(new BowlMask(argument.m_207456_(visitor), keep));
    }

    // bounds are the argument's, widened to include zero
    @Override
    public double m_207402_() { return Math.min(0, argument.m_207402_()); }

    @Override
    public double m_207401_() { return Math.max(0, argument.m_207401_()); }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
