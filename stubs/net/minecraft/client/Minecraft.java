// Stand-in for Minecraft's client Minecraft: the client singleton with its options, level, player and game directory.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private volatile boolean running = true;

    /** Host side: creates the client and makes it the instance. */
    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public void m_91395_() {
        running = false;
    }

    /** Host side (official name): false once stop was called. */
    public boolean isRunning() {
        return running;
    }
}
