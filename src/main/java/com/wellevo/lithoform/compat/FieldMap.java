/*
 * When lithoform.fieldMap is set, evaluates registered density functions over a square grid at
 * height 64 and writes their values to field_map.txt. Each function is first rebound to this
 * level's noises through a visitor. The file holds a header, the id line, and then n rows per
 * function, stacked in the order the ids were given.
 */
package com.wellevo.lithoform.compat;

import com.wellevo.lithoform.Lithoform;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraftforge.event.server.ServerStartedEvent;

public final class FieldMap {
    private FieldMap() {
    }

    public static void onServerStarted(ServerStartedEvent event) {
        String spec = System.getProperty("lithoform.fieldMap");
        if (spec == null) {
            return;
        }
        // The spec is "cx,cz,half,step,ids". The ids are separated by semicolons because commas
        // already separate the fields.
        String[] v = spec.split(",");
        int cx = Integer.parseInt(v[0].trim());
        int cz = Integer.parseInt(v[1].trim());
        int half = Integer.parseInt(v[2].trim());
        int step = Integer.parseInt(v[3].trim());
        String[] ids = v[4].split(";");
        net.minecraft.server.level.ServerLevel level = event.getServer().m_129783_();
        net.minecraft.world.level.levelgen.RandomState random = level.m_7726_().m_214994_();
        net.minecraft.core.Registry<DensityFunction> registry = event.getServer()
                .m_206579_().m_175515_(net.minecraft.core.registries.Registries.f_257040_);
        // Leaves every function node as it is and replaces each noise holder with one whose noise
        // comes from the level's random state. The lookup uses the key from the holder's noise
        // entry, and orElseThrow fails if that entry has no key.
        DensityFunction.Visitor wire = new DensityFunction.Visitor() {
            @Override
            public DensityFunction m_214017_(DensityFunction fn) {
                return fn;
            }

            @Override
            public DensityFunction.NoiseHolder m_213918_(DensityFunction.NoiseHolder holder) {
                return new DensityFunction.NoiseHolder(holder.f_223997_(),
                        random.m_224560_(holder.f_223997_().m_203543_().orElseThrow()));
            }
        };
        java.util.List<DensityFunction> fields = new java.util.ArrayList<>();
        for (String id : ids) {
            // An id that is not registered throws NoSuchElementException here, before the output
            // file is opened.
            fields.add(registry.m_6612_(new net.minecraft.resources.ResourceLocation(id.trim())).orElseThrow().m_207456_(wire));
        }
        // Uses the same grid size as the atlas: with half 256 and step 8, n is 64.
        int n = 2 * half / step;
        java.nio.file.Path out = event.getServer().m_6237_().toPath().resolve("field_map.txt");
        try (java.io.Writer w = java.nio.file.Files.newBufferedWriter(out)) {
            w.write(cx + " " + cz + " " + half + " " + step + System.lineSeparator());
            w.write(String.join(" ", ids) + System.lineSeparator());
            // Functions form the outer loop, so the file holds one block of n lines per id, each
            // block with n values per line.
            for (DensityFunction field : fields) {
                for (int i = 0; i < n; i++) {
                    StringBuilder row = new StringBuilder();
                    for (int j = 0; j < n; j++) {
                        DensityFunction.FunctionContext point =
                                new DensityFunction.SinglePointContext(cx - half + j * step, 64, cz - half + i * step);
                        // Values are cast to float, which shortens the text written for each
                        // value.
                        row.append(j == 0 ? "" : " ").append((float) field.m_207386_(point));
                    }
                    w.write(row + System.lineSeparator());
                }
            }
        } catch (java.io.IOException e) {
            Lithoform.LOGGER.warn("Field map not written", e);
        }
        Lithoform.LOGGER.info("Field map {} x {} x {} written to {}", ids.length, n, n, out);
    }
}
