/*
 * Runs three passes in a fixed order, bowls then wonders then enclosures, each taking the density
 * the previous pass returned. The single-point and vectorized paths use the same order. The
 * vectorized path fetches each module's column cache once per call and looks up the column for
 * every point from it. `plain` checks a square box against those same three caches and answers
 * without running any density.
 */
package com.wellevo.lithoform.bowl;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Wraps a density function and runs its value through the bowl, wonder and
 * enclosure forms, on both the single-point and the vectorized path. The bounds
 * are widened so they still cover what those forms can produce.
 */
public record Special3D(DensityFunction argument) implements DensityFunction {
    /**
     * Serializes the record as one map field, "argument", holding the wrapped density function.
     */
    public static final KeyDispatchDataCodec<Special3D> CODEC = KeyDispatchDataCodec.m_216238_(
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    DensityFunction.f_208218_.fieldOf("argument").forGetter(Special3D::argument)
            ).apply(instance, Special3D::new)));

    /**
     * The single-point path uses this. It takes the four-argument overloads instead of passing a
     * looked-up column, but keeps the same bowls, wonders, enclosures nesting as the array loop.
     */
    private static double apply(double density, int x, int y, int z) {
        return Enclosures.apply(Wonders.apply(Bowls.apply(density, x, y, z), x, y, z), x, y, z);
    }

    /** Whether no column in the square box is touched by a bowl's teeth, a wonder
     *  site, or an enclosure range that is not kept. */
    public static boolean plain(int minX, int minZ, int size) {
        // The caches are fetched once, before the loops, and reused for every column in the box.
        Bowls.Column[] bowls = Bowls.cache();
        Wonders.Column[] wonders = Wonders.cache();
        Enclosures.Column[] enclosures = Enclosures.cache();
        for (int x = minX; x < minX + size; x++) {
            for (int z = minZ; z < minZ + size; z++) {
                Enclosures.Column enclosure = Enclosures.column(enclosures, x, z);
                // The first touched column ends the scan. A range with keep 0.0 counts as touching
                // and one with keep 0.3 does not. Because the test is negated, a NaN keep also
                // counts as touching.
                if (Bowls.column(bowls, x, z).teethCount != 0
                        || Wonders.column(wonders, x, z).site != null
                        || (enclosure.site != null
                                && enclosure.site.kind == Enclosures.Kind.RANGE
                                && !(enclosure.keep > 0.0))) {
                    return false;
                }
            }
        }
        // If size is zero or negative the loops never run, so the box counts as plain.
        return true;
    }

    @Override
    public double m_207386_(FunctionContext ctx) {
        // The wrapped function is evaluated first. The context's coordinates are then passed in
        // the x, y, z order that apply expects.
        return apply(this.argument.m_207386_(ctx), ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_());
    }

    @Override
    public void m_207362_(double[] out, ContextProvider contextProvider) {
        // Fills out with the wrapped values in place. The loop below then rewrites each entry
        // through the three passes.
        this.argument.m_207362_(out, contextProvider);
        Bowls.Column[] bowls = Bowls.cache();
        Wonders.Column[] wonders = Wonders.cache();
        Enclosures.Column[] enclosures = Enclosures.cache();
        for (int i = 0; i < out.length; ++i) {
            // The context for index i supplies the coordinates that belong to out[i].
            FunctionContext ctx = contextProvider.m_207263_(i);
            int x = ctx.m_207115_();
            int y = ctx.m_207114_();
            int z = ctx.m_207113_();
            double result = Bowls.apply(out[i], x, y, z, Bowls.column(bowls, x, z));
            result = Wonders.apply(result, x, y, z, Wonders.column(wonders, x, z));
            out[i] = Enclosures.apply(result, x, y, z, Enclosures.column(enclosures, x, z));
        }
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        // Maps the child first, then hands a new wrapper around the mapped child to the visitor.
        return visitor.m_214017_(new Special3D(this.argument.m_207456_(visitor)));
    }

    @Override
    public double m_207402_() {
        // Widens the lower bound to at most -0.5. An argument range of [-0.2, 0.1] is reported as
        // [-0.5, 0.5], while [-3, 2] stays as it is.
        return Math.min(this.argument.m_207402_(), -0.5);
    }

    @Override
    public double m_207401_() {
        // Mirrors the lower bound, so the reported upper bound is never below 0.5.
        return Math.max(this.argument.m_207401_(), 0.5);
    }

    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }
}
