package com.wellevo.lithoform.bowl;

import com.wellevo.lithoform.feature.Noise;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * The index of places: bowl sites, ranges and wonders. A seeded grid of CELL-sized cells holds at
 * most one candidate each; the cell hash decides whether there is one, where its centre lies, which
 * of the seven bowl kinds, the range or the wonder it tries (all nine equally likely), and is the
 * site's own hash. The candidate is resolved once through Bowls.build, Enclosures.build or
 * Wonders.build, which sample only the raw offset, so resolving never comes back here; a cell whose
 * terrain does not suit stays empty. Resolved cells are kept until reset, which runs when the seed
 * changes; near answers per TILE-sized tile from a direct-mapped cache over them.
 */
public final class Places {

    /** Anything that keeps the other terrain off: a centre, the reach of its effect, and its hash. */
    public static class Spot {
        double cx;
        double cz;
        double bound;
        long hash;
    }

    /** XORed into the seed so the place grid draws from a stream of its own. */
    private static final long SALT = 0x91ACE5L;
    /** Side of the grid cells; a candidate centre lies in the middle 60 percent of its cell. */
    private static final int CELL = 1024;
    /** Share of cells that hold a candidate. */
    private static final double CHANCE = 0.7;
    /** Side of the square tiles near answers for. */
    private static final int TILE = 64;
    /** No site reaches farther from its centre than a twin bowl at its widest, about 855 blocks. */
    private static final double FAR = 860;
    /**
     * Spots are handed out this far past their bound, since ponds keep 2.6 times their radius of up
     * to 55 blocks clear of a place.
     */
    private static final double KEEP_OFF = 150;
    /** Rings of scarp cells the fall report searches. */
    private static final int FALL_RINGS = 4;

    private static final Bowls.Kind[] KINDS = Bowls.Kind.values();
    private static final Spot NONE = new Spot();
    private static final Spot[] EMPTY = new Spot[0];
    /** Resolved cells, kept until reset so a site and its laid-out grids live as long as the seed. */
    private static final Map<Long, Spot> CELLS = new ConcurrentHashMap<>();
    /** near's answers; an evicted tile is rebuilt from the cells with the same spots. */
    private static volatile LongCache<Spot[]> tiles = new LongCache<>(12);

    private Places() {
    }

    /**
     * Every spot whose bound plus KEEP_OFF reaches the tile holding this column; callers test the
     * distance themselves. The array is shared and never null.
     */
    static Spot[] near(Bowls.Active a, int x, int z) {
        var ti = Math.floorDiv(x, TILE);
        var tj = Math.floorDiv(z, TILE);
        var key = Noise.hash(a.seed() ^ SALT, ti, tj);
        var cache = tiles;
        var got = cache.get(key);
        if (got != null) {
            return got;
        }
        double x0 = ti * TILE, z0 = tj * TILE, x1 = x0 + TILE, z1 = z0 + TILE;
        var out = new ArrayList<Spot>();
        for (var i = Math.floorDiv((int) (x0 - FAR - KEEP_OFF), CELL);
                i <= Math.floorDiv((int) (x1 + FAR + KEEP_OFF), CELL); i++) {
            for (var j = Math.floorDiv((int) (z0 - FAR - KEEP_OFF), CELL);
                    j <= Math.floorDiv((int) (z1 + FAR + KEEP_OFF), CELL); j++) {
                var s = spot(a, i, j);
                if (s == NONE) {
                    continue;
                }
                // Distance from the centre to the nearest point of the tile
                var dx = Math.max(0, Math.max(x0 - s.cx, s.cx - x1));
                var dz = Math.max(0, Math.max(z0 - s.cz, s.cz - z1));
                if (Math.hypot(dx, dz) < s.bound + KEEP_OFF) {
                    out.add(s);
                }
            }
        }
        // Two threads may build the same tile; both hold the same spots.
        var built = out.isEmpty() ? EMPTY : out.toArray(EMPTY);
        cache.put(key, built);
        return built;
    }

    /** Forgets every site, for a new seed. */
    static void reset() {
        CELLS.clear();
        tiles = new LongCache<>(12);
    }

    /** Logs every bowl site whose centre lies within n blocks of the origin on both axes. */
    static void scan(Bowls.Active a, int n) {
        for (var i = Math.floorDiv(-n, CELL); i <= Math.floorDiv(n, CELL); i++) {
            for (var j = Math.floorDiv(-n, CELL); j <= Math.floorDiv(n, CELL); j++) {
                if (spot(a, i, j) instanceof Bowls.Site s && Math.abs(s.cx) <= n && Math.abs(s.cz) <= n) {
                    Bowls.log(s);
                }
            }
        }
    }

    /** The cell's resolved spot, NONE if it has none; the first one stored wins a race. */
    private static Spot spot(Bowls.Active a, int i, int j) {
        // Keys are cell hashes, which take in the seed, so a cell that a world still loading under
        // the old seed stores after a reset can never answer for the new one.
        var h = Noise.hash(a.seed() ^ SALT, i, j);
        var got = CELLS.get(h);
        if (got != null) {
            return got;
        }
        var s = build(a, i, j, h);
        var prev = CELLS.putIfAbsent(h, s);
        return prev != null ? prev : s;
    }

    private static Spot build(Bowls.Active a, int i, int j, long h) {
        if (Noise.unit(h, 0) >= CHANCE) {
            return NONE;
        }
        var cx = (i + 0.2 + 0.6 * Noise.unit(h, 16)) * CELL;
        var cz = (j + 0.2 + 0.6 * Noise.unit(h, 32)) * CELL;
        // One pick in nine: the seven bowl kinds, then the range, then the wonder.
        var pick = (int) (Noise.unit(h, 48) * (KINDS.length + 2));
        Spot s = pick < KINDS.length ? Bowls.build(a, KINDS[pick], cx, cz, h)
                : pick == KINDS.length ? Enclosures.build(a, cx, cz, h) : Wonders.build(a, cx, cz, h);
        return s == null ? NONE : s;
    }

    /**
     * /lithoform place reports the bowl site at the source's position; /lithoform fall gives the
     * view point of the nearest fall.
     */
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("lithoform").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("place").executes(ctx -> place(ctx.getSource())))
                .then(Commands.m_82127_("fall").executes(ctx -> fall(ctx.getSource()))));
    }

    private static int place(CommandSourceStack source) {
        if (Bowls.active() == null) {
            source.m_81352_(Component.m_237113_("No active world."));
            return 0;
        }
        var p = source.m_81371_();
        var c = Bowls.column((int) Math.floor(p.f_82479_), (int) Math.floor(p.f_82481_));
        var s = c.site();
        // The column is a per-thread slot, so the text is made before anything else can reuse it.
        var text = s == null ? "Not in a place."
                : String.format("%s %s at %d %d, %s the rim (d %.2f)", s.kind, s.clime, (int) s.cx, (int) s.cz,
                        c.inside() ? "inside" : "outside", c.d());
        source.m_288197_(() -> Component.m_237113_(text), false);
        return s == null ? 0 : 1;
    }

    private static int fall(CommandSourceStack source) {
        var a = Bowls.active();
        if (a == null) {
            source.m_81352_(Component.m_237113_("No active world."));
            return 0;
        }
        var p = source.m_81371_();
        var v = Scarps.nearestFall(a, p.f_82479_, p.f_82481_, FALL_RINGS);
        var text = v == null ? "No fall nearby."
                : String.format("Nearest fall: view from %d %d, %d blocks away", v[0], v[1],
                        (int) Math.hypot(v[0] - p.f_82479_, v[1] - p.f_82481_));
        source.m_288197_(() -> Component.m_237113_(text), false);
        return v == null ? 0 : 1;
    }
}
