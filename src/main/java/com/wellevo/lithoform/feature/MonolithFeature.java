/*
 * Paints one kind of rock body (butte, dome or tower, fixed per instance) into a chunk during
 * world generation. The placement method derives a seed from the level seed and salt, and gathers
 * the live sites of the 3x3 grid cells around the chunk. For each of the 256 columns it picks the
 * body whose top stands highest and fills from the local ground up to that top, choosing blocks
 * per shape. A site is rebuilt from its cell hash alone and held in a static map that all
 * instances and threads share, so every chunk sees the same site. Towers also get crowns and, once
 * every column is done, vines that read the recorded column tops.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

// One shape engine for all three monoliths. Sites sit on a jittered grid of cells, and a body can
// reach across chunk borders, so each chunk rebuilds the neighbouring sites deterministically and
// paints only the slice of every body that lands in its own chunk.
public class MonolithFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Selects the branch taken in shape, reach, profile and the block pickers for every site this
     * instance handles.
     */
    public enum Shape { BUTTE, DOME, TOWER }

    /**
     * Geometry of one cell's body: x and z are the jittered centre in block coordinates, ground is
     * the surface height there (0 until site fills it), major and minor are the radii, kind is the
     * low three bits of a mix (0 to 7), cosAngle and sinAngle give the dome slicing direction, and
     * live says whether the body is painted at all.
     */
    private record Site(long hash, double x, double z, int ground, double major, double minor,
                        double cosTurn, double sinTurn, double height, double talus, double apron,
                        int kind, double cosAngle, double sinAngle, boolean live) {
    }

    /**
     * Result of profile for one column: lift is the height above the site's ground, wall is false
     * only on a butte's talus apron, angle is the polar angle used to place streaks, and edge is r
     * divided by the rim radius for towers (0 for other shapes).
     */
    private record Column(double lift, boolean wall, double angle, double edge) {
    }

    /**
     * Keyed by cell hash, which already folds in the salted seed. It is wiped entirely once it
     * holds more than 8192 entries, after which sites are rebuilt with the same values.
     */
    private static final ConcurrentHashMap<Long, Site> SITES = new ConcurrentHashMap<>();

    private static final int SPIRE = 2;

    private final ResourceKey<Biome> biome;
    private final Shape shape;
    /**
     * Cell size in blocks. The placement method casts it to long, so any fractional part is
     * dropped when locating the chunk's cell.
     */
    private final double spacing;
    /**
     * Xored into the level seed so each instance gets its own grid, noise and block rolls.
     */
    private final long salt;

    public MonolithFeature(Codec<NoneFeatureConfiguration> codec, ResourceKey<Biome> biome, Shape shape,
                           double spacing, long salt) {
        super(codec);
        this.biome = biome;
        this.shape = shape;
        this.spacing = spacing;
        this.salt = salt;
    }

    /**
     * Walks down from the world-surface heightmap, skipping air, blocks in the two tags and
     * replaceable states. It returns the first y that is none of these, or the level floor if it
     * reaches it.
     */
    private static int ground(WorldGenLevel level, BlockPos.MutableBlockPos scratch, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        int floor = level.m_141937_();
        while (y > floor) {
            BlockState surface = level.m_8055_(scratch.m_122178_(x, y, z));
            if (!surface.m_60795_()
                    && !surface.m_204336_(BlockTags.f_13035_)
                    && !surface.m_204336_(BlockTags.f_13106_)
                    && !surface.m_247087_()) {
                break;
            }
            y--;
        }
        return y;
    }

    /**
     * Radius beyond which a body paints nothing, used both to decide which sites touch a chunk and
     * to place the biome ring. For example, a butte with major 30, height 40 and talus 13.6 has
     * apron 19.72, giving 30 * 1.25 + 19.72 * 1.4 + 4, about 69.1; a tower with major 10 gives 15.
     */
    private double reach(Site site) {
        if (shape == Shape.BUTTE) return site.major * 1.25 + site.apron * 1.4 + 4.0;
        return shape == Shape.TOWER ? site.major * 1.3 + 2.0 : site.major * 1.15 + 4.0;
    }

    /**
     * Samples the biome at the column's ground height from Sites.ground, not at a fixed y.
     */
    private boolean inBiome(WorldGenLevel level, ChunkGenerator generator, int x, int z) {
        return Sites.biome(level, generator, x, Sites.ground(level, generator, x, z), z).m_203565_(biome);
    }

    // Jittered centre of a cell, a pure function of the cell hash.
    private double[] centre(long hash, long cellX, long cellZ) {
        // For unit values between 0 and 1, the centre moves at most 0.35 cells from the cell
        // middle. With spacing 200, cell (1, 0) has its middle at x = 300, so x falls between 230
        // and 370.
        return new double[]{
                (cellX + 0.5 + (Sites.unit(hash, 0) - 0.5) * 0.7) * spacing,
                (cellZ + 0.5 + (Sites.unit(hash, 16) - 0.5) * 0.7) * spacing};
    }

    /**
     * Builds a site from the cell hash alone with the given ground and live flag. site passes 0
     * and false, then copies in the real values, and the pillar check uses it to see a neighbour's
     * size without testing its ground or biome.
     */
    private Site shape(long seed, long cellX, long cellZ, int ground, boolean live) {
        long hash = Sites.hash(seed, cellX, cellZ);
        double[] centre = centre(hash, cellX, cellZ);
        // The same mix is recomputed in site for the cell's roll, so the size draws, kind and roll
        // all come from one value.
        long mix = Sites.mix(hash ^ 0xB077EL);
        double angle = Sites.unit(mix, 40) * Math.PI * 2.0;
        // For buttes, kinds 0 and 1 (1 cell in 4) are mesas, kind 2 (1 in 8) is a pillar and 3 to
        // 7 are mid-sized; for domes, kinds 0 to 2 are sliced.
        int kind = (int) (mix & 7);
        double major, minor, height, talus, apron;
        if (shape == Shape.BUTTE) {
            if (kind < 2) {   // wide, elongated mesas
                major = 26 + 16 * Sites.unit(mix, 8);
                minor = major * (0.34 + 0.22 * Sites.unit(mix, 44));
                height = 28 + 14 * Sites.unit(mix, 24);
            } else if (kind == SPIRE) {   // thin, tall pillars
                major = 2.4 + 1.6 * Sites.unit(mix, 8);
                minor = major * (0.7 + 0.3 * Sites.unit(mix, 44));
                height = 30 + 22 * Sites.unit(mix, 24);
            } else {          // mid-sized buttes
                major = 10 + 10 * Sites.unit(mix, 8);
                minor = major * (0.45 + 0.35 * Sites.unit(mix, 44));
                height = 32 + 20 * Sites.unit(mix, 24);
            }
            // For a mid butte of height 40, talus is 13.6 and apron 19.72; a pillar of height 40
            // gets talus 8.8 and apron 10.56.
            talus = height * (kind == SPIRE ? 0.22 : 0.34);
            apron = talus * (kind == SPIRE ? 1.2 : 1.45);
        } else if (shape == Shape.TOWER) {
            major = 7 + 9 * Sites.unit(mix, 8);
            minor = major;
            height = 30 + 26 * Sites.unit(mix, 24);
            talus = 0;
            apron = 0;
        } else {
            major = 20 + 16 * Sites.unit(mix, 8);
            minor = major;
            // Dome height runs from 0.9 to 1.4 times its radius, so with major 20 it is 18 to 28
            // blocks.
            height = major * (0.9 + 0.5 * Sites.unit(mix, 24));
            talus = 0;
            apron = 0;
        }
        // Half a turn suffices because the ellipse looks the same after turning by pi.
        double twist = Sites.unit(Sites.mix(mix ^ 0x7E4EL), 0) * Math.PI;
        return new Site(hash, centre[0], centre[1], ground, major, minor,
                Math.cos(twist), Math.sin(twist), height, talus, apron, kind,
                Math.cos(angle), Math.sin(angle), live);
    }

    // A cell becomes a live site when it passes its roll, stands high enough and its centre plus
    // a ring of twelve points near its reach all lie in the target biome. Results are cached.
    private Site site(WorldGenLevel level, ChunkGenerator generator, long seed, long cellX, long cellZ) {
        long hash = Sites.hash(seed, cellX, cellZ);
        Site cached = SITES.get(hash);
        if (cached != null) return cached;
        // Only the centre is needed before the ground is known; the ground is sampled at the
        // floored centre.
        Site raw = shape(seed, cellX, cellZ, 0, false);
        int cx = (int) Math.floor(raw.x);
        int cz = (int) Math.floor(raw.z);
        int y = Sites.ground(level, generator, cx, cz);
        boolean live;
        if (shape == Shape.TOWER) {
            // Towers may stand down to 24 below sea level; 2x2 cell clusters are dropped 1 in 4,
            // and single towers 1 in 8.
            live = y > level.m_5736_() - 24
                    && (Sites.mix(Sites.hash(seed ^ 0xC105L, cellX >> 1, cellZ >> 1)) & 3) != 0
                    && (Sites.mix(hash ^ 0x7043L) & 7) != 0;
        } else {
            // The top four bits of the mix must be non-zero, so 1 cell in 16 fails the roll.
            live = y > level.m_5736_() + 2 && Sites.mix(hash ^ 0xB077EL) >>> 60 != 0;
            if (live && shape == Shape.BUTTE && raw.kind == SPIRE) {
                // Thin pillars keep clear of any neighbouring larger body.
                loop:
                for (long di = -1; di <= 1; di++) {
                    for (long dj = -1; dj <= 1; dj++) {
                        if (di == 0 && dj == 0) continue;
                        Site other = shape(seed, cellX + di, cellZ + dj, 0, false);
                        // Rejects the pillar when a non-pillar neighbour's centre lies closer than
                        // that neighbour's reach plus the pillar's radius plus 8 blocks.
                        if (other.kind != SPIRE && Math.hypot(other.x - raw.x, other.z - raw.z)
                                < reach(other) + raw.major + 8) {
                            live = false;
                            break loop;
                        }
                    }
                }
            }
        }
        if (live) {
            // The ring sits 2 blocks inside the reach, with 12 points 30 degrees apart, and the
            // loop stops at the first point outside the biome.
            double offset = reach(raw) - 2;
            live = inBiome(level, generator, cx, cz);
            for (int step = 0; step < 12 && live; step++) {
                double angle = step * Math.PI / 6;
                live = inBiome(level, generator, (int) Math.floor(raw.x + Math.cos(angle) * offset),
                        (int) Math.floor(raw.z + Math.sin(angle) * offset));
            }
        }
        // Dead sites are cached too, so a failed cell is not tested again by the next chunk.
        return cacheSite(new Site(hash, raw.x, raw.z, y, raw.major, raw.minor, raw.cosTurn,
                raw.sinTurn, raw.height, raw.talus, raw.apron, raw.kind, raw.cosAngle, raw.sinAngle,
                live));
    }

    private static Site cacheSite(Site site) {
        if (SITES.size() > 8192) SITES.clear();
        SITES.put(site.hash, site);
        return site;
    }

    // Surface silhouette of a body at a column, relative to its own ground level.
    private Column profile(Site site, double x, double z, SimplexNoise wobble) {
        // Returns null where the body does not cover the column; placement then leaves that column
        // to other sites.
        double dx = x - site.x;
        double dz = z - site.z;
        double r = Math.hypot(dx, dz);
        if (shape == Shape.BUTTE) {
            // Rotated, noise-lobed ellipse with a sloping talus apron around it.
            double tx = dx * site.cosTurn + dz * site.sinTurn;
            // Rotates the offset into the ellipse's frame so that major lies along tx.
            double tz = -dx * site.sinTurn + dz * site.cosTurn;
            double theta = Math.atan2(tz, tx);
            double ct = Math.cos(theta);
            double st = Math.sin(theta);
            // Radius of the ellipse at angle theta; with major 30 and minor 12 it is 30 along
            // theta 0 and 12 along theta pi/2.
            double form = 1.0 / Math.sqrt((ct * ct) / (site.major * site.major) + (st * st) / (site.minor * site.minor));
            // Seeding the lobe noise from the site centre gives every butte its own outline, yet
            // the same outline in every chunk that paints it.
            double lx = site.x * 0.013;
            double lz = site.z * 0.013;
            double q = site.kind == SPIRE
                    ? 1.0 + 0.12 * wobble.m_75464_(ct * 1.4 + lx, st * 1.4 + lz)          // thin pillars get a single soft lobe
                    : 1.0 + 0.13 * wobble.m_75464_(ct * 1.3 + lx, st * 1.3 + lz)
                            + 0.06 * wobble.m_75464_(ct * 3.2 - lz, st * 3.2 + lx)
                            - 0.10 * Math.pow(Math.max(0.0, wobble.m_75464_(ct * 5.5 + lz, st * 5.5 - lx)), 2);
            double limit = form * q;
            if (r <= limit) {
                // Patches of the top rise one block higher.
                double caprock = wobble.m_75464_(x / 9.0, z / 9.0) > 0.5 ? 1.0 : 0.0;
                return new Column(site.height + caprock, true, theta, 0);
            }
            double d = r - limit;
            double apron = site.apron * (1.0 + 0.35 * wobble.m_75464_(ct * 2.4 - lx, st * 2.4 - lz))
                    * (1.0 + 0.15 * wobble.m_75464_(x / 11.0, z / 11.0));
            if (d >= apron) return null;
            double u = d / apron;
            // Talus falls off as (1 - u) to the 1.5; with talus 13.6 and u 0.5 the base lift is
            // about 4.8, plus up to 0.4 of noise.
            double lift = site.talus * Math.pow(1.0 - u, 1.5) + 0.8 * wobble.m_75464_(x / 6.0, z / 6.0) * (1.0 - u);
            return lift > 0 ? new Column(lift, false, theta, 0) : null;
        }
        double theta = Math.atan2(dz, dx);
        if (shape == Shape.TOWER) {
            // Towers: a noisy round rim and a near-flat top that falls off steeply at the edge.
            double nx = site.x * 0.011;
            double nz = site.z * 0.011;
            double ct = Math.cos(theta);
            double st = Math.sin(theta);
            double rim = site.major * (1.0 + 0.16 * wobble.m_75464_(ct * 1.2 + nx, st * 1.2 + nz)
                    + 0.07 * wobble.m_75464_(ct * 3 - nz, st * 3 + nx)
                    - 0.06 * Math.abs(wobble.m_75464_(ct * 7 + nz, st * 7 - nx)));
            if (r >= rim) return null;
            double u = r / rim;
            // The exponents keep the top near full height until close to the rim: u 0.5 gives
            // about 0.99 of height, u 0.95 about 0.64.
            double lift = site.height * Math.pow(1.0 - Math.pow(u, 5), 0.3) + 2.5 * wobble.m_75464_(x / 7.0 + nx, z / 7.0 + nz);
            return new Column(lift, true, theta, u);
        }
        double nx = site.x * 0.01;
        double nz = site.z * 0.01;
        double wobbly = site.major * (1.0 + 0.12 * wobble.m_75464_(Math.cos(theta) * 1.1 + nx, Math.sin(theta) * 1.1 + nz));
        if (r >= wobbly) return null;
        double u = r / wobbly;
        // With u 0.5 the lift is 0.75 to the 0.55, about 0.85 of height.
        double lift = site.height * Math.pow(1.0 - u * u, 0.55);
        if (site.kind < 3) {
            // Most domes are sliced off flat on one side.
            double s = dx * site.cosAngle + dz * site.sinAngle;
            if (s > site.major * 0.18) return null;
        }
        // Dome heights step in twos.
        return new Column(Math.floor(lift / 2) * 2, true, 0, 0);
    }

    // Fill banded by height, with one block in eight swapped out.
    private BlockState shale(int y, long hash) {
        // Integer division truncates toward zero, so y from -1 to 1 all give band 0; above that, y
        // 10 and 11 return to band 0, giving a two-block band every ten.
        int m = Math.floorMod(y / 2, 5);
        if ((hash & 7) == 0) return Blocks.f_50352_.m_49966_();
        return m == 0 ? Blocks.f_50299_.m_49966_() : Blocks.f_50301_.m_49966_();
    }

    /**
     * hash is the per-block mix from placement, while site.hash varies only per site, so streaks
     * stay the same across chunks.
     */
    private BlockState butte(Site site, Column col, int x, int y, int z, int top, long hash) {
        int above = y - site.ground;
        // Wall blocks below the talus height fall through to shale, so the foot of the cliff
        // matches the apron.
        if (col.wall && above >= site.talus) {
            int depth = top - y;
            if (depth == 0) return (hash & 7) < 5 ? Blocks.f_49993_.m_49966_() : Blocks.f_50546_.m_49966_();
            if (depth < 3) return (hash & 3) == 0 ? Blocks.f_50352_.m_49966_() : Blocks.f_50299_.m_49966_();
            // Vertical streaks running down from the top, chosen by position around the rim.
            double distance = col.angle * Math.max(site.major, site.minor);
            long floored = (long) Math.floor(distance / 1.7);
            long streak = Sites.mix(site.hash ^ floored);
            // One strip in eight streaks; its length is 3 plus a value modulo max(4, 0.6 *
            // height), so with height 40 a streak reaches at most 26 blocks down.
            if ((streak & 7) == 0 && depth < 3 + (streak >>> 8) % (long) Math.max(4.0, site.height * 0.6)) {
                return (streak >>> 40 & 3) == 0 ? Blocks.f_50299_.m_49966_() : Blocks.f_50352_.m_49966_();
            }
            // Horizontal bands every nine blocks, offset per site.
            if (Math.floorMod(y + (int) (site.hash & 7), 9) == 0) return Blocks.f_50301_.m_49966_();
            return Blocks.f_50288_.m_49966_();
        }
        if (y == top && !col.wall) {
            // Apron surface blocks are rolled from bits 16 and up so they differ from the wall
            // top's roll.
            long caps = hash >>> 16;
            return (caps & 15) < 11 ? Blocks.f_49993_.m_49966_()
                    : (caps & 15) < 13 ? Blocks.f_50546_.m_49966_() : Blocks.f_50394_.m_49966_();
        }
        // Talus and the foot of the wall.
        return shale(y, hash);
    }

    private BlockState dome(int x, int y, int z, int top, long hash) {
        if ((hash >>> 8 & 15) == 0) return Blocks.f_50334_.m_49966_();
        // The interior roll uses a per-column mix without y, so a hit fills the whole column below
        // its top three blocks.
        if ((Sites.mix(x * 81L ^ z * 1009L) & 15) == 0 && top - y > 2) return Blocks.f_152496_.m_49966_();
        return (hash >>> 24 & 7) == 0 ? Blocks.f_152497_.m_49966_() : Blocks.f_50228_.m_49966_();
    }

    private BlockState tower(Site site, Column col, int y, int top, int sea, long hash) {
        int depth = top - y;
        if (depth == 0) return (hash & 7) < 5 ? Blocks.f_50440_.m_49966_() : Blocks.f_152544_.m_49966_();
        // The block under the top is swapped for half of the positions, but only away from the
        // outer fifth of the rim.
        if (depth == 1 && col.edge < 0.8 && (hash & 1) == 0) return Blocks.f_50493_.m_49966_();
        // Everything up to two blocks above sea level uses the waterline mix, below the streak
        // check.
        if (y <= sea + 2) return (hash & 3) == 0 ? Blocks.f_152496_.m_49966_() : Blocks.f_50079_.m_49966_();
        // Vertical streaks running down from the top, chosen by position around the rim.
        long drip = Sites.mix(site.hash ^ (long) Math.floor(col.angle * site.major / 1.6));
        // One strip in eight drips down from the top, by at most 4 plus max(6, 0.7 * height)
        // blocks.
        if ((drip & 7) == 0 && depth < 4 + (drip >>> 8) % (long) Math.max(6.0, site.height * 0.7)) {
            return (drip >>> 40 & 3) == 0 ? Blocks.f_152496_.m_49966_() : Blocks.f_50334_.m_49966_();
        }
        if ((hash & 15) == 0) return Blocks.f_50079_.m_49966_();
        if ((hash >>> 8 & 15) == 0) return Blocks.f_152497_.m_49966_();
        if ((hash >>> 16 & 7) == 0) return Blocks.f_50228_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    // Persistent leaves or a plant placed on top of a tower column.
    private void crown(WorldGenLevel level, BlockPos.MutableBlockPos scratch, int x, int top, int z, long hash) {
        // Uses the upper 32 bits, which placement's mix for this column does not share with the
        // block pickers.
        long k = hash >>> 32;
        if ((k & 7) < 3) {
            BlockState leaves = Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            level.m_7731_(scratch.m_122178_(x, top + 1, z), leaves, 2);
            // This second block only occurs when the low five bits are below 3, which also
            // satisfies the outer test, so 3 columns in 32 get it.
            if ((k & 31) < 3) level.m_7731_(scratch.m_122178_(x, top + 2, z), leaves, 2);
        } else if ((k & 7) < 5) {
            level.m_7731_(scratch.m_122178_(x, top + 1, z),
                    (k >>> 4 & 1) == 0 ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_(), 2);
        }
    }

    // Vines down faces where a neighbouring column in the chunk stands at least four blocks higher.
    private void vines(WorldGenLevel level, BlockPos.MutableBlockPos scratch, int[][] tops, int x0, int z0, int sea, long seed) {
        Direction[] sides = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                for (Direction side : sides) {
                    int nx = dx + side.m_122429_();
                    int nz = dz + side.m_122431_();
                    // Neighbours outside this chunk are skipped, so faces along chunk borders get
                    // no vines.
                    if (nx < 0 || nz < 0 || nx > 15 || nz > 15) continue;
                    // tops holds the heightmap surface for columns no body covered, so natural
                    // ledges also count.
                    if (tops[nx][nz] - tops[dx][dz] < 4) continue;
                    int x = x0 + dx;
                    int z = z0 + dz;
                    long h = Sites.mix((long) x * 20903 ^ (long) z * 15375 ^ side.ordinal() * 119L ^ seed);
                    if ((h & 3) != 0) continue;   // 1 column in 4 drapes
                    // Vines start one to three blocks below the higher neighbour's top and hang in
                    // the lower column, attached toward that neighbour.
                    int start = tops[nx][nz] - 1 - (int) ((h >>> 8) % 3);
                    // Vines never go below the lower column's own top plus one or below one above
                    // sea level.
                    int floor = Math.max(tops[dx][dz] + 1, sea + 1);
                    floor = Math.max(floor, start - 4 - (int) ((h >>> 16) % 14));  // hang 4..17 blocks down from the start
                    BlockState vine = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(side), true);
                    for (int y = start; y >= floor; y--) {
                        if (!level.m_8055_(scratch.m_122178_(x, y, z)).m_60795_()) break;                       // ran out of air
                        if (!level.m_8055_(scratch.m_122178_(x + side.m_122429_(), y, z + side.m_122431_())).m_280296_()) break; // no face behind it any more
                        level.m_7731_(scratch.m_122178_(x, y, z), vine, 2);
                    }
                }
            }
        }
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ChunkGenerator generator = context.m_159775_();
        long seed = level.m_7328_() ^ salt;
        SimplexNoise wobble = new SimplexNoise(new LegacyRandomSource(seed ^ 0xB0BL));
        // Masking with ~15 moves the origin to the chunk's corner even when the origin is offset
        // inside it.
        int x0 = context.m_159777_().m_123341_() & ~15;
        int z0 = context.m_159777_().m_123343_() & ~15;
        // The chunk's centre picks the middle cell; only the 3x3 cells around it are tried, so a
        // body whose reach crosses more than a neighbouring cell is cut short.
        long ci = Math.floorDiv(x0 + 8, (long) spacing);
        long cj = Math.floorDiv(z0 + 8, (long) spacing);
        List<Site> near = new ArrayList<>();
        for (long cellX = ci - 1; cellX <= ci + 1; cellX++) {
            for (long cellZ = cj - 1; cellZ <= cj + 1; cellZ++) {
                long hash = Sites.hash(seed, cellX, cellZ);
                double[] c = centre(hash, cellX, cellZ);
                // Distance from the centre to the nearest point of the chunk square, 0 when
                // inside; a centre at (300, 40) against a chunk spanning 320 to 335 and 32 to 47
                // gives 20.
                double gap = Math.hypot(Math.max(0, Math.max(x0 - c[0], c[0] - (x0 + 15))),
                        Math.max(0, Math.max(z0 - c[1], c[1] - (z0 + 15))));
                // Far cells are skipped before the costly site check.
                if (gap > 110) continue;
                Site site = site(level, generator, seed, cellX, cellZ);
                if (site.live && gap <= reach(site)) near.add(site);
            }
        }
        if (near.isEmpty()) return false;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        boolean any = false;
        int sea = level.m_5736_();
        int[][] tops = new int[16][16];
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                // The tallest body wins the column.
                Site chosen = null;
                Column column = null;
                for (Site site : near) {
                    Column c = profile(site, x + 0.5, z + 0.5, wobble);
                    // Compares absolute tops, so a smaller body on higher ground can beat a larger
                    // one.
                    if (c != null && (chosen == null || site.ground + c.lift > chosen.ground + column.lift)) {
                        chosen = site;
                        column = c;
                    }
                }
                // Recorded before the skips so every entry is valid for vines.
                tops[dx][dz] = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                if (chosen == null) continue;
                // The current ground, not the site's ground, is the fill start; columns already
                // above the body's top are left alone.
                int bottom = ground(level, scratch, x, z);
                int top = chosen.ground + (int) Math.round(column.lift);
                if (top <= bottom) continue;
                // Tower columns must top out above sea level.
                if (shape == Shape.TOWER && top <= sea + 1) continue;
                any = true;
                // Clear replaceable cover sitting just above the ground.
                BlockState underfoot = level.m_8055_(scratch.m_122178_(x, bottom + 1, z));
                // scratch still points at bottom + 1 from the read above, so the replaceable block
                // there is turned to air.
                if (!underfoot.m_60795_() && underfoot.m_247087_()) level.m_7731_(scratch, air, 2);
                // Outer rim columns of a tower skip sea - 1 to sea + 1, leaving a notch around it
                // at the waterline.
                boolean notched = shape == Shape.TOWER && column.edge > 0.86;
                for (int y = bottom + 1; y <= top; y++) {
                    if (notched && y >= sea - 1 && y <= sea + 1) continue;
                    // Per-block mix of position and seed, so the same block is chosen for a
                    // position whichever chunk paints it.
                    long hash = Sites.mix(x * 2685821657736338717L ^ z * -7046029254386353131L
                            ^ y * 374761393L ^ seed);
                    BlockState block = shape == Shape.BUTTE ? butte(chosen, column, x, y, z, top, hash)
                            : shape == Shape.TOWER ? tower(chosen, column, y, top, sea, hash)
                            : dome(x, y, z, top, hash);
                    level.m_7731_(scratch.m_122178_(x, y, z), block, 2);
                }
                tops[dx][dz] = top;
                if (shape == Shape.TOWER) crown(level, scratch, x, top, z,
                        Sites.mix((long) x * 40503 ^ (long) z * 32586 ^ seed));
                // One dome column in 32 gets its top block replaced after filling.
                if (shape == Shape.DOME && (Sites.mix((long) x * 131 ^ (long) z * 71 ^ seed) & 31) == 0) {
                    level.m_7731_(scratch.m_122178_(x, top, z), Blocks.f_152544_.m_49966_(), 2);
                }
            }
        }
        if (any && shape == Shape.TOWER) vines(level, scratch, tops, x0, z0, sea, seed);
        // Reports whether any column was filled; a chunk with near sites can still return false.
        return any;
    }
}
