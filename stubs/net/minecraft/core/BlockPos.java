// Stand-in for Minecraft's BlockPos: an immutable block position with vanilla's long packing (x 26 bits, z 26, y 12).
package net.minecraft.core;

import com.google.common.collect.AbstractIterator;

import net.minecraft.util.Mth;

/**
 * A zero offset from m_7918_ still builds a new position here, while Minecraft returns the same
 * instance.
 */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    private static final long MASK_XZ = (1L << 26) - 1;
    private static final long MASK_Y = (1L << 12) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static long m_121882_(int x, int y, int z) {
        return (x & MASK_XZ) << 38 | (y & MASK_Y) | (z & MASK_XZ) << 12;
    }

    public static int m_121983_(long packed) {
        return (int) (packed >> 38);
    }

    public static int m_122008_(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int m_122015_(long packed) {
        return (int) (packed << 26 >> 38);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121945_(Direction d) {
        return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    public BlockPos m_6625_(int n) {
        return m_7918_(0, -n, 0);
    }

    public BlockPos m_7949_() {
        return this;
    }

    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    public String m_123344_() {
        return m_123341_() + ", " + m_123342_() + ", " + m_123343_();
    }

    /**
     * Walks a square spiral around the centre, starting one step along the expansion direction: 4·size legs whose
     * lengths grow by one every second leg, turning through rotation, expansion and their opposites.
     */
    public static Iterable<MutableBlockPos> m_121935_(BlockPos center, int size, Direction rotation, Direction expansion) {
        if (rotation.m_122434_() == expansion.m_122434_()) {
            throw new IllegalStateException("The two directions cannot be on the same axis");
        }
        return () -> new AbstractIterator<>() {
            private final Direction[] turns = {rotation, expansion, rotation.m_122424_(), expansion.m_122424_()};
            private final MutableBlockPos cursor = center.m_122032_().m_122173_(expansion);
            private final int legs = 4 * size;
            private int leg = -1;
            private int legSize;
            private int legIndex;
            private int lastX = cursor.m_123341_();
            private int lastY = cursor.m_123342_();
            private int lastZ = cursor.m_123343_();

            @Override
            protected MutableBlockPos computeNext() {
                cursor.m_122178_(lastX, lastY, lastZ).m_122173_(turns[(leg + 4) % 4]);
                lastX = cursor.m_123341_();
                lastY = cursor.m_123342_();
                lastZ = cursor.m_123343_();
                if (legIndex >= legSize) {
                    if (leg >= legs) return endOfData();
                    leg++;
                    legIndex = 0;
                    legSize = leg / 2 + 1;
                }
                legIndex++;
                return cursor;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            setXYZ(x, y, z);
            return this;
        }

        public MutableBlockPos m_122169_(double x, double y, double z) {
            return m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        }

        public MutableBlockPos m_122190_(Vec3i v) {
            return m_122178_(v.m_123341_(), v.m_123342_(), v.m_123343_());
        }

        public MutableBlockPos m_122154_(Vec3i v, int dx, int dy, int dz) {
            return m_122178_(v.m_123341_() + dx, v.m_123342_() + dy, v.m_123343_() + dz);
        }

        public MutableBlockPos m_122173_(Direction d) {
            return m_122184_(d.m_122429_(), d.m_122430_(), d.m_122431_());
        }

        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
