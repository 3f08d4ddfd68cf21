/*
 * Maps long keys to values in one fixed array, one entry per slot; put overwrites whatever the
 * slot held.
 */
package com.wellevo.lithoform.bowl;

/**
 * Direct-mapped cache with a power-of-two slot count.  Colliding keys evict each
 * other, so cached values must be recomputable.
 */
final class LongCache<V> {
    /** An immutable (key, value) pair. */
    private record Entry<V>(long key, V value) {
    }

    private final Entry<V>[] slots;
    private final int mask;

    @SuppressWarnings("unchecked")
    LongCache(int bits) {
        slots = new Entry[1 << bits];
        mask = (1 << bits) - 1;
    }

    V get(long key) {
        Entry<V> e = slots[index(key)];
        // A miss and a slot held by another key both return null, so a null value cannot be told
        // apart from a miss.
        return e != null && e.key == key ? e.value : null;
    }

    void put(long key, V value) {
        slots[index(key)] = new Entry<>(key, value);
    }

    private int index(long key) {
        // Multiplying by the odd constant and folding the high half into the low half spreads
        // nearby keys across slots before masking.
        long h = key * 0x9e3779b97f4a7c15L;
        return (int) (h ^ (h >>> 32)) & mask;
    }
}
