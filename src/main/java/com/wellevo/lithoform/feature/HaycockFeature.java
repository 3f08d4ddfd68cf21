/*
 * Raises a single mound at the placement origin. It first requires a dry origin column at or above
 * m_5736_, then samples eight rim points and gives up if they differ by more than 8 blocks. The
 * base is then lowered halfway toward the lowest rim point. Each column in a square span gets a
 * height from a rotated, stretched cosine hump, sometimes merged with a smaller hump further along
 * the axis. The column is then filled from its own ground up to that height, with a grass cap over
 * core blocks.
 */
package com.wellevo.lithoform.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A rounded, grass-capped mound placed on fairly level dry ground above sea level.
 * The dome is an elongated cosine hump with a seeded sharpness, sometimes with a
 * smaller second hump on its shoulder and sometimes with a flattened top.
 */
public class HaycockFeature extends Feature<NoneFeatureConfiguration> {
    public HaycockFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /**
     * Uses the OCEAN_FLOOR_WG heightmap minus one, so the result is the top block of the column
     * rather than the first open space above it.
     */
    private static int ground(WorldGenLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        BlockPos origin = context.m_159777_();
        int cx = origin.m_123341_(), cz = origin.m_123343_();
        int base = ground(level, cx, cz);
        if (base < level.m_5736_() || !level.m_8055_(new BlockPos(cx, base + 1, cz)).m_60819_().m_76178_()) return false;

        // The radius sets the rim sampling circle, the dome size and the loop span, so every later
        // size follows from this draw.
        int radius = 5 + random.m_188503_(7);
        int low = base, high = base;
        // Samples eight points at 45 degree steps on the rim circle. For radius 8, the k=1 point
        // is offset by round(5.66), giving (+6, +6).
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4.0;
            int h = ground(level, cx + (int) Math.round(Math.cos(a) * radius), cz + (int) Math.round(Math.sin(a) * radius));
            low = Math.min(low, h);
            high = Math.max(high, h);
        }
        if (high - low > 8 || low < level.m_5736_()) return false;
        // For example, with base 70 and lowest rim point 64, base becomes 64 + 6/2 = 67, so the
        // mound sits down into a sloped site.
        base = low + (base - low) / 2;            // sink halfway toward the lowest rim point

        double height = radius * (0.6 + random.m_188500_() * 0.9);
        // An elongated dome with a little smaller cone on its shoulder, so
        // haycocks read as piles rather than perfect bumps.
        double stretch = 0.75 + random.m_188500_() * 0.5;     // 0.75..1.25 along-axis half-width factor
        double axis = random.m_188500_() * Math.PI;
        double cos = Math.cos(axis), sin = Math.sin(axis);
        double sharp = 0.6 + random.m_188500_() * 0.8;        // <1 broad mound, >1 conical peak
        boolean cone = random.m_188503_(4) == 0;
        // The offset is zero without the second hump, so the span below grows only when that hump
        // exists.
        double coneOffset = cone ? radius * (0.45 + random.m_188500_() * 0.15) : 0.0;
        double coneHeight = height * (0.55 + random.m_188500_() * 0.3);
        double flatTop = random.m_188503_(5) == 0 ? 0.82 : 1.0;   // some get a flattened top
        // A per-mound seed mixed into each column hash, so the top roughness differs between
        // mounds placed at the same coordinates.
        long grain = random.m_188505_();
        BlockState grass = Blocks.f_50440_.m_49966_(), core = Blocks.f_152497_.m_49966_(),
                dirt = Blocks.f_50493_.m_49966_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The span covers the stretched half-width plus the hump offset, capped at 15. For
        // example, radius 8, stretch 1.2 and offset 4 give ceil(9.6 + 4) = 14.
        int span = Math.min(15, (int) Math.ceil(radius * Math.max(1.0, stretch) + coneOffset));
        for (int dx = -span; dx <= span; dx++) for (int dz = -span; dz <= span; dz++) {
            double u = dx * cos + dz * sin, v = -dx * sin + dz * cos;   // axis-aligned coordinates
            // Elliptical distance normalized to the radius. With u=6, v=0, stretch 1.2 and radius
            // 8 it is 5/8 = 0.625, so lift is height * (0.5 + 0.5cos(0.625π))^sharp = height *
            // 0.309^sharp.
            double d1 = Math.sqrt(u * u / (stretch * stretch) + v * v) / radius;
            double lift = d1 < 1 ? height * Math.pow(0.5 + 0.5 * Math.cos(Math.PI * d1), sharp) : 0;
            if (cone) {
                // The second hump uses 0.75 of the radius and is centred coneOffset blocks along
                // the main axis. Taking the max of the two humps joins them without a seam.
                double d2 = Math.sqrt((u - coneOffset) * (u - coneOffset) / (stretch * stretch) + v * v) / (radius * 0.75);
                if (d2 < 1) lift = Math.max(lift, coneHeight * Math.pow(0.5 + 0.5 * Math.cos(Math.PI * d2), sharp));
            }
            if (lift <= 0) continue;
            // Clipping at 0.82 of the taller hump flattens the top of about one mound in five.
            // With flatTop 1.0 this has no effect.
            lift = Math.min(lift, Math.max(height, coneHeight) * flatTop);
            long h = Sites.mix((cx + dx) * 20903L ^ (cz + dz) * 15375L ^ grain);
            // When the hash's low two bits are zero, 0.6 is added before rounding. This turns a
            // lift of 2.3 into a top of 3 instead of 2, roughening the surface.
            int top = base + (int) Math.round(lift + ((h & 3) == 0 ? 0.6 : 0.0));
            int x = cx + dx, z = cz + dz;
            int g = ground(level, x, z);
            if (g >= top) continue;                                  // terrain already reaches the mound's top
            p.m_122178_(x, g + 1, z);
            if (!level.m_8055_(p).m_60819_().m_76178_()) continue;   // submerged: leave it alone
            p.m_122178_(x, g, z);
            // A buried grass block under the new fill becomes dirt.
            if (level.m_8055_(p).m_60713_(Blocks.f_50440_)) level.m_7731_(p, dirt, 2);
            for (int y = g + 1; y <= top; y++) {
                p.m_122178_(x, y, z);
                level.m_7731_(p, y == top ? grass : core, 2);
            }
            p.m_122178_(x, top + 1, z);
            BlockState above = level.m_8055_(p);
            // Clears a leftover non-air block above the new cap, such as a plant, but only when it
            // holds no fluid.
            if (!above.m_60795_() && above.m_247087_() && above.m_60819_().m_76178_())
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
        }
        // Reports success once the site passes the checks, even if every column was skipped.
        return true;
    }
}
