/*
 * Checks the nether_shape density function in two states: as decoded into the nether noise
 * settings, where its seed noise still reports seed 0, and as the nether level's random state
 * holds it, seeded with a nonzero value. It then walks x along z 0 with NetherShape.fields,
 * sorting sampled points into outside or inside a channel, and compares the final density with the
 * base function or a carving threshold there.
 */
package com.wellevo.lithoform.density_function_types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellevo.lithoform.Fixture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import org.junit.jupiter.api.Test;

/** lithoform:nether_shape as the nether's final density: decoded from the noise settings JSON, wired by the world. */
class NetherShapeTest {
    @Test
    void netherShapeCarvesChannelsWhereTheFeaturesSeedPutsThem() {
        NoiseGeneratorSettings settings = Fixture.server().m_206579_().m_175515_(Registries.f_256932_)
                .m_6246_(ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation("nether")));
        // The registry's copy is the decoded one that no world has wired, so its seed noise must
        // still yield seed 0.
        assertEquals(0L, NetherShape.seedOf(((NetherShape) settings.noiseRouter().finalDensity()).seedNoise()));

        RandomState random = Fixture.nether().m_7726_().m_214994_();
        NetherShape shape = (NetherShape) random.router().finalDensity();
        long seed = NetherShape.seed(random);
        assertNotEquals(0L, seed);
        // The wired function's seed noise carries the same seed that NetherShape.seed reads from
        // the random state.
        assertEquals(seed, NetherShape.seedOf(shape.seedNoise()));

        double[] c = new double[6];
        int inside = 0, outside = 0;
        // Sampling every 7 blocks up to x 40000 stops once 20 points of each kind are found; the
        // count check at the end fails if the range ran out first.
        for (int x = 0; x < 40000 && (inside < 20 || outside < 20); x += 7) {
            NetherShape.fields(seed, x, 0, c);
            // A c[2] of 2 or more counts as outside the channels and one under 0.5 as inside;
            // points in between are skipped.
            if (c[2] >= 2 && outside < 20) {
                outside++;
                DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(x, 60, 0);
                assertEquals(shape.base().m_207386_(at), shape.m_207386_(at), "outside at x " + x);
            } else if (c[2] < 0.5 && inside < 20) {
                inside++;
                int y = (int) c[3] + 10;
                double d = shape.m_207386_(new DensityFunction.SinglePointContext(x, y, 0));
                assertTrue(d < -0.4, "channel at x " + x + " y " + y + " not carved: " + d);
                int[][] column = new int[256][];
                for (int k = 0; k < 256; k++) column[k] = new int[]{x, k, 0};
                Fixture.at(shape, column); // the array path over the column gives the point path's values
            }
        }
        assertEquals(40, inside + outside);
    }
}
