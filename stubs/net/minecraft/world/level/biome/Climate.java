// Stand-in for Minecraft's Climate: quantized climate parameters, points, a brute-force nearest-point list and the sampler.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import terrablender.worldgen.IExtendedParameterList;

public class Climate {
    public static long m_186779_(float value) {
        return (long) (value * 10000.0F);
    }

    public static float m_186796_(long value) {
        return (float) value / 10000.0F;
    }

    public static ParameterPoint m_186788_(float temperature, float humidity, float continentalness, float erosion,
                                           float depth, float weirdness, float offset) {
        return m_186798_(Parameter.m_186820_(temperature), Parameter.m_186820_(humidity),
                Parameter.m_186820_(continentalness), Parameter.m_186820_(erosion), Parameter.m_186820_(depth),
                Parameter.m_186820_(weirdness), offset);
    }

    public static ParameterPoint m_186798_(Parameter temperature, Parameter humidity, Parameter continentalness,
                                           Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, m_186779_(offset));
    }

    /** A quantized span [min, max]. */
    public record Parameter(long f_186813_, long f_186814_) {
        /** A number (a point) or [min, max]. */
        public static final Codec<Parameter> CODEC = json -> json.isJsonArray()
                ? m_186822_(Codec.FLOAT.decode(json.getAsJsonArray().get(0)), Codec.FLOAT.decode(json.getAsJsonArray().get(1)))
                : m_186820_(Codec.FLOAT.decode(json));

        public static Parameter m_186820_(float value) {
            return m_186822_(value, value);
        }

        public static Parameter m_186822_(float min, float max) {
            if (min > max) throw new IllegalArgumentException("min > max: " + min + " " + max);
            return new Parameter(m_186779_(min), m_186779_(max));
        }

        /** Distance from a quantized value to this span, 0 inside it. */
        long distance(long value) {
            long above = value - f_186814_;
            long below = f_186813_ - value;
            return above > 0 ? above : Math.max(below, 0);
        }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion,
                                 Parameter f_186867_, Parameter weirdness, long offset) {
        public static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Parameter.CODEC.fieldOf("temperature").forGetter(ParameterPoint::temperature),
                Parameter.CODEC.fieldOf("humidity").forGetter(ParameterPoint::humidity),
                Parameter.CODEC.fieldOf("continentalness").forGetter(ParameterPoint::continentalness),
                Parameter.CODEC.fieldOf("erosion").forGetter(ParameterPoint::erosion),
                Parameter.CODEC.fieldOf("depth").forGetter(ParameterPoint::f_186867_)
        ).and(Parameter.CODEC.fieldOf("weirdness").forGetter(ParameterPoint::weirdness)
        ).and(Codec.floatRange(0.0F, 1.0F).fieldOf("offset").forGetter(p -> m_186796_(p.offset()))
        ).apply(i, (t, h, c, e, d, w, offset) -> new ParameterPoint(t, h, c, e, d, w, m_186779_(offset))));

        /** Summed squared distance of the target to each span, plus the offset squared. */
        long fitness(TargetPoint t) {
            return fitness(t, Long.MAX_VALUE);
        }

        /** The fitness, or some value at least {@code bound} once the sum reaches it (the sum is then of no use). */
        long fitness(TargetPoint t, long bound) {
            long sum = square(offset) + square(temperature.distance(t.f_187003_()));
            if (sum >= bound) return sum;
            sum += square(humidity.distance(t.f_187004_())) + square(continentalness.distance(t.f_187005_()));
            if (sum >= bound) return sum;
            return sum + square(erosion.distance(t.f_187006_())) + square(f_186867_.distance(t.f_187007_()))
                    + square(weirdness.distance(t.f_187008_()));
        }
    }

    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_,
                              long f_187008_) {
    }

    /** The climate points of a biome source; lookups are a plain search for the nearest point. */
    public static class ParameterList<T> implements IExtendedParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) throw new IllegalArgumentException("Need at least one value");
            // List.copyOf throws a NullPointerException on a null entry and keeps its own copy, so
            // later changes to the caller's list never reach m_186850_() here; the game's list
            // keeps the reference it was given.
            this.values = List.copyOf(values);
        }

        public List<Pair<ParameterPoint, T>> m_186850_() {
            return values;
        }

        /**
         * The position is ignored and every lookup scans the one flat list; in TerraBlender's
         * version the position chooses among the region trees that getTreeCount and getTree
         * expose.
         */
        @Override
        public T findValuePositional(TargetPoint target, int x, int y, int z) {
            T best = null;
            long bestFitness = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> value : values) {
                long fitness = value.getFirst().fitness(target, bestFitness);
                if (fitness < bestFitness) {
                    bestFitness = fitness;
                    best = value.getSecond();
                    if (fitness == 0) break;
                }
            }
            return best;
        }

        /** No region trees: the stand-in keeps one flat list. */
        @Override
        public int getTreeCount() {
            return 0;
        }

        @Override
        public Object getTree(int index) {
            throw new IndexOutOfBoundsException(index);
        }

        @Override
        public boolean isInitialized() {
            return false;
        }
    }

    public record Sampler(DensityFunction f_207845_, DensityFunction f_207846_, DensityFunction f_207847_,
                          DensityFunction f_207848_, DensityFunction f_207849_, DensityFunction f_207850_,
                          List<ParameterPoint> f_207851_) {
        /** Samples the six climate functions at a quart position. */
        public TargetPoint m_183445_(int x, int y, int z) {
            DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(
                    QuartPos.m_175402_(x), QuartPos.m_175402_(y), QuartPos.m_175402_(z));
            return new TargetPoint(q(f_207845_, at), q(f_207846_, at), q(f_207847_, at), q(f_207848_, at),
                    q(f_207849_, at), q(f_207850_, at));
        }

        private static long q(DensityFunction function, DensityFunction.FunctionContext at) {
            return m_186779_((float) function.m_207386_(at));
        }

        /**
         * The column near the origin that best matches the spawn target at depth 0, with a penalty for distance
         * (the game's two radial passes, 2048 blocks in steps of 512, then 512 in steps of 32); y is 0.
         */
        public BlockPos m_183230_() {
            if (f_207851_.isEmpty()) return BlockPos.f_121853_;
            long[] best = {0, 0, spawnFitness(0, 0)};
            radialSearch(best, 2048.0F, 512.0F);
            radialSearch(best, 512.0F, 32.0F);
            return new BlockPos((int) best[0], 0, (int) best[1]);
        }

        private void radialSearch(long[] best, float max, float step) {
            long cx = best[0], cz = best[1];
            float angle = 0.0F;
            float radius = step;
            while (radius <= max) {
                // The stub truncates the sum of centre and offset, while the game truncates the
                // offset before adding the centre; with centre 512 and an offset of -0.5 the stub
                // gives (int) 511.5 = 511, the game 512 + 0 = 512, so the second pass can test
                // different columns.
                int x = (int) (cx + Math.sin(angle) * radius);
                int z = (int) (cz + Math.cos(angle) * radius);
                long fitness = spawnFitness(x, z);
                if (fitness < best[2]) {
                    best[0] = x;
                    best[1] = z;
                    best[2] = fitness;
                }
                angle += step / radius;
                if (angle > Math.PI * 2.0) {
                    angle = 0.0F;
                    radius += step;
                }
            }
        }

        private long spawnFitness(int x, int z) {
            TargetPoint t = m_183445_(QuartPos.m_175400_(x), 0, QuartPos.m_175400_(z));
            TargetPoint surface = new TargetPoint(t.f_187003_(), t.f_187004_(), t.f_187005_(), t.f_187006_(), 0,
                    t.f_187008_());
            long fitness = Long.MAX_VALUE;
            for (ParameterPoint point : f_207851_) fitness = Math.min(fitness, point.fitness(surface));
            double distance = ((double) x * x + (double) z * z) / (2500.0 * 2500.0);
            return fitness + (long) (10000.0 * 10000.0 * distance * distance);
        }
    }

    private static long square(long v) {
        return v * v;
    }
}
