/*
 * Widens terrain fog on the client in proportion to how open the player's surroundings are. At the
 * end of each client tick the shared static open value eases toward target, and every tenth tick
 * target is recomputed by casting rays from the eye; having no level or player, or being outside
 * the checked dimension, resets both to zero. The fog handler then reads open to stretch the far
 * plane and pull the near plane toward it.
 */
package com.wellevo.lithoform.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pushes the Nether terrain fog back when the player stands somewhere open.
 * Openness is measured by casting rays around the eye and eased over time.
 */
@Mod.EventBusSubscriber(modid = "lithoform", value = Dist.CLIENT)
public final class NetherFog {
    private static final int REACH = 96;
    private static final int RAYS = 16;

    private static float target = 0F;
    private static float open = 0F;
    private static int clock = 0;

    private NetherFog() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Ticks fire in two phases; only the end phase is used, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91073_.m_46472_() != Level.f_46429_) {
            target = 0F;
            open = 0F;
            return;
        }
        // A full measurement is 16 rays of up to 47 samples, so target refreshes only on every
        // tenth tick while the easing below still runs every tick.
        if (++clock % 10 == 0) {
            target = measure(mc.f_91073_, mc.f_91074_.m_146892_());
        }
        // Closes 5% of the remaining gap each tick: rising from 0 toward a target of 1, open is
        // 0.05 after one tick and about 0.5 after 14.
        open += (target - open) * 0.05F;
    }

    private static float measure(Level level, Vec3 eye) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        double total = 0;
        for (int i = 0; i < RAYS; i++) {
            // Angles are spread evenly, 22.5 degrees apart for 16 rays.
            double a = Math.PI * i * 2 / RAYS;
            // Cycles the vertical slope through -0.25, 0 and 0.25 blocks per horizontal block as i
            // goes 0, 1, 2, then repeats.
            double y = ((i % 3) - 1) * 0.25;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            // A ray that passes every sample unblocked counts the full reach.
            int clear = REACH;
            // Samples every 2 blocks from 2 to 94, so a ray stopped at the first sample records 2.
            for (int t = 2; t < REACH; t += 2) {
                at.m_122169_(eye.f_82479_ + dx * t, eye.f_82480_ + y * t, eye.f_82481_ + dz * t);
                // an unloaded or solid block ends the ray
                if (!level.m_46749_(at) || level.m_8055_(at).m_60815_()) {
                    clear = t;
                    break;
                }
            }
            total += clear;
        }
        // Mean free length as a fraction of REACH, from 2/96 up to 1.
        double mean = total / RAYS / REACH;
        // Maps fractions 0.3 to 0.75 onto 0 to 1 and clamps outside that range; a mean of 0.525
        // gives 0.5.
        double t01 = Math.max(0, Math.min(1, (mean - 0.3) / 0.45));
        // Smoothstep 3t² - 2t³ flattens both ends: 0.5 stays 0.5 and 0.25 becomes 0.15625.
        return (float) (t01 * t01 * (3 - 2 * t01));
    }

    /**
     * Lowest priority lets this handler run after others and override the distances they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fog(ViewportEvent.RenderFog event) {
        // Below 0.01 the fog is left untouched; only terrain fog with no fluid or other special
        // fog type is changed.
        if (open < 0.01F || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_.m_46472_() != Level.f_46429_) return;

        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();
        // Render distance in chunks times 16 gives the cap in blocks.
        float cap = mc.f_91066_.m_193772_() * 16;
        // push the far plane out with openness, capped at the render distance
        float stretched = Math.min(cap, far * (1F + 1.2F * open));
        // With far 64 and open 1 the far plane becomes 140.8 unless the cap is lower, and the near
        // plane then moves all the way to 30% of it, 42.24.
        event.setFarPlaneDistance(stretched);
        // and move the near edge toward 30% of the new far plane
        event.setNearPlaneDistance(near + (stretched * 0.3F - near) * open);
        // Forge applies the changed plane distances only when this event is cancelled.
        event.setCanceled(true);
    }
}
