/*
 * Redirects the biome supplier call inside TerraBlender's namespaced surface rule. When that
 * rule's map is empty the supplier is never called and a shared holder wrapping null is returned
 * instead, so the biome lookup is skipped.
 */
package com.wellevo.lithoform.mixin;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "terrablender.worldgen.surface.NamespacedSurfaceRuleSource$NamespacedRule", remap = false)
public abstract class NamespacedRuleMixin {
    @Unique
    private static final Holder<Object> LITHOFORM_NONE = Holder.m_205709_(null);

    @Shadow @Final private Map<String, Object> rules;

    /**
     * With require and expect at zero, the redirect is skipped without error when neither method
     * name is found.
     */
    @Redirect(
            method = {"tryApply", "m_183550_"},
            at = @At(value = "INVOKE", target = "Ljava/util/function/Supplier;get()Ljava/lang/Object;"),
            require = 0, expect = 0
    )
    private Object lithoform$skipLookup(Supplier<?> biome) {
        return this.rules.isEmpty() ? LITHOFORM_NONE : biome.get();
    }
}
