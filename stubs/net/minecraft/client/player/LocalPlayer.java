// Stand-in for Minecraft's LocalPlayer: the client player's position and connection.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends LivingEntity {
    public final ClientPacketListener f_108617_;
    private double x;
    private double y;
    private double z;

    public LocalPlayer(ClientPacketListener connection) {
        this.f_108617_ = connection;
    }

    /** Host side (official name): moves the player. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Standing eye height 1.62. */
    public Vec3 m_146892_() {
        return new Vec3(x, y + 1.62, z);
    }

    public int m_146903_() {
        return Mth.m_14107_(x);
    }

    public int m_146907_() {
        return Mth.m_14107_(z);
    }
}
