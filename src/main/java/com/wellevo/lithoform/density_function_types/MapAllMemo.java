package com.wellevo.lithoform.density_function_types;

import java.util.IdentityHashMap;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Per-thread memo maps shared within one {@code mapAll} pass; a new visitor starts a pass with
 * cleared maps.
 */
public final class MapAllMemo {

    // Per thread: slot 0 holds the visitor of the current pass.
    private static final ThreadLocal<Object[]> STATE = ThreadLocal.withInitial(() -> new Object[] {
        null, new IdentityHashMap<>(), new IdentityHashMap<>()
    });

    private MapAllMemo() { }

    // Map usage per pass: visitor -> slot 1 = function memo (density), slot 2 = coordinate memo.
    private static IdentityHashMap<Object, Object> map(DensityFunction.Visitor visitor, int slot) {
        // The state is per thread, so concurrent passes on different threads never share maps.
        Object[] s = STATE.get();
        // Pass boundaries are detected by visitor identity: a different visitor clears both maps,
        // while the same visitor reuses them.
        if (s[0] != visitor) {
            s[0] = visitor;
            ((IdentityHashMap<?, ?>) s[1]).clear();
            ((IdentityHashMap<?, ?>) s[2]).clear();
        }
        // Slot 0 holds the visitor, so only 1 or 2 are valid here.
        return (IdentityHashMap<Object, Object>) s[slot];
    }

    public static IdentityHashMap<Object, Object> functions(DensityFunction.Visitor visitor) {
        return map(visitor, 1);
    }

    public static IdentityHashMap<Object, Object> coordinates(DensityFunction.Visitor visitor) {
        return map(visitor, 2);
    }
}
