// Stand-in for Minecraft's StateDefinition: every combination of an owner's properties, built once.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final List<S> states;

    private StateDefinition(List<S> states) {
        this.states = states;
    }

    /** The first state: every property at its first value. */
    public S m_61090_() {
        return states.get(0);
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Only repeated names are rejected here; the game's builder also rejects names outside
         * lowercase letters, digits and underscores, and properties with fewer than two values.
         */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.putIfAbsent(property.m_61708_(), property) != null) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + property.m_61708_());
                }
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            // Properties combine in insertion order here, whereas the game sorts them by name
            // first, which changes the order of states.
            for (Property<?> property : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combo : combos) {
                    for (Comparable<?> value : property.m_6908_()) {
                        Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                        extended.put(property, value);
                        next.add(extended);
                    }
                }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> all = new LinkedHashMap<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                all.put(combo, factory.create(owner, Collections.unmodifiableMap(combo)));
            }
            all.values().forEach(state -> state.populateNeighbours(all));
            return new StateDefinition<>(List.copyOf(all.values()));
        }
    }
}
