// Stand-in for Forge's RegisterEvent: when the host fires it, every attached deferred register fills its registry.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
