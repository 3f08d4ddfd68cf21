/*
 * Builds the nether surface rule tree as one ordered sequence in which the first matching rule
 * places the block. The four Lithoform nether biomes get their own layered surfaces, and
 * netherrack is the catch-all. The biome rules are defined up front as local values and only
 * joined at the end, after the bedrock, fill and lava rules.
 */
package com.wellevo.lithoform.compat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;

/**
 * Nether surface rules: bedrock floor and roof, netherrack fill, and custom surfaces for
 * the four Lithoform nether biomes.
 */
public final class NetherSurface {
    private NetherSurface() {}

    /**
     * Turns a block's state into a rule that places it.
     */
    private static SurfaceRules.RuleSource block(final Block block) {
        return SurfaceRules.m_189390_(block.m_49966_());
    }

    /**
     * Builds a fresh tree on every call; nothing is cached.
     */
    public static SurfaceRules.RuleSource rules() {
        final SurfaceRules.RuleSource bedrock = block(Blocks.f_50752_);
        final SurfaceRules.RuleSource netherrack = block(Blocks.f_50134_);
        // A y check at 32 with a surface-depth multiplier of 0; it is only used negated, so the
        // lava rule applies below that height.
        final SurfaceRules.ConditionSource above32 = SurfaceRules.m_189400_(VerticalAnchor.m_158922_(32), 0);
        final SurfaceRules.ConditionSource state = SurfaceRules.m_189409_(Noises.f_189277_, 0.0);
        // patch and bonePatch read the same noise with thresholds 0.2 and 0.48, so any spot
        // passing bonePatch also passes patch, and bone patches cover less ground.
        final SurfaceRules.ConditionSource patch = SurfaceRules.m_189409_(Noises.f_189274_, 0.2);
        final SurfaceRules.ConditionSource bonePatch = SurfaceRules.m_189409_(Noises.f_189274_, 0.48);
        final SurfaceRules.ConditionSource soul = SurfaceRules.m_189409_(Noises.f_189272_, 0.05);
        // Only two layers get a block here; at any other position this rule places nothing, and
        // the outer sequence falls through to netherrack.
        final SurfaceRules.RuleSource flows = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189378_, block(Blocks.f_50137_)),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_, block(Blocks.f_50730_))
        );
        final SurfaceRules.RuleSource geode = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189378_, block(Blocks.f_152597_)),
            SurfaceRules.m_189394_(SurfaceRules.f_189375_, SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(patch, block(Blocks.f_152597_)),
                block(Blocks.f_152497_)
            )),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_, block(Blocks.f_152597_))
        );
        // In the middle layer order matters: bonePatch is tested before state, so where both hold,
        // the bonePatch block wins; the last entry covers positions neither noise selects.
        final SurfaceRules.RuleSource reef = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189378_, block(Blocks.f_50136_)),
            SurfaceRules.m_189394_(SurfaceRules.f_189375_, SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(bonePatch, block(Blocks.f_50453_)),
                SurfaceRules.m_189394_(state, block(Blocks.f_50135_)),
                block(Blocks.f_50136_)
            )),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_, block(Blocks.f_50136_))
        );
        // The marsh has no case for the f_189375_ layer used by geode and reef, and mixes two
        // blocks by the soul noise threshold in the f_189376_ layer.
        final SurfaceRules.RuleSource marsh = SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.f_189378_, block(Blocks.f_50136_)),
            SurfaceRules.m_189394_(SurfaceRules.f_189376_, SurfaceRules.m_198272_(
                SurfaceRules.m_189394_(soul, block(Blocks.f_50135_)),
                block(Blocks.f_50136_)
            ))
        );

        // Bedrock floor and roof, netherrack fill, the lava rule below y=32, then the
        // per-biome surfaces with netherrack as the fallback.
        return SurfaceRules.m_198272_(
            SurfaceRules.m_189394_(SurfaceRules.m_189403_("bedrock_floor", VerticalAnchor.m_158921_(), VerticalAnchor.m_158930_(5)), bedrock),
            SurfaceRules.m_189394_(SurfaceRules.m_189392_(SurfaceRules.m_189403_("bedrock_roof", VerticalAnchor.m_158935_(5), VerticalAnchor.m_158929_())), bedrock),
            SurfaceRules.m_189394_(SurfaceRules.m_189400_(VerticalAnchor.m_158935_(5), 0), netherrack),
            SurfaceRules.m_189394_(SurfaceRules.f_189375_, SurfaceRules.m_189394_(SurfaceRules.m_189392_(above32), SurfaceRules.m_189394_(SurfaceRules.m_189418_(), block(Blocks.f_49991_)))),
            SurfaceRules.m_189394_(SurfaceRules.m_189416_(NetherRegion.OBSIDIAN_FLOWS), flows),
            SurfaceRules.m_189394_(SurfaceRules.m_189416_(NetherRegion.GEODE_HALLS), geode),
            SurfaceRules.m_189394_(SurfaceRules.m_189416_(NetherRegion.BONE_REEF), reef),
            SurfaceRules.m_189394_(SurfaceRules.m_189416_(NetherRegion.SOULFIRE_MARSH), marsh),
            netherrack
        );
    }
}
