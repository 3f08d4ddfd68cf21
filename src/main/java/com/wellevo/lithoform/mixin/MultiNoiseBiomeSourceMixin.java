package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.biome.CaveProvinces;
import com.wellevo.lithoform.bowl.Bowls;
import com.wellevo.lithoform.compat.LandProvinces;
import com.wellevo.lithoform.compat.NetherProvinces;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the source's biome lookup to the code-placed layers. The order follows their own code:
 * the nether provinces first, since they answer only for the nether list; then the cave layer,
 * which answers only deep in the cave band; then the bowls, whose floors and sites override the
 * land below them; then the land provinces, which replace TerraBlender's positional answer and so
 * stand for it. The high-shore fix runs last because it works on that answer. A null from every
 * layer leaves the source's own answer. Priority 900 applies this head before TerraBlender's,
 * which always sets its own answer.
 */
@Mixin(value = MultiNoiseBiomeSource.class, priority = 900)
public abstract class MultiNoiseBiomeSourceMixin {
    @Shadow
    protected abstract Climate.ParameterList<Holder<Biome>> m_274409_();

    @Inject(method = "getNoiseBiome(IIILnet/minecraft/world/level/biome/Climate$Sampler;)Lnet/minecraft/core/Holder;",
            at = @At("HEAD"), cancellable = true)
    private void lithoform$provinces(int qx, int qy, int qz, Climate.Sampler sampler,
                                     CallbackInfoReturnable<Holder<Biome>> cir) {
        Climate.ParameterList<Holder<Biome>> parameters = m_274409_();
        String layer = "nether";
        Holder<Biome> biome = NetherProvinces.lookup(parameters, qx, qz, sampler);
        if (biome == null) {
            layer = "cave";
            biome = CaveProvinces.get(qx, qy, qz, sampler);
        }
        // The bowls and land provinces read TerraBlender's parameter list, so they only run with it.
        if (biome == null && ModList.get().isLoaded("terrablender")) {
            layer = "bowls";
            biome = Bowls.biome(parameters, qx, qy, qz, sampler);
            if (biome == null) {
                layer = "land";
                Holder<Biome> base = LandProvinces.lookup(parameters, qx, qy, qz, sampler);
                if (base != null) biome = Bowls.highShore(parameters, base, qx, qy, qz, sampler);
            }
        }
        if (biome != null) {
            if (CaveProvinces.tracing())
                Lithoform.LOGGER.info("[trace] {} {} y{} layer={} biome={}", QuartPos.m_175402_(qx), QuartPos.m_175402_(qz),
                        QuartPos.m_175402_(qy), layer, biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("?"));
            cir.setReturnValue(biome);
        }
    }
}
