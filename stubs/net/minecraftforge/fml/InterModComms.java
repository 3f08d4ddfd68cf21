// Stand-in for Forge's InterModComms: records inter-mod messages for the host to read.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class InterModComms {
    private static final List<IMCMessage> MESSAGES = new CopyOnWriteArrayList<>();

    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        MESSAGES.add(new IMCMessage(modId, method, thing));
        return true;
    }

    /** Host side (Forge's name): the messages sent to a mod, in order. */
    public static Stream<IMCMessage> getMessages(String modId) {
        return MESSAGES.stream().filter(m -> m.modId().equals(modId));
    }

    public record IMCMessage(String modId, String method, Supplier<?> messageSupplier) {
    }
}
