// Stand-in for Minecraft's DensityFunctions: the few vanilla density functions a plain router uses, and the mixin targets.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class DensityFunctions {
    /** Registers the vanilla types this stand-in has: constant, add, mul, min, y_clamped_gradient, noise, flat_cache, cache_2d. */
    public static void bootstrap(MappedRegistry<Codec<? extends DensityFunction>> registry) {
        register(registry, "constant", Constant.CODEC);
        for (Ap2.Type type : Ap2.Type.values()) register(registry, type.name().toLowerCase(Locale.ROOT), type.codec);
        register(registry, "y_clamped_gradient", YClampedGradient.CODEC);
        register(registry, "noise", Noise.CODEC);
        for (Marker.Type type : Marker.Type.values()) register(registry, type.name, type.codec);
    }

    private static void register(MappedRegistry<Codec<? extends DensityFunction>> registry, String id,
                                 KeyDispatchDataCodec<? extends DensityFunction> codec) {
        registry.register(ResourceKey.m_135785_(Registries.f_256746_, new ResourceLocation("minecraft", id)),
                codec.f_216232_());
    }

    private static <O> KeyDispatchDataCodec<O> argument(Function<DensityFunction, O> make) {
        return KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
                DensityFunction.f_208218_.fieldOf("argument").forGetter((O o) -> null)).apply(i, make)));
    }

    public static DensityFunction m_208263_() {
        return Constant.ZERO;
    }

    public static DensityFunction m_208264_(double value) {
        return new Constant(value);
    }

    public static DensityFunction m_208361_(DensityFunction function) {
        return new Marker(Marker.Type.FlatCache, function);
    }

    public static DensityFunction m_208373_(DensityFunction function) {
        return new Marker(Marker.Type.Cache2D, function);
    }

    record Constant(double value) implements DensityFunction.SimpleFunction {
        static final Constant ZERO = new Constant(0.0);
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(
                i -> i.group(Codec.doubleRange(-1000000.0, 1000000.0).fieldOf("argument").forGetter(Constant::value))
                        .apply(i, Constant::new)));

        @Override public double m_207386_(FunctionContext context) { return value; }
        @Override public void m_207362_(double[] out, ContextProvider provider) { Arrays.fill(out, value); }
        @Override public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(this); }
        @Override public double m_207402_() { return value; }
        @Override public double m_207401_() { return value; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
    }

    /** add, mul or min of two arguments. */
    record Ap2(Type type, DensityFunction argument1, DensityFunction argument2) implements DensityFunction.SimpleFunction {
        /**
         * Only add, mul and min exist here, so bootstrap registers no max type, which the game
         * has.
         */
        enum Type {
            ADD, MUL, MIN;

            final KeyDispatchDataCodec<Ap2> codec = KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.f_208218_.fieldOf("argument1").forGetter(Ap2::argument1),
                    DensityFunction.f_208218_.fieldOf("argument2").forGetter(Ap2::argument2)
            ).apply(i, (a, b) -> new Ap2(this, a, b))));
        }

        @Override
        public double m_207386_(FunctionContext context) {
            double a = argument1.m_207386_(context);
            return switch (type) {
                case ADD -> a + argument2.m_207386_(context);
                case MUL -> a == 0.0 ? 0.0 : a * argument2.m_207386_(context);
                case MIN -> a < argument2.m_207402_() ? a : Math.min(a, argument2.m_207386_(context));
            };
        }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(new Ap2(type, argument1.m_207456_(visitor), argument2.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return switch (type) {
                case ADD -> argument1.m_207402_() + argument2.m_207402_();
                case MUL -> bound(Math::min);
                case MIN -> Math.min(argument1.m_207402_(), argument2.m_207402_());
            };
        }

        @Override
        public double m_207401_() {
            return switch (type) {
                case ADD -> argument1.m_207401_() + argument2.m_207401_();
                case MUL -> bound(Math::max);
                case MIN -> Math.min(argument1.m_207401_(), argument2.m_207401_());
            };
        }

        private double bound(DoubleBinaryOperator pick) {
            double a0 = argument1.m_207402_(), a1 = argument1.m_207401_();
            double b0 = argument2.m_207402_(), b1 = argument2.m_207401_();
            return pick.applyAsDouble(pick.applyAsDouble(a0 * b0, a0 * b1), pick.applyAsDouble(a1 * b0, a1 * b1));
        }

        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return type.codec; }
    }

    /** from_value at from_y to to_value at to_y, clamped outside. */
    record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<YClampedGradient> CODEC = KeyDispatchDataCodec.m_216238_(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        Codec.intRange(-4064, 4062).fieldOf("from_y").forGetter(YClampedGradient::fromY),
                        Codec.intRange(-4064, 4062).fieldOf("to_y").forGetter(YClampedGradient::toY),
                        Codec.doubleRange(-1000000.0, 1000000.0).fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                        Codec.doubleRange(-1000000.0, 1000000.0).fieldOf("to_value").forGetter(YClampedGradient::toValue)
                ).apply(i, YClampedGradient::new)));

        @Override
        public double m_207386_(FunctionContext context) {
            double t = Math.max(0.0, Math.min(1.0, (context.m_207114_() - fromY) / (double) (toY - fromY)));
            return fromValue + t * (toValue - fromValue);
        }

        @Override public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(this); }
        @Override public double m_207402_() { return Math.min(fromValue, toValue); }
        @Override public double m_207401_() { return Math.max(fromValue, toValue); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
    }

    /** The holder's noise at (x·xz_scale, y·y_scale, z·xz_scale); 0 while the holder is not wired. */
    record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<Noise> CODEC = KeyDispatchDataCodec.m_216238_(
                RecordCodecBuilder.mapCodec(i -> i.group(
                        DensityFunction.NoiseHolder.f_223996_.fieldOf("noise").forGetter(Noise::noise),
                        Codec.DOUBLE.optionalFieldOf("xz_scale", 1.0).forGetter(Noise::xzScale),
                        Codec.DOUBLE.optionalFieldOf("y_scale", 1.0).forGetter(Noise::yScale)
                ).apply(i, Noise::new)));

        @Override
        public double m_207386_(FunctionContext context) {
            NormalNoise n = noise.f_223998_();
            return n == null ? 0.0 : n.m_75380_(context.m_207115_() * xzScale, context.m_207114_() * yScale,
                    context.m_207113_() * xzScale);
        }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(new Noise(visitor.m_213918_(noise), xzScale, yScale));
        }

        @Override public double m_207402_() { return -m_207401_(); }
        @Override public double m_207401_() { return noise.f_223998_() == null ? 2.0 : noise.f_223998_().maxValue(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
    }

    /** Marker or marked function (cache wrappers and the beardifier). */
    public interface MarkerOrMarked extends DensityFunction {
    }

    /** The structure beardifier slot of a noise chunk, or a marker for it. */
    public interface BeardifierOrMarker extends DensityFunction {
    }

    /**
     * A cache of a column-only function: each thread keeps the values of up to 4096 columns per marker (the game
     * caches them per chunk while it fills one). Each kind keeps one codec instance.
     */
    protected record Marker(Type type, DensityFunction f_208706_) implements MarkerOrMarked {
        enum Type {
            FlatCache("flat_cache"), Cache2D("cache_2d");

            final String name;
            final KeyDispatchDataCodec<Marker> codec;

            Type(String name) {
                this.name = name;
                this.codec = argument(function -> new Marker(this, function));
            }
        }

        /**
         * In the game a marker's compute just calls its wrapped function, and a noise chunk swaps
         * markers for its own caches; this stub caches in the marker instead. Each thread keeps
         * one map per marker instance, looked up by identity, so equal markers, such as the new
         * ones that mapping builds, never share values.
         */
        private static final ThreadLocal<Map<Marker, Long2DoubleOpenHashMap>> COLUMNS = ThreadLocal.withInitial(IdentityHashMap::new);

        @Override
        public double m_207386_(FunctionContext context) {
            Long2DoubleOpenHashMap columns = COLUMNS.get().computeIfAbsent(this, m -> new Long2DoubleOpenHashMap());
            // The key packs block x into the low 32 bits, unsigned, and z into the high 32 bits: x
            // = -1, z = 2 gives 0x2FFFFFFFF. y is not in the key, so the value first computed for
            // a column serves every y of it.
            long key = (context.m_207115_() & 0xFFFFFFFFL) | (long) context.m_207113_() << 32;
            if (columns.containsKey(key)) return columns.get(key);
            // Once 4096 columns are held, the whole map is emptied before the new value goes in,
            // so every earlier column is computed again on its next use.
            if (columns.size() >= 4096) columns.clear();
            double value = f_208706_.m_207386_(context);
            columns.put(key, value);
            return value;
        }

        /**
         * The game's marker fills an array through its wrapped function; here the provider fills
         * it point by point, so every value goes through the column cache.
         */
        @Override public void m_207362_(double[] out, ContextProvider provider) { provider.m_207207_(out, this); }
        @Override public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(new Marker(type, f_208706_.m_207456_(visitor))); }
        @Override public double m_207402_() { return f_208706_.m_207402_(); }
        @Override public double m_207401_() { return f_208706_.m_207401_(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return type.codec; }
    }

    /** A reference to a density function of the data registry, resolved when computed. */
    record HolderHolder(Holder<DensityFunction> f_208636_) implements DensityFunction {
        @Override public double m_207386_(FunctionContext context) { return f_208636_.m_203334_().m_207386_(context); }
        @Override public void m_207362_(double[] out, ContextProvider provider) { f_208636_.m_203334_().m_207362_(out, provider); }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(new HolderHolder(Holder.m_205709_(f_208636_.m_203334_().m_207456_(visitor))));
        }

        /**
         * In the game an unbound holder gives negative and positive infinity as bounds; here the
         * holder's value is read whatever its state.
         */
        @Override public double m_207402_() { return f_208636_.m_203334_().m_207402_(); }
        @Override public double m_207401_() { return f_208636_.m_203334_().m_207401_(); }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            throw new UnsupportedOperationException("Calling .codec() on HolderHolder");
        }
    }

    /** Spline holder; only its coordinate exists here, as the declaration a mixin targets. */
    public static final class Spline {
        public record Coordinate(Holder<DensityFunction> f_224122_) {
        }
    }
}
