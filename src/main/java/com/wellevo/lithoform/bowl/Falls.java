package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.feature.Noise;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

// A scarp's waterfall, in the scarp's u/v frame: a stream channel cut at one
// level from the plateau's middle to the lip, a sheer drop, and a plunge pool at
// its foot in a gorge cut back into the wall. A scarp carries at most one fall,
// at the first site Scarps.falls walks (same hash, same u0), so the carved drop
// is the steepest rise there and the site sent to hydroform sits on it; a long
// scarp's second site is not carved.
// The levels are planned, never read back: Falls must not reach the shaped
// surface or Places, so the lip comes from the country ground run through
// Scarps.profile and weighted as Scarps.shape weights it, without the place fade,
// and ownership (Scarps.owns, which asks Places) is not tested. The pool takes
// the front lake's planned level, floor + 1. The water itself is the bowl water
// fill's, through waterAt; decorate only hangs the falling row in front of the
// lip, and clean clears the curtain.
final class Falls {

    private static final double EDGE = 4;     // blend width at the band's sides and the channel's head
    private static final double DEPTH = 3;    // the channel bed below its water

    // u0, ru: the fall's middle and half-width along the wall; vLip: where the
    // channel meets the drop; len: the channel's length back from there; lip,
    // pool: the water levels of channel and plunge pool; x, z: the lip's middle
    record Fall(double u0, double ru, int vLip, int len, int lip, int pool, int x, int z) {}

    // Scarps without a fall cache this one instance, since a map cannot hold null.
    private static final Fall NONE = new Fall(0, 0, 0, 0, 0, 0, 0, 0);

    private static final Map<Long, Fall> CACHE = new ConcurrentHashMap<>();

    private Falls() {}

    // the scarp's fall, or null if it has none; computed once per scarp
    static Fall of(Bowls.Active a, Scarps.Scarp s) {
        // The seed is the scarp's cell hash, so this caches one entry per cell.
        Fall got = CACHE.get(s.seed());
        if (got == null) {
            got = build(a, s);
            // As with Scarps' fall sites, the whole map is dropped past 20000 entries.
            if (CACHE.size() > 20000) CACHE.clear();
            CACHE.put(s.seed(), got);
        }
        return got == NONE ? null : got;
    }

    // the height after the fall's cut: the channel bed behind the lip; in front
    // of it the gorge floor one above the pool, and the pool's basin under the lip
    static double carve(Bowls.Active a, Scarps.Scarp s, Fall f, double u, double v, int x, int z, double h) {
        double du = Math.abs(u - f.u0());
        if (v < 0 || v >= f.vLip() + f.len() + EDGE || du >= f.ru() + EDGE) return h;
        double w = 1 - Bowls.smooth((du - f.ru()) / EDGE);
        // The cut only ever lowers the land.
        if (v >= f.vLip()) {
            w *= 1 - Bowls.smooth((v - f.vLip() - f.len()) / EDGE);   // rounded off at the head
            return Math.min(h, h + (f.lip() - DEPTH - h) * w);
        }
        double out = Math.min(h, h + (f.pool() + 1 - h) * w);
        double d = poolDist(f, du, v);
        // Like the lake basin: pool - 5.5 right under the lip, pool - 1.5 at the rim.
        return d < 1 ? Math.min(out, f.pool() - (1.5 + 4.0 * Math.pow(1 - d * d, 0.7))) : out;
    }

    // a standing point on the gorge floor, 15 blocks in front of the pool's
    // rim and looking up at the lip; null if the scarp has no fall
    static int[] view(Bowls.Active a, Scarps.Scarp s) {
        Fall f = of(a, s);
        if (f == null) return null;
        double[] p = at(s, f.u0(), f.vLip() - f.ru() - 3 - 15);
        return new int[]{(int) Math.floor(p[0]), (int) Math.floor(p[1])};
    }

    // the channel's level in the channel, the pool's in the pool, else NaN
    static double waterAt(Bowls.Active a, Scarps.Scarp s, Fall f, double u, double v, int x, int z) {
        double du = Math.abs(u - f.u0());
        if (v < 0) return Double.NaN;
        // The channel's water reaches as far as the cut is half deep; where the land stood higher,
        // the fill finds the cell solid and places nothing.
        if (v >= f.vLip())
            return du < f.ru() + EDGE / 2 && v < f.vLip() + f.len() + EDGE / 2 ? f.lip() : Double.NaN;
        return poolDist(f, du, v) < 1 ? f.pool() : Double.NaN;
    }

    static double pool(Bowls.Active a, Scarps.Scarp s, Fall f) { return f.pool(); }

    // clears whatever stands in the curtain, up to four blocks in front of the
    // lip, between the pool and just above the lip: the drop smeared by the
    // terrain's cell interpolation, or anything a feature put there
    static void clean(WorldGenLevel level, Bowls.Active a, Scarps.Scarp s, Fall f, int x0, int z0) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int[] c : curtain(s, f, x0, z0, 4)) {
            for (int y = f.pool(); y <= f.lip() + 2; y++) {
                at.m_122178_(c[0], y, c[1]);
                BlockState b = level.m_8055_(at);
                if (!b.m_60795_() && !b.m_60713_(Blocks.f_49990_)) level.m_7731_(at, air, 2);
            }
        }
    }

    // hangs a row of water just in front of the lip at the channel's surface; the
    // tick, run once the chunk is done, lets it fall to the pool
    static void decorate(WorldGenLevel level, Bowls.Active a, Scarps.Scarp s, Fall f, int x0, int z0) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int[] c : curtain(s, f, x0, z0, 1)) {
            at.m_122178_(c[0], f.lip() - 1, c[1]);
            if (level.m_8055_(at).m_60713_(Blocks.f_49990_)) continue;
            level.m_7731_(at, Blocks.f_49990_.m_49966_(), 2);
            level.m_186469_(at.m_7949_(), Fluids.f_76193_, 1);
        }
    }

    // writes falls.txt in dir: "half count", then "x z lip pool ru" for each fall
    // whose lip lies within [-half, half] on both axes
    static void dumpAll(Bowls.Active a, Path dir, int half) {
        // Scarps hands out its scarps only to its own callers, so each cell in range is resolved by
        // a ring-0 nearestFall, which runs of() on the cell's scarp. The cache is emptied first so
        // it holds only this world's falls.
        CACHE.clear();
        int c = Scarps.CELL;
        for (int ci = Math.floorDiv(-half, c) - 1; ci <= Math.floorDiv(half, c) + 1; ci++)
            for (int cj = Math.floorDiv(-half, c) - 1; cj <= Math.floorDiv(half, c) + 1; cj++)
                Scarps.nearestFall(a, (ci + 0.5) * c, (cj + 0.5) * c, 0);
        List<Fall> out = new ArrayList<>();
        for (Fall f : CACHE.values())
            if (f != NONE && Math.abs(f.x()) <= half && Math.abs(f.z()) <= half) out.add(f);
        out.sort(Comparator.comparingInt(Fall::x).thenComparingInt(Fall::z));
        Path file = dir.resolve("falls.txt");
        try (Writer w = Files.newBufferedWriter(file)) {
            w.write(half + " " + out.size() + System.lineSeparator());
            for (Fall f : out)
                w.write(f.x() + " " + f.z() + " " + f.lip() + " " + f.pool() + " " + (int) f.ru() + System.lineSeparator());
        } catch (IOException e) {
            Lithoform.LOGGER.warn("Fall dump not written", e);
        }
        Lithoform.LOGGER.info("[fall-dump] {} falls written to {}", out.size(), file);
    }

    // one fall at Scarps.falls' first site, kept where the drop is at least 20
    // blocks and the scarp is at nearly full weight at the lip, as there
    private static Fall build(Bowls.Active a, Scarps.Scarp s) {
        int n = s.half() > 140 ? 2 : 1;
        long h = Noise.hash(s.seed(), 0, 131);
        double u0 = (n == 1 ? 0 : -0.35) * s.half() + 0.25 * s.half() * (Noise.unit(h, 0) - 0.5);
        if (Math.abs(u0) > 0.75 * Scarps.arm(s, u0)) return NONE;
        double ru = 3 + 3 * Noise.unit(h, 16);
        Fall probe = new Fall(u0, ru, 0, 0, 0, 0, 0, 0);    // profile reads only u0 and ru
        // The estimated surface along the band's middle, one sample per block from the wall's foot
        // to the plateau's middle.
        int end = (int) (s.wall() + 0.5 * s.plateau());
        double[] y = new double[end];
        for (int t = 0; t < end; t++) y[t] = estimate(a, s, probe, u0, t);
        // The lip is the face's top: the last rise of 9 over 6 steps, walked on while it still
        // climbs, as Scarps.falls walks the shaped surface.
        int vLip = -1;
        for (int t = 0; t + 6 < end; t++) if (y[t + 6] - y[t] >= 9) vLip = t;
        if (vLip < 0) return NONE;
        while (vLip + 3 < end && y[vLip + 3] - y[vLip] > 1.5) vLip++;
        // The channel's water stands two blocks below the lowest ground from the lip back (the
        // second for the band's sides, which are not sampled), so the channel is a trench
        // wherever the plateau rises higher.
        double low = Double.MAX_VALUE;
        for (int t = vLip; t < end; t++) low = Math.min(low, y[t]);
        int lip = (int) Math.floor(low) - 2, pool = s.floor() + 1;
        double[] p = at(s, u0, vLip);
        int x = (int) Math.floor(p[0]), z = (int) Math.floor(p[1]);
        // The pool needs room in front of the lip.
        if (lip - pool < 20 || vLip <= ru + 3 || weight(a, s, u0, x, z) < 0.9) return NONE;
        if (Scarps.LOG) Lithoform.LOGGER.info("[fall-cut] {} {} lip{} pool{} gorge{}", x, z, lip, pool, vLip);
        return new Fall(u0, ru, vLip, end - vLip, lip, pool, x, z);
    }

    // the scarp's height at (u, v) as Scarps.shape makes it from the country ground
    private static double estimate(Bowls.Active a, Scarps.Scarp s, Fall fl, double u, double v) {
        double[] p = at(s, u, v);
        int x = (int) Math.floor(p[0]), z = (int) Math.floor(p[1]);
        double land = Country.ground(a, x, z);
        double e = weight(a, s, u, x, z) * Bowls.smooth((land - s.floor() + 14) / 10.0);
        return land + (Scarps.profile(s, fl, land, u, v, x, z) - land) * e;
    }

    // Scarps.fade without its place factor
    private static double weight(Bowls.Active a, Scarps.Scarp s, double u, int x, int z) {
        return Bowls.smooth((Scarps.arm(s, u) - Math.abs(u)) / 90)
                * Bowls.smooth((Country.river(a, x, z) - 0.03) / 0.05);
    }

    // the world point whose local() is (u, v): the plain rotation, then moved
    // along v until local()'s wobble and bow agree; moving along v leaves u alone
    private static double[] at(Scarps.Scarp s, double u, double v) {
        double x = s.cx() + u * s.dx() - v * s.dz(), z = s.cz() + u * s.dz() + v * s.dx();
        for (int k = 0; k < 4; k++) {
            double e = v - Scarps.local(s, (int) Math.floor(x), (int) Math.floor(z))[1];
            x -= e * s.dz();
            z += e * s.dx();
        }
        return new double[]{x, z};
    }

    // distance from the middle of the lip in pool radii (ru + 3)
    private static double poolDist(Fall f, double du, double v) {
        return Math.hypot(du, f.vLip() - v) / (f.ru() + 3);
    }

    // the chunk's columns within the band and up to `reach` in front of the lip, as {x, z}
    private static List<int[]> curtain(Scarps.Scarp s, Fall f, int x0, int z0, double reach) {
        List<int[]> out = new ArrayList<>();
        // A chunk whose middle lies farther from the lip than the band, its half diagonal and
        // the wobble's slack holds none of them.
        if (Math.hypot(x0 + 8 - f.x(), z0 + 8 - f.z()) > f.ru() + reach + 24) return out;
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) {
            double[] uv = Scarps.local(s, x0 + i, z0 + j);
            if (Math.abs(uv[0] - f.u0()) < f.ru() && uv[1] < f.vLip() && uv[1] >= f.vLip() - reach)
                out.add(new int[]{x0 + i, z0 + j});
        }
        return out;
    }
}
