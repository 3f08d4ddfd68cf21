package com.wellevo.lithoform.density_function_types;

import com.wellevo.lithoform.feature.Noise;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class NetherShape implements DensityFunction {
    public static final KeyDispatchDataCodec<NetherShape> CODEC = KeyDispatchDataCodec.m_216238_(
        RecordCodecBuilder.mapCodec(i -> i.group(
            DensityFunction.f_208218_.fieldOf("base").forGetter(NetherShape::base),
            NoiseHolder.f_223996_.fieldOf("seed").forGetter(NetherShape::seedNoise))
            .apply(i, NetherShape::new)));

    // Floor heights the terrain steps between
    private static final double[] LEVELS = { 44, 102, 160 };
    // Blend width between adjacent levels
    private static final double RAMP = 0.7;

    private final DensityFunction base;
    private final NoiseHolder seedNoise;
    private final long seed;
    // Per-thread column fields, reused while consecutive calls share (x, z):
    // x, z, then the four values written by fields.
    private final ThreadLocal<double[]> column = ThreadLocal.withInitial(
        () -> new double[] { Double.NaN, Double.NaN, 9.0, 0, 0, 0 });

    public NetherShape(DensityFunction base, NoiseHolder seedNoise) {
        this.base = base;
        this.seedNoise = seedNoise;
        this.seed = seedOf(seedNoise);
    }

    /** Seed probed from the holder's noise, or 0 when it has no noise. */
    public static long seedOf(NoiseHolder holder) {
        return holder.f_223998_() == null ? 0L : seedOf(holder.f_223998_());
    }

    /**
     * A seed probed from the noise itself: two fixed-coordinate samples combined and mixed
     * through {@link Noise#mix}.
     */
    public static long seedOf(NormalNoise noise) {
        // The same noise always gives the same seed, so the shape stays fixed for a world.
        return Noise.mix(Double.doubleToLongBits(noise.m_75380_(1234.5, 0.0, -987.25))
            ^ (Double.doubleToLongBits(noise.m_75380_(-31.7, 0.0, 77.1)) * 31));
    }

    private static final ResourceKey<NormalNoise.NoiseParameters> SEED_NOISE =
        ResourceKey.m_135785_(Registries.f_256865_, new ResourceLocation("lithoform", "nether_seed"));
    // WeakHashMap so a world's entry frees with it.
    private static final Map<RandomState, Long> SEEDS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The seed derived from the {@code lithoform:nether_seed} noise of the given random state,
     * cached per random state.
     */
    public static long seed(RandomState random) {
        // Cached per random state; the synchronized map lets several generation threads share it.
        return SEEDS.computeIfAbsent(random, r -> seedOf(r.m_224560_(SEED_NOISE)));
    }

    public DensityFunction base() { return base; }

    public NoiseHolder seedNoise() { return seedNoise; }

    @Override
    public double m_207386_(FunctionContext ctx) {
        return shape(ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_(), base.m_207386_(ctx));
    }

    @Override
    public void m_207362_(double[] out, ContextProvider provider) {
        base.m_207362_(out, provider);
        for (int i = 0; i < out.length; i++) {
            FunctionContext ctx = provider.m_207263_(i);
            out[i] = shape(ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_(), out[i]);
        }
    }

    private double shape(int x, int y, int z, double b) {
        double[] c = column(x, z);
        double u = c[2];
        // Densify toward the top
        b += 0.14 * Noise.smoothstep(95, 140, y);
        // Columns at two or more channel widths out skip all channel work; column() wrote only
        // c[2] for them, so c[3..5] may be stale from an earlier column.
        if (u >= 2) return b;
        // Thicken the ground near the channels
        b += 0.3 * Noise.smoothstep(2, 1.1, u);

        // Up to 1.25 the warp, at most 0.18 in size, can still pull u below 1, so the check stays
        // above 1.
        if (u >= 1.25) return b;
        // Domain-warp the channel weight for a bumpy edge
        u += 0.18 * fbm3(seed + 101, x / 18.0, y / 14.0, z / 18.0);
        // Outside of a channel
        if (u >= 1) return b;

        // Floor rises toward the channel edge
        double floor = c[3] + 9.0 * u * u;
        // Ceiling -> canyon height, undulating vertically
        double ceil = c[3] + c[4] * Math.sqrt(1 - u * u) + 6.0 * Noise.grad3(seed + 107, x / 9.0, y / 30.0, z / 9.0);
        double inside = Math.min(y - floor, ceil - y);
        
        double d = b;
        // Carve the space between floor and ceiling
        d = Math.min(d, -inside / 10.0);
        // Keep a solid layer just below the floor where the detail noise allows
        if (u < 0.95 && y < floor && y > floor - 9 && c[5] <= 0.55) {
            d = Math.max(d, 0.3);
        }
        return d;
    }

    private double[] column(int x, int z) {
        double[] c = this.column.get();
        // The cache hits only while consecutive calls share a column, as in a vertical scan.
        if (c[0] == x && c[1] == z) return c;
        c[0] = x;
        c[1] = z;
        fields(seed, x, z, c);
        return c;
    }

    /**
     * Writes the column fields into {@code c[2..5]}: channel distance ratio, floor height, ceiling
     * span and a detail noise. Only {@code c[2]} is written when the column is far from any channel.
     */
    public static void fields(long seed, double x, double z, double[] c) {
        double d1 = lineDist(seed + 11, x, z, 760);
        double d2 = lineDist(seed + 23, x, z, 874);
        double g1 = Noise.smoothstep(-0.15, -0.03, Noise.fbm(seed + 41, x, z, 700, 2, 0.5));
        double g2 = Noise.smoothstep(-0.15, -0.03, Noise.fbm(seed + 43, x, z, 700, 2, 0.5));
        double w = 20 + 22 * (0.5 + 0.5 * Noise.fbm(seed + 51, x, z, 180, 2, 0.5));
        // The 1e-6 keeps the division finite when a gate is 0; u then becomes very large, so that
        // line counts as absent.
        double u = Math.min(d1 / (w * g1 + 1e-6), d2 / (w * g2 + 1e-6));
        c[2] = u;
        if (u >= 2) return;

        double k = Noise.clamp(1.15 + 2.6 * Noise.fbm(seed + 61, x, z, 1300, 2, 0.5), 0, 2);
        // Capping lo at 1 keeps lo + 1 in range at k = 2. For example k = 1.5 gives lo 1, with the
        // ramp running from 0.15 to 0.85 past lo.
        int lo = Math.min((int) Math.floor(k), LEVELS.length - 2);
        double blend = Noise.smoothstep(0, 1, (k - lo - (1 - RAMP) / 2) / RAMP);
        double f = LEVELS[lo] + (LEVELS[lo + 1] - LEVELS[lo]) * blend;
        // Small variation on the floor height
        f += 4.0 * Noise.fbm(seed + 71, x, z, 50, 2, 0.5);
        double lake = Noise.clamp(0.15 + 2.5 * Noise.fbm(seed + 81, x, z, 160, 2, 0.5), 0, 1)
            * Noise.smoothstep(75, 60, f); // Only low floors are lowered further
        c[3] = f - 30.0 * lake;
        c[4] = 30.0 + 34.0 * (0.5 + 0.5 * Noise.fbm(seed + 91, x, z, 140, 2, 0.5));
        c[5] = Noise.fbm(seed + 141, x, z, 30, 2, 0.5);
    }

    // Approximate distance to the zero line of a domain-warped noise: |h| / |grad h|
    public static double lineDist(long s, double x, double z, double scale) {
        double wx = x + 70 * Noise.fbm(s + 7, x, z, 260, 2, 0.5);
        double wz = z + 70 * Noise.fbm(s + 8, x, z, 260, 2, 0.5);
        double a = Noise.grad(s, wx / scale, wz / scale);
        double ax = Noise.grad(s, (wx + 1) / scale, wz / scale);
        double az = Noise.grad(s, wx / scale, (wz + 1) / scale);
        // The 1e-9 prevents division by zero where the gradient is flat.
        return Math.abs(a) / (Math.hypot(ax - a, az - a) + 1e-9);
    }

    // Two-octave 3D noise
    private static double fbm3(long s, double x, double y, double z) {
        return (Noise.grad3(s, x, y, z) + 0.5 * Noise.grad3(s + 31, x * 2, y * 2, z * 2)) / 1.5;
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        // Rebuilt with the visited base and noise; the constructor probes a new seed from that
        // noise.
        return visitor.m_214017_(new NetherShape(base.m_207456_(visitor), visitor.m_213918_(seedNoise)));
    }

    @Override
    public double m_207402_() {
        // Carving reaches -inside/10, so the minimum allows at least -8.
        return Math.min(base.m_207402_(), -8);
    }

    @Override
    public double m_207401_() {
        // Adds the top densifying of up to 0.14 and ground thickening of up to 0.3, and covers the
        // 0.3 floor layer, with 1 as the lowest maximum.
        return Math.max(base.m_207401_() + 0.55, 1);
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }
}
