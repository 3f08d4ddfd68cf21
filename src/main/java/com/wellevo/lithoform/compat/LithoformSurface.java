/*
 * Builds the surface rule tree for the lithoform biomes by combining noise-threshold tests with
 * fixed block choices. The noise keys PROVINCE, PATCH and SOIL, plus TEPUI, are compared against
 * thresholds through over(). Those tests gate block constants inside m_198272_ chains, where
 * entries are tried in order, so an earlier match takes precedence over a later one. The helpers
 * top(), under() and bed() limit a chain to the dry floor face, the layer under it, or the
 * submerged floor face. Each per-biome method returns one such tree, and rules() joins a subset of
 * them, using biome() both to gate each tree by its biome keys and to gather those keys into a
 * shared list for an outer gate. Static fields are initialized top-down, so each constant must be
 * declared above any field that reads it.
 */
package com.wellevo.lithoform.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.placement.CaveSurface;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Per-biome surface rules for the lithoform regions.
 */
public final class LithoformSurface {

    /**
     * No instances are needed; everything is reached through the static rules().
     */
    private LithoformSurface() {}

    /**
     * Builds a key in the Registries.f_256865_ registry under namespace "lithoform" with the given
     * path, so "surface/rock_patch" becomes lithoform:surface/rock_patch. The key is only a
     * reference, and the noise parameters must exist under that location for conditions built from
     * it to resolve.
     */
    private static ResourceKey<NormalNoise.NoiseParameters> noise(String name) {
        return ResourceKey.m_135785_(Registries.f_256865_, new ResourceLocation("lithoform", name));
    }

    // Broad field that picks the rock type of a region.
    private static final ResourceKey<NormalNoise.NoiseParameters> PROVINCE = noise("surface/rock_province");
    // Finer fields for patches of loose material and soil.
    private static final ResourceKey<NormalNoise.NoiseParameters> PATCH = noise("surface/rock_patch");
    private static final ResourceKey<NormalNoise.NoiseParameters> SOIL = noise("surface/soil_patch");

    // Gates the tepui summit and wall rules.
    private static final ResourceKey<NormalNoise.NoiseParameters> TEPUI = noise("terrain/tepui");

    /**
     * Each constant wraps one block through block(). They sit above ROCK and STRATA because Java
     * runs static initializers in textual order, and a field read before its initializer runs is
     * still null.
     */
    private static final SurfaceRules.RuleSource CALCITE = block(Blocks.f_152497_);
    private static final SurfaceRules.RuleSource TUFF = block(Blocks.f_152496_);
    private static final SurfaceRules.RuleSource ANDESITE = block(Blocks.f_50334_);
    private static final SurfaceRules.RuleSource DIORITE = block(Blocks.f_50228_);
    private static final SurfaceRules.RuleSource GRANITE = block(Blocks.f_50122_);
    private static final SurfaceRules.RuleSource STONE = block(Blocks.f_50069_);

    private static final SurfaceRules.RuleSource GRAVEL = block(Blocks.f_49994_);
    private static final SurfaceRules.RuleSource COARSE_DIRT = block(Blocks.f_50546_);
    private static final SurfaceRules.RuleSource COBBLESTONE = block(Blocks.f_50652_);
    private static final SurfaceRules.RuleSource MOSSY_COBBLESTONE = block(Blocks.f_50079_);
    private static final SurfaceRules.RuleSource MOSS = block(Blocks.f_152544_);
    private static final SurfaceRules.RuleSource PODZOL = block(Blocks.f_50599_);
    private static final SurfaceRules.RuleSource MUD = block(Blocks.f_220864_);
    private static final SurfaceRules.RuleSource RED_SAND = block(Blocks.f_49993_);
    private static final SurfaceRules.RuleSource SAND = block(Blocks.f_49992_);
    private static final SurfaceRules.RuleSource SANDSTONE = block(Blocks.f_50062_);
    private static final SurfaceRules.RuleSource RED_SANDSTONE = block(Blocks.f_50394_);
    private static final SurfaceRules.RuleSource TERRACOTTA = block(Blocks.f_50352_);
    private static final SurfaceRules.RuleSource ORANGE_TERRACOTTA = block(Blocks.f_50288_);
    private static final SurfaceRules.RuleSource SNOW_BLOCK = block(Blocks.f_50127_);
    private static final SurfaceRules.RuleSource PACKED_ICE = block(Blocks.f_50354_);
    private static final SurfaceRules.RuleSource BLUE_ICE = block(Blocks.f_50568_);
    private static final SurfaceRules.RuleSource WHITE_TERRACOTTA = block(Blocks.f_50287_);
    private static final SurfaceRules.RuleSource YELLOW_TERRACOTTA = block(Blocks.f_50291_);
    private static final SurfaceRules.RuleSource BROWN_TERRACOTTA = block(Blocks.f_50299_);
    private static final SurfaceRules.RuleSource LIGHT_GRAY_TERRACOTTA = block(Blocks.f_50295_);
    private static final SurfaceRules.RuleSource PINK_TERRACOTTA = block(Blocks.f_50293_);
    private static final SurfaceRules.RuleSource BASALT = block(Blocks.f_50137_);
    private static final SurfaceRules.RuleSource SMOOTH_BASALT = block(Blocks.f_152597_);
    private static final SurfaceRules.RuleSource BLACKSTONE = block(Blocks.f_50730_);
    private static final SurfaceRules.RuleSource DEEPSLATE = block(Blocks.f_152550_);
    private static final SurfaceRules.RuleSource DRIPSTONE_BLOCK = block(Blocks.f_152537_);
    private static final SurfaceRules.RuleSource CLAY = block(Blocks.f_50129_);
    private static final SurfaceRules.RuleSource RED_TERRACOTTA = block(Blocks.f_50301_);
    private static final SurfaceRules.RuleSource FIRE_CORAL = block(Blocks.f_50587_);
    private static final SurfaceRules.RuleSource BRAIN_CORAL = block(Blocks.f_50585_);
    private static final SurfaceRules.RuleSource HORN_CORAL = block(Blocks.f_50588_);
    private static final SurfaceRules.RuleSource POLISHED_GRANITE = block(Blocks.f_50175_);
    private static final SurfaceRules.RuleSource WHITE_CONCRETE_POWDER = block(Blocks.f_50506_);

    // Painted Hills terracotta bands, top down, with the thickness of each band.
    private static final SurfaceRules.RuleSource[] STRATA = {
        RED_TERRACOTTA, ORANGE_TERRACOTTA, YELLOW_TERRACOTTA, WHITE_TERRACOTTA,
        ORANGE_TERRACOTTA, RED_TERRACOTTA, PINK_TERRACOTTA, TERRACOTTA,
        YELLOW_TERRACOTTA, LIGHT_GRAY_TERRACOTTA, ORANGE_TERRACOTTA, BROWN_TERRACOTTA,
        RED_TERRACOTTA, WHITE_TERRACOTTA, ORANGE_TERRACOTTA, PINK_TERRACOTTA,
        YELLOW_TERRACOTTA, RED_TERRACOTTA, TERRACOTTA, WHITE_TERRACOTTA,
        ORANGE_TERRACOTTA, BROWN_TERRACOTTA, YELLOW_TERRACOTTA, RED_TERRACOTTA,
        LIGHT_GRAY_TERRACOTTA, ORANGE_TERRACOTTA, PINK_TERRACOTTA, YELLOW_TERRACOTTA,
        TERRACOTTA, RED_TERRACOTTA, WHITE_TERRACOTTA, ORANGE_TERRACOTTA,
    };
    /**
     * This array must have at least as many entries as STRATA, because paintedHills() indexes both
     * with the same i; both hold 32 now. The full cycle sums to 94 blocks. A cycle summing to zero
     * would never bring y below -8.
     */
    private static final int[] STRATA_THICKNESS = {
        3, 2, 4, 2, 3, 5, 2, 3,
        2, 4, 3, 2, 5, 2, 3, 2,
        4, 3, 2, 3, 2, 5, 3, 2,
        4, 2, 3, 2, 3, 4, 2, 3,
    };

    /** Stone, turning to andesite where the province noise runs high. */
    private static final SurfaceRules.RuleSource ROCK = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(over(PROVINCE, 0.25), ANDESITE),
            STONE);

    /** Patch value above which a column gives way to gravel. */
    private static final double GRAVEL_PATCH = 0.3;

    /**
     * Turns a block into a rule source from its m_49966_ state; every block constant above is
     * built here.
     */
    private static SurfaceRules.RuleSource block(Block block) {
        return SurfaceRules.m_189390_(block.m_49966_());
    }

    /** True where the given noise field reaches the threshold. */
    private static SurfaceRules.ConditionSource over(
            ResourceKey<NormalNoise.NoiseParameters> field, double threshold) {
        // The threshold works as a lower bound. ROCK uses 0.25, so a PROVINCE value of 0.4 matches
        // and 0.1 does not. Negative thresholds such as the -0.2 in shingle() also let values
        // below zero match.
        return SurfaceRules.m_189409_(field, threshold);
    }

    /** The floor face, where it is not under water. */
    private static SurfaceRules.RuleSource top(SurfaceRules.RuleSource rule) {
        // Uses two nested gates: the outer f_189375_ selects the floor face, and the inner
        // m_189382_(-1, 0) requires it to be out of water. That makes this the dry counterpart of
        // bed().
        return SurfaceRules.m_189394_(SurfaceRules.f_189375_,
                SurfaceRules.m_189394_(SurfaceRules.m_189382_(-1, 0), rule));
    }

    /** The blocks just under the floor face. */
    private static SurfaceRules.RuleSource under(SurfaceRules.RuleSource rule) {
        // Applies only the f_189376_ gate. Unlike top(), there is no water test, so the layer
        // under both dry and submerged floors receives the rule.
        return SurfaceRules.m_189394_(SurfaceRules.f_189376_, rule);
    }

    /** The floor face under water. */
    private static SurfaceRules.RuleSource bed(SurfaceRules.RuleSource rule) {
        // Uses the same floor gate as top(), but wraps the water test in m_189392_, which inverts
        // it. A floor face therefore matches exactly one of top() and bed().
        return SurfaceRules.m_189394_(SurfaceRules.f_189375_,
                SurfaceRules.m_189394_(SurfaceRules.m_189392_(SurfaceRules.m_189382_(-1, 0)), rule));
    }

    /** Applies a rule to a biome and its variants, recording them in {@code shaped}. */
    private static SurfaceRules.RuleSource biome(
            List<ResourceKey<Biome>> shaped, ResourceKey<Biome> biome, SurfaceRules.RuleSource rule) {
        // The returned keys go into shaped here, before the rule is built. By the time rules()
        // converts shaped to an array, it holds every key that passed through this method.
        var keys = LandProvinces.withVariants(biome);
        shaped.addAll(keys);
        // The raw array is needed because Java cannot create a generic array, and the suppression
        // covers only this declaration.
        @SuppressWarnings({"unchecked", "rawtypes"})
        ResourceKey<Biome>[] all = keys.toArray(new ResourceKey[0]);
        // The rule applies only where the current biome is one of these keys, so each tree in
        // rules() is confined to its own biome and variants.
        return SurfaceRules.m_189394_(SurfaceRules.m_189416_(all), rule);
    }

    /**
     * The dry floor and the layer under it share one chain. The m_189381_ condition gives ROCK;
     * otherwise a PATCH value of at least GRAVEL_PATCH (0.3) gives gravel. At PATCH 0.1 neither
     * matches, and this rule places no block.
     */
    private static SurfaceRules.RuleSource scree() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK),
                SurfaceRules.m_189394_(over(PATCH, GRAVEL_PATCH), GRAVEL));
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * Only positions meeting m_189381_ get ROCK, on the dry floor face and just under it; all
     * other positions get nothing from this rule.
     */
    private static SurfaceRules.RuleSource outcrop() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK);
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * On the dry face, m_189381_ positions get ROCK first, and the rest turn to podzol where SOIL
     * reaches 0.4. The layer underneath only ever gets ROCK.
     */
    private static SurfaceRules.RuleSource moraine() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK);
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(body, SurfaceRules.m_189394_(over(SOIL, 0.4), PODZOL))),
                under(body));
    }

    /**
     * This chain ends in an unconditional GRAVEL, so it always yields a block. PATCH is tested
     * high before low: 0.5 gives cobblestone and 0.0 gives gravel. At -0.5 the chain drops to the
     * SOIL test, giving mossy cobblestone at SOIL 0.3 or more and gravel otherwise.
     */
    private static SurfaceRules.RuleSource shingle() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), COBBLESTONE),
                SurfaceRules.m_189394_(over(PATCH, 0.2), COBBLESTONE),
                SurfaceRules.m_189394_(over(PATCH, -0.2), GRAVEL),
                SurfaceRules.m_189394_(over(SOIL, 0.3), MOSSY_COBBLESTONE),
                GRAVEL);
        // Uses f_189375_ directly instead of top(), so submerged floor faces get the same chain as
        // dry ones.
        return SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.f_189375_, body), under(body));
    }

    /**
     * Both m_189381_ positions and positions with PATCH of 0.42 or more get ROCK, which itself
     * chooses stone or andesite by PROVINCE. Below 0.42, this rule places nothing.
     */
    private static SurfaceRules.RuleSource bloomPavement() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK),
                SurfaceRules.m_189394_(over(PATCH, 0.42), ROCK));
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * Has the same shape as outcrop(): ROCK only at m_189381_ positions, on the dry face and the
     * layer under it.
     */
    private static SurfaceRules.RuleSource blossom() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK);
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * Podzol replaces nothing that ROCK already claimed. It appears only on the dry face where
     * m_189381_ fails and SOIL is at least 0.35.
     */
    private static SurfaceRules.RuleSource fir() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK);
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(body, SurfaceRules.m_189394_(over(SOIL, 0.35), PODZOL))),
                under(body));
    }

    /**
     * Moss fills the dry face where m_189381_ fails and SOIL reaches 0.45; the layer underneath
     * gets ROCK only at m_189381_ positions.
     */
    private static SurfaceRules.RuleSource elder() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK);
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        body,
                        SurfaceRules.m_189394_(over(SOIL, 0.45), MOSS))),
                under(body));
    }

    /**
     * The 0.55 test must precede the 0.2 test, or it would never be reached. A PATCH of 0.6 gives
     * packed ice, 0.3 gives snow, and 0.1 yields nothing from this chain.
     */
    private static SurfaceRules.RuleSource glacier() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), PACKED_ICE),
                SurfaceRules.m_189394_(over(PATCH, 0.55), PACKED_ICE),
                SurfaceRules.m_189394_(over(PATCH, 0.2), SNOW_BLOCK));
        // The SOIL 0.62 blue-ice test comes before body, so it overrides even m_189381_ positions
        // on the face. The closing SNOW_BLOCK and PACKED_ICE entries catch whatever body leaves
        // empty. At PATCH 0.1, the face gets snow and the layer under it gets packed ice.
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(SOIL, 0.62), BLUE_ICE),
                        body,
                        SNOW_BLOCK)),
                under(SurfaceRules.m_198272_(body, PACKED_ICE)));
    }

    /**
     * Coarse dirt appears where PATCH reaches 0.4 and m_189381_ does not hold; the same chain
     * covers the face and the layer under it.
     */
    private static SurfaceRules.RuleSource steppe() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK),
                SurfaceRules.m_189394_(over(PATCH, 0.4), COARSE_DIRT));
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * The chain always yields a block. PROVINCE of 0.35 or more gives calcite. Below that, PATCH
     * of 0.3 or more gives tuff, and the rest is stone.
     */
    private static SurfaceRules.RuleSource crag() {
        var body = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(over(PROVINCE, 0.35), CALCITE),
            SurfaceRules.m_189394_(over(PATCH, 0.3), TUFF),
            STONE
        );
        // The first entry applies body to m_189381_ positions anywhere this rule is reached, ahead
        // of the floor gates. On the dry face, SOIL 0.55 gives packed ice and PATCH 0.4 gives snow
        // before body is tried. With PROVINCE 0.5, SOIL 0.1 and PATCH 0.2, a dry face gets
        // calcite.
        return SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189381_(), body),
            top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(SOIL, 0.55), PACKED_ICE),
                        SurfaceRules.m_189394_(over(PATCH, 0.4), SNOW_BLOCK),
                        body)),
            under(body)
        );
    }

    /**
     * The only output is mud where SOIL reaches 0.45; every other position gets nothing from this
     * rule.
     */
    private static SurfaceRules.RuleSource mire() {
        var body = SurfaceRules.m_189394_(over(SOIL, 0.45), MUD);
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * Has the same shape as outcrop(): ROCK at m_189381_ positions on the dry face and the layer
     * under it.
     */
    private static SurfaceRules.RuleSource tundra() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ROCK);
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * Calcite is placed only at m_189381_ positions, on the dry face and just under it.
     */
    private static SurfaceRules.RuleSource hanger() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), CALCITE);
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * On the face, calcite comes from either m_189381_ or PATCH of at least -0.05. The layer
     * underneath uses only the PATCH test, so a position there at PATCH -0.1 gets nothing, even
     * when m_189381_ holds.
     */
    private static SurfaceRules.RuleSource travertine() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), CALCITE),
                        SurfaceRules.m_189394_(over(PATCH, -0.05), CALCITE))),
                under(SurfaceRules.m_189394_(over(PATCH, -0.05), CALCITE)));
    }

    /**
     * Each PROVINCE band's inner chain ends in an unconditional block, so once a band matches, the
     * later bands are never reached. PROVINCE 0.2 with PATCH 0.3 lands in the 0.05 band and gives
     * brown terracotta. PROVINCE -0.5 with PATCH 0.1 passes every band and the last PATCH test,
     * ending in tuff.
     */
    private static SurfaceRules.RuleSource rust() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), CALCITE),
                SurfaceRules.m_189394_(
                        over(PROVINCE, 0.4),
                        SurfaceRules.m_198272_(
                                SurfaceRules.m_189394_(over(PATCH, 0.3), YELLOW_TERRACOTTA),
                                ORANGE_TERRACOTTA)),
                SurfaceRules.m_189394_(
                        over(PROVINCE, 0.05),
                        SurfaceRules.m_198272_(
                                SurfaceRules.m_189394_(over(PATCH, 0.42), ORANGE_TERRACOTTA),
                                SurfaceRules.m_189394_(over(PATCH, 0.22), BROWN_TERRACOTTA),
                                CALCITE)),
                SurfaceRules.m_189394_(
                        over(PROVINCE, -0.4),
                        SurfaceRules.m_198272_(
                                SurfaceRules.m_189394_(over(PATCH, 0.45), ORANGE_TERRACOTTA),
                                CALCITE)),
                SurfaceRules.m_189394_(over(PATCH, 0.25), LIGHT_GRAY_TERRACOTTA),
                TUFF);
        // The SOIL 0.6 podzol test is placed before body, so it overrides even the m_189381_
        // calcite on the dry face.
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(SurfaceRules.m_189394_(over(SOIL, 0.6), PODZOL), body)),
                under(body));
    }

    /**
     * This chain always yields a block. PATCH 0.5 gives basalt, 0.0 gives smooth basalt, -0.2
     * gives blackstone, and -0.5 falls back to smooth basalt.
     */
    private static SurfaceRules.RuleSource lava() {
        var body = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189381_(), BASALT),
            SurfaceRules.m_189394_(over(PATCH, 0.42), BASALT),
            SurfaceRules.m_189394_(over(PATCH, -0.1), SMOOTH_BASALT),
            SurfaceRules.m_189394_(over(PATCH, -0.35), BLACKSTONE),
            SMOOTH_BASALT
        );
        // On the dry face, m_189381_ is checked again before moss, so those positions keep basalt.
        // Any other face position with SOIL of at least 0.05 becomes moss before body is
        // consulted.
        return SurfaceRules.m_198272_(
            top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), BASALT),
                        SurfaceRules.m_189394_(over(SOIL, 0.05), MOSS),
                        body)),
            under(body)
        );
    }

    /**
     * This chain always yields a block. With PROVINCE at 0.0 the -0.1 band applies: PATCH 0.4
     * gives yellow, -0.5 gives white through the inverted test, and 0.0 gives calcite. Below
     * PROVINCE -0.1, the last three entries choose by PATCH alone.
     */
    private static SurfaceRules.RuleSource sulfurPans() {
        var body = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ORANGE_TERRACOTTA),
            SurfaceRules.m_189394_(
                    over(PROVINCE, 0.4),
                    SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.3), BROWN_TERRACOTTA),
                        SurfaceRules.m_189394_(over(PATCH, -0.2), ORANGE_TERRACOTTA),
                        YELLOW_TERRACOTTA)),
            SurfaceRules.m_189394_(
                    over(PROVINCE, -0.1),
                    SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.35), YELLOW_TERRACOTTA),
                        SurfaceRules.m_189394_(SurfaceRules.m_189392_(over(PATCH, -0.4)), WHITE_TERRACOTTA),
                        CALCITE)),
            SurfaceRules.m_189394_(over(PATCH, 0.45), YELLOW_TERRACOTTA),
            SurfaceRules.m_189394_(over(PATCH, 0.1), WHITE_TERRACOTTA),
            CALCITE
        );
        // The same chain covers the dry face and the layer under it.
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * Tuff is placed at m_189381_ positions; elsewhere on the dry face, moss appears where SOIL
     * reaches 0.45.
     */
    private static SurfaceRules.RuleSource pillars() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), TUFF);
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        body,
                        SurfaceRules.m_189394_(over(SOIL, 0.45), MOSS))),
                under(body));
    }

    /**
     * The first and last entries both give stone, so m_189381_ positions differ only in skipping
     * the PATCH tests. A PATCH of 0.5 gives sand, 0.0 gives gravel, and -0.5 gives stone.
     */
    private static SurfaceRules.RuleSource hummocks() {
        var body = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE),
            SurfaceRules.m_189394_(over(PATCH, 0.38), SAND),
            SurfaceRules.m_189394_(over(PATCH, -0.3), GRAVEL),
            STONE
        );
        // Uses f_189375_ directly instead of top(), so submerged floor faces share the chain.
        return SurfaceRules.m_198272_(SurfaceRules.m_189394_(SurfaceRules.f_189375_, body), under(body));
    }

    // Summit on the top face, walls down to 64 blocks below, only where the tepui noise is high.
    private static SurfaceRules.RuleSource tepui() {
        // Always yields a block. An example non-m_189381_ position with SOIL 0.2 and PATCH 0.4
        // gives blackstone. With PATCH -0.5 it gives calcite through the inverted test, and with
        // PATCH 0.0 it gives smooth basalt.
        var summit = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), BLACKSTONE),
                SurfaceRules.m_189394_(over(SOIL, 0.5), MOSS),
                SurfaceRules.m_189394_(over(PATCH, 0.55), DEEPSLATE),
                SurfaceRules.m_189394_(over(PATCH, 0.3), BLACKSTONE),
                SurfaceRules.m_189394_(SurfaceRules.m_189392_(over(PATCH, -0.45)), CALCITE),
                SMOOTH_BASALT
        );
        // Always yields a block: blackstone where PATCH reaches 0.35, smooth basalt otherwise.
        var wall = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(over(PATCH, 0.35), BLACKSTONE),
                SMOOTH_BASALT
        );
        // Both summit and wall sit behind the TEPUI 0.1 gate, so where that noise is lower this
        // rule places nothing. top(summit) is tried before the depth test, so the dry face takes
        // summit and other positions in the depth range take wall.
        return SurfaceRules.m_189394_(
                over(TEPUI, 0.1),
                SurfaceRules.m_198272_(top(summit),
                        SurfaceRules.m_189394_(SurfaceRules.m_202171_(0, true, 64, CaveSurface.FLOOR), wall))
        );
    }

    // Floors get moss, gravel or dripstone over calcite (clay under water),
    // shallow gravel below them, and dripstone on ceilings.
    private static SurfaceRules.RuleSource dolineCaverns() {
        // This chain always ends in calcite. The SOIL moss test outranks both PATCH tests, so SOIL
        // 0.4 with PATCH 0.5 gives moss rather than gravel.
        var dry = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(over(SOIL, 0.3), MOSS),
                SurfaceRules.m_189394_(over(PATCH, 0.3), GRAVEL),
                SurfaceRules.m_189394_(over(PATCH, -0.15), DRIPSTONE_BLOCK),
                CALCITE
        );
        // Floor faces out of water get dry, and submerged ones fall to clay. Positions within the
        // shallow m_202171_ range under the floor get gravel only where PATCH reaches 0.3.
        // Ceilings get dripstone where PATCH is non-negative. The entries are separate gates, so a
        // position reaching none of them gets nothing.
        return SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(
                        SurfaceRules.f_189375_,
                        SurfaceRules.m_198272_(
                                SurfaceRules.m_189394_(SurfaceRules.m_189382_(-1, 0), dry),
                                CLAY)),
                SurfaceRules.m_189394_(
                        SurfaceRules.m_202171_(0, false, 2, CaveSurface.FLOOR),
                        SurfaceRules.m_189394_(over(PATCH, 0.3), GRAVEL)),
                SurfaceRules.m_189394_(
                        SurfaceRules.f_189377_,
                        SurfaceRules.m_189394_(over(PATCH, 0.0), DRIPSTONE_BLOCK)))
        ;
    }

    /**
     * Always yields a block: PATCH 0.5 gives brain coral, 0.0 gives fire coral, and -0.5 gives
     * horn coral.
     */
    private static SurfaceRules.RuleSource rainbowRiver() {
        var coral = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(over(PATCH, 0.42), BRAIN_CORAL),
                SurfaceRules.m_189394_(over(PATCH, -0.22), FIRE_CORAL),
                HORN_CORAL
        );
        // Always yields a block. PATCH 0.4 gives sand, -0.5 gives moss through the inverted test,
        // and anything between gives smooth basalt.
        var rock = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(over(PATCH, 0.36), SAND),
                SurfaceRules.m_189394_(SurfaceRules.m_189392_(over(PATCH, -0.44)), MOSS),
                SMOOTH_BASALT
        );
        // This chain has no fallback. At PATCH 0.1, away from m_189381_ positions, it places
        // nothing.
        var bank = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SMOOTH_BASALT),
                SurfaceRules.m_189394_(over(PATCH, 0.46), SMOOTH_BASALT),
                SurfaceRules.m_189394_(over(PATCH, 0.18), SAND)
        );
        // On a submerged face, SOIL of at least 0.02 selects coral and lower SOIL selects rock.
        // The layer underneath repeats bank's PATCH tests without the m_189381_ check.
        return SurfaceRules.m_198272_(
                bed(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(SOIL, 0.02), coral),
                        rock)),
                top(bank),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.46), SMOOTH_BASALT),
                        SurfaceRules.m_189394_(over(PATCH, 0.18), SAND)
                ))
        );
    }

    /**
     * The face chains always end in sand, so the sandstone entry is reached only for positions
     * outside both floor gates that lie within six blocks under the floor.
     */
    private static SurfaceRules.RuleSource karstBay() {
        return SurfaceRules.m_198272_(
                bed(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.48), GRAVEL),
                        SAND)),
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE),
                        SAND)),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE),
                        SAND)),
                SurfaceRules.m_189394_(
                        SurfaceRules.m_202171_(0, true, 6, CaveSurface.FLOOR),
                        SANDSTONE)
        );
    }

    /**
     * Stacks the terracotta bands into one m_198272_ chain, highest band first, so a position is
     * matched by the first band whose anchor test it passes.
     */
    private static SurfaceRules.RuleSource paintedHills() {
        var bands = new ArrayList<SurfaceRules.RuleSource>();
        // cycle is the summed thickness, 94 for the current table; it feeds only the assertion
        // below.
        int cycle = 0;
        for (int t : STRATA_THICKNESS) {
            cycle += t;
        }
        // Stack the strata downward from y 224, repeating the sequence until below -8.
        int y = 224;
        // Runs full passes over STRATA until y drops to -8 or lower. From 224, two full passes end
        // at 130 and then 36.
        while (y > -8) {
            // The inner guard can stop partway through a pass. In the third pass, y steps from 36
            // to -6 after fourteen bands, and the fifteenth takes it to -9. That gives 79 bands in
            // all.
            for (int i = 0; i < STRATA.length && y > -8; i++) {
                // y is lowered before the band is added, so the first band is anchored at 221 (224
                // - 3), the next at 219, and then 215.
                y -= STRATA_THICKNESS[i];
                // Each band is gated by m_189400_ at its anchor with 1, and appears in the chain
                // in descending anchor order.
                bands.add(SurfaceRules.m_189394_(
                        SurfaceRules.m_189400_(VerticalAnchor.m_158922_(y), 1),
                        STRATA[i]));
            }
        }
        // Plain terracotta closes the chain for any position that no band caught.
        bands.add(TERRACOTTA);
        // The assertion is checked only when the JVM runs with assertions enabled.
        assert cycle > 0;
        return SurfaceRules.m_198272_(bands.toArray(new SurfaceRules.RuleSource[0]));
    }

    /**
     * The submerged face gets mossy cobblestone where PATCH reaches 0.34 and calcite otherwise.
     * The dry face gets mossy cobblestone at m_189381_ positions or moss at SOIL 0.32. The layer
     * underneath gets stone at m_189381_ positions or at PATCH 0.46.
     */
    private static SurfaceRules.RuleSource cascadeLakes() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), MOSSY_COBBLESTONE);
        return SurfaceRules.m_198272_(
                bed(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.34), MOSSY_COBBLESTONE),
                        CALCITE)),
                top(SurfaceRules.m_198272_(
                        body,
                        SurfaceRules.m_189394_(over(SOIL, 0.32), MOSS))),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE),
                        SurfaceRules.m_189394_(over(PATCH, 0.46), STONE)
                ))
        );
    }

    /**
     * Stone is placed only at m_189381_ positions, on the dry face and the layer under it.
     */
    private static SurfaceRules.RuleSource ghostPines() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE);
        return SurfaceRules.m_198272_(top(body), under(body));
    }

    /**
     * The submerged face always gets a block, gravel at PATCH 0.2 or more and sand otherwise. Moss
     * fills the dry face at SOIL 0.4, where m_189381_ does not hold.
     */
    private static SurfaceRules.RuleSource redwoodCoast() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE);
        return SurfaceRules.m_198272_(
                bed(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.2), GRAVEL),
                        SAND)),
                top(SurfaceRules.m_198272_(
                        body,
                        SurfaceRules.m_189394_(over(SOIL, 0.4), MOSS))),
                under(body)
        );
    }

    /**
     * Podzol needs SOIL of 0.48 on the dry face. The layer underneath gets stone only at m_189381_
     * positions.
     */
    private static SurfaceRules.RuleSource bluebellWood() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE);
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        body,
                        SurfaceRules.m_189394_(over(SOIL, 0.48), PODZOL))),
                under(body));
    }

    /**
     * The face and the layer under it use different PATCH cutoffs for red sand: 0.4 on the face
     * and 0.52 below. At PATCH 0.45, a face position becomes red sand while the one under it gets
     * nothing unless m_189381_ holds.
     */
    private static SurfaceRules.RuleSource daisyDesert() {
        var body = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189381_(), POLISHED_GRANITE),
            SurfaceRules.m_189394_(over(PATCH, 0.4), RED_SAND)
        );
        return SurfaceRules.m_198272_(
            top(body),
            under(SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), GRANITE),
                SurfaceRules.m_189394_(over(PATCH, 0.52), RED_SAND)
            ))
        );
    }

    /**
     * Submerged faces and the layer underneath are all calcite. On the dry face, white concrete
     * powder fills everything except m_189381_ positions and PATCH of 0.62 or more, which are
     * calcite.
     */
    private static SurfaceRules.RuleSource saltMirror() {
        var body = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189381_(), CALCITE),
            SurfaceRules.m_189394_(over(PATCH, 0.62), CALCITE),
            WHITE_CONCRETE_POWDER
        );
        return SurfaceRules.m_198272_(bed(CALCITE), top(body), under(CALCITE));
    }

    /**
     * Only the dry face is handled, with coarse dirt at m_189381_ positions or PATCH of 0.66 or
     * more; the layer underneath gets nothing here.
     */
    private static SurfaceRules.RuleSource chocolateHills() {
        return top(SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), COARSE_DIRT),
                SurfaceRules.m_189394_(over(PATCH, 0.66), COARSE_DIRT)));
    }

    /**
     * The layer underneath extends body with a PATCH 0.3 test, so calcite reaches below the face
     * more widely than on it.
     */
    private static SurfaceRules.RuleSource cenoteForest() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), CALCITE);
        return SurfaceRules.m_198272_(
                top(body),
                under(SurfaceRules.m_198272_(
                        body,
                        SurfaceRules.m_189394_(over(PATCH, 0.3), CALCITE))));
    }

    /**
     * Podzol appears on the dry face where SOIL reaches 0.5 and m_189381_ does not hold; the layer
     * underneath is andesite only at m_189381_ positions.
     */
    private static SurfaceRules.RuleSource aspenGrove() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE);
        return SurfaceRules.m_198272_(
                top(
                        SurfaceRules.m_198272_(
                                body,
                                SurfaceRules.m_189394_(
                                        over(SOIL, 0.5),
                                        PODZOL))),
                under(body)
        );
    }

    /**
     * The single-entry chain for the layer underneath gives stone only at m_189381_ positions.
     */
    private static SurfaceRules.RuleSource mossRainforest() {
        var body = SurfaceRules.m_189394_(SurfaceRules.m_189381_(), MOSSY_COBBLESTONE);
        return SurfaceRules.m_198272_(
            top(SurfaceRules.m_198272_(
                body,
                SurfaceRules.m_189394_(over(SOIL, 0.4), MOSS)
            )),
            under(SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE)
            ))
        );
    }

    /**
     * Moss requires PATCH of 0.64 on the dry face; the layer underneath carries no PATCH test.
     */
    private static SurfaceRules.RuleSource bambooGrove() {
        var body = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE),
                SurfaceRules.m_189394_(over(PATCH, 0.64), MOSS));
        return SurfaceRules.m_198272_(top(body),
                under(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE)));
    }

    /**
     * Coarse dirt on the dry face and stone underneath, each placed only at m_189381_ positions.
     */
    private static SurfaceRules.RuleSource riceTerraces() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), COARSE_DIRT)),
                under(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), STONE)));
    }

    /**
     * Only the dry face is handled, with coarse dirt at m_189381_ positions or PATCH of 0.64 or
     * more.
     */
    private static SurfaceRules.RuleSource cypressHills() {
        return top(SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), COARSE_DIRT),
                SurfaceRules.m_189394_(over(PATCH, 0.64), COARSE_DIRT)));
    }

    /**
     * The local named top does not hide the top() method, because Java keeps variable and method
     * names apart. The chain always yields a block: PATCH 0.6 gives gravel and 0.0 gives coarse
     * dirt.
     */
    private static SurfaceRules.RuleSource patternedTundra() {
        var top = SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE),
                SurfaceRules.m_189394_(over(PATCH, 0.55), GRAVEL),
                COARSE_DIRT);
        return SurfaceRules.m_198272_(
                top(top),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE),
                        GRAVEL)));
    }

    /**
     * Both the dry face and the layer underneath get andesite, only at m_189381_ positions.
     */
    private static SurfaceRules.RuleSource paradiseMeadow() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE))),
                under(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE)));
    }

    /**
     * Both chains always yield a block: orange terracotta at m_189381_ positions, and otherwise
     * red sand on the face and red sandstone underneath.
     */
    private static SurfaceRules.RuleSource butteValley() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ORANGE_TERRACOTTA),
                        RED_SAND
                )),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ORANGE_TERRACOTTA),
                        RED_SANDSTONE
                ))
        );
    }

    /**
     * Diorite sits at m_189381_ positions on the face and underneath; other dry face positions
     * become podzol where SOIL reaches 0.4.
     */
    private static SurfaceRules.RuleSource graniteDomes() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), DIORITE),
                        SurfaceRules.m_189394_(over(SOIL, 0.4), PODZOL))),
                under(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), DIORITE)));
    }

    /**
     * Smooth basalt is the only block placed. The PATCH cutoff is 0.52 on the face and 0.38
     * underneath, so the layer below is covered more widely.
     */
    private static SurfaceRules.RuleSource canoCristales() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SMOOTH_BASALT),
                        SurfaceRules.m_189394_(over(PATCH, 0.52), SMOOTH_BASALT))),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SMOOTH_BASALT),
                        SurfaceRules.m_189394_(over(PATCH, 0.38), SMOOTH_BASALT)))
        );
    }

    /**
     * Coarse dirt appears on the dry face only where PATCH reaches 0.6 and m_189381_ does not
     * hold.
     */
    private static SurfaceRules.RuleSource tulipSteppe() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE),
                        SurfaceRules.m_189394_(over(PATCH, 0.6), COARSE_DIRT))),
                under(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), ANDESITE)));
    }

    /**
     * The submerged face gets gravel at PATCH 0.1 or more and sand otherwise. The dry face uses
     * SOIL, not PATCH, for its coarse dirt at 0.55.
     */
    private static SurfaceRules.RuleSource bluebonnetCreek() {
        return SurfaceRules.m_198272_(
                bed(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.1), GRAVEL),
                        SAND)),
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), DIORITE),
                        SurfaceRules.m_189394_(over(SOIL, 0.55), COARSE_DIRT)
                )),
                under(SurfaceRules.m_189394_(SurfaceRules.m_189381_(), DIORITE))
        );
    }

    /**
     * Both the face and the layer underneath test PATCH at 0.44, but the face turns those
     * positions to moss while the layer below keeps them smooth basalt.
     */
    private static SurfaceRules.RuleSource lupineFields() {
        return SurfaceRules.m_198272_(
                bed(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(over(PATCH, 0.1), GRAVEL),
                        SAND)),
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SMOOTH_BASALT),
                        SurfaceRules.m_189394_(over(PATCH, 0.44), MOSS))),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SMOOTH_BASALT),
                        SurfaceRules.m_189394_(over(PATCH, 0.44), SMOOTH_BASALT))));
    }

    /**
     * The face and underneath chains end in sand, so the sandstone depth entry is reached only for
     * positions outside both floor gates.
     */
    private static SurfaceRules.RuleSource yuccaFlats() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SANDSTONE),
                        SurfaceRules.m_189394_(over(PATCH, 0.35), COARSE_DIRT),
                        SAND)),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), SANDSTONE),
                        SAND)),
                // Sandstone down to six blocks below the floor.
                SurfaceRules.m_189394_(
                        SurfaceRules.m_202171_(0, true, 6, CaveSurface.FLOOR),
                        SANDSTONE));
    }

    /**
     * On the face, PATCH 0.3 red sand is tested before SOIL 0.6 coarse dirt, so PATCH 0.4 with
     * SOIL 0.7 gives red sand. Deeper positions get red sandstone at PATCH 0.3 and sandstone
     * otherwise.
     */
    private static SurfaceRules.RuleSource cactusGarden() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), RED_SANDSTONE),
                        SurfaceRules.m_189394_(over(PATCH, 0.3), RED_SAND),
                        SurfaceRules.m_189394_(over(SOIL, 0.6), COARSE_DIRT),
                        SAND)),
                under(SurfaceRules.m_198272_(
                        SurfaceRules.m_189394_(SurfaceRules.m_189381_(), RED_SANDSTONE),
                        SurfaceRules.m_189394_(over(PATCH, 0.3), RED_SAND),
                        SAND)),
                SurfaceRules.m_189394_(
                        SurfaceRules.m_202171_(0, true, 6, CaveSurface.FLOOR),
                        SurfaceRules.m_198272_(
                                SurfaceRules.m_189394_(over(PATCH, 0.3), RED_SANDSTONE),
                                SANDSTONE)));
    }

    /**
     * Sand is placed only where PATCH reaches 0.22, on the dry face and the layer under it.
     */
    private static SurfaceRules.RuleSource palmOasis() {
        return SurfaceRules.m_198272_(
                top(SurfaceRules.m_189394_(over(PATCH, 0.22), SAND)),
                under(SurfaceRules.m_189394_(over(PATCH, 0.22), SAND)));
    }

    /** Doline caverns get their own rules everywhere; the shaped biomes only above the preliminary surface. */
    public static SurfaceRules.RuleSource rules() {

        // shaped starts empty and is filled as a side effect of each biome() call in the argument
        // list below. Java evaluates arguments left to right, so the list is complete before the
        // array below is made.
        var shaped = new ArrayList<ResourceKey<Biome>>();
        // Each entry is already confined to its own biome keys. Their order matters only if two
        // key lists overlap, in which case the earlier entry wins.
        var lithology = SurfaceRules.m_198272_(
                biome(shaped, LithoformRegion.OUTCROP_WOODS, outcrop()),
                biome(shaped, LithoformRegion.SHINGLE_SHORE, shingle()),
                biome(shaped, LithoformRegion.BLOOM_FLATS, bloomPavement()),
                biome(shaped, LithoformRegion.BLOSSOM_SCARP, blossom()),
                biome(shaped, LithoformRegion.GLACIER_SPIRES, glacier()),
                biome(shaped, LithoformRegion.SCRUB_STEPPE, steppe()),
                biome(shaped, LithoformRegion.CRAG_PEAKS, crag()),
                biome(shaped, LithoformRegion.LARCH_TUNDRA, tundra()),
                biome(shaped, LithoformRegion.BEECH_HANGER, hanger()),
                biome(shaped, LithoformRegion.TRAVERTINE_TERRACES, travertine()),
                biome(shaped, LithoformRegion.RUST_TERRACES, rust()),
                biome(shaped, LithoformRegion.MOSS_LAVA_FIELD, lava()),
                biome(shaped, LithoformRegion.SANDSTONE_PILLARS, pillars()),
                biome(shaped, LithoformRegion.YUCCA_FLATS, yuccaFlats()),
                biome(shaped, LithoformRegion.CACTUS_GARDEN, cactusGarden()),
                biome(shaped, LithoformRegion.TEPUI_PLATEAU, tepui()),
                biome(shaped, LithoformRegion.RAINBOW_RIVER, rainbowRiver()),
                biome(shaped, LithoformRegion.PAINTED_HILLS, paintedHills()),
                biome(shaped, LithoformRegion.REDWOOD_COAST, redwoodCoast()),
                biome(shaped, LithoformRegion.SALT_MIRROR, saltMirror()),
                biome(shaped, LithoformRegion.ASPEN_GROVE, aspenGrove()),
                biome(shaped, LithoformRegion.MOSS_RAINFOREST, mossRainforest()),
                biome(shaped, LithoformRegion.BAMBOO_GROVE, bambooGrove()),
                biome(shaped, LithoformRegion.RICE_TERRACES, riceTerraces()),
                biome(shaped, LithoformRegion.PATTERNED_TUNDRA, patternedTundra()),
                biome(shaped, LithoformRegion.PARADISE_MEADOW, paradiseMeadow()),
                biome(shaped, LithoformRegion.TULIP_STEPPE, tulipSteppe()),
                biome(shaped, LithoformRegion.LUPINE_FIELDS, lupineFields()));
        // Holds every key gathered by the biome() calls above.
        @SuppressWarnings({"unchecked", "rawtypes"})
        ResourceKey<Biome>[] shapedBiomes = shaped.toArray(new ResourceKey[0]);
        // The doline entry comes first and sits outside the m_189425_ gate, so those caverns are
        // handled at every depth. All other biomes must pass m_189425_ and belong to shapedBiomes
        // before lithology is tried. A biome in neither set gets nothing from this rule.
        return SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(SurfaceRules.m_189416_(LithoformRegion.DOLINE_CAVERNS),
                        dolineCaverns()),
                SurfaceRules.m_189394_(
                        SurfaceRules.m_189425_(),
                        SurfaceRules.m_189394_(
                                SurfaceRules.m_189416_(shapedBiomes),
                                lithology
                        )
                )
        );
    }

}
