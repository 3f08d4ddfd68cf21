package com.wellevo.lithoform.bowl;

/** Per-thread values kept in a small array indexed by thread id, with the given
 *  ThreadLocal as the fallback. Slots are only ever claimed, never freed. Each
 *  slot also remembers who owns it, so a thread whose id maps onto another
 *  thread's slot just takes the fallback instead of reading someone else's value. */
final class ThreadSlots<T> {
    private static final int SIZE = 256;

    private record Slot<T>(Thread owner, T value) {
    }

    private final Object[] slots = new Object[SIZE];
    private final ThreadLocal<T> fallback;

    ThreadSlots(ThreadLocal<T> fallback) {
        this.fallback = fallback;
    }

    @SuppressWarnings("unchecked")
    T get() {
        Thread thread = Thread.currentThread();
        // SIZE must be a power of two for this mask to act as a modulo; with 256, thread id 300
        // maps to slot 44.
        int index = (int) (thread.getId() & (SIZE - 1));
        Slot<T> slot = (Slot<T>) this.slots[index];
        if (slot != null && slot.owner() == thread) {
            return slot.value();
        }
        T value = this.fallback.get();
        // Only an empty slot is claimed. A slot held by another thread is left alone, and this
        // thread reads the fallback every time.
        if (slot == null) {
            this.slots[index] = new Slot<>(thread, value);
        }
        return value;
    }
}
