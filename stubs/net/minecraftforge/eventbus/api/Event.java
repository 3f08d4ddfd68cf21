// Stand-in for Forge's Event: the base of every event, dispatched by the served net.neoforged bus.
package net.minecraftforge.eventbus.api;

public abstract class Event extends net.neoforged.bus.api.Event {
}
