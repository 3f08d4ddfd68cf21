/*
 * Only the single-point method does the dry test. The array method sends every point back through
 * it via the context provider, so both paths return the same values.
 */
package com.wellevo.lithoform.bowl;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Wraps a density function and forces it to -10 wherever {@link Wonders#dry}
 * marks the point dry; everywhere else the wrapped value passes through.
 */
public record SpecialDry(DensityFunction argument) implements DensityFunction {
    public static final KeyDispatchDataCodec<SpecialDry> CODEC = KeyDispatchDataCodec.m_216238_(
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    DensityFunction.f_208218_.fieldOf("argument").forGetter(SpecialDry::argument)
            ).apply(instance, SpecialDry::new)));

    @Override
    public double m_207386_(FunctionContext ctx) {
        // The dry test runs first, so at a dry point the wrapped function is never evaluated.
        return Wonders.dry(ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_()) ? -10.0 : this.argument.m_207386_(ctx);
    }

    @Override
    public void m_207362_(double[] out, ContextProvider contextProvider) {
        // The provider fills out by calling this object's single-point method once per entry.
        contextProvider.m_207207_(out, this);
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        // Maps the child first, then gives the visitor a new wrapper around it.
        return visitor.m_214017_(new SpecialDry(this.argument.m_207456_(visitor)));
    }

    @Override
    public double m_207402_() {
        // Dry points return -10 whatever the argument gives, so the lower bound must reach at
        // least -10.
        return Math.min(-10.0, this.argument.m_207402_());
    }

    @Override
    public double m_207401_() {
        return this.argument.m_207401_();
    }

    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }
}
