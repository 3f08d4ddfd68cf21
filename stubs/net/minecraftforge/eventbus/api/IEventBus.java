// Stand-in for Forge's IEventBus: listeners by event type, posting, and registration of subscriber classes.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is read from the listener (as Forge does, through typetools). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Host side: adds every static @SubscribeEvent method of the class, with its priority. */
    void register(Object target);

    /** Host side: runs the event's listeners; true when the event was cancelled. */
    boolean post(Event event);
}
