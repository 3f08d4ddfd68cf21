/*
 * Places rare giant trees on a grid of 480-block cells. For each chunk, the place method asks
 * tree() about the chunk's own cell and its eight neighbours. tree() uses a seeded hash to decide
 * whether the cell holds a site, then checks the terrain and biomes there. build() turns the
 * host's Kind into a list of Parts (tapered wood capsules and leaf ellipsoids), and finish()
 * merges their bounding boxes. Finished trees are cached in TREES, including the empty NONE for
 * cells without one, and draw() fills only the blocks of the current chunk that fall inside a
 * part.
 */
package com.wellevo.lithoform.feature;

import com.wellevo.lithoform.compat.LandProvinces;
import com.wellevo.lithoform.compat.LithoformRegion;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.slf4j.Logger;

/**
 * Ancient trees: rare giant trees scattered on a coarse grid across forest,
 * taiga, jungle and savanna biomes, each shaped after the tree type of its host
 * biome. Trees are built once per grid cell from wood segments and leaf
 * ellipsoids, cached, and painted chunk by chunk.
 */
public class AncientTreeFeature extends Feature<NoneFeatureConfiguration> {

    private static final Logger LOGGER = LogUtils.getLogger();
    // - THE SCATTER ---------------------------------------------------------
    private static final double SPACING = 480.0; // blocks per field cell
    /**
     * Mixed into the level's m_7328_() value both when hashing cells and when seeding the leaf
     * noise.
     */
    private static final long SALT = 0x0A9C1E47L;
    /**
     * Maps a cell hash to its tree and stores NONE for cells with no tree, so those cells are not
     * probed again. tree() empties the whole map once it passes 4096 entries.
     */
    private static final ConcurrentHashMap<Long, Tree> TREES = new ConcurrentHashMap<>();
    /**
     * Holds one leaf-shaping noise per m_7328_() value, created on first use in draw().
     */
    private static final ConcurrentHashMap<Long, SimplexNoise> NOISE = new ConcurrentHashMap<>();
    /**
     * Has zero parts and a null kind. The place method skips it before draw(), which matters
     * because palette() switches on the kind and a null enum there throws.
     */
    private static final Tree NONE = new Tree(new Part[0], 0, 0, 0, 0, 0, 0, null);

    // - THE HOSTS ---------------------------------------------------------------
    enum Kind {OAK, BIRCH, DARK, CHERRY, SPRUCE, JUNGLE, ACACIA}

    /**
     * Lists each host biome and the tree shape it gets. kind() maps a biome through
     * LandProvinces.parents() before matching, so biomes whose parent is listed here also host
     * trees.
     */
    private static final Map<ResourceKey<Biome>, Kind> HOSTS = Map.ofEntries(
            Map.entry(Biomes.f_48205_, Kind.OAK), Map.entry(Biomes.f_48179_, Kind.OAK),
            Map.entry(LithoformRegion.OUTCROP_WOODS, Kind.OAK),
            Map.entry(LithoformRegion.BLUEBELL_WOOD, Kind.OAK),
            Map.entry(Biomes.f_48149_, Kind.BIRCH),
            Map.entry(Biomes.f_186762_, Kind.BIRCH),
            Map.entry(Biomes.f_48151_, Kind.DARK),
            Map.entry(Biomes.f_271432_, Kind.CHERRY),
            Map.entry(LithoformRegion.FROST_BLOSSOM, Kind.CHERRY),
            Map.entry(LithoformRegion.BLOSSOM_SCARP, Kind.CHERRY),
            Map.entry(Biomes.f_48206_, Kind.SPRUCE), Map.entry(Biomes.f_186764_, Kind.SPRUCE),
            Map.entry(Biomes.f_186763_, Kind.SPRUCE), Map.entry(Biomes.f_48152_, Kind.SPRUCE),
            Map.entry(LithoformRegion.FIR_COLONNADE, Kind.SPRUCE),
            Map.entry(LithoformRegion.MORAINE_TAIGA, Kind.SPRUCE),
            Map.entry(Biomes.f_48222_, Kind.JUNGLE), Map.entry(Biomes.f_48197_, Kind.JUNGLE),
            Map.entry(Biomes.f_48157_, Kind.ACACIA), Map.entry(Biomes.f_48158_, Kind.ACACIA));

    /**
     * For wood, (x0,y0,z0) to (x1,y1,z1) is the axis and r0, r1 are the radii at its two ends. For
     * leaves, both points are the centre and r0 = r1 is the horizontal radius. minX..maxZ is a
     * padded block footprint, used to cull parts per chunk and per column.
     */
    private record Part(double x0, double y0, double z0, double x1, double y1, double z1, double r0, double r1,
                        double b,
                        // leaves: b = vertical radius of the ellipsoid
                        boolean leaf, int minX, int maxX, int minZ, int maxZ) {}

    /**
     * parts plus the union of their footprints and a padded Y range, all filled in by finish().
     * kind selects the block palette.
     */
    private record Tree(Part[] parts, int minX, int maxX, int minZ, int maxZ, int minY, int maxY, Kind kind) {}

    public AncientTreeFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * If the holder has no key, own is null, nothing matches and null is returned. tree() and
     * fits() both treat null as a rejection.
     */
    private static Kind kind(Holder<Biome> biome) {
        ResourceKey<Biome> own = biome.m_203543_().map(k -> LandProvinces.parents().getOrDefault(k, k)).orElse(null);
        for (Map.Entry<ResourceKey<Biome>, Kind> e : HOSTS.entrySet()) {
            if (e.getKey().equals(own)) return e.getValue();
        }
        return null;
    }

    /**
     * Pads the segment's X/Z extent by the larger radius plus one. For example, x from 0 to 10
     * with radii 3 and 1 gives r = 4, so minX = -4 and maxX = 14.
     */
    private static Part wood(double x0, double y0, double z0, double x1, double y1, double z1, double r0, double r1) {
        double r = Math.max(r0, r1) + 1.0;
        return new Part(x0, y0, z0, x1, y1, z1, r0, r1, 0, false,
                (int) Math.floor(Math.min(x0, x1) - r), (int) Math.ceil(Math.max(x0, x1) + r),
                (int) Math.floor(Math.min(z0, z1) - r), (int) Math.ceil(Math.max(z0, z1) + r));
    }

    /**
     * Pads by a + 2 rather than a + 1 because draw()'s noise term lets leaves spread past the
     * nominal ellipsoid.
     */
    private static Part leaves(double x, double y, double z, double a, double b) {
        return new Part(x, y, z, x, y, z, a, a, b, true,
                (int) Math.floor(x - a - 2), (int) Math.ceil(x + a + 2),
                (int) Math.floor(z - a - 2), (int) Math.ceil(z + a + 2));
    }

    // ---- generation -------------------------------------------------------------
    private Tree tree(WorldGenLevel level, ChunkGenerator generator, long i, long j) {
        // Combines the m_7328_() value, SALT and the cell indices into one key. That key indexes
        // the cache and seeds every random draw for the cell.
        long h = Sites.hash(level.m_7328_() ^ SALT, i, j);
        Tree ancient = TREES.get(h);
        if (ancient != null) return ancient;
        Tree out = NONE;
        // Only cells whose draw at offset 44 falls below 0.6 get a candidate site; all other cells
        // cache NONE.
        if (Sites.unit(h, 44) < 0.6) {
            // Takes the cell centre, jitters it by up to 0.3 of a cell each way and snaps it to a
            // block centre. For example, i = 2 with a draw of 0.5 gives 2.5 * 480 = 1200, so px =
            // 1200.5; draws of 0 or 1 move the site 144 blocks.
            double px = Math.floor((i + 0.5 + (Sites.unit(h, 0) - 0.5) * 0.6) * SPACING) + 0.5;
            double pz =
                    Math.floor((j + 0.5 + (Sites.unit(h, 16) - 0.5) * 0.6) * SPACING) + 0.5;
            int ground = Sites.ground(level, generator, (int) px, (int) pz);
            // Ground at or below generator.m_6337_() rejects the site before the biome is looked
            // up.
            Kind kind = ground > generator.m_6337_()
                    ? kind(Sites.biome(level, generator, (int) px, ground, (int) pz)) : null;
            // fits() probes 16 ground heights. The village check, with a reach of 90 blocks, runs
            // only after the terrain and biome tests pass.
            if (kind != null && fits(level, generator, px, pz, ground, kind)
                    && !Sites.nearVillage(level, generator, (int) px, (int) pz, 90)) {
                out = build(h, px, pz, ground, kind);
                LOGGER.info("[lithoform] ancient {} at {} {} ground {}", kind, (int) px, (int) pz, ground);
            }
        }
        // Clearing everything at once bounds memory. Any cell asked about again afterwards repeats
        // its ground and biome probes and its build.
        if (TREES.size() > 4096) TREES.clear();
        TREES.put(h, out);
        return out;
    }

    /** Level ground within 7 blocks of the site and a host biome all around at 30 blocks. */
    private static boolean fits(WorldGenLevel level, ChunkGenerator generator, double px, double pz, int ground,
                                Kind kind) {
        // Samples eight directions 45 degrees apart. On the inner ring at 7 blocks, ground must
        // stay within 6 of the site's ground. On the outer ring at 30 blocks, the biome must be a
        // host of any Kind, not necessarily the site's own.
        for (int k = 0; k < 8; k++) {
            double t = k * Math.PI / 4.0;
            int x = (int) (px + Math.cos(t) * 7.0), z = (int) (pz + Math.sin(t) * 7.0);
            if (Math.abs(Sites.ground(level, generator, x, z) - ground) > 6) return false;
            x = (int) (px + Math.cos(t) * 30.0);
            z = (int) (pz + Math.sin(t) * 30.0);
            int y = Sites.ground(level, generator, x, z);
            if (kind(Sites.biome(level, generator, x, y, z)) == null) return false;
        }
        return true;
    }

    private static Tree build(long h, double px, double pz, int ground, Kind kind) {
        List<Part> parts = new ArrayList<>();
        double base = ground + 1.0;
        // u(s) gives this tree's random value for slot s by remixing h with a multiple of s. Each
        // shape quantity below reads its own slot number.
        IntFunction<Double> u = s -> Sites.unit(Sites.mix(h + s * 0x9E3779B97F4A7C15L), 0);

        if (kind == Kind.SPRUCE) {
            // Spruce: a straight vertical trunk tapering to a point, with stacked
            // leaf tiers narrowing toward the top.
            double height = 62 + 16 * u.apply(1);
            double r0 = 3.0 + 0.8 * u.apply(2);
            // The trunk starts 3 blocks below base, so it is sunk into the ground, and it narrows
            // to radius 0.6 at the tip.
            parts.add(wood(px, base - 3, pz, px, base + height, pz, r0, 0.6));
            // Roots run down and outward into the ground.
            roots(parts, u, px, pz, base, r0, 5);
            // Leaf tiers every 3.2 blocks from 22% of the height, shrinking as they
            // rise; the lower tiers get short drooping branches beneath them.
            for (double y = base + height * 0.22; y < base + height; y += 3.2) {
                // At the first tier t = 0.22, so r = 1.5 + 12.5 * 0.78^1.15 ≈ 10.9. As t
                // approaches 1, r falls toward 1.5.
                double t = (y - base) / height;
                double r = 1.5 + 12.5 * Math.pow(1.0 - t, 1.15);
                parts.add(leaves(px, y, pz, r, 1.6));
                // Only tiers below 80% of the height get branches. There are four, one per quarter
                // turn, each with a random offset inside its quarter.
                if (t < 0.80) for (int k = 0; k < 4; k++) {
                    double a =
                            (k + u.apply((int) y * 7 + k)) * Math.PI / 2.0;
                    // Branches stay inside the tier's radius.
                    parts.add(wood(px, y, pz, px + Math.cos(a) * r * 0.8, y - 1.5,
                            pz + Math.sin(a) * r * 0.8, 0.9, 0.5));
                }
            }
            // Adds a narrow, tall leaf tip just above the end of the trunk.
            parts.add(leaves(px, base + height + 1.0, pz, 1.5, 3.0));
            return finish(parts, kind);
        }

        double height;
        double r0;
        int limbs;
        double reach;
        double blob;
        double flat;
        // Sets the per-kind shape: height range, trunk base radius, limb count, limb reach, leaf
        // cluster radius and flat, the ratio of a cluster's vertical radius to its horizontal one.
        switch (kind) {
            case BIRCH -> {
                height = 60 + 14 * u.apply(1);
                r0 = 2.9;
                limbs = 8;
                reach = 13;
                blob = 4.8;
                flat = 0.8;
            }
            case DARK -> {
                height = 38 + 8 * u.apply(1);
                r0 = 4.6;
                limbs = 10;
                reach = 21;
                blob = 6.2;
                flat = 0.55;
            }
            case CHERRY -> {
                height = 28 + 8 * u.apply(1);
                r0 = 3.6;
                limbs = 10;
                reach = 21;
                blob = 5.8;
                flat = 0.5;
            }
            case JUNGLE -> {
                height = 55 + 15 * u.apply(1);
                r0 = 3.8;
                limbs = 8;
                reach = 17;
                blob = 6.0;
                flat = 0.45;
            }
            case ACACIA -> {
                height = 22 + 6 * u.apply(1);
                r0 = 2.6;
                limbs = 7;
                reach = 15;
                blob = 6.5;
                flat = 0.35;
            }
            default -> { // oak
                height = 54 + 14 * u.apply(1);
                r0 = 4.3;
                limbs = 9;
                reach = 21;
                blob = 5.4;
                flat = 0.62;
            }
        }

        // Trunk: two tapering segments leaning slightly in one random direction.
        double lean = u.apply(3) * Math.PI * 2.0;
        double tilt = 0.06 + 0.08 * u.apply(4);
        // The trunk bends at 45% of the height, offset by 0.40 * tilt * height, and ends at 78%,
        // offset by 0.70 * tilt * height. With tilt between 0.06 and 0.14, the top of a 60-block
        // trunk drifts about 2.5 to 5.9 blocks.
        double mx = px + Math.cos(lean) * tilt * height * 0.40, mz = pz + Math.sin(lean) * tilt * height * 0.40;
        double my = base + height * 0.45;
        double tx = px + Math.cos(lean) * tilt * height * 0.70, tz = pz + Math.sin(lean) * tilt * height * 0.70;
        double ty = base + height * 0.78;
        parts.add(wood(px, base - 3, pz, mx, my, mz, r0, r0 * 0.72));
        parts.add(wood(mx, my, mz, tx, ty, tz, r0 * 0.72, r0 * 0.45));
        // Birch gets 5 roots, jungle 9 and every other kind 7.
        roots(parts, u, px, pz, base, r0, kind == Kind.BIRCH ? 5 : kind == Kind.JUNGLE ? 9 : 7);

        // Limbs radiate around the trunk, each ending in a leaf cluster.
        double spin = u.apply(5) * Math.PI * 2.0;
        for (int k = 0; k < limbs; k++) {
            // Each limb starts at its own height along the trunk.
            double f = kind == Kind.JUNGLE ? 0.66 + 0.18 * u.apply(10 + k)
                    : kind == Kind.ACACIA ? 0.50 + 0.30 * u.apply(10 + k)
                    : 0.38 + 0.40 * u.apply(10 + k);
            // Places the start point on the straight line from the base to the trunk top, scaled
            // by f / 0.78 because the top sits at 0.78 of the height. It stays near the bent
            // trunk, since 0.45 / 0.78 * 0.70 ≈ 0.40 matches the bend's offset.
            double sx = px + (tx - px) * f / 0.78, sz = pz + (tz - pz) * f / 0.78;
            double sy = base + height * f;
            // Spaces the limbs evenly around from spin, each jittered by up to ±0.35 radians.
            double a = spin + k * Math.PI * 2.0 / limbs + (u.apply(20 + k) - 0.5) * 0.7;
            // Upward slope of the limb per block of length, by tree type.
            double rise = (kind == Kind.CHERRY || kind == Kind.JUNGLE ? 0.15
                    : kind == Kind.ACACIA ? 0.30 : kind == Kind.BIRCH ? 0.9 : 0.45)
                    + 0.35 * u.apply(30 + k);
            // Higher limbs are shorter. For example, oak reach 21 with a draw of 0.5 and f = 0.58
            // gives 21 * 0.95 * 0.918 ≈ 18.3 blocks.
            double len = reach * (0.75 + 0.4 * u.apply(40 + k)) * (1.15 - f * 0.4);
            double ex = sx + Math.cos(a) * len, ez = sz + Math.sin(a) * len;
            // rise is measured per block of horizontal run, so a birch limb climbs 0.9 to 1.25
            // blocks per block out.
            double ey = sy + rise * len;
            // The limb tapers along its length.
            double lr = r0 * (0.42 - 0.12 * f);
            parts.add(wood(sx, sy, sz, ex, ey, ez, lr, lr * 0.45));
            parts.add(leaves(ex, ey + 1.5, ez, blob * (0.85 + 0.3 * u.apply(50 + k)), blob * flat));
            // A side branch forks off at 55% of the limb, turned to one side,
            // with its own leaf cluster.
            double b = a + (u.apply(60 + k) < 0.5 ? -0.7 : 0.7);
            double fx = sx + (ex - sx) * 0.55, fy = sy + (ey - sy) * 0.55, fz = sz + (ez - sz) * 0.55;
            double fl = len * 0.50;
            double gx = fx + Math.cos(b) * fl, gz = fz + Math.sin(b) * fl;
            // The fork climbs at 80% of the limb's slope plus a fixed 2 blocks.
            double gy = fy + rise * fl * 0.80 + 2.0;
            parts.add(wood(fx, fy, fz, gx, gy, gz, lr * 0.55, lr * 0.3));
            parts.add(leaves(gx, gy + 1.2, gz, blob * 0.8, blob * flat * 0.9));
        }
        // A leaf cap over the top of the trunk.
        parts.add(leaves(tx, ty + 3, tz, blob * 1.05, blob * flat * 1.1));

        // Cherry, dark oak: an extra ring of flat leaf clusters between the limbs.
        if (kind == Kind.CHERRY || kind == Kind.DARK) for (int k = 0; k < limbs; k++) {
            // Offset by half a step from the limbs, so these clusters fall between them. They sit
            // at 90% of reach and 52% of the height, with a fixed vertical radius of 2.2.
            double a = spin + (k + 0.5) * Math.PI * 2.0 / limbs;
            double r = reach * 0.90;
            parts.add(leaves(px + Math.cos(a) * r, base + height * 0.52, pz + Math.sin(a) * r, blob * 0.7, 2.2));
        }
        return finish(parts, kind);
    }

    /**
     * Roots run from low on the trunk down and outward into the ground,
     * thinning as they go.
     */
    private static void roots(List<Part> parts, IntFunction<Double> u, double px, double pz, double base, double r0,
                              int count) {
        for (int k = 0; k < count; k++) {
            // Roots are evenly spaced with up to 0.4 of a step of jitter. Each starts half a trunk
            // radius out and 3 to 5 blocks above base, and ends 2 below base, 2.4 trunk radii plus
            // up to 3 blocks out.
            double a = (k + 0.4 * u.apply(70 + k)) * Math.PI * 2.0 / count;
            double len = r0 * 2.4 + 3.0 * u.apply(80 + k);
            parts.add(wood(px + Math.cos(a) * r0 * 0.5, base + 3 + 2 * u.apply(90 + k),
                    pz + Math.sin(a) * r0 * 0.5, px + Math.cos(a) * len, base - 2.0,
                    pz + Math.sin(a) * len, r0 * 0.55, 0.7));
        }
    }

    /**
     * X/Z bounds are the union of the parts' footprints. Y bounds pad each part by its largest of
     * r0, r1 and b, plus 2. Both branches of build() always add parts, so the MAX_VALUE starting
     * values are replaced.
     */
    private static Tree finish(List<Part> parts, Kind kind) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE,
                minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (Part p : parts) {
            minX = Math.min(minX, p.minX);
            maxX = Math.max(maxX, p.maxX);
            minZ = Math.min(minZ, p.minZ);
            maxZ = Math.max(maxZ, p.maxZ);
            double r = Math.max(Math.max(p.r0, p.r1), p.b) + 2.0;
            minY = Math.min(minY, (int) Math.floor(Math.min(p.y0, p.y1) - r));
            maxY = Math.max(maxY, (int) Math.ceil(Math.max(p.y0, p.y1) + r));
        }
        return new Tree(parts.toArray(new Part[0]), minX, maxX, minZ, maxZ, minY, maxY, kind);
    }

    // ---- placement --------------------------------------------------------------
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ChunkGenerator generator = context.m_159775_();
        // Clears the low four bits to get the chunk origin, then picks the cell from the chunk
        // centre. For example, x0 = 1000 gives floor(1008 / 480) = 2, so cells 1 to 3 are checked
        // on that axis. Jitter and crown spread can carry a tree across cell lines.
        int x0 = context.m_159777_().m_123341_() & ~15, z0 = context.m_159777_().m_123343_() & ~15;
        long ci = (long) Math.floor((x0 + 8) / SPACING), cj = (long) Math.floor((z0 + 8) / SPACING);
        boolean any = false;
        for (long i = ci - 1; i <= ci + 1; i++) for (long j = cj - 1; j <= cj + 1; j++) {
            Tree t = tree(level, generator, i, j);
            if (t.parts.length == 0) continue;
            // Skips trees whose merged footprint misses this chunk's 16 x 16 columns.
            if (t.maxX < x0 || t.minX > x0 + 15 || t.maxZ < z0 || t.minZ > z0 + 15) continue;
            // any becomes true once any block is written, and it is returned as the feature's
            // result.
            any |= draw(level, t, x0, z0);
        }
        return any;
    }

    /**
     * Index 0 holds the wood state. Index 1 holds the leaf state with LeavesBlock.f_54419_ set to
     * true.
     */
    private static BlockState[] palette(Kind kind) {
        Block wood = switch (kind) {
            case BIRCH -> Blocks.f_50013_;
            case DARK -> Blocks.f_50043_;
            case CHERRY -> Blocks.f_271348_;
            case JUNGLE -> Blocks.f_50014_;
            case ACACIA -> Blocks.f_50015_;
            case SPRUCE -> Blocks.f_50012_;
            default -> Blocks.f_50011_;
        };
        Block leaf = switch (kind) {
            case BIRCH -> Blocks.f_50052_;
            case DARK -> Blocks.f_50055_;
            case CHERRY -> Blocks.f_271115_;
            case JUNGLE -> Blocks.f_50053_;
            case ACACIA -> Blocks.f_50054_;
            case SPRUCE -> Blocks.f_50051_;
            default -> Blocks.f_50050_;
        };
        return new BlockState[]{wood.m_49966_(),
                leaf.m_49966_().m_61124_(LeavesBlock.f_54419_, true)};
    }

    /** Paints the part of the tree inside one chunk: wood segments as tapered
     * capsules, leaves as noisy ellipsoids with a few cells left out. */
    private boolean draw(WorldGenLevel level, Tree t, int x0, int z0) {
        // Creates the noise once per m_7328_() value and shares it across chunks and threads
        // through computeIfAbsent.
        SimplexNoise n = NOISE.computeIfAbsent(level.m_7328_(),
                s -> new SimplexNoise(new LegacyRandomSource(s ^ SALT)));
        BlockState[] pal = palette(t.kind);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only the parts whose footprint touches this chunk are tested.
        List<Part> here = new ArrayList<>();
        for (Part part : t.parts) {
            if (part.maxX >= x0 && part.minX <= x0 + 15 && part.maxZ >= z0 && part.minZ <= z0 + 15) here.add(part);
        }
        boolean any = false;
        // Clamps the tree's Y range to the level's height limits, so no write falls outside them.
        int minY = Math.max(level.m_141937_(), t.minY), maxY = Math.min(level.m_151558_() - 1, t.maxY);
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = x0 + dx, z = z0 + dz;
            for (int y = minY; y <= maxY; y++) {
                int got = 0;
                for (Part part : here) {
                    if (x < part.minX || x > part.maxX || z < part.minZ || z > part.maxZ) continue;
                    if (part.leaf) {
                        // Once a leaf cell is found, further leaves are skipped but wood parts are
                        // still tested, because wood overrides leaves and ends the search.
                        if (got >= 1) continue;
                        double ox = (x + 0.5 - part.x0) / part.r0, oy = (y + 0.5 - part.y0) / part.b, oz =
                                (z + 0.5 - part.z0) / part.r0;
                        double d = ox * ox + oy * oy + oz * oz;
                        // The noise raises or lowers the ellipsoid threshold, so the edges come
                        // out lumpy. The coordinate hash drops cells whose low four bits are zero,
                        // roughly one in sixteen.
                        if (d < 1.0 + 0.35 * n.m_75464_(x / 4.5, y / 4.5 + z / 7.0)
                                && ((x * 73856093L ^ y * 19349663L ^ z * 83492791L) & 15L) != 0)
                            got = 1;
                    } else if (inside(part, x + 0.5, y + 0.5, z + 0.5)) {
                        got = 2;
                        break;
                    }
                }
                if (got == 0) continue;
                BlockState old = level.m_8055_(p.m_122178_(x, y, z));
                if (got == 2) {
                    // Wood overwrites any existing state except Blocks.f_50752_.
                    if (!old.m_60713_(Blocks.f_50752_)) {
                        level.m_7731_(p, pal[0], 2);
                        any = true;
                    }
                } else if (old.m_60795_() || old.m_247087_() && old.m_60819_().m_76178_()) {
                    level.m_7731_(p, pal[1], 2);
                    any = true;
                }
            }
        }
        return any;
    }

    /**
     * Projects the point onto the segment, clamps the projection to the ends and compares the
     * distance with the radius interpolated at that spot. For example, with an axis from (0,0,0)
     * to (0,10,0), r0 = 4 and r1 = 2, the point (3,5,0) gives t = 0.5 and r = 3. Then 9 < 9 fails,
     * so the point is outside.
     */
    private static boolean inside(Part c, double x, double y, double z) {
        double ax = c.x1 - c.x0, ay = c.y1 - c.y0, az = c.z1 - c.z0;
        double len2 = ax * ax + ay * ay + az * az;
        double t = len2 == 0 ? 0 : ((x - c.x0) * ax + (y - c.y0) * ay + (z - c.z0) * az) / len2;
        t = Math.max(0, Math.min(1, t));
        double dx = x - (c.x0 + ax * t), dy = y - (c.y0 + ay * t), dz = z - (c.z0 + az * t);
        double r = c.r0 + (c.r1 - c.r0) * t;
        return dx * dx + dy * dy + dz * dz < r * r;
    }
}
