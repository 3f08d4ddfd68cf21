// Stand-in for Minecraft's Screenshot: writes a blank PNG of the target's size (nothing is rendered).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    /** Writes screenshots/name under the game directory, as the game does, then reports to the consumer. */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File folder = new File(gameDirectory, "screenshots");
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            ImageIO.write(new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB), "png", file);
            messages.accept(Component.m_237113_("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            messages.accept(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
