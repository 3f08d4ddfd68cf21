// Stand-in for Minecraft's Property: a named block-state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String m_61708_() {
        return name;
    }

    public abstract Collection<T> m_6908_();

    /** Host and codec side (official name): the value's serialized name. */
    public abstract String getName(T value);

    /** Host and codec side (official name): the value with this serialized name. */
    public Optional<T> getValue(String serialized) {
        return m_6908_().stream().filter(v -> getName(v).equals(serialized)).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + m_6908_() + "}";
    }
}
