// Stand-in for Forge's EventPriority: listener order, first to last.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    NORMAL, LOWEST
}
