/*
 * Adjusts an offset density per column by passing its value and two coordinates of the context to
 * Bowls.offset. Temperature, vegetation and ridges are never evaluated here; after mapping they
 * are only bundled into a Bowls.Active state. That activation is a side effect of mapping: when
 * the mapped seed noise is present and neither the offset nor the visitor belongs to the excluded
 * wrapper classes, the mapped functions are handed to Bowls.
 */
package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.density_function_types.NetherShape;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Wraps the offset function and adjusts it per column through {@link Bowls}.
 * When mapped for a real router it also activates the bowl state for the seed.
 */
public record BowlOffset(DensityFunction offset,
                         DensityFunction temperature,
                         DensityFunction vegetation,
                         DensityFunction.NoiseHolder seed,
                         DensityFunction ridges) implements DensityFunction {
    /**
     * ridges is optional in data and defaults to the constant 1.0 when absent.
     */
    public static final KeyDispatchDataCodec<BowlOffset> CODEC = KeyDispatchDataCodec.m_216238_(
            RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.f_208218_.fieldOf("offset").forGetter(BowlOffset::offset),
                    DensityFunction.f_208218_.fieldOf("temperature").forGetter(BowlOffset::temperature),
                    DensityFunction.f_208218_.fieldOf("vegetation").forGetter(BowlOffset::vegetation),
                    DensityFunction.NoiseHolder.f_223996_.fieldOf("seed").forGetter(BowlOffset::seed),
                    DensityFunction.f_208218_.optionalFieldOf("ridges",
                            DensityFunctions.m_208264_(1.0)).forGetter(BowlOffset::ridges)
            ).apply(i, BowlOffset::new)));

    @Override
    public double m_207386_(DensityFunction.FunctionContext ctx) {
        return Bowls.offset(offset.m_207386_(ctx), ctx.m_207115_(), ctx.m_207113_());
    }

    @Override
    public void m_207362_(double[] out, DensityFunction.ContextProvider provider) {
        // The batch path mirrors the single path: fill from offset, then replace each entry with
        // the adjusted value for its own context.
        offset.m_207362_(out, provider);
        for (int i = 0; i < out.length; i++) {
            DensityFunction.FunctionContext ctx = provider.m_207263_(i);
            out[i] = Bowls.offset(out[i], ctx.m_207115_(), ctx.m_207113_());
        }
    }

    @Override
    public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
        // Every input, the noise holder included through the visitor's noise mapping, is mapped
        // before the activation check, so the activated state holds the mapped functions rather
        // than the unmapped ones.
        BowlOffset mapped = new BowlOffset(offset.m_207456_(visitor),
                temperature.m_207456_(visitor),
                vegetation.m_207456_(visitor),
                visitor.m_213918_(seed),
                ridges.m_207456_(visitor));
        // activate only for a seeded noise, and not for chunk-local or
        // fastchunkgen wrappers
        if (mapped.seed.f_223998_() != null
                && !mapped.offset.getClass().getName().contains("NoiseChunk")
                && !mapped.offset.getClass().getName().contains("fastchunkgen")
                && !visitor.getClass().getName().contains("fastchunkgen")) {
            // The seed taken from the mapped noise is XORed with a fixed constant before being
            // stored.
            Bowls.activate(new Bowls.Active(NetherShape.seedOf(mapped.seed) ^ 0x2b0e5L,
                    mapped.offset, mapped.temperature, mapped.vegetation, mapped.ridges));
        }
        // The visitor wraps the mapped record rather than this one, and only after any activation.
        return visitor.m_214017_(mapped);
    }

    // the offset's bounds plus a fixed margin for the bowl adjustment
    @Override
    public double m_207402_() { return offset.m_207402_() - 1.5625; }

    @Override
    public double m_207401_() { return offset.m_207401_() + 1.953125; }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
}
