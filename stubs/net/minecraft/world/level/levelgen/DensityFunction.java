// Stand-in for Minecraft's DensityFunction: the density function interface, its contexts, visitor, noise holder and codec.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    /**
     * A number is a constant, a string names an entry of the density function data registry (kept as a holder
     * reference), an object is decoded by the codec registered for its "type".
     */
    Codec<DensityFunction> f_208218_ = json -> {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber())
            return DensityFunctions.m_208264_(Codec.doubleRange(-1000000.0, 1000000.0).decode(json));
        if (json.isJsonPrimitive())
            return new DensityFunctions.HolderHolder(
                    RegistryOps.holder(Registries.f_257040_, new ResourceLocation(json.getAsString())));
        return BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
                .<DensityFunction>dispatch(f -> f.m_214023_().f_216232_(), c -> c).decode(json);
    };

    double m_207386_(FunctionContext context);

    void m_207362_(double[] out, ContextProvider provider);

    DensityFunction m_207456_(Visitor visitor);

    double m_207402_();

    double m_207401_();

    KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

    /** Functions that compute each point on their own. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void m_207362_(double[] out, ContextProvider provider) {
            provider.m_207207_(out, this);
        }
    }

    interface FunctionContext {
        int m_207115_();

        int m_207114_();

        int m_207113_();
    }

    interface ContextProvider {
        FunctionContext m_207263_(int index);

        void m_207207_(double[] out, DensityFunction function);
    }

    record SinglePointContext(int m_207115_, int m_207114_, int m_207113_) implements FunctionContext {
    }

    interface Visitor {
        DensityFunction m_214017_(DensityFunction function);

        default NoiseHolder m_213918_(NoiseHolder holder) {
            return holder;
        }
    }

    /** Noise parameters from the data registry and, once wired by a random state, their seeded noise. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> f_223997_, @Nullable NormalNoise f_223998_) {
        public static final Codec<NoiseHolder> f_223996_ = json -> new NoiseHolder(
                RegistryOps.holder(Registries.f_256865_, new ResourceLocation(Codec.STRING.decode(json))), null);
    }
}
