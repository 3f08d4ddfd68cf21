/*
 * Defines the custom tree-shape types: five foliage placers, three trunk placers and one
 * decorator, each registered under the "lithoform" namespace and each with a codec whose fields
 * are range-checked when read. The trunk placers place logs and return a list of FoliageAttachment
 * points, one for the main crown and one per branch end. The foliage placers draw a crown around
 * each of those points. Tidy then works on the finished tree: it joins logs that only touch
 * diagonally and clears leaves that are too far from any log. register(bus) must run first,
 * because every m_5897_, m_7362_ and m_6663_ below calls get() on the registered entries.
 */
package com.wellevo.lithoform.feature.tree;

import com.google.common.collect.ImmutableList;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer.FoliageAttachment;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacerType;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacerType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Custom foliage placers, trunk placers and a tree decorator.
 */
public final class TreeShapes {

    /**
     * Holds the foliage placer types until register(bus) attaches them to the mod bus; the
     * registry key is the one whose element type matches FoliagePlacerType.
     */
    private static final DeferredRegister<FoliagePlacerType<?>> FOLIAGE =
            DeferredRegister.create(Registries.f_256905_, "lithoform");
    private static final DeferredRegister<TrunkPlacerType<?>> TRUNKS =
            DeferredRegister.create(Registries.f_256963_, "lithoform");
    private static final DeferredRegister<TreeDecoratorType<?>> DECORATORS =
            DeferredRegister.create(Registries.f_256845_, "lithoform");

    /** Cone crown: rings widen from the top down and step in once per tier, with ragged
     * edges. */
    public static final RegistryObject<FoliagePlacerType<Cone>> CONE = FOLIAGE.register("cone_foliage_placer",
            () -> new FoliagePlacerType<>(Cone.CODEC));
    /** Stacked whorls whose radius grows toward the bottom; the widest ring of each whorl has
     * randomly filled sides and drooping tips. */
    public static final RegistryObject<FoliagePlacerType<Whorl>> WHORL = FOLIAGE.register("whorl_foliage_placer",
            () -> new FoliagePlacerType<>(Whorl.CODEC));
    /** Rounded crown of a fixed height, widest below the middle. Edge cells of the cap rows
     * can be trimmed at random. */
    public static final RegistryObject<FoliagePlacerType<Round>> ROUND = FOLIAGE.register("round_foliage_placer",
            () -> new FoliagePlacerType<>(Round.CODEC));
    /** Flat top panel over a small ring around the trunk. The panel can be shifted in a
     * random horizontal direction. */
    public static final RegistryObject<FoliagePlacerType<Umbrella>> UMBRELLA = FOLIAGE.register("umbrella_foliage_placer",
            () -> new FoliagePlacerType<>(Umbrella.CODEC));
    /** Palm crown: two leaves at the top and eight arms, four cardinal and four diagonal,
     * each drooping at the tip. */
    public static final RegistryObject<FoliagePlacerType<Fronds>> FRONDS = FOLIAGE.register("frond_foliage_placer",
            () -> new FoliagePlacerType<>(Fronds.CODEC));

    /** Trunk that drifts sideways as it rises. */
    public static final RegistryObject<TrunkPlacerType<Leaning>> LEANING = TRUNKS.register("leaning_trunk_placer",
            () -> new TrunkPlacerType<>(Leaning.CODEC));
    /** Trunk with several rising branches above a bare lower part, each branch ending in its
     * own crown. */
    public static final RegistryObject<TrunkPlacerType<Branching>> BRANCHING = TRUNKS.register("branching_trunk_placer",
            () -> new TrunkPlacerType<>(Branching.CODEC));
    /** 2x2 trunk with root stubs on each side and branches that each end in their own
     * crown. */
    public static final RegistryObject<TrunkPlacerType<Buttressed>> BUTTRESSED = TRUNKS.register("buttressed_trunk_placer",
            () -> new TrunkPlacerType<>(Buttressed.CODEC));

    /** Joins diagonally touching logs and removes leaves too far from any log. */
    public static final RegistryObject<TreeDecoratorType<Tidy>> TIDY = DECORATORS.register("tidy",
            () -> new TreeDecoratorType<>(Tidy.CODEC));

    private TreeShapes() {}

    /**
     * Attaches all three deferred registers to the mod event bus. Until this has run and
     * registration has fired, CONE.get(), LEANING.get(), TIDY.get() and the rest have nothing to
     * return, so the type getters of every placer depend on it.
     */
    public static void register(IEventBus bus) {
        FOLIAGE.register(bus);
        TRUNKS.register(bus);
        DECORATORS.register(bus);
    }

    /**
     * Decoded by CODEC from the base radius and offset plus trunk_height, tier and ragged.
     * m_214116_ sets the crown height, m_213633_ draws one ring per row, and m_214203_ decides
     * which cells of each ring are dropped.
     */
    public static final class Cone extends FoliagePlacer {
        public static final Codec<Cone> CODEC = RecordCodecBuilder.create(instance -> m_68573_(instance)
                .and(IntProvider.m_146545_(0, 24).fieldOf("trunk_height")
                        .forGetter(p -> p.trunkHeight))
                .and(Codec.intRange(2, 6).fieldOf("tier").forGetter(p -> p.tier))
                .and(Codec.floatRange(0f, 0.9f).fieldOf("ragged").forGetter(p -> p.ragged))
                .apply(instance, Cone::new));

        /**
         * Sampled once per tree in m_214116_ and subtracted from the tree height. The codec limits
         * its values to 0..24.
         */
        private final IntProvider trunkHeight;
        /**
         * Every tier rows one ring is pulled in by a block, which makes the bough steps. The codec
         * allows 2..6.
         */
        private final int tier;
        /**
         * Chance, from 0 to 0.9, that a cell on the outer diagonal step is dropped. At 0 the edge
         * is a clean step.
         */
        private final float ragged;

        public Cone(IntProvider radius, IntProvider offset, IntProvider trunkHeight, int tier, float ragged) {
            super(radius, offset);
            this.trunkHeight = trunkHeight;
            this.tier = tier;
            this.ragged = ragged;
        }

        @Override protected FoliagePlacerType<?> m_5897_() { return CONE.get(); }

        @Override
        protected void m_213633_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                 TreeConfiguration config, int maxHeight, FoliageAttachment attachment,
                                 int height, int radius, int offset) {
            BlockPos top = attachment.m_161451_();
            // span is clamped to at least 1 so the division below never divides by zero when
            // offset + height is 0.
            int span = Math.max(1, offset + height);
            // The loop covers offset + height + 1 rows, so the last row has down = span and its
            // ratio is capped at 1. Example: radius 4, offset 1, height 5 gives span 6, and the
            // unrounded radii are 0.67, 1.33, 2, 2.67, 3.33, 4, 4.
            for (int y = offset; y >= -height; y--) {
                int down = offset - y; // 0 at the single top ring
                // radius ramps linearly from the pinched top ring, then steps in per tier so the
                // crown reads as stacked boughs
                double full = radius * Math.min(1.0, (down + 1d) / span);
                // Math.round rounds halves upward, so the second ring of that example, 1.33,
                // becomes 1 and the third, 2.0, stays 2.
                int r = (int) Math.round(full);
                // The first two rows are left alone, and a ring of radius 1 is never narrowed to
                // nothing. With tier 3, rows 2 and 5 qualify, so the example's 1,1,2,3,3,4,4
                // becomes 1,1,1,3,3,3,4.
                if (down > 1 && down % tier == (tier - 1) && r > 1) r--;
                // The attachment's m_68589_() is added to every ring, and its m_68590_() flag is
                // passed through unchanged.
                m_225628_(level, setter, random, config, top, r + attachment.m_68589_(), y, attachment.m_68590_());
            }
        }

        @Override
        public int m_214116_(RandomSource random, int height, TreeConfiguration config) {
            // foliage height is the tree height minus a trunk height sample, at least 3
            return Math.max(3, height - this.trunkHeight.m_214085_(random));
        }

        /**
         * Returning true drops the cell. With r = 3: (3,3) is a corner and is always dropped;
         * (2,3) sums to 5 = r + 2 and is dropped; (1,3) sums to 4 = r + 1 and is dropped only with
         * chance ragged; (3,0) sums to 3 and is kept.
         */
        @Override
        protected boolean m_214203_(RandomSource random, int dx, int y, int dz, int r, boolean wide) {
            // A radius-0 ring is the single centre cell, and it is never dropped.
            if (r == 0) return false;
            if (dx == r && dz == r) return true; // always trim square corners to a rounded disc
            // ragged outer steps thin out randomly so the edge isn't a clean ring
            boolean outer = dx + dz == r + 1;
            return dx + dz >= r + 2 || (outer && random.m_188501_() < this.ragged);
        }
    }

    /**
     * Decoded by CODEC. m_213633_ first builds a list of row radii and then draws it, using plain
     * rows for most radii and a hand-built ring with per-side fill and drooping tips for each
     * whorl's widest row.
     */
    public static final class Whorl extends FoliagePlacer {
        public static final Codec<Whorl> CODEC = RecordCodecBuilder.create(instance -> m_68573_(instance)
                .and(IntProvider.m_146545_(0, 24).fieldOf("trunk_height")
                        .forGetter(p -> p.trunkHeight))
                .and(Codec.intRange(2, 5).fieldOf("whorl").forGetter(p -> p.whorl))
                .and(Codec.intRange(1, 4).fieldOf("step").forGetter(p -> p.step))
                .and(Codec.floatRange(0f, 1f).fieldOf("sides").forGetter(p -> p.sides))
                .and(Codec.floatRange(0f, 1f).fieldOf("droop").forGetter(p -> p.droop))
                .apply(instance, Whorl::new));

        /** sides, index-aligned with side(): +x, -x, +z, -z. */
        private static final int[][] CARDINAL = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

        /**
         * Sampled in m_214116_ and subtracted from the tree height, with a floor of 4 rows.
         */
        private final IntProvider trunkHeight;
        /**
         * Number of rows per whorl, 2..5. Inside a whorl the radius climbs by one per row up to
         * its envelope.
         */
        private final int whorl;
        /**
         * Number of whorls that share one envelope before it grows by one, 1..4.
         */
        private final int step;
        /**
         * Per-side chance, 0..1, that a side of a widest ring is filled out to the full radius.
         */
        private final float sides;
        /**
         * Per-side chance, 0..1, that a filled side gets a hanging leaf below its midpoint.
         */
        private final float droop;

        public Whorl(IntProvider radius, IntProvider offset, IntProvider trunkHeight,
                     int whorl, int step, float sides, float droop) {
            super(radius, offset);
            this.trunkHeight = trunkHeight;
            this.whorl = whorl;
            this.step = step;
            this.sides = sides;
            this.droop = droop;
        }

        @Override protected FoliagePlacerType<?> m_5897_() { return WHORL.get(); }

        @Override
        protected void m_213633_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                 TreeConfiguration config, int maxHeight, FoliageAttachment attachment,
                                 int height, int radius, int offset) {
            // Radius per row from the top down: a spike, sometimes a second spike row, a bud
            // row, then whorls whose outer ring grows by one every `step` whorls, cut to
            // count = height + offset + 1 rows.
            List<Integer> rows = new ArrayList<>();
            rows.add(0);               // spike
            if (random.m_188499_()) rows.add(0); // sometimes a second spike row
            rows.add(1);               // pinched bud row
            // The row list is filled past this count and then cut back to it, so rows always
            // matches the offset-to-minus-height span of the crown.
            int count = offset + height + 1;
            // Starts the whorl counter at a random point inside the first envelope step, so the
            // first bigger whorl comes sooner on some trees than on others.
            int w = random.m_188503_(step);
            while (rows.size() < count) {
                // Example with whorl 3, step 2 and w starting at 0: the envelopes run 2, 2, 3, so
                // the rows added are 1,1,2 then 1,1,2 then 1,2,3. The radius never passes the
                // sampled radius.
                int env = Math.min(radius, 2 + w / step);
                for (int t = 0; t < whorl; t++) {
                    // Rows are clamped to at least 1, so a whorl taller than its envelope repeats
                    // 1s at its top and never yields a radius 0 row.
                    rows.add(Math.max(1, env - (whorl - 1 - t)));
                }
                w++;
            }
            while (rows.size() > count) rows.remove(rows.size() - 1);
            // drop trailing bottom rows that are narrower than the rows just above them
            while (rows.size() > 4 && rows.get(rows.size() - 1)
                    < Math.max(rows.get(rows.size() - 2), rows.get(rows.size() - 3))) {
                // Continuing the example with a single spike row and count 10, the list becomes
                // 0,1,1,1,2,1,1,2,1,2 once the cut to count is done. The final 2 is not below
                // max(1, 2), so nothing more is dropped. A list ending 3,1 would lose the 1. At
                // least four rows are always kept.
                rows.remove(rows.size() - 1);
            }

            BlockPos top = attachment.m_161451_();
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int extra = attachment.m_68589_();
            // Row k sits k blocks below offset, so row 0 is the spike at the top.
            for (int k = 0; k < rows.size(); k++) {
                // extra is added both here and to the next row in the widest test, so both sides
                // of that comparison are measured the same way.
                int r = rows.get(k) + extra;
                int y = offset - k;
                // a whorl's widest ring = the last row before one narrower (or the last row)
                boolean widest = r >= 2
                        && (k + 1 == rows.size() || rows.get(k + 1) + extra < r);
                // Rows below radius 2 are never treated as widest. With the example rows and extra
                // 0, rows 4, 7 and 9 are the widest ones.
                if (!widest) {
                    // other rows are plain discs
                    m_225628_(level, setter, random, config, top, r, y, attachment.m_68590_());
                    continue;
                }
                // each side of the widest ring is filled at random
                boolean[] on = new boolean[4];
                // The four flags are drawn once per widest ring, in the same +x, -x, +z, -z order
                // as CARDINAL and side().
                for (int i = 0; i < 4; i++) on[i] = random.m_188501_() < this.sides;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // The widest ring is built cell by cell with its own corner rule; border
                        // cells whose side is off are dropped, which leaves that side one block
                        // shorter.
                        if (Math.abs(dx) == r && Math.abs(dz) == r) continue; // corner trim
                        // After the corner skip a border cell has exactly one of |dx| or |dz|
                        // equal to r, so side() never meets a tie there.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == r && !on[side(dx, dz)]) continue;
                        m_272253_(level, setter, random, config, p.m_122154_(top, dx, y, dz));
                    }
                }
                // a leaf may hang below the middle of each filled side
                for (int i = 0; i < 4; i++) {
                    // The droop leaf is one row below at (±r, 0) or (0, ±r), right under the
                    // middle of the side that was filled.
                    if (on[i] && random.m_188501_() < this.droop) {
                        m_272253_(level, setter, random, config,
                                p.m_122154_(top, CARDINAL[i][0] * r, y - 1, CARDINAL[i][1] * r));
                    }
                }
            }
        }

        /**
         * Picks the side from the larger of |dx| and |dz|, with ties going to the x sides.
         * Example: (3,1) maps to 0 (+x) and (-1,-3) maps to 3 (-z).
         */
        private static int side(int dx, int dz) {
            if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? 0 : 1;
            return dz > 0 ? 2 : 3;
        }

        @Override
        public int m_214116_(RandomSource random, int height, TreeConfiguration config) {
            // Needs at least four rows: the spike, the bud row and enough room to start a whorl.
            return Math.max(4, height - this.trunkHeight.m_214085_(random));
        }

        @Override
        protected boolean m_214203_(RandomSource random, int dx, int y, int dz, int r, boolean wide) {
            // corners of the plain rows are trimmed
            return r > 0 && dx == r && dz == r;
        }
    }

    /** Ellipsoid crown with a widened lower half and randomly trimmed cap rows. */
    public static final class Round extends FoliagePlacer {
        /**
         * Decoded by CODEC. The crown height comes from the fixed height field, not from the tree,
         * and m_214203_ trims nothing, so the ellipsoid test in m_213633_ alone decides the shape.
         */
        public static final Codec<Round> CODEC = RecordCodecBuilder.create(instance -> m_68573_(instance)
                .and(Codec.intRange(1, 18).fieldOf("height").forGetter(p -> p.height))
                .and(Codec.floatRange(0f, 1f).fieldOf("flat").forGetter(p -> p.flat))
                .and(Codec.floatRange(0f, 1f).fieldOf("trim").forGetter(p -> p.trim))
                .apply(instance, Round::new));

        private final int height;
        private final float flat;
        private final float trim;

        public Round(IntProvider radius, IntProvider offset, int height, float flat, float trim) {
            super(radius, offset);
            this.height = height;
            this.flat = flat;
            this.trim = trim;
        }

        @Override protected FoliagePlacerType<?> m_5897_() { return ROUND.get(); }

        @Override
        protected void m_213633_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                 TreeConfiguration config, int maxHeight, FoliageAttachment attachment,
                                 int foliageHeight, int radius, int offset) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // The foliageHeight parameter is ignored here; rows run from offset down to offset -
            // height + 1.
            double half = this.height / 2.0;
            // The extra 0.5 lets the widest row reach the sampled radius after rounding. Example:
            // radius 2 with an m_68589_() of 0 gives r = 2.5.
            double r = radius + attachment.m_68589_() + 0.5;
            for (int k = 0; k < this.height; k++) {
                // Example with height 4: half is 2, so dy is -0.75, -0.25, 0.25 and 0.75. With
                // flat 0.5 the two lower rows become 0.125 and 0.375.
                double dy = (k + 0.5 - half) / half; // -1 top .. +1 bottom
                if (dy > 0) dy *= this.flat; // widen the lower half
                double rr = r * Math.sqrt(Math.max(0, 1 - dy * dy));
                // Continuing with r = 2.5, the rows get rr of about 1.65, 2.42, 2.48 and 2.32, so
                // every row scans n = 2.
                int n = (int) (rr + 0.5);
                // the top two rows and the bottom row may lose outer cells off the axes
                boolean cap = k <= 1 || k == this.height - 1;
                for (int dx = -n; dx <= n; dx++) {
                    for (int dz = -n; dz <= n; dz++) {
                        int d = dx * dx + dz * dz;
                        // The 0.5 allowance keeps cells that sit just outside the circle. For rr =
                        // 1.65 the limit is about 3.2, so (1,1) at d = 2 stays and (2,0) at d = 4
                        // is dropped.
                        if (d > rr * rr + 0.5) continue;
                        // Only cells off both axes in the outer band, between radius rr - 1 and
                        // rr, are at risk, so the plus-shaped core of a cap row is always kept.
                        if (cap && dx != 0 && dz != 0 && d > (rr - 1) * (rr - 1) && random.m_188501_() < this.trim) continue;
                        m_272253_(level, setter, random, config, p.m_122154_(attachment.m_161451_(), dx, offset - k, dz));
                    }
                }
            }
        }

        @Override
        public int m_214116_(RandomSource random, int treeHeight, TreeConfiguration config) {
            // m_214116_ ignores treeHeight and the random source, so every Round crown is height
            // rows tall whatever the trunk is.
            return this.height; // fixed foliage height
        }

        @Override
        protected boolean m_214203_(RandomSource random, int dx, int y, int dz, int r, boolean wide) {
            return false; // the ellipsoid supplies the shape
        }
    }

    /** Splits the trunk into several rising branches, each ending in its own foliage cluster.
     * Branches start at or above the crown_start fraction of the trunk height. */
    public static final class Branching extends TrunkPlacer {
        /**
         * Decoded by CODEC: base trunk settings plus branches, branch_length, crown_start and
         * rise. m_213934_ places the straight trunk and then walks each branch out from it,
         * returning one crown for the top and one for each branch end.
         */
        public static final Codec<Branching> CODEC = RecordCodecBuilder.create(instance -> m_70305_(instance)
                .and(IntProvider.m_146545_(0, 8).fieldOf("branches").forGetter(p -> p.branches))
                .and(IntProvider.m_146545_(1, 6).fieldOf("branch_length").forGetter(p -> p.branchLength))
                .and(Codec.floatRange(0f, 1f).fieldOf("crown_start").forGetter(p -> p.crownStart))
                .and(Codec.intRange(1, 4).fieldOf("rise").forGetter(p -> p.rise))
                .apply(instance, Branching::new));

        private final IntProvider branches;
        private final IntProvider branchLength;
        private final float crownStart;
        private final int rise;

        public Branching(int base, int randA, int randB, IntProvider branches,
                         IntProvider branchLength, float crownStart, int rise) {
            super(base, randA, randB);
            this.branches = branches;
            this.branchLength = branchLength;
            this.crownStart = crownStart;
            this.rise = rise;
        }

        @Override protected TrunkPlacerType<?> m_7362_() { return BRANCHING.get(); }

        @Override
        public List<FoliageAttachment> m_213934_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter,
                                                 RandomSource random, int height, BlockPos pos, TreeConfiguration config) {
            m_226169_(level, setter, random, pos.m_7495_(), config);

            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            for (int y = 0; y < height; y++) {
                m_226187_(level, setter, random, p.m_122154_(pos, 0, y, 0), config);
            }

            // Each crown has a 0 radius adjustment and the false flag.
            List<FoliageAttachment> crowns = new ArrayList<>();
            // crown on top of the main trunk
            crowns.add(new FoliageAttachment(pos.m_6630_(height), 0, false));

            // With n = 0 the loop below does not run and only the top crown is returned.
            int n = this.branches.m_214085_(random);
            // Example: height 10 and crown_start 0.5 give lo = 5. The clamp to 1 keeps branches
            // off the ground row even when crown_start is 0.
            int lo = Math.max(1, (int) (height * this.crownStart));
            double turn = random.m_188500_() * Math.PI * 2; // random starting angle for the spokes
            for (int b = 0; b < n; b++) {
                // Spokes are 2π/n apart from a random start, each with up to ±0.4 radians of
                // jitter. Because n ≥ 1 inside the loop, the division is safe.
                double angle = turn + b * Math.PI * 2 / n + (random.m_188500_() - 0.5) * 0.8;
                // branch heights spread evenly from lo to the top, jittered by one
                int y = n > 1
                        ? lo + (height - 1 - lo) * b / (n - 1)
                        : lo;
                // Continuing the example with n = 3, the base heights are 5, 7 and 9 by integer
                // division; the jitter of -1..+1 is clamped to [lo, height - 1]. With crown_start
                // 1, lo equals height and every branch sits at height - 1.
                y = Math.min(height - 1, Math.max(lo, y + random.m_188503_(3) - 1));
                int length = this.branchLength.m_214085_(random);
                // Because length ≥ 1, the target (tx, tz) has a magnitude of at least 1, so at
                // least one component rounds to ±1 and the walk below always places at least one
                // log.
                int tx = (int) Math.round(length * Math.cos(angle));
                int tz = (int) Math.round(length * Math.sin(angle));
                int x = 0;
                int z = 0;
                int moved = 0;
                // Each pass moves x or z one block toward the target. When the x test fails, z
                // still differs from tz, so the loop always ends after |tx| + |tz| steps.
                while (x != tx || z != tz) {
                    Direction.Axis axis;
                    // Compares the remaining distances, each weighted by one plus the other axis's
                    // target size, to spread the steps along the line. Example: tx 3, tz 1 goes
                    // (1,0), (2,0), (2,1), (3,1), since at (2,0) 1·2 < 1·4 chooses z.
                    if (x != tx && Math.abs(tx - x) * (1 + Math.abs(tz)) >= Math.abs(tz - z) * (1 + Math.abs(tx))) {
                        x += Integer.signum(tx);
                        axis = Direction.Axis.X;
                    } else {
                        z += Integer.signum(tz);
                        axis = Direction.Axis.Z;
                    }
                    // Logs laid along the branch get their axis set to the direction of the step
                    // when the state has that property; other states are left as they are.
                    m_226175_(level, setter, random, p.m_122154_(pos, x, y, z), config,
                            s -> s.m_61138_(RotatedPillarBlock.f_55923_) ? s.m_61124_(RotatedPillarBlock.f_55923_, axis) : s);
                    moved++;
                    // rise one block every `rise` horizontal steps
                    if (moved % this.rise == 0) {
                        y++;
                        m_226187_(level, setter, random, p.m_122154_(pos, x, y, z), config);
                    }
                }
                // crown one block above the branch end
                crowns.add(new FoliageAttachment(pos.m_7918_(x, y + 1, z), 0, false));
            }
            // The list is mutable, and its first entry is always the main-trunk crown.
            return crowns;
        }
    }

    /** Flat crown: a broad panel with a narrower layer above and, for taller foliage, one
     * below. The panel centre may be shifted in a random horizontal direction. */
    public static final class Umbrella extends FoliagePlacer {
        /**
         * Decoded by CODEC: base radius and offset plus sweep, which can only be 0 or 1. m_213633_
         * lays a small ring at the attachment point and then up to three discs around a possibly
         * shifted centre.
         */
        public static final Codec<Umbrella> CODEC = RecordCodecBuilder.create(instance -> m_68573_(instance)
                .and(Codec.intRange(0, 1).fieldOf("sweep").forGetter(p -> p.sweep))
                .apply(instance, Umbrella::new));

        private final int sweep;

        public Umbrella(IntProvider radius, IntProvider offset, int sweep) {
            super(radius, offset);
            this.sweep = sweep;
        }

        @Override protected FoliagePlacerType<?> m_5897_() { return UMBRELLA.get(); }

        @Override
        protected void m_213633_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                 TreeConfiguration config, int maxHeight, FoliageAttachment attachment,
                                 int height, int radius, int offset) {
            // random horizontal shift of the panel centre
            Direction lean = Direction.Plane.HORIZONTAL.m_235690_(random);
            // With sweep 1 the shift is 0 or 1; with sweep 0 it is always 0.
            int shift = (this.sweep == 0) ? 0 : random.m_188503_(this.sweep + 1);
            // the shift stays below the radius so the panel still covers the trunk
            BlockPos centre = attachment.m_161451_().m_5484_(lean, Math.min(shift, Math.max(0, radius - 1)));

            // The ring under the panel uses the raw attachment position and radius 1, so it stays
            // on the trunk even when the panel is shifted.
            int r = radius + attachment.m_68589_();
            // a small ring around the trunk just under the panel
            m_225628_(level, setter, random, config, attachment.m_161451_(), 1, offset - 1, false);
            // Middle disc at full size with the lowest edge loss. The upper disc is two smaller
            // and the lower disc one smaller, never below radius 1, and each loses more of its
            // edge.
            placeDisc(level, setter, random, config, centre, r, offset, 0.15f);
            placeDisc(level, setter, random, config, centre, Math.max(1, r - 2), offset + 1, 0.3f);
            // The lower disc is added only when the height passed in is above 1.
            if (height > 1) placeDisc(level, setter, random, config, centre, Math.max(1, r - 1), offset - 1, 0.45f);
        }

        private void placeDisc(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                               TreeConfiguration config, BlockPos centre, int r, int y, float edgeSkip) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // cells a little past the radius are kept, some of them skipped at random
            double limit = r * r + r * 0.8;
            // The limit is r² + 0.8r. Example r = 3: the limit is 11.4, so (3,0) at 9 is always
            // kept, (3,1) at 10 is kept unless skipped with chance edgeSkip, and (3,2) at 13 is
            // dropped.
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    double d = dx * dx + dz * dz;
                    if (d > limit) continue;
                    if (d > r * r && random.m_188501_() < edgeSkip) continue;
                    m_272253_(level, setter, random, config, p.m_122154_(centre, dx, y, dz));
                }
            }
        }

        @Override
        public int m_214116_(RandomSource random, int height, TreeConfiguration config) {
            return 2;
        }

        @Override
        protected boolean m_214203_(RandomSource random, int dx, int y, int dz, int r, boolean wide) {
            return false; // the circle supplies the shape
        }
    }

    /** Palm foliage: two leaves stacked at the top and eight arms, four cardinal and four
     * diagonal, each drooping below its tip. Arm length follows the radius. */
    public static final class Fronds extends FoliagePlacer {
        public static final Codec<Fronds> CODEC = RecordCodecBuilder.create(instance -> m_68573_(instance)
                .apply(instance, Fronds::new));

        public Fronds(IntProvider radius, IntProvider offset) {
            super(radius, offset);
        }

        @Override protected FoliagePlacerType<?> m_5897_() { return FRONDS.get(); }

        @Override
        protected void m_213633_(LevelSimulatedReader level, FoliageSetter setter, RandomSource random,
                                 TreeConfiguration config, int maxHeight, FoliageAttachment attachment,
                                 int height, int radius, int offset) {
            // All arms sit on the row offset above the attachment, and the second top leaf is one
            // block higher.
            BlockPos top = attachment.m_161451_().m_6630_(offset);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // two leaves stacked at the top
            m_272253_(level, setter, random, config, p.m_122190_(top));
            m_272253_(level, setter, random, config, p.m_122190_(top).m_122173_(Direction.UP));

            // Four cardinal and four diagonal unit steps; the last four have both components set.
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
            for (int[] d : dirs) {
                boolean diagonal = (d[0] != 0 && d[1] != 0);
                // diagonal arms reach up to 4, cardinal arms up to 3
                int out = diagonal ? Math.min(4, radius + 1) : Math.min(3, radius + random.m_188503_(2));
                // Diagonal arms get out = min(4, radius + 1); cardinal arms get min(3, radius + 0
                // or 1). Example: out 4 droops 1, out 3 droops 2, out 2 droops 1. If out is 0 the
                // arm has no cells and its droop leaf lands straight below top.
                int down = Math.min(out >= 3 ? 2 : 1, 5 - out); // arm length plus droop stays <= 5
                int x = 0;
                int z = 0;
                // Diagonal arms alternate an x step and a z step, so out 4 toward (1,1) fills
                // (1,0), (1,1), (2,1), (2,2) and ends at (2,2).
                for (int k = 0; k < out; k++) {
                    if (!diagonal) { x += d[0]; z += d[1]; }
                    else if (k % 2 == 0) x += d[0];
                    else z += d[1];
                    m_272253_(level, setter, random, config, p.m_122154_(top, x, 0, z));
                }
                // droop below the arm tip
                for (int k = 1; k <= down; k++) {
                    m_272253_(level, setter, random, config, p.m_122154_(top, x, -k, z));
                }
            }
        }

        @Override
        public int m_214116_(RandomSource random, int height, TreeConfiguration config) {
            return 2;
        }

        @Override
        protected boolean m_214203_(RandomSource random, int dx, int y, int dz, int r, boolean wide) {
            return false; // the arms are the shape
        }
    }

    /** Trunk that drifts one way and stair-steps along the chosen horizontal axis. */
    public static final class Leaning extends TrunkPlacer {
        /**
         * Decoded by CODEC: base trunk settings plus lean, sampled once per tree. m_213934_ climbs
         * one column per row and moves sideways at most once per row, returning one crown at the
         * top.
         */
        public static final Codec<Leaning> CODEC = RecordCodecBuilder.create(instance -> m_70305_(instance)
                .and(IntProvider.m_146545_(0, 8).fieldOf("lean").forGetter(p -> p.lean))
                .apply(instance, Leaning::new));

        private final IntProvider lean;

        public Leaning(int base, int randA, int randB, IntProvider lean) {
            super(base, randA, randB);
            this.lean = lean;
        }

        @Override protected TrunkPlacerType<?> m_7362_() { return LEANING.get(); }

        @Override
        public List<FoliageAttachment> m_213934_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter,
                                                 RandomSource random, int height, BlockPos pos, TreeConfiguration config) {
            // The block below pos is handled before any log goes in, as in the other trunk
            // placers.
            m_226169_(level, setter, random, pos.m_7495_(), config);
            // One direction is used for the whole trunk, so the lean never zigzags.
            var dir = Direction.Plane.HORIZONTAL.m_235690_(random);
            // total is the target sideways offset at the top of the trunk. It is not always
            // reached, because the trunk moves at most one block per row and never on rows 0 and
            // 1.
            int total = this.lean.m_214085_(random);

            BlockPos.MutableBlockPos p = pos.m_122032_();
            int moved = 0;
            for (int y = 0; y < height; y++) {
                // The vertical log comes first; a sideways move then places a log at the same y,
                // and the next row's vertical log sits on top of it, so the trunk stays
                // face-connected.
                m_226187_(level, setter, random, p, config);
                // lean accelerates up the bole so the crown sweeps over
                int want = (int) Math.round(total * Math.pow((y + 1d) / height, 1.6));
                // Example: total 3, height 6. want runs 0, 1, 1, 2, 2, 3 over y = 0..5; row 1 is
                // skipped by the y > 1 rule, so moves happen at y = 2, 3 and 5 and all 3 are
                // reached.
                if (want > moved && y > 1) {
                    p.m_122173_(dir);
                    m_226175_(level, setter, random, p, config,
                            s -> s.m_61138_(RotatedPillarBlock.f_55923_) ? s.m_61124_(RotatedPillarBlock.f_55923_, dir.m_122434_()) : s);
                    moved++;
                }
                // After the last row p is one above the top log, so the crown sits just above the
                // trunk.
                p.m_122173_(Direction.UP);
            }
            return ImmutableList.of(new FoliageAttachment(p.m_7949_(), 0, false));
        }
    }

    /** 2x2 trunk with a root stub running out from each horizontal side, plus branches that
     * leave the upper trunk, rise as they go and each end in their own crown. */
    public static final class Buttressed extends TrunkPlacer {
        public static final Codec<Buttressed> CODEC = RecordCodecBuilder.create(instance -> m_70305_(instance)
                .and(IntProvider.m_146545_(0, 8).fieldOf("branches").forGetter(p -> p.branches))
                .and(IntProvider.m_146545_(1, 6).fieldOf("branch_length").forGetter(p -> p.branchLength))
                .apply(instance, Buttressed::new));

        private final IntProvider branches;
        private final IntProvider branchLength;

        public Buttressed(int base, int randA, int randB, IntProvider branches, IntProvider branchLength) {
            super(base, randA, randB);
            this.branches = branches;
            this.branchLength = branchLength;
        }

        @Override protected TrunkPlacerType<?> m_7362_() { return BUTTRESSED.get(); }

        @Override
        public List<FoliageAttachment> m_213934_(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter,
                                                 RandomSource random, int height, BlockPos pos, TreeConfiguration config) {
            // The main crown uses the true flag and has a 0 radius adjustment; branch crowns use
            // false. All branch offsets are measured from pos, the minimum corner of the 2x2
            // trunk.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // 2x2 trunk, each column with dirt set below it
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    m_226169_(level, setter, random, pos.m_7918_(dx, -1, dz), config);
                    for (int y = 0; y < height; y++) {
                        m_226187_(level, setter, random, p.m_122154_(pos, dx, y, dz), config);
                    }
                }
            }
            // root stubs: a row of logs along the ground on each horizontal side, pillared
            // along its direction, with a log above every cell but the tip
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Every side gets a stub of 1 to 3 blocks, all at the trunk's base level.
                int reach = 1 + random.m_188503_(3); // 1..3
                // sx/sz: the trunk column on the side the stub leaves from
                int sx = d.m_122429_() > 0 ? 1 : 0;
                int sz = d.m_122431_() > 0 ? 1 : 0;
                int side = random.m_188503_(2); // which of the two columns on that side
                // For an x-facing side the stub leaves from the column at x = 1 (east) or x = 0
                // (west), on a random z row. Example: east with side 1 and reach 3 fills (2,0,1),
                // (3,0,1), (4,0,1) and puts logs at y = 1 over the first two.
                int bx = d.m_122434_() == Direction.Axis.X ? sx : side;
                int bz = d.m_122434_() == Direction.Axis.Z ? sz : side;
                for (int k = 1; k <= reach; k++) {
                    int x = bx + d.m_122429_() * k;
                    int z = bz + d.m_122431_() * k;
                    // The lambda captures d from the enhanced for loop, which is effectively final
                    // for each side.
                    m_226175_(level, setter, random, p.m_122154_(pos, x, 0, z), config,
                            s -> s.m_61138_(RotatedPillarBlock.f_55923_)
                                    ? s.m_61124_(RotatedPillarBlock.f_55923_, d.m_122434_()) : s);
                    if (k < reach) m_226187_(level, setter, random, p.m_122154_(pos, x, 1, z), config);
                }
            }
            List<FoliageAttachment> crowns = new ArrayList<>();
            crowns.add(new FoliageAttachment(pos.m_6630_(height), 0, true));
            // branches start between 55% and 85% of the trunk height
            int count = this.branches.m_214085_(random);
            for (int b = 0; b < count; b++) {
                Direction d = Direction.Plane.HORIZONTAL.m_235690_(random);
                // Example: height 20 gives y from 11 to 16. The random value is below 1, so 17 is
                // never reached. Branches can share a side and overlap, since nothing here checks
                // for that.
                int y = (int) (height * (0.55 + 0.3 * random.m_188500_()));
                int x = d.m_122429_() > 0 ? 1 : 0;
                int z = d.m_122431_() > 0 ? 1 : 0;
                // start from a random column on that side of the trunk
                if (d.m_122434_() == Direction.Axis.X) z = random.m_188503_(2); else x = random.m_188503_(2);
                // The start column is inside the trunk, so the first step lands just outside it.
                int length = this.branchLength.m_214085_(random);
                for (int k = 0; k < length; k++) {
                    x += d.m_122429_();
                    z += d.m_122431_();
                    m_226175_(level, setter, random, p.m_122154_(pos, x, y, z), config,
                            s -> s.m_61138_(RotatedPillarBlock.f_55923_)
                                    ? s.m_61124_(RotatedPillarBlock.f_55923_, d.m_122434_()) : s);
                    // After every second step the branch rises one block with a log at the same x
                    // and z. Example length 4: logs at 1 and 2 out on y, a log above step 2, logs
                    // at 3 and 4 out on y + 1, and a final log above step 4.
                    if (k % 2 == 1) { y++; m_226187_(level, setter, random, p.m_122154_(pos, x, y, z), config); }
                }
                // The crown goes one above the last log, which is the raised one when length is
                // even.
                crowns.add(new FoliageAttachment(pos.m_7918_(x, y + 1, z), 0, false));
            }
            return crowns;
        }
    }

    /** Tidies a generated tree.
     *
     * <p>First, logs that only touch diagonally are joined with an L-shaped run of logs.
     *
     * <p>Then leaves are searched outward from the logs, through face-connected leaves, up to
     * {@link #REACH} steps; every foliage position not reached that still holds leaves is
     * replaced with air. */
    public static final class Tidy extends TreeDecorator {
        /**
         * Holds no state and its codec always yields this same instance, so one Tidy serves every
         * tree.
         */
        public static final Tidy INSTANCE = new Tidy();
        public static final Codec<Tidy> CODEC = Codec.unit(() -> INSTANCE);

        /** Largest distance from a log, counted through leaves, at which leaves are kept. */
        private static final int REACH = 6;

        @Override protected TreeDecoratorType<?> m_6663_() { return TIDY.get(); }

        @Override
        public void m_214187_(Context context) {
            // logs is a snapshot of the positions from m_226068_ that hold blocks tagged f_13106_;
            // bridging adds to it, and the leaf search starts from all of it.
            java.util.Set<BlockPos> logs = new java.util.HashSet<>();
            BlockState log = null;
            // log is the first matching state in iteration order. It becomes the state for every
            // bridge cell, with only its axis changed.
            for (BlockPos p : context.m_226068_()) {
                BlockState st = stateAt(context, p);
                if (st != null && st.m_204336_(BlockTags.f_13106_)) {
                    logs.add(p);
                    if (log == null) log = st;
                }
            }
            // With no logs found there is nothing to bridge, and the search below starts from
            // nothing, so every leaf at the m_226069_ positions is removed.
            if (log != null) {
                // Iterates over a copy because bridge adds to logs, and a HashSet cannot be
                // changed while it is being iterated. Logs added by bridges are not used as
                // origins in this pass.
                for (BlockPos origin : new java.util.ArrayList<>(logs)) {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                // diagonal neighbours only
                                if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) < 2) continue;
                                // Each diagonal pair is seen from both ends. Example: A at (0,0,0)
                                // and B at (1,1,0). From A, bridge places (1,0,0); from B, joined
                                // then finds (1,0,0) next to A and skips a second bridge.
                                if (logs.contains(origin.m_7918_(dx, dy, dz))
                                        && !joined(logs, origin, dx, dy, dz)) {
                                    bridge(context, logs, log, origin, dx, dy, dz);
                                }
                            }
                        }
                    }
                }
            }
            // multi-source breadth-first search from all logs through leaves
            java.util.Map<BlockPos, Integer> reach = new java.util.HashMap<>();
            // Logs start at distance 0, so leaves touching a log are at distance 1.
            java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>();
            for (BlockPos p : logs) {
                reach.put(p, 0);
                queue.add(p);
            }
            // Breadth-first order reaches each position first by its shortest route through
            // leaves, so the stored distance is the minimum.
            while (!queue.isEmpty()) {
                BlockPos p = queue.poll();
                int d = reach.get(p);
                // Positions at REACH are kept but not expanded, so leaves up to 6 steps from a log
                // survive and the search never goes further.
                if (d >= REACH) continue;
                for (Direction dir : Direction.values()) {
                    BlockPos q = p.m_121945_(dir);
                    // Only leaf-tagged blocks are entered; air, logs not in the set and anything
                    // else stop the spread.
                    if (!reach.containsKey(q)
                            && context.m_226058_().m_7433_(q, st -> st.m_204336_(BlockTags.f_13035_))) {
                        reach.put(q, d + 1);
                        queue.add(q);
                    }
                }
            }
            // Only positions in m_226069_ are removed. Leaves outside that collection are never
            // touched, reached or not.
            for (BlockPos p : context.m_226069_()) {
                if (!reach.containsKey(p)
                        && context.m_226058_().m_7433_(p, st -> st.m_204336_(BlockTags.f_13035_))) {
                    // unreached leaves are removed
                    context.m_226061_(p, Blocks.f_50016_.m_49966_());
                }
            }
        }

        /**
         * Returns null when the predicate was never run on pos, which is why the caller checks for
         * null.
         */
        private static BlockState stateAt(Context context, BlockPos pos) {
            // captures the block state through the level's state predicate
            BlockState[] out = new BlockState[1];
            // The predicate always returns true and only stores the state it is given.
            context.m_226058_().m_7433_(pos, st -> { out[0] = st; return true; });
            // out is a one-element array because a lambda cannot assign to a local variable.
            return out[0];
        }

        /**
         * True when origin and target are already linked through logs: through one face neighbour
         * of origin that touches or equals target, or through a face neighbour of that neighbour
         * that does. Two-step and three-step face paths count as joined.
         */
        private static boolean joined(java.util.Set<BlockPos> logs, BlockPos origin, int dx, int dy, int dz) {
            BlockPos target = origin.m_7918_(dx, dy, dz);
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = origin.m_121945_(dir);
                // Only neighbours already in logs count, including bridge cells added earlier in
                // the same pass.
                if (!logs.contains(neighbor)) continue;
                int dist = Math.abs(target.m_123341_() - neighbor.m_123341_())
                        + Math.abs(target.m_123342_() - neighbor.m_123342_())
                        + Math.abs(target.m_123343_() - neighbor.m_123343_());
                if (dist <= 1) return true;
                // origin itself is among these far positions but never matches, because the
                // diagonal offset puts it at least 2 from target.
                for (Direction dir2 : Direction.values()) {
                    BlockPos far = neighbor.m_121945_(dir2);
                    if (logs.contains(far)
                            && Math.abs(target.m_123341_() - far.m_123341_())
                                + Math.abs(target.m_123342_() - far.m_123342_())
                                + Math.abs(target.m_123343_() - far.m_123343_()) <= 1) return true;
                }
            }
            // Without such a path the caller builds a bridge.
            return false;
        }

        /**
         * Places at most two cells: one for an edge diagonal and two for a corner diagonal. Cells
         * already placed stay even if a later step is blocked.
         */
        private static void bridge(Context context, java.util.Set<BlockPos> logs, BlockState log,
                                   BlockPos origin, int dx, int dy, int dz) {
            // step along x, then z, then y, placing a log on each cell that isn't one yet
            int[] step = {dx, dy, dz};
            // Example: offset (1,1,1) visits (1,0,0), then (1,0,1), then stops when the y step
            // reaches the target.
            int[] order = {0, 2, 1}; // x, z, y
            BlockPos cur = origin;
            BlockPos target = origin.m_7918_(dx, dy, dz);
            // Axes with a zero offset are skipped, so an edge diagonal such as (1,1,0) goes x
            // first and then y.
            for (int k : order) {
                if (step[k] == 0) continue;
                BlockPos next = cur.m_7918_(k == 0 ? step[k] : 0, k == 1 ? step[k] : 0, k == 2 ? step[k] : 0);
                if (next.equals(target)) return; // reached the other log
                // Existing logs on the route are walked through without being replaced.
                if (!logs.contains(next)) {
                    if (!context.m_226059_(next)
                            && !context.m_226058_().m_7433_(next, st -> st.m_204336_(BlockTags.f_13035_))) {
                        return; // blocked by something other than air or leaves
                    }
                    // Each placed cell gets the axis of the step that reached it, if the state has
                    // that property.
                    Direction.Axis axis = k == 0 ? Direction.Axis.X : k == 1 ? Direction.Axis.Y : Direction.Axis.Z;
                    context.m_226061_(next, log.m_61138_(RotatedPillarBlock.f_55923_)
                            ? log.m_61124_(RotatedPillarBlock.f_55923_, axis) : log);
                    // Adding the cell to logs lets later joined checks see it and lets the leaf
                    // search start from it.
                    logs.add(next);
                }
                cur = next;
            }
        }
    }
}
