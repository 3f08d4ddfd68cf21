/*
 * Reshapes the noise terrain offset into bowl sites and answers the density, water, freeze and
 * biome queries about them. Sites come from build. column then finds the nearest site whose bound
 * covers a column, and shape or plateauShape fills a per-thread cached Column. offset, mask,
 * apply, waterAt, frozen, spills and biome all read that Column. offset runs Country, Valleys, the
 * bowl's own bowlOffset, Wonders and then Enclosures, and the queries fall back to those
 * neighbours where no bowl applies. The shared state is the volatile active record set by
 * activate, plus the biome lists filled by onServerStarted; with no active record every column has
 * no site, so the bowl steps pass values through.
 */
package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.compat.LandProvinces;
import com.wellevo.lithoform.feature.Noise;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraftforge.event.server.ServerStartedEvent;

/**
 * Bowl terrain: forest dells, lakes, moats, twin bowls, plateaus, lakelands and fang-toothed basins
 * stamped into the noise terrain offset, together with their floor biomes and water levels.
 */
public final class Bowls {

    /** One block in offset units. */
    private static final double BLOCK = 1.0 / 128.0;

    /**
     * The seed and generation functions in use. column compares it by reference, so activating a
     * new record invalidates every cached Column.
     */
    private static volatile Active active;

    public enum Kind { FOREST, LAKE, MOAT, TWIN, PLATEAU, LAKELAND, FANG }

    /** Climate band of a site; picks its floor biomes. */
    public enum Clime { COLD, TEMPERATE, WARM }

    /**
     * build and offsetAt read offset for raw height through heightOf, and build uses temperature
     * and vegetation to pick the clime.
     */
    public record Active(long seed, DensityFunction offset, DensityFunction temperature,
                         DensityFunction vegetation, DensityFunction ridges) {}

    /** A resolved site: one or more overlapping lobes sharing a floor, rim and water level. */
    public static final class Site extends Places.Spot {
        Kind kind;
        Clime clime;
        /**
         * Reference level as a terrain offset; refY is the same level in blocks via heightOf.
         */
        double refO;
        double refY;
        /**
         * Water surface in blocks. NaN means no water, which is what FOREST and TWIN sites and
         * plateaus without a fall keep.
         */
        double waterY = Double.NaN;
        final List<Lobe> lobes = new ArrayList<>();
        /** Fang teeth: groups of x, z, base y, height, radius, lean x, lean z. */
        double[] teeth = new double[0];
        /** Whether a plateau has a notch through which its channel leaves for the outside. */
        boolean fall;
        /**
         * Notch direction in radians, measured like atan2 around the lobe centre.
         */
        double notch;
        /** Fang pond. */
        double pondX;
        /**
         * Pond centre and radius in blocks; shape divides by pondR, so 1 is the pond's noisy edge.
         */
        double pondZ;
        double pondR;
    }

    /**
     * One roughly round basin whose radius is bent by outline phases; depth is in blocks below the
     * reference level, and for a plateau it is negative and holds the height.
     */
    static final class Lobe {
        double cx;
        double cz;
        double r;
        double depth;
        /**
         * Phases for the five OUTLINE_K harmonics.
         */
        final double[] outline = new double[5];
        /**
         * Phases for the K3 cliff wave; where that wave is high the wall is steeper.
         */
        final double[] cliff = new double[3];
        /**
         * Phases for the K2 wave that adds extra cliffs to warm lakes.
         */
        final double[] cliff2 = new double[2];
        /**
         * Phases for the K3 wave with HIGH_A amplitudes that raises rim highs.
         */
        final double[] high = new double[3];
        double[] spires = new double[0]; // cx, cz, r, height
        double[] isles = new double[0];  // cx, cz, r, lift
        int tiers;                       // plateau terrace count
    }

    /** Sum of sine harmonics over the angle around a lobe centre. */
    static double wave(double theta, double[] ph, double[] k, double[] a) {
        double v = 0;
        // The arrays are paired by index and ph sets the count, so k and a must be at least as
        // long as ph.
        for (int i = 0; i < ph.length; i++) {
            v += a[i] * Math.sin(k[i] * theta + ph[i]);
        }
        return v;
    }

    /**
     * CLIFF_A sums to 2.2, so the cliff wave spans -2.2 to 2.2, and shape's smooth(wave - 0.6) is
     * zero below 0.6 and full above 1.6.
     */
    static final double[] K3 = {1, 2, 3}, CLIFF_A = {1.0, 0.7, 0.5};

    private static final double[] K2 = {1, 2};

    /**
     * Shore biomes that highShore replaces when they sit high above the sea.
     */
    private static final Set<ResourceKey<Biome>> SHORES = Set.of(
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft:beach")),
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft:snowy_beach")),
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft:stony_shore")),
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("lithoform:shingle_shore")));
    /**
     * Quart offsets that highShore tries in order: four axes and four diagonals at about 24, then
     * the axes at 48, so nearer inland biomes win.
     */
    private static final int[][] INLAND = {{24, 0}, {-24, 0}, {0, 24}, {0, -24}, {17, 17}, {-17, 17}, {17, -17},
            {-17, -17}, {48, 0}, {-48, 0}, {0, 48}, {0, -48}};
    /**
     * One cache slot for each position within a 16 by 16 tile of columns.
     */
    private static final int SLOTS = 256;

    /** Replaces a shore biome high above the sea with the first nearby inland biome. */
    public static Holder<Biome> highShore(Climate.ParameterList<Holder<Biome>> parameters, Holder<Biome> here, int qx,
            int qy, int qz, Climate.Sampler sampler) {
        // Acts only while bowls are active and here is a named shore biome. Because the comparison
        // is negated, the surface test passes at 74 or more and also when the surface is NaN.
        if (active != null && here != null && shore(here, false)
                && !(surfaceAt(QuartPos.m_175402_(qx) + 2, QuartPos.m_175402_(qz) + 2) < 74)) {
            for (var d : INLAND) {
                // Candidates are looked up at the same height. Unnamed candidates count as shore
                // and are skipped, as are biomes in either excluded tag.
                var b = LandProvinces.lookup(parameters, qx + d[0], qy, qz + d[1], sampler);
                if (b != null && !shore(b, true) && !b.m_203656_(BiomeTags.f_207603_)
                        && !b.m_203656_(BiomeTags.f_207605_)) {
                    return b;
                }
            }
            // No inland candidate was found, so the high shore stays.
            return here;
        }
        return here;
    }

    private static boolean shore(Holder<Biome> biome, boolean unnamed) {
        // Named biomes are matched against SHORES by key; the unnamed flag decides holders that
        // have no key.
        Optional<ResourceKey<Biome>> key = biome.m_203543_();
        return key.isPresent() ? SHORES.contains(key.get()) : unnamed;
    }

    public static int[][] fallSites(int[] box) {
        return Scarps.fallSites(box);
    }

    public static void dumpFalls(Path dir, int half) {
        // Does nothing until a record is active.
        if (active != null) {
            Falls.dumpAll(active, dir, half);
        }
    }

    /** Per-column shape data, cached so repeated queries for a column share one evaluation. */
    public static final class Column {
        /**
         * Coordinates the slot holds; MIN_VALUE marks a slot that was never filled, so the first
         * lookup misses.
         */
        int x = Integer.MIN_VALUE;
        int z = Integer.MIN_VALUE;
        /**
         * The record this slot was computed for; a mismatch forces recomputation.
         */
        @Nullable Active of;
        /**
         * Nearest covering site, set by shape or by a tooth that reaches the column; null means no
         * bowl here.
         */
        @Nullable Site site;
        /** Smallest lobe distance; below 1 inside the rim, 1.9 and above outside every influence. */
        double d = 9;
        /**
         * Index in site.lobes of the lobe that gave d; biome mixes it into its pick hash.
         */
        int lobe;
        /**
         * Blocks to lower the land, the largest over all lobes; negative on lakeland isles, which
         * raises them.
         */
        double drop;
        /**
         * Blocks of rim highs or spires; bowlOffset applies them only near and beyond the rim.
         */
        double lift;
        /**
         * Blocks of the ridge raised where two lobes meet.
         */
        double ridge;
        /**
         * Floor undulation in blocks, 2.5 times an fbm sample.
         */
        double roll;
        double rise;   // plateau surface height above the reference, in blocks
        double fade;   // plateau blend into the noise terrain
        double gum;    // raised rim band around fang basins
        /**
         * Distance to the fang pond in pond radii; it stays 9 when the pond is 1.6 radii or
         * farther.
         */
        double pond = 9;
        /**
         * island marks moat centres and lakeland isles; channel marks plateau lake and notch
         * cells, for which waterAt reports water.
         */
        boolean island, channel;
        /**
         * Indices into site.teeth, each a multiple of 7, for at most 12 teeth that can reach this
         * column; teethCount says how many are valid.
         */
        final int[] teeth = new int[12];
        int teethCount;

        public boolean inside() {
            // A column whose site comes only from a tooth keeps d at 1.9 or more, so it is not
            // inside.
            return site != null && d < 1;
        }

        public @Nullable Site site() {
            return site;
        }

        public double d() {
            return d;
        }
    }

    /**
     * Each thread gets its own 256 ready-made Columns, so filling a slot needs no locking and
     * allocates nothing.
     */
    private static final ThreadLocal<Column[]> CACHE = ThreadLocal.withInitial(() -> {
        var c = new Column[SLOTS];
        for (var i = 0; i < c.length; i++) {
            c[i] = new Column();
        }
        return c;
    });

    private static final ThreadSlots<Column[]> THREAD_CACHES = new ThreadSlots<>(CACHE);

    static Column[] cache() {
        return THREAD_CACHES.get();
    }

    public static Column column(int x, int z) {
        return column(THREAD_CACHES.get(), x, z);
    }

    public static Column column(Column[] cache, int x, int z) {
        // Direct-mapped slot from the low four bits of x and z: x = 35, z = -2 gives 3 | 14 << 4 =
        // 227. Columns 16 apart share a slot and evict each other.
        var c = cache[x & 0xf | (z & 0xf) << 4];
        var a = active;
        // Hit only when the coordinates match and the slot was filled under the same active
        // record.
        if (c.x == x && c.z == z && c.of == a) {
            return c;
        }
        c.x = x;
        c.z = z;
        c.of = a;
        // Clear the previous column's results before the slot is reused.
        c.site = null;
        c.d = 9;
        c.gum = 0;
        c.fade = 0;
        c.rise = 0;
        c.ridge = 0;
        c.lift = 0;
        c.drop = 0;
        c.pond = 9;
        c.channel = false;
        c.island = false;
        c.teethCount = 0;
        // With nothing active, the cleared slot reports no bowl.
        if (a == null) {
            return c;
        }
        Site best = null;
        var bestDistance = 0.0;
        // Among the Site entries from Places.near, take the one with the nearest centre whose
        // bound covers the column.
        for (var p : Places.near(a, x, z)) {
            if (p instanceof Site s) {
                var distance = Math.hypot(x - s.cx, z - s.cz);
                if (distance < s.bound && (best == null || distance < bestDistance)) {
                    best = s;
                    bestDistance = distance;
                }
            }
        }
        if (best != null) {
            // shape sets site only when some lobe, or the plateau flank, is close enough; the
            // tooth pass below may still set it.
            shape(a.seed(), best, x, z, c);
            // Remember which teeth can reach this column
            var t = best.teeth;
            // At most 12 teeth are stored; once the array is full, later teeth in range are not
            // recorded for this column.
            for (var i = 0; i < t.length && c.teethCount < c.teeth.length; i += 7) {
                // A tooth reaches 1.4 radii plus 2 blocks around the midpoint of its lean, widened
                // by half the lean length. Radius 6 with lean (-10, 0) accepts columns within 10.4
                // + 5 = 15.4 blocks of the point 5 blocks inward of the root.
                var reach = t[i + 4] * 1.4 + 2;
                if (Math.hypot(x - t[i] - t[i + 5] / 2, z - t[i + 1] - t[i + 6] / 2)
                        < reach + Math.hypot(t[i + 5], t[i + 6]) / 2) {
                    c.teethCount++;
                    c.teeth[c.teethCount - 1] = i;
                    // A reaching tooth makes the column part of the site even outside its lobes,
                    // so apply and biome see it.
                    c.site = best;
                }
            }
        }
        return c;
    }

    private static void shape(long seed, Site s, int x, int z, Column c) {
        // A shared low-frequency warp; each lobe scales it by 0.22 of its radius, so outlines
        // wobble in proportion to size, while plateauShape uses 0.18.
        var wx = Noise.fbm(seed + 11, x, z, 80.0, 3, 0.5);
        var wz = Noise.fbm(seed + 13, x, z, 80.0, 3, 0.5);
        if (s.kind == Kind.PLATEAU) {
            plateauShape(seed, s, x, z, wx, wz, c);
            return;
        }
        var jag = Double.NaN;
        var d1 = 9.0;
        var d2 = 9.0;
        for (var li = 0; li < s.lobes.size(); li++) {
            var l = s.lobes.get(li);
            var dx = x - l.cx + 0.22 * l.r * wx;
            var dz = z - l.cz + 0.22 * l.r * wz;
            var theta = Math.atan2(dz, dx);
            // rr is the lobe radius in this direction, bent by the outline wave; d is 1 on the rim
            // and below 1 inside.
            var rr = l.r * (1 + wave(theta, l.outline, OUTLINE_K, OUTLINE_A));
            var d = Math.hypot(dx, dz) / rr;
            // Lobes this far out add nothing, so their drop, lift and ridge terms are skipped.
            if (d > 1.9) {
                continue;
            }
            // cliff runs from 0 to 1 and steepens the wall; lakeland and fang walls never get it.
            var cliff = s.kind != Kind.LAKELAND && s.kind != Kind.FANG
                    ? smooth(wave(theta, l.cliff, K3, CLIFF_A) - 0.6) : 0.0;
            if (s.kind == Kind.LAKE && s.clime == Clime.WARM) {
                // Warm lakes get a second cliff wave. CLIFF2_A sums to 1.6, and smooth(wave + 0.3)
                // is full where the wave is above 0.7 and zero below -0.3.
                cliff = Math.max(cliff, smooth(wave(theta, l.cliff2, K2, CLIFF2_A) + 0.3));
            }
            var drop = 0.0;
            if (d < 1) {
                // wIn is where the flat floor ends; steeper walls push it outward.
                var wIn = s.kind == Kind.LAKELAND ? 0.55 : s.kind == Kind.FANG ? 0.62 : 0.7 + 0.14 * cliff;
                // t rises from 0 at wIn to 1 on the rim, and the power sharpens it on cliffs. With
                // cliff 0, wIn is 0.7 and d = 0.85 gives smooth(0.5) = 0.5, half the depth. With
                // cliff 1, wIn is 0.84 and the same d gives about 0.011 to the fourth power, so
                // nearly full depth up to the rim.
                var t = Math.pow(smooth((d - wIn) / (1 - wIn)), 1 + 3 * cliff);
                drop = l.depth * (1 - t);
                // For d at or below 0.57 the drop becomes depth - (depth - 3) = 3, leaving a
                // central island three blocks under the reference level inside the full-depth
                // ring.
                if (s.kind == Kind.MOAT && d < 0.67) {
                    drop -= (l.depth - 3) * smooth((0.62 - d) / 0.05);
                }
                var is = l.isles;
                if (is.length > 0) {
                    var n = Noise.fbm(seed + 29, x, z, 18.0, 2, 0.5);
                    for (var i = 0; i < is.length; i += 4) {
                        // Island distance in isle radii, with the radius bent up to 40 percent by
                        // fbm.
                        var di = Math.hypot(x - is[i], z - is[i + 1]) / (is[i + 2] * (1 + 0.4 * n));
                        if (di < 1) {
                            var v = smooth((1 - di) / 0.3);
                            // At an isle's heart v is 1 and drop falls to -lift, raising the
                            // island lift blocks above the reference level; the max keeps it from
                            // going any higher.
                            drop = Math.max(drop - (l.depth + is[i + 3]) * v, -is[i + 3]);
                            // Combined with or, so a mark from an earlier isle survives later
                            // ones.
                            c.island |= v > 0.5;
                        }
                    }
                }
            }
            if (s.kind == Kind.FANG) {
                // The gum band peaks at d = 1 and falls to about 37 percent at d = 0.83 or 1.17.
                c.gum = (11 + 4 * Noise.fbm(seed + 37, x, z, 26.0, 3, 0.5))
                        * Math.exp(-Math.pow((d - 1) / 0.17, 2));
                var pd = Math.hypot(x - s.pondX, z - s.pondZ)
                        / (s.pondR * (1 + 0.25 * Noise.fbm(seed + 41, x, z, 20.0, 2, 0.5)));
                if (pd < 1.6) {
                    // Sinks the pond up to 5 more blocks: fully within half a radius, and not at
                    // all from the pond edge outward.
                    drop += 5 * smooth((1 - pd) / 0.5);
                    c.pond = pd;
                }
            }
            if (s.kind != Kind.LAKELAND && s.kind != Kind.FANG) {
                // HIGH_A sums to 48, so highs reach up to 42 blocks where the wave tops 6, peaking
                // just outside the rim at d = 1.08.
                var high = Math.max(0, wave(theta, l.high, K3, HIGH_A) - 6);
                var lift = high * Math.exp(-Math.pow((d - 1.08) / 0.2, 2));
                var sp = l.spires;
                for (var i = 0; i < sp.length; i += 4) {
                    var dist = Math.hypot(x - sp[i], z - sp[i + 1]) / sp[i + 2];
                    if (dist < 1.3) {
                        // The jag noise is computed at most once per column, with NaN meaning not
                        // yet computed.
                        if (Double.isNaN(jag)) {
                            jag = Noise.fbm(seed + 17, x, z, 6.0, 2, 0.5);
                        }
                        // The spire profile is 1 at the centre and 0 at the radius, pushed out by
                        // jag so edges are ragged; the largest lift wins.
                        var v = 1 - dist + 0.25 * jag;
                        if (v > 0) {
                            lift = Math.max(lift, sp[i + 3] * Math.pow(v, 1.1));
                        }
                    }
                }
                // Lobes combine by keeping the strongest drop and lift, not by summing them.
                c.drop = Math.max(c.drop, drop);
                c.lift = Math.max(c.lift, lift);
                if (d < c.d) {
                    c.d = d;
                    c.lobe = li;
                    // island follows the nearest lobe: true only inside a moat's centre disc.
                    c.island = s.kind == Kind.MOAT && d < 0.62;
                }
                // Keep the two smallest distances for the ridge test.
                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                } else if (d < d2) {
                    d2 = d;
                }
            } else {
                c.drop = Math.max(c.drop, drop);
                if (d < c.d) {
                    c.d = d;
                    c.lobe = li;
                }
            }
        }
        // No lobe came within 1.9, so the site leaves this column alone.
        if (c.d >= 1.9) {
            return;
        }
        c.site = s;
        c.roll = 2.5 * Noise.fbm(seed + 19, x, z, 40.0, 3, 0.5);
        // A ridge where two lobes meet
        if (s.lobes.size() > 1 && d2 < 1.3) {
            // The ridge is 14 plus 8 times fbm blocks high: full where two lobes are equally near,
            // and gone once their distances differ by 0.4.
            c.ridge = smooth(1 - (d2 - d1) / 0.4) * (14 + 8 * Noise.fbm(seed + 23, x, z, 16.0, 2, 0.5));
        }
    }

    private static void plateauShape(long seed, Site s, int x, int z, double wx, double wz, Column c) {
        var l = s.lobes.get(0);
        // h is the plateau height in blocks, because a plateau's depth is negative.
        var h = -l.depth;
        var dx = x - l.cx + 0.18 * l.r * wx;
        var dz = z - l.cz + 0.18 * l.r * wz;
        var theta = Math.atan2(dz, dx);
        var rr = l.r * (1 + wave(theta, l.outline, OUTLINE_K, OUTLINE_A));
        var dist = Math.hypot(dx, dz);
        var cliff = smooth(wave(theta, l.cliff, K3, CLIFF_A) - 0.2);
        // Flank width in blocks: with h = 50 it is 60 where cliff is 0 and 17.5 where cliff is 1.
        var side = h * (0.35 + 0.85 * (1 - cliff));
        // sOut is the distance beyond the edge in flank widths: 0 at the edge and negative on top.
        var sOut = (dist - rr) / side;
        if (sOut > 1.9) {
            return;
        }
        c.site = s;
        // d is still measured against the bent radius, so the lake and channel rings follow the
        // outline.
        c.d = dist / rr;
        c.lobe = 0;
        c.roll = 2.5 * Noise.fbm(seed + 19, x, z, 40.0, 3, 0.5);
        double rise;
        if (sOut <= 0 && s.fall) {
            // Top with a central lake and a channel running out through the notch
            var dn = c.d;
            // The angle to the notch, wrapped into -π..π and multiplied by the distance, is
            // roughly the sideways distance in blocks from the notch line.
            var gap = Math.abs(Math.atan2(Math.sin(theta - s.notch), Math.cos(theta - s.notch))) * dist;
            var lake = smooth((0.55 - dn) / 0.12);
            // The channel spans about 4 blocks on each side of the notch line and is full within
            // 2.5; it starts at d 0.3, where it meets the lake.
            var ch = dn > 0.3 ? smooth((4 - gap) / 1.5) : 0.0;
            c.channel = ch > 0.5 || dn < 0.6;
            // Roll applies fully inside d 0.35 and fades out by 0.45; the lake cuts up to 5 blocks
            // and the channel 3.5, whichever is deeper.
            rise = h + c.roll * (1 - smooth((dn - 0.35) / 0.1)) - Math.max(5 * lake, 3.5 * ch);
        } else if (sOut <= 0) {
            rise = h + c.roll;
        } else {
            // Terraced flanks
            var u = Math.max(0, 1 - sOut);
            // u is 1 at the edge and 0 one flank width out. For 3 tiers and sOut 0.5, tt = 1.5 and
            // i = 1, and the step term is smooth(0.09), about 0.023. So stair is about 0.341 and
            // rise is about h times (0.256 + 0.125), or 0.381 h.
            var tt = u * l.tiers;
            var i = Math.floor(tt);
            var stair = (i + smooth((tt - i - 0.45) / 0.55)) / l.tiers;
            rise = h * (0.75 * stair + 0.25 * u) + c.roll * u;
            // A low skirt of 0.12 h holds out to 1 flank width and fades to nothing by 1.8.
            rise = Math.max(rise, 0.12 * h * smooth((1.8 - sOut) / 0.8));
        }
        c.rise = rise;
        // Blended fully while sOut is at most 1.4, and not at all at 1.9.
        c.fade = smooth((1.9 - sOut) / 0.5);
    }

    static double smooth(double t) {
        // smooth(0.5) = 0.5 and smooth(0.25) = 0.15625.
        t = Noise.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    static double offset(double o, int x, int z) {
        // Country and Valleys run only while active. The bowl works on their result, and Wonders
        // and then Enclosures apply last.
        return Enclosures.offset(Wonders.offset(bowlOffset(active == null ? o
                : Valleys.offset(active, Country.offset(active, o, x, z), x, z), x, z), x, z), x, z);
    }

    /** The bowl contributor's own effect, below all later shapers. */
    private static double bowlOffset(double o, int x, int z) {
        var c = column(x, z);
        var s = c.site;
        if (s == null) {
            return o;
        }
        if (s.kind == Kind.PLATEAU) {
            // Raise toward the plateau surface, faded out at the flanks
            return o + Math.max(0, s.refO + c.rise * BLOCK - o) * c.fade;
        }
        // Floor flattening is full inside d 0.7 and absent from the rim outward.
        var flat = smooth((1 - c.d) / 0.3);
        // Inside the fang pond the roll is removed; it returns fully by 1.6 pond radii.
        var roll = c.pond < 1.6 ? c.roll * smooth((c.pond - 1) / 0.6) : c.roll;
        var land = o * (1 - flat) + (s.refO + roll * BLOCK) * flat + c.gum * BLOCK;
        // Around water, keep the land at least a few blocks above the water line
        if (!Double.isNaN(s.waterY) && s.kind != Kind.FANG && c.d < 1.35) {
            // The offset for height waterY + 3, inverting heightOf: waterY 70 gives 73/128 - 1.
            var lip = (s.waterY + 3) * BLOCK - 1;
            // Raised fully within d 1.05 and faded out by 1.35.
            land += Math.max(0, lip - land) * smooth((1.35 - c.d) / 0.3);
        }
        // Lift counts only from d 0.85, fully by 0.95, so rim highs never rise from the floor.
        var out = land - c.drop * BLOCK + c.lift * BLOCK * smooth((c.d - 0.85) / 0.1);
        if (c.ridge > 0) {
            // A ridge replaces a lower result rather than adding to it.
            out = Math.max(out, land + c.ridge * BLOCK);
        }
        return out;
    }

    /** Every other carver gives way on the bowls' own floors. */
    static double mask(int x, int z, double keep) {
        var c = column(x, z);
        var w = Wonders.mask(x, z, keep) * Enclosures.mask(x, z, keep) * Valleys.mask(x, z, keep);
        // On a bowl floor the combined mask is scaled toward keep. At d of 0.75 or less the factor
        // is keep itself, and from 1.05 it is 1.
        return c.site == null || c.d >= 1.35 ? w
                : w * (1 - (1 - keep) * smooth((1.05 - c.d) / 0.3));
    }

    /** Adds the fang teeth to the density at a block. */
    static double apply(double dens, int x, int y, int z) {
        return apply(dens, x, y, z, column(x, z));
    }

    static double apply(double dens, int x, int y, int z, Column c) {
        // Only columns that stored teeth enter the loop, and those always have a site, set
        // together with the tooth.
        if (c.teethCount == 0) {
            return dens;
        }
        var t = c.site.teeth;
        for (var n = 0; n < c.teethCount; n++) {
            var i = c.teeth[n];
            var tt = (y - t[i + 2]) / t[i + 3]; // 0 at the tooth's root, 1 at its tip
            if (tt < 0 || tt > 1) {
                continue;
            }
            // Lean grows as tt to the power 1.5, so the root stays put and the tip leans by the
            // full lean vector.
            var lean = Math.pow(tt, 1.5);
            // The radius tapers to 20 percent of its base at the tip and is roughened by 3D
            // gradient noise.
            var r = t[i + 4] * Math.pow(1 - 0.8 * tt, 0.9)
                    * (1 + 0.2 * Noise.grad3(c.site.hash + 61, x / 7.0, y / 7.0, z / 7.0));
            if (Math.hypot(x - t[i] - t[i + 5] * lean, z - t[i + 1] - t[i + 6] * lean) < r) {
                // Hitting any tooth raises the density to at least 0.5.
                return Math.max(dens, 0.5);
            }
        }
        return dens;
    }

    /**
     * Tip test for the snow cap: tt from 0.72 to just past the tip, within the base radius plus 3
     * blocks, ignoring the taper.
     */
    private static boolean toothTip(Column c, int x, int y, int z) {
        var t = c.site.teeth;
        for (var n = 0; n < c.teethCount; n++) {
            var i = c.teeth[n];
            var tt = (y - t[i + 2]) / t[i + 3];
            if (tt > 0.72 && tt < 1.05) {
                var lean = Math.pow(Math.min(tt, 1), 1.5);
                if (Math.hypot(x - t[i] - t[i + 5] * lean, z - t[i + 1] - t[i + 6] * lean) < t[i + 4] + 3) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean frozen(int x, int z) {
        var c = column(x, z);
        // Cold sites freeze unless they are fall plateaus; columns without a site ask Enclosures.
        return c.site != null ? c.site.clime == Clime.COLD && !c.site.fall : Enclosures.frozen(x, z);
    }

    public static boolean spills(int x, int z) {
        var c = column(x, z);
        // Among bowl sites, only fall plateaus spill.
        return c.site != null ? c.site.fall : Enclosures.spills(x, z);
    }

    public static double waterAt(int x, int z) {
        var c = column(x, z);
        // A fall plateau has water only in its channel cells; elsewhere on it no neighbour is
        // consulted.
        if (c.site != null && c.site.fall) {
            return c.channel ? c.site.waterY : Double.NaN;
        }
        // Inside a watered site. In a fang basin only pond cells qualify, because pond stays 9
        // beyond 1.6 and values from 1 to 1.6 fail.
        if (c.inside() && !Double.isNaN(c.site.waterY) && (c.site.kind != Kind.FANG || !(c.pond >= 1))) {
            return c.site.waterY;
        }
        // Otherwise the first neighbour with water wins, in this fixed order.
        var w = Wonders.waterAt(x, z);
        if (!Double.isNaN(w)) {
            return w;
        }
        var e = Enclosures.waterAt(x, z);
        if (!Double.isNaN(e)) {
            return e;
        }
        var p = Ponds.waterAt(x, z);
        return Double.isNaN(p) ? Scarps.waterAt(x, z) : p;
    }

    public static double surfaceAt(int x, int z) {
        return active == null ? Double.NaN : Spill.surface(active, x, z);
    }

    /**
     * Five outline harmonics per lobe, with amplitudes summing to 0.33, keep the bent radius
     * between 0.67 and 1.33 of r.
     */
    static final double[] OUTLINE_K = {2, 3, 5, 8, 13}, OUTLINE_A = {0.12, 0.09, 0.06, 0.04, 0.02};

    private Bowls() {
    }

    public static void activate(Active active) {
        var old = Bowls.active;
        // Places is reset on the first activation or when the seed changes; the Column caches
        // invalidate themselves through the reference check in column.
        if (old == null || old.seed() != active.seed()) {
            Places.reset();
        }
        Bowls.active = active;
    }

    public static @Nullable Active active() {
        return active;
    }

    static double offsetAt(Active active, double x, double z) {
        // Floors to an integer column at y 0 before sampling the terrain offset.
        return active.offset().m_207386_(
                new DensityFunction.SinglePointContext((int) Math.floor(x), 0, (int) Math.floor(z)));
    }

    static double heightOf(double o) {
        // An offset of 0 is y 128 and -0.5 is y 64; one block is BLOCK, or 1/128.
        return 128 * (1 + o);
    }

    /** Full resolution: all lobes, floor, water level and extras; null where the terrain doesn't suit. */
    @Nullable
    static Site build(Active active, Kind kind, double cx, double cz, long hash) {
        // All randomness comes from hash, so the same hash always builds the same site.
        var rng = new SplittableRandom(hash);
        // Fang radius is 80 to 140; other radii are 75 to 200, with the power 1.6 favouring
        // smaller bowls.
        var r = kind == Kind.FANG ? 80 + 60 * rng.nextDouble() : 75 + 125 * Math.pow(rng.nextDouble(), 1.6);
        var mid = new double[9];
        // mid holds the centre plus eight points at 0.6 r; ring holds eight rim points, whose
        // heights also give min and max.
        mid[0] = offsetAt(active, cx, cz);
        var ring = new double[8];
        var min = Double.MAX_VALUE;
        var max = -Double.MAX_VALUE;
        for (var k = 0; k < 8; k++) {
            var a = k * Math.PI / 4;
            mid[k + 1] = offsetAt(active, cx + Math.cos(a) * 0.6 * r, cz + Math.sin(a) * 0.6 * r);
            ring[k] = offsetAt(active, cx + r * Math.cos(a), cz + r * Math.sin(a));
            var y = heightOf(ring[k]);
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        Arrays.sort(mid);
        Arrays.sort(ring);
        // The site's level is the median of the interior, capped by the median of the rim
        var refO = Math.min(mid[4], 0.5 * (ring[3] + ring[4]));
        var refY = heightOf(refO);
        var spread = max - min;
        var suits = switch (kind) {
            // Plateau and lakeland need gentle, low ground with a rim spread of at most 32 blocks;
            // fang and the other kinds accept rougher, higher ground.
            case PLATEAU, LAKELAND -> refY >= 64 && refY <= 110 && min >= 63 && spread <= 32;
            case FANG -> refY >= 68 && refY <= 210 && min >= 64 && spread <= 70;
            default -> refY >= 80 && refY <= 210 && min >= 72 && spread <= 70;
        };
        if (!suits) {
            return null;
        }
        var c = new DensityFunction.SinglePointContext((int) cx, 0, (int) cz);
        var t = active.temperature().m_207386_(c);
        var v = active.vegetation().m_207386_(c);

        var s = new Site();
        s.kind = kind;
        // COLD is temperature below -0.15. WARM is temperature from 0.2 with vegetation at least
        // -0.1. Anything else is TEMPERATE.
        s.clime = t < -0.15 ? Clime.COLD : t >= 0.2 && v >= -0.1 ? Clime.WARM : Clime.TEMPERATE;
        s.refO = refO;
        s.refY = refY;
        s.hash = hash;
        s.cx = cx;
        s.cz = cz;

        if (kind == Kind.PLATEAU) {
            s.lobes.add(plateau(rng, cx, cz));
        } else if (kind == Kind.LAKELAND) {
            s.lobes.add(lakeland(rng, cx, cz));
        } else {
            s.lobes.add(lobe(rng, s, cx, cz, r));
        }
        // The second lobe is centred at 0.97 of the summed radii, so the unbent circles overlap
        // slightly and shape raises a ridge where they meet.
        if (kind == Kind.TWIN) { // second lobe touching the first
            var r2 = r * (0.85 + 0.3 * rng.nextDouble());
            double a = rng.nextDouble() * 2 * Math.PI, d = (r + r2) * 0.97;
            s.lobes.add(lobe(rng, s, cx + d * Math.cos(a), cz + d * Math.sin(a), r2));
        }
        if (kind == Kind.FANG) { // teeth and pond
            var l = s.lobes.get(0);
            s.teeth = teeth(active, rng, l);
            double pa = rng.nextDouble() * 2 * Math.PI, pr = l.r * (0.10 + 0.15 * rng.nextDouble());
            s.pondX = l.cx + pr * Math.cos(pa);
            s.pondZ = l.cz + pr * Math.sin(pa);
            s.pondR = l.r * (0.12 + 0.05 * rng.nextDouble());
            // Fang water sits two blocks below the floor, so only the sunken pond holds it.
            s.waterY = Math.floor(refY - l.depth) - 2;
        }
        if (kind == Kind.PLATEAU && rng.nextDouble() < 0.5) {
            s.fall = true;
            s.notch = rng.nextDouble() * 2 * Math.PI;
            s.waterY = Math.floor(refY - s.lobes.get(0).depth) - 2; // two blocks below the plateau top
        }

        var bound = 0.0;
        for (var l : s.lobes) {
            // Plateau reach allows the widest flank, since side is at most 1.2 h and flanks fade
            // by 1.9 widths; other kinds use the 1.9 cut-off on the unbent radius.
            var reach = kind == Kind.PLATEAU
                    ? 1.55 * l.r - l.depth * 1.2 * 1.9 + 10
                    : 1.9 * l.r;
            bound = Math.max(bound, Math.hypot(l.cx - cx, l.cz - cz) + reach);
        }
        // column ignores the site beyond this distance from its centre.
        s.bound = bound;

        var floor = refY - s.lobes.get(0).depth;
        // ring is sorted, so rim is the second-lowest rim sample.
        var rim = heightOf(ring[1]);
        if (kind == Kind.LAKE) {
            // Lake water sits 4 blocks (cold) or 9 blocks below the reference level, and at least
            // 3 below the rim.
            s.waterY = Math.floor(Math.min(refY - (s.clime == Clime.COLD ? 4 : 9), rim - 3));
        } else if (kind == Kind.MOAT) {
            var lobe = s.lobes.get(0);
            // Deep enough that the water stays below the rim
            lobe.depth = Math.min(Math.max(lobe.depth, refY - rim + 9), Math.min(26, refY - 66));
            floor = refY - lobe.depth;
            s.waterY = Math.floor(Math.min(floor + 4, rim - 3));
        } else if (kind == Kind.LAKELAND) {
            // Lakeland water sits just under the reference level and rim, never below 63. The
            // depth is then reset so 4 to 7 blocks of water stand over the floor.
            s.waterY = Math.max(63, Math.floor(Math.min(refY - 2, rim - 2)));
            s.lobes.get(0).depth = refY - s.waterY + 4 + 3 * rng.nextDouble();
            floor = refY - s.lobes.get(0).depth;
        }
        // FOREST and TWIN have NaN water and always pass; plateaus and fangs skip this test.
        if (s.kind != Kind.PLATEAU && s.kind != Kind.FANG && !Double.isNaN(s.waterY)
                && s.waterY < floor + 3) {
            return null; // too little water above the floor
        }
        return s;
    }

    static void log(Site s) {
        Lithoform.LOGGER.info("[bowl-scan] {}{} {} {} {} r {} floor {} water {}",
                s.kind, s.fall ? "+FALL" : "", s.clime, (int) s.cx, (int) s.cz,
                (int) s.lobes.get(0).r, (int) (s.refY - s.lobes.get(0).depth),
                s.waterY + " notch " + (int) Math.toDegrees(s.notch));
    }

    private static Lobe lobe(SplittableRandom rng, Site s, double cx, double cz, double r) {
        var l = new Lobe();
        l.cx = cx;
        l.cz = cz;
        l.r = r;
        // Base depth per kind. The rolled depth runs from base - 3 to base + 4 and is capped so
        // the floor stays at or above y 66.
        var base = switch (s.kind) {
            case FOREST -> 16;
            case LAKE -> 20;
            case MOAT -> 15;
            case TWIN -> 19;
            case FANG -> 11;
            case PLATEAU, LAKELAND -> 16;
        };
        l.depth = Math.min(base - 3 + 7 * rng.nextDouble(), s.refY - 66);
        fill(rng, l.outline);
        fill(rng, l.cliff);
        fill(rng, l.cliff2);
        fill(rng, l.high);
        // Cold sites, fangs excepted, get 9 clusters of 3 to 6 shards, each 5 to 13 blocks in
        // radius and 10 to 34 blocks tall.
        if (s.clime == Clime.COLD && s.kind != Kind.FANG) {
            var sp = new ArrayList<Double>(); // clusters of shards along a frozen rim
            for (var c = 0; c < 9; c++) {
                var a0 = rng.nextDouble() * 2 * Math.PI;
                var n = 3 + rng.nextInt(4);
                for (var i = 0; i < n; i++) {
                    var a = a0 + rng.nextGaussian() * 0.12;
                    var d = r * (0.97 + 0.28 * rng.nextDouble()); // at or beyond the rim
                    sp.add(cx + Math.cos(a) * d);
                    sp.add(cz + Math.sin(a) * d);
                    sp.add(5 + 8 * rng.nextDouble()); // radius
                    sp.add(10 + 24 * rng.nextDouble()); // height
                }
            }
            l.spires = sp.stream().mapToDouble(Double::doubleValue).toArray();
        }
        return l;
    }

    /** A raised lobe: negative depth is the plateau's height. */
    private static Lobe plateau(SplittableRandom rng, double cx, double cz) {
        var l = new Lobe();
        l.cx = cx;
        l.cz = cz;
        // Radius 50 to 140, height 30 to 80 blocks and 2 to 4 terraces; plateauShape reads only
        // the outline and cliff phases.
        l.r = 50 + 90 * Math.pow(rng.nextDouble(), 1.4);
        l.depth = -(30 + 50 * rng.nextDouble());
        l.tiers = 2 + rng.nextInt(3);
        fill(rng, l.outline);
        fill(rng, l.cliff);
        return l;
    }

    /** A shallow lobe scattered with islands. */
    private static Lobe lakeland(SplittableRandom rng, double cx, double cz) {
        var l = new Lobe();
        l.cx = cx;
        l.cz = cz;
        l.r = 90 + 100 * rng.nextDouble();
        l.depth = 5 + 3 * rng.nextDouble();
        fill(rng, l.outline);
        // 5 to 10 isles lie within 0.7 r, and the square root spreads them evenly over the disc;
        // each has a radius of 14 to 42 and a lift of 1 to 4 blocks.
        var n = 5 + rng.nextInt(6);
        l.isles = new double[n * 4];
        for (var i = 0; i < n; i++) {
            var a = rng.nextDouble() * 2 * Math.PI;
            var rr = 0.7 * l.r * Math.sqrt(rng.nextDouble());
            l.isles[i * 4] = cx + Math.cos(a) * rr;
            l.isles[i * 4 + 1] = cz + Math.sin(a) * rr;
            l.isles[i * 4 + 2] = 14 + 28 * rng.nextDouble();
            l.isles[i * 4 + 3] = 1 + 3 * rng.nextDouble();
        }
        return l;
    }

    /** Clusters of tall teeth on the rim, with smaller ones just inside between them. */
    private static double[] teeth(Active active, SplittableRandom rng, Lobe l) {
        var t = new ArrayList<Double>();
        // 10 to 12 clusters are spaced evenly around the rim from a random start, each with 1 to 3
        // tall teeth at 0.99 to 1.08 r.
        var clusters = 10 + rng.nextInt(3);
        var a0 = rng.nextDouble() * 2 * Math.PI;
        for (var c = 0; c < clusters; c++) {
            var ac = a0 + c * 2 * Math.PI / clusters + rng.nextGaussian() * 0.1;
            var n = 1 + rng.nextInt(3);
            for (var i = 0; i < n; i++) {
                tooth(active, t, l, ac + rng.nextGaussian() * 0.1, 0.99 + 0.09 * rng.nextDouble(),
                        66 + 40 * rng.nextDouble(), 5.5 + 3.5 * rng.nextDouble(), 12 + 12 * rng.nextDouble());
            }
            // In 70 percent of clusters a shorter tooth stands halfway to the next cluster, just
            // inside the rim at 0.86 to 0.92 r.
            if (rng.nextDouble() < 0.7) {
                tooth(active, t, l, ac + Math.PI / clusters + rng.nextGaussian() * 0.08,
                        0.86 + 0.06 * rng.nextDouble(), 34 + 18 * rng.nextDouble(), 3.5 + 2 * rng.nextDouble(),
                        5 + 5 * rng.nextDouble());
            }
        }
        return t.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static void tooth(Active active, List<Double> t, Lobe l, double ang, double at, double height,
            double radius, double lean) {
        var px = l.cx + Math.cos(ang) * l.r * at;
        var pz = l.cz + Math.sin(ang) * l.r * at;
        t.add(px);
        t.add(pz);
        // The root is 6 blocks below the terrain at that point, so the base is buried.
        t.add(heightOf(offsetAt(active, px, pz)) - 6);
        t.add(height);
        t.add(radius);
        // The lean vector points back toward the lobe centre.
        t.add(-Math.cos(ang) * lean); // leaning inward
        t.add(-Math.sin(ang) * lean);
    }

    private static final double[] CLIFF2_A = {1.0, 0.6};

    private static final double[] HIGH_A = {26, 14, 8};

    /**
     * Contrast floor biome ids per clime, indexed by Clime ordinal: cold, temperate, warm.
     */
    private static final String[][] CONTRAST = {{"lithoform:red_maple_wood", "minecraft:cherry_grove",
            "lithoform:amber_wood"}, {"minecraft:cherry_grove", "lithoform:red_maple_wood", "lithoform:wisteria_vale"},
            {"lithoform:moss_rainforest", "minecraft:jungle", "minecraft:bamboo_jungle"}};
    private static final String[] MEADOW = {"minecraft:meadow", "lithoform:paradise_meadow", "minecraft:flower_forest"};
    /**
     * Filled by onServerStarted; until then readers see empty collections or null.
     */
    static volatile List<List<Holder<Biome>>> contrast = List.of();
    static volatile List<Holder<Biome>> meadow = List.of();
    static volatile Holder<Biome> snowcap;
    static volatile Holder<Biome> rock;
    /**
     * Maps a parent biome key to its variant, as paired by LandProvinces.parents.
     */
    static volatile Map<ResourceKey<Biome>, Holder<Biome>> dense = Map.of();

    /** Resolves the floor biomes once the world exists, then runs the optional probe and scan. */
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Registry<Biome> registry = server.m_206579_().m_175515_(Registries.f_256952_);
        // Every resolved biome must also be in possible, the set read here from the server's
        // level.
        Set<Holder<Biome>> possible = server.m_129783_().m_7726_().m_8481_().m_62218_().m_207840_();
        var c = new ArrayList<List<Holder<Biome>>>();
        for (var ids : CONTRAST) {
            c.add(resolve(registry, possible, ids));
        }
        contrast = c;
        meadow = resolve(registry, possible, MEADOW);
        var cap = resolve(registry, possible, new String[]{"minecraft:jagged_peaks", "minecraft:frozen_peaks"});
        // The first found of jagged peaks, then frozen peaks.
        snowcap = cap.isEmpty() ? null : cap.get(0);
        var stony = resolve(registry, possible, new String[]{"minecraft:stony_peaks"});
        rock = stony.isEmpty() ? null : stony.get(0);
        var lushCave = resolve(registry, possible, new String[]{"minecraft:lush_caves"});
        Wonders.lush = lushCave.isEmpty() ? null : lushCave.get(0);
        Map<ResourceKey<Biome>, Holder<Biome>> d = new HashMap<>();
        LandProvinces.parents()
                .forEach((variant, parent) -> registry.m_203636_(variant).filter(possible::contains)
                        .ifPresent(h -> d.put(parent, h)));
        dense = d;
        GorgeHead.arm(registry, possible);
        Lithoform.LOGGER.info("Bowls armed: contrast {}/{}/{}, meadow {}, dense variants {}.",
                c.get(0).size(), c.get(1).size(), c.get(2).size(), meadow.size(), d.size());
        // A positive value of this property runs Places.scan after setup.
        int scan = Integer.getInteger("lithoform.bowls.scan", 0);
        var a = active;
        // Probe: "x0,z0,step,n" logs raw and shaped heights over an n by n grid
        var probe = System.getProperty("lithoform.bowls.probe");
        if (probe != null && a != null) {
            var p = probe.split(",");
            var x0 = Integer.parseInt(p[0]);
            var z0 = Integer.parseInt(p[1]);
            var step = Integer.parseInt(p[2]);
            var n = Integer.parseInt(p[3]);
            for (var i = 0; i < n; i++) {
                for (var j = 0; j < n; j++) {
                    // The raw height uses only the noise; the shaped height runs the whole offset
                    // chain.
                    var x = x0 + i * step;
                    var z = z0 + j * step;
                    var raw = offsetAt(a, x, z);
                    Lithoform.LOGGER.info("[bowl-probe] {} {} {} {}", x, z,
                            String.format("%.1f", heightOf(raw)),
                            String.format("%.1f", heightOf(offset(raw, x, z))));
                }
            }
        }
        if (scan > 0 && a != null) {
            Places.scan(a, scan);
        }
    }

    static List<Holder<Biome>> resolve(Registry<Biome> registry, Set<Holder<Biome>> possible, String... ids) {
        // Unknown or impossible ids are dropped, and the order follows ids.
        var out = new ArrayList<Holder<Biome>>();
        for (var id : ids) {
            registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)))
                    .filter(possible::contains).ifPresent(out::add);
        }
        return out;
    }

    /** The biome a bowl imposes at a quart position, or null to keep the normal one. */
    @Nullable
    public static Holder<Biome> biome(Climate.ParameterList<Holder<Biome>> parameters, int qx, int qy, int qz,
            Climate.Sampler sampler) {
        if (active == null) {
            return null;
        }
        // The same sampling point as highShore: the quart cell's converted coordinates plus 2.
        var c = column(QuartPos.m_175402_(qx) + 2, QuartPos.m_175402_(qz) + 2);
        var s = c.site;
        // Teeth in non-warm sites get a snow cap near the tip.
        if (s != null && c.teethCount > 0 && s.clime != Clime.WARM && snowcap != null
                && toothTip(c, QuartPos.m_175402_(qx) + 2, QuartPos.m_175402_(qy) + 2, QuartPos.m_175402_(qz) + 2)) {
            return snowcap;
        }
        if (s == null) {
            var w = Wonders.biome(qx, qy, qz);
            return w != null ? w : Enclosures.biome(parameters, qx, qy, qz, sampler);
        }
        // Lakes, lakelands and fall plateaus take the Wonders biome or none at all.
        if (s.kind != Kind.LAKE && s.kind != Kind.LAKELAND && !s.fall) {
            // Floor test: only moat island cells; otherwise d below 0.82, or below 0.9 for
            // plateaus and fangs.
            var floor = s.kind == Kind.MOAT ? c.island
                    : c.d < (s.kind != Kind.PLATEAU && s.kind != Kind.FANG ? 0.82 : 0.9);
            if (!floor) {
                return null;
            }
            var p = new DensityFunction.SinglePointContext(QuartPos.m_175402_(qx),
                    QuartPos.m_175402_(qy), QuartPos.m_175402_(qz));
            // Above 0.2 on this sampler climate value, the normal biome stays.
            if (sampler.f_207849_().m_207386_(p) > 0.2) {
                return null;
            }
            // One hash per lobe. Bit 0 chooses the denser variant over contrast, bit 1 lets a
            // plateau use contrast, and the remaining bits index the options.
            var pick = Noise.mix(s.hash + 31L * c.lobe);
            if (s.kind != Kind.MOAT && s.kind != Kind.FANG && (s.kind != Kind.PLATEAU || (pick & 2) != 0)) {
                var base = LandProvinces.lookup(parameters, qx, qy, qz, sampler);
                Holder<Biome> lush = base == null ? null : base.m_203543_().map(dense::get).orElse(null);
                // Lobes whose hash has bit 0 clear use the denser variant of the base biome when
                // one exists.
                if (lush != null && (pick & 1) == 0) {
                    return lush;
                }
                var all = contrast;
                if (all.isEmpty()) {
                    return lush;
                }
                var options = new ArrayList<>(all.get(s.clime.ordinal()));
                // Removing the base biome makes the floor differ from its surroundings.
                options.remove(base);
                if (options.isEmpty()) {
                    return lush;
                }
                // remainderUnsigned keeps the index non-negative for any hash.
                return options.get((int) Long.remainderUnsigned(pick >>> 2, options.size()));
            }
            // Moats, fangs and plateaus with bit 1 clear get meadow biomes; fangs draw only from
            // the first two.
            var m = s.kind == Kind.FANG && meadow.size() > 2 ? meadow.subList(0, 2) : meadow;
            return m.isEmpty() ? null : m.get((int) Long.remainderUnsigned(pick, m.size()));
        }
        return Wonders.biome(qx, qy, qz);
    }

    private static void fill(SplittableRandom rng, double[] phases) {
        // Uniform phases in 0 to 2π for the wave harmonics.
        for (var i = 0; i < phases.length; i++) {
            phases[i] = rng.nextDouble() * 2 * Math.PI;
        }
    }
}
