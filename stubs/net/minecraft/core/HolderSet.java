// Stand-in for Minecraft's HolderSet: a plain list of holders (Direct) or a registry tag's members (Named).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    boolean m_203333_(Holder<T> holder);

    Stream<Holder<T>> m_203614_();

    /** Host and codec side (official name): a set holding exactly these holders. */
    @SuppressWarnings("unchecked")
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>((List<Holder<T>>) List.copyOf(holders));
    }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override
        public boolean m_203333_(Holder<T> holder) {
            return contents().contains(holder);
        }

        @Override
        public Stream<Holder<T>> m_203614_() {
            return contents().stream();
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents().iterator();
        }
    }

    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        protected List<Holder<T>> contents() {
            return contents;
        }
    }

    /** One per tag and registry; its members are bound by the registry when the host binds tag data. */
    final class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> m_205839_() {
            return key;
        }

        @Override
        protected List<Holder<T>> contents() {
            return contents;
        }

        void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }
    }
}
