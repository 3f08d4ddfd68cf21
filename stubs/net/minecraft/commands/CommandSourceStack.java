// Stand-in for Minecraft's CommandSourceStack: a position, a permission level and where feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * sendSuccess ignores its broadcast flag here, while Minecraft also relays broadcast feedback to
 * operators.
 */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final int permission;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, int permission) {
        this.output = output;
        this.position = position;
        this.permission = permission;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        output.accept(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept(message);
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return position;
    }
}
