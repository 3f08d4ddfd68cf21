package com.wellevo.lithoform.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A reusable block position for sampling density functions, taken from a small per-thread stack
 * so nested sampling calls each get their own point.
 */
final class MutablePoint implements DensityFunction.FunctionContext {

    /**
     * Eight levels of nested sampling reuse points; deeper calls allocate, and the depth counter
     * still rises so the caller's restore stays correct.
     */
    private static final int DEPTH = 8;
    static final class Stack {
        final MutablePoint[] points = new MutablePoint[DEPTH];
        int depth;
    }

    private static final ThreadLocal<Stack> STACKS = ThreadLocal.withInitial(Stack::new);

    private int x, y, z;

    static Stack stack() {
        return STACKS.get();
    }

    static MutablePoint take(Stack stack, int x, int y, int z) {
        MutablePoint point;
        // Callers must reset depth to the value they saw before take, as CaveProvinces.get does in
        // finally, or the stack drifts and stops reusing points.
        int d = stack.depth++;
        if (d < DEPTH) {
            point = stack.points[d];
            if (point == null) point = stack.points[d] = new MutablePoint();
        } else {
            point = new MutablePoint(); // deeper nesting allocates instead of reusing
        }
        point.x = x;
        point.y = y;
        point.z = z;
        return point;
    }

    @Override
    public int m_207115_() {
        return x;
    }

    @Override
    public int m_207114_() {
        return y;
    }

    @Override
    public int m_207113_() {
        return z;
    }
}
