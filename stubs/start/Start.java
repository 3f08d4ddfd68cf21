// The start: boots the mod through the host, generates a small area of the overworld and the nether, and prints what happened.
package start;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.InterModComms;

public final class Start {
    /** Chunks decorated per side in each level (terrain is generated one chunk further). */
    static final int SIDE = 6;

    public static void main(String[] args) throws Exception {
        long started = System.currentTimeMillis();
        Host host = Host.boot(Path.of("target/run"));
        System.out.println("== Lithoform start: server folder " + host.dir + ", seed " + Host.SEED);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            var ids = registry.keySet().stream().filter(id -> id.m_135827_().equals("lithoform")).map(ResourceLocation::m_135815_).toList();
            if (!ids.isEmpty()) System.out.println("registered " + registry.key().m_135782_() + ": " + ids.size() + " " + ids);
        }
        for (ResourceKey<? extends Registry<?>> key : List.of(Registries.f_256865_, Registries.f_257040_,
                Registries.CONFIGURED_FEATURE, Registries.PLACED_FEATURE, Registries.f_256952_, Registries.f_256932_,
                Registries.f_256998_)) {
            Registry<?> data = host.registries.m_175515_(key);
            long mod = data.keySet().stream().filter(id -> id.m_135827_().equals("lithoform")).count();
            System.out.println("data " + data.key().m_135782_() + ": " + data.keySet().size() + " (lithoform " + mod + ")");
        }
        System.out.println("IMC to hydroform: " + InterModComms.getMessages("hydroform").map(InterModComms.IMCMessage::method).toList());
        System.out.println("packs added: " + host.packs.size());
        System.out.println("client subscribers: " + host.clientSubscribers.stream().map(Class::getSimpleName).toList());
        StringBuilder said = new StringBuilder();
        ServerLevel overworld = host.server.m_129783_();
        BlockPos spawn = host.spawn;
        System.out.println("initial spawn (SpawnSite): " + spawn.m_123341_() + " " + spawn.m_123342_() + " " + spawn.m_123343_());
        host.commands.execute("lithoform place", new CommandSourceStack(c -> said.append(c.getString()),
                new Vec3(spawn.m_123341_(), 80, spawn.m_123343_()), 4));
        System.out.println("/lithoform place at spawn " + spawn.m_123341_() + " " + spawn.m_123343_() + ": " + said);
        area(overworld, spawn.m_123341_() >> 4, spawn.m_123343_() >> 4);
        area(host.server.m_129880_(Level.f_46429_), 0, 0);
        host.stop();
        System.out.println("== done in " + (System.currentTimeMillis() - started) + " ms");
    }

    /** Terrain and biomes for SIDE + 2 chunks a side around (cx, cz), then the inner SIDE x SIDE decorated. */
    private static void area(ServerLevel level, int cx, int cz) {
        long t = System.currentTimeMillis();
        int low = -SIDE / 2;
        int n = SIDE + 2;
        IntStream.range(0, n * n).parallel().forEach(i -> Host.generate(level, cx + low - 1 + i % n, cz + low - 1 + i / n));
        long terrain = System.currentTimeMillis() - t;
        Map<ResourceLocation, Integer> placed = new TreeMap<>();
        for (int z = low; z < low + SIDE; z++)
            for (int x = low; x < low + SIDE; x++) Host.decorate(level, cx + x, cz + z, placed);
        Map<ResourceLocation, Integer> biomes = new TreeMap<>();
        for (int z = low; z < low + SIDE; z++)
            for (int x = low; x < low + SIDE; x++) {
                ChunkAccess chunk = level.getChunk(cx + x, cz + z);
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, 8, 8);
                biomes.merge(chunk.m_203495_((cx + x) * 4 + 2, top >> 2, (cz + z) * 4 + 2).m_203543_().orElseThrow().m_135782_(), 1, Integer::sum);
            }
        System.out.printf("%s: chunks around %d %d: %d with terrain in %d ms, %d decorated in %d ms%n",
                level.m_46472_().m_135782_(), cx, cz, (SIDE + 2) * (SIDE + 2), terrain, SIDE * SIDE,
                System.currentTimeMillis() - t - terrain);
        System.out.println("  surface biomes (chunks): " + biomes);
        System.out.println("  blocks set per feature: " + placed.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.joining(", ")));
    }
}
