package com.wellevo.lithoform.bowl;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Gates a cave-mouth density function off the places: the wrapped value passes through where the
 * 4x4 column box of the point (one noise cell) is {@link Special3D#plain plain}, and is forced to
 * +10 where it is not, so no cave mouth opens through a bowl's teeth, a wonder site or an unkept
 * range. +10 is solid density, the closed counterpart of the -10 that {@link SpecialDry} forces.
 * The gate is per column, so it closes the whole height of the box.
 */
public record MouthGate(DensityFunction argument) implements DensityFunction {
    public static final KeyDispatchDataCodec<MouthGate> CODEC = KeyDispatchDataCodec.m_216238_(
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    DensityFunction.f_208218_.fieldOf("argument").forGetter(MouthGate::argument)
            ).apply(instance, MouthGate::new)));

    private static final double CLOSED = 10.0;
    // A 4x4 box aligned to 4 stays inside one chunk, so its columns never evict each other from
    // the 16x16 per-thread column caches.
    private static final int BOX = 4;

    /** The last box this thread scanned, with the bowl state it was scanned under. */
    private static final class Memo {
        Object of;
        int x = Integer.MIN_VALUE, z = Integer.MIN_VALUE;
        boolean plain;
    }

    private static final ThreadLocal<Memo> LAST = ThreadLocal.withInitial(Memo::new);

    private static boolean open(int x, int z) {
        Memo m = LAST.get();
        Object a = Bowls.active();
        int bx = x & -BOX, bz = z & -BOX;
        if (m.x != bx || m.z != bz || m.of != a) {
            m.x = bx;
            m.z = bz;
            m.of = a;
            m.plain = Special3D.plain(bx, bz, BOX);
        }
        return m.plain;
    }

    @Override
    public double m_207386_(FunctionContext ctx) {
        // A closed box does not evaluate the wrapped function.
        return open(ctx.m_207115_(), ctx.m_207113_()) ? this.argument.m_207386_(ctx) : CLOSED;
    }

    @Override
    public void m_207362_(double[] out, ContextProvider contextProvider) {
        contextProvider.m_207207_(out, this);
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        return visitor.m_214017_(new MouthGate(this.argument.m_207456_(visitor)));
    }

    // bounds are the argument's, widened to include the closed value
    @Override
    public double m_207402_() {
        return Math.min(CLOSED, this.argument.m_207402_());
    }

    @Override
    public double m_207401_() {
        return Math.max(CLOSED, this.argument.m_207401_());
    }

    @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }
}
