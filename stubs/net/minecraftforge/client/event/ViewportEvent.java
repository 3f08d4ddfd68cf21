// Stand-in for Forge's ViewportEvent: the fog render event with its readable, settable, cancellable distances.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.eventbus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike Forge's, these events carry no renderer, camera or partial tick, and RenderFog has no fog
 * shape to read or set.
 */
public abstract class ViewportEvent extends Event {
    /** Cancelling it makes the renderer use the distances set here. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final FogRenderer.FogMode mode;
        private final FogType type;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(FogRenderer.FogMode mode, FogType type, float farPlaneDistance, float nearPlaneDistance) {
            this.mode = mode;
            this.type = type;
            this.farPlaneDistance = farPlaneDistance;
            this.nearPlaneDistance = nearPlaneDistance;
        }

        public FogRenderer.FogMode getMode() {
            return mode;
        }

        public FogType getType() {
            return type;
        }

        public float getFarPlaneDistance() {
            return farPlaneDistance;
        }

        public float getNearPlaneDistance() {
            return nearPlaneDistance;
        }

        public void setFarPlaneDistance(float distance) {
            farPlaneDistance = distance;
        }

        public void setNearPlaneDistance(float distance) {
            nearPlaneDistance = distance;
        }
    }
}
