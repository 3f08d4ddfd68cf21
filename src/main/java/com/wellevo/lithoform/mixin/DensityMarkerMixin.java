/*
 * Replaces a density marker's compute method with a one-entry cache per thread and per marker.
 * Each marker gets a slot of three longs in a thread-local identity map: the last key, the raw
 * bits of the last value, and a kind chosen once via MarkerKinds.columnOnly. Column markers key on
 * x and z with y set to 0, so every y in a column reuses one result; the others key on x, y and z.
 */
package com.wellevo.lithoform.mixin;

import com.wellevo.lithoform.MarkerKinds;

import java.util.IdentityHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Marker")
public abstract class DensityMarkerMixin {

    @Shadow @Final private DensityFunction f_208706_;

    @Unique
    private static final ThreadLocal<IdentityHashMap<Object, long[]>> lithoform$memo =
            ThreadLocal.withInitial(IdentityHashMap::new);
    /**
     * Column keying is on unless the system property lithoform.flatMarkerCache is exactly "false".
     */
    @Unique private static final boolean lithoform$flatCache =
            !"false".equals(System.getProperty("lithoform.flatMarkerCache"));
    @Unique private static final long lithoform$UNKNOWN = 0, lithoform$COLUMN = 1, lithoform$POINT = 2;

    @Overwrite
    public double m_207386_(DensityFunction.FunctionContext ctx) {
        var memo = lithoform$memo.get();
        var slot = memo.get(this);
        if (slot == null) {
            // Past 8192 markers the whole map is dropped rather than evicted entry by entry, and
            // slots are rebuilt as markers are evaluated again.
            if (memo.size() > 8192) memo.clear();
            slot = new long[] {Long.MIN_VALUE, 0, lithoform$UNKNOWN};
            slot[2] = lithoform$flatCache && MarkerKinds.columnOnly((DensityFunction) this)
                    ? lithoform$COLUMN : lithoform$POINT;
            memo.put(this, slot);
        }
        long key = slot[2] == lithoform$COLUMN
                ? BlockPos.m_121882_(ctx.m_207115_(), 0, ctx.m_207113_())
                : BlockPos.m_121882_(ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_());
        if (slot[0] == key) return Double.longBitsToDouble(slot[1]);
        double v = this.f_208706_.m_207386_(ctx);
        slot[0] = key;
        slot[1] = Double.doubleToRawLongBits(v);
        return v;
    }

}
