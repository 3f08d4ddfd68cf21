// Stand-in for Forge's InterModEnqueueEvent: the time to send inter-mod messages.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class InterModEnqueueEvent extends Event {
}
