// Stand-in for Minecraft's NormalNoise: two seeded octave stacks (simplex here, not the game's Perlin) summed like the game's.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.util.RandomSource;

public class NormalNoise {
    private static final double INPUT_FACTOR = 1.0181268882175227;
    private final Octaves first;
    private final Octaves second;
    private final double valueFactor;
    private final double maxValue;

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        first = new Octaves(random, parameters);
        second = new Octaves(random, parameters);
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            if (parameters.amplitudes().get(i) == 0.0) continue;
            low = Math.min(low, i);
            high = Math.max(high, i);
        }
        valueFactor = 0.16666666666666666 / (0.1 * (1.0 + 1.0 / (high - low + 1)));
        maxValue = (first.maxValue + second.maxValue) * valueFactor;
    }

    public double m_75380_(double x, double y, double z) {
        // Unlike the game's Perlin octaves, input coordinates are not wrapped to a bounded range
        // before sampling.
        return (first.value(x, y, z) + second.value(x * INPUT_FACTOR, y * INPUT_FACTOR, z * INPUT_FACTOR)) * valueFactor;
    }

    /** Bound of |value|. */
    public double maxValue() {
        return maxValue;
    }

    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)
        ).apply(i, NoiseParameters::new));
    }

    /** Octaves from the first octave up, each twice the frequency and half the weight of the one before. */
    private static final class Octaves {
        private final SimplexNoise[] noises;
        private final double[] amplitudes;
        private final double lowestInputFactor;
        private final double lowestValueFactor;
        private final double maxValue;

        Octaves(RandomSource random, NoiseParameters parameters) {
            int n = parameters.amplitudes().size();
            noises = new SimplexNoise[n];
            amplitudes = new double[n];
            for (int i = 0; i < n; i++) {
                // Every octave gets a noise and draws from the random source, even one with zero
                // amplitude; the game builds no noise for zero-amplitude octaves.
                noises[i] = new SimplexNoise(random);
                amplitudes[i] = parameters.amplitudes().get(i);
            }
            lowestInputFactor = Math.pow(2.0, parameters.firstOctave());
            lowestValueFactor = Math.pow(2.0, n - 1) / (Math.pow(2.0, n) - 1.0);
            double max = 0.0, weight = lowestValueFactor;
            for (double amplitude : amplitudes) {
                max += Math.abs(amplitude) * weight;
                weight /= 2.0;
            }
            maxValue = max;
        }

        double value(double x, double y, double z) {
            double sum = 0.0, input = lowestInputFactor, weight = lowestValueFactor;
            for (int i = 0; i < noises.length; i++) {
                if (amplitudes[i] != 0.0) sum += amplitudes[i] * weight * noises[i].getValue(x * input, y * input, z * input);
                input *= 2.0;
                weight /= 2.0;
            }
            return sum;
        }
    }
}
