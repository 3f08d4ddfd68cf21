// Stand-in for Minecraft's ClientPacketListener: records the commands the client sends.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientPacketListener {
    /** Host side: every command sent, in order, without the slash. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    public void m_246623_(String command) {
        commands.add(command);
    }
}
