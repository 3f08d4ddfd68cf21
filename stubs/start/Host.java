// The start's host: does the game's and Forge's part for the mod (mod loading, a server built from data, chunk generation and decoration).
package start;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.mixin.BiomeAccessor;
import com.wellevo.lithoform.mixin.InitialSpawnMixin;
import com.wellevo.lithoform.mixin.MultiNoiseBiomeSourceMixin;
import com.wellevo.lithoform.mixin.NoiseChunkGeneratorMixin;
import com.wellevo.lithoform.mixin.NoiseGeneratorSettingsAccessor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import terrablender.api.Region;
import terrablender.api.RegionType;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import terrablender.api.Regions;

public final class Host {
    /** The host's own game data (a plain stand-in for vanilla's), read beside the mod's data. */
    public static final Path GAME_DATA = Path.of("stubs/start/data");
    public static final long SEED = 42L;
    private static final ResourceKey<Registry<BiomeModifier>> BIOME_MODIFIERS =
            ResourceKey.createRegistryKey(new ResourceLocation("forge", "biome_modifier"));
    private static Host booted;
    /** The mixins' own handlers that the host runs at their injection points, as the applied mixins would. */
    private static final Method PROVINCES = handler(MultiNoiseBiomeSourceMixin.class, "lithoform$provinces"),
            SPAWN_SITE = handler(InitialSpawnMixin.class, "lithoform$spawnSite"),
            SKY_GUARD = handler(NoiseChunkGeneratorMixin.class, "lithoform$skyGuard");

    public final Path dir;
    public final Path modRoot;
    public final List<Pack> packs = new ArrayList<>();
    public final List<Class<?>> clientSubscribers = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public final RegistryAccess.ImmutableRegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess();
    public final MinecraftServer server;
    /** The overworld's initial spawn, picked by the server as the game's setInitialSpawn does. */
    public final BlockPos spawn;

    /** Boots once per JVM (the mod's registries and events are static): loads the mod, then builds and starts the server in dir. */
    public static synchronized Host boot(Path dir) {
        // Later calls ignore their dir and return the first host, so every caller in one JVM
        // shares one server, seed and set of registries.
        if (booted == null) booted = new Host(dir);
        return booted;
    }

    private Host(Path dir) {
        this.dir = dir;
        try {
            modRoot = Path.of(Lithoform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.createDirectories(dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        loadMod();
        server = new MinecraftServer(registries, () -> new WorldOptions(SEED), dir.toFile());
        loadData();
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        level(Level.f_46428_, "overworld", RegionType.OVERWORLD, -64, 384);
        level(Level.f_46429_, "nether", RegionType.NETHER, 0, 256);
        // setInitialSpawn: InitialSpawnMixin's redirect in place of the sampler's findSpawnPosition (level data not kept).
        ServerLevel overworld = server.m_129783_();
        spawn = (BlockPos) run(SPAWN_SITE, null, overworld.m_7726_().m_214994_().m_224579_(), overworld, null, false, false);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Forge's part: the mod list, the mod constructed on its bus, then the loading events in order. */
    @SuppressWarnings("unchecked")
    private void loadMod() {
        ModList.get().add("lithoform", modRoot);
        for (String id : List.of("forge", "minecraft", "terrablender", "hydroform")) ModList.get().add(id, null);
        FMLPaths.loadAbsolutePaths(dir);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        DeferredRegister<Codec<? extends BiomeModifier>> forge =
                DeferredRegister.create(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "forge");
        forge.register("add_features", () -> ForgeBiomeModifiers.AddFeaturesBiomeModifier.CODEC);
        forge.register(modBus);
        new Lithoform();
        // Forge posts one RegisterEvent per registry, each naming its registry; this single event
        // names none, and every deferred register attached to the mod bus fills on it before
        // common setup.
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new InterModEnqueueEvent());
        // Forge also fires this event for client resources; here only server data is asked for, so
        // a listener waiting for the client pack type is never reached.
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA, source -> source.m_7686_(packs::add)));
        try (Stream<Path> files = Files.walk(modRoot.resolve("com/wellevo/lithoform"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = modRoot.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Host.class.getClassLoader());
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Forge registers a subscriber when its dist list holds the running side and its
                // modid names the mod; here only the client dist is checked and the modid is not
                // read, and each such class goes to the bus its annotation names.
                if (subscriber == null || !List.of(subscriber.value()).contains(Dist.CLIENT))
                    continue;
                subscriber.bus().bus().get().register(type);
                clientSubscribers.add(type);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    /** The server's data: the host's game data and the mod's, decoded with the registered codecs; tags; biome modifiers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadData() {
        RegistryOps.current = registries;
        load(Registries.f_256865_, NormalNoise.NoiseParameters.DIRECT_CODEC);
        load(Registries.f_257040_, DensityFunction.f_208218_);
        load(Registries.CONFIGURED_FEATURE, ConfiguredFeature.DIRECT_CODEC);
        load(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC);
        MappedRegistry<Biome> biomes = load(Registries.f_256952_, json -> new HostBiome(Biome.DIRECT_CODEC.decode(json)));
        load(Registries.f_256932_, HostSettings::new);
        load(Registries.f_256998_, StructureSet.DIRECT_CODEC);
        biomes.bindTags(tags(biomes, "tags/worldgen/biome"));
        BuiltInRegistries.BLOCK.bindTags(tags(BuiltInRegistries.BLOCK, "tags/blocks"));
        Registry<Codec<? extends BiomeModifier>> types = (Registry) BuiltInRegistries.REGISTRY.get(
                ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS.m_135782_());
        List<BiomeModifier> modifiers = new ArrayList<>();
        load(BIOME_MODIFIERS, types.byNameCodec().dispatch(BiomeModifier::codec, c -> c)).forEach(modifiers::add);
        biomes.holders().forEach(holder -> holder.m_203334_().modifiableBiomeInfo().applyBiomeModifiers(holder, modifiers));
        biomes.holders().forEach(Host::refuseRepeats);
    }

    /** The game's feature ordering refuses a biome that lists one placed feature twice in a step (a feature order cycle). */
    private static void refuseRepeats(Holder<Biome> biome) {
        // The game's feature sorter also refuses features that two biomes order differently; this
        // check looks only at repeats inside one biome's step, so an ordering conflict between
        // biomes passes here.
        List<HolderSet<PlacedFeature>> steps = biome.m_203334_().m_47536_().m_47818_();
        for (int step = 0; step < steps.size(); step++) {
            Set<Holder<PlacedFeature>> seen = new HashSet<>();
            for (Holder<PlacedFeature> feature : steps.get(step))
                if (!seen.add(feature))
                    throw new IllegalStateException("Feature order cycle: biome " + biome.m_203543_().orElseThrow().m_135782_()
                            + " lists " + feature.m_203543_().orElseThrow().m_135782_() + " twice in step "
                            + GenerationStep.Decoration.values()[step]);
        }
    }

    /** Fills a new data registry from data/<ns>/<registry path>/ of both data roots; an entry naming one not yet loaded waits for it. */
    private <T> MappedRegistry<T> load(ResourceKey<? extends Registry<T>> key, Codec<? extends T> codec) {
        MappedRegistry<T> registry = registries.add(new MappedRegistry<>(key));
        ResourceLocation id = key.m_135782_();
        Map<ResourceLocation, JsonElement> left = new LinkedHashMap<>();
        files(id.m_135827_().equals("minecraft") ? id.m_135815_() : id.m_135827_() + "/" + id.m_135815_())
                .forEach(p -> left.put(p.getFirst(), p.getSecond()));
        // The game's loader resolves references between entries through holders without retrying;
        // here entries are retried until a pass registers none. If B names nothing and A names B,
        // pass one fails A and registers B, and pass two registers A; had A named an absent C,
        // pass two would register nothing and A's failure would be thrown.
        while (!left.isEmpty()) {
            int before = left.size();
            JsonParseException failure = null;
            for (Iterator<Map.Entry<ResourceLocation, JsonElement>> it = left.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ResourceLocation, JsonElement> e = it.next();
                try {
                    registry.register(ResourceKey.m_135785_(key, e.getKey()), codec.decode(e.getValue()));
                    it.remove();
                } catch (JsonParseException ex) {
                    failure = new JsonParseException(id + " " + e.getKey() + ": " + ex.getMessage(), ex);
                }
            }
            if (left.size() == before) throw failure;
        }
        return registry;
    }

    /** Tag files of both roots merged in order ("replace" drops what came before). */
    private <T> Map<TagKey<T>, List<Holder<T>>> tags(Registry<T> registry, String dir) {
        // The game's tag files may also list other tags with a leading # and optional entries as
        // objects; here each value is read only as the plain string id of one element.
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        for (Pair<ResourceLocation, JsonElement> file : files(dir)) {
            JsonObject o = file.getSecond().getAsJsonObject();
            List<Holder<T>> members = tags.computeIfAbsent(TagKey.m_203882_(registry.key(), file.getFirst()), t -> new ArrayList<>());
            if (o.has("replace") && o.get("replace").getAsBoolean()) members.clear();
            for (JsonElement value : o.getAsJsonArray("values"))
                members.add(registry.m_246971_(ResourceKey.m_135785_(registry.key(), new ResourceLocation(value.getAsString()))));
        }
        return tags;
    }

    /** Every data/<ns>/<dir>/**.json of the game data, then of the mod's resources, as (id, JSON). */
    private List<Pair<ResourceLocation, JsonElement>> files(String dir) {
        List<Pair<ResourceLocation, JsonElement>> found = new ArrayList<>();
        for (Path root : List.of(GAME_DATA, modRoot.resolve("data"))) {
            try (Stream<Path> spaces = Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
                for (Path space : spaces.sorted().toList()) {
                    Path base = space.resolve(dir);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> walk = Files.walk(base)) {
                        for (Path file : walk.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String path = base.relativize(file).toString().replace('\\', '/').replaceAll("\\.json$", "");
                            found.add(Pair.of(new ResourceLocation(space.getFileName().toString(), path),
                                    JsonParser.parseString(Files.readString(file))));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    /** A level whose biome source holds the climate points the type's TerraBlender regions give (unregistered keys dropped). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void level(ResourceKey<Level> dimension, String settings, RegionType type, int minY, int height) {
        Registry<Biome> biomes = registries.m_175515_(Registries.f_256952_);
        List<Pair<Climate.ParameterPoint, Holder<Biome>>> points = new ArrayList<>();
        for (Region region : Regions.get(type))
            region.addBiomes(biomes, p -> biomes.m_203636_(p.getSecond()).ifPresent(h -> points.add(Pair.of(p.getFirst(), h))));
        Holder<NoiseGeneratorSettings> holder = registries.m_175515_(Registries.f_256932_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_256932_, new ResourceLocation(settings)));
        NoiseBasedChunkGenerator generator =
                new NoiseBasedChunkGenerator(new HostSource(new Climate.ParameterList<>(points)), holder);
        RandomState random = RandomState.m_255302_(holder.m_203334_(), registries.m_255025_(Registries.f_256865_), SEED);
        server.levels.put(dimension, new ServerLevel(server, dimension, new ServerChunkCache(generator, random), SEED, minY, height));
    }

    /** Terrain and biomes of one chunk from the level's generator, attached to the level (a chunk load event is posted). */
    public static ChunkAccess generate(ServerLevel level, int cx, int cz) {
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.m_7726_().m_8481_();
        RandomState random = level.m_7726_().m_214994_();
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(cx, cz), level.m_141937_(), level.m_141928_(),
                generator.m_62218_().m_207840_().iterator().next());
        chunk.m_183442_(generator.m_62218_(), random.m_224579_());
        generator.fillFromNoise(random, chunk);
        // NoiseChunkGeneratorMixin at the return of doFill (blender, structures and cell range unused).
        run(SKY_GUARD, new NoiseChunkGeneratorMixin(), null, null, random, chunk, 0, 0, new CallbackInfoReturnable<>("doFill", false, chunk));
        level.chunks.put(ChunkPos.m_45589_(cx, cz), chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk));
        return chunk;
    }

    /**
     * The game's decoration of one chunk: per step, each placed feature of the chunk's biomes once, in order, with a
     * random seeded per feature and step, through a region over the 3x3 chunks around it; blocks set go to counts.
     */
    public static void decorate(ServerLevel level, int cx, int cz, Map<ResourceLocation, Integer> counts) {
        List<ChunkAccess> around = new ArrayList<>();
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if (level.getChunk(cx + dx, cz + dz) != null) around.add(level.getChunk(cx + dx, cz + dz));
        Counting region = new Counting(level, around, counts);
        ChunkAccess chunk = level.getChunk(cx, cz);
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (int i = 0; i < chunk.m_151559_(); i++)
            for (int c = 0; c < 64; c++) biomes.add(chunk.m_183278_(i).getNoiseBiome(c & 3, c >> 4, c >> 2 & 3));
        Registry<PlacedFeature> placed = level.m_9598_().m_175515_(Registries.PLACED_FEATURE);
        List<ResourceLocation> index = new ArrayList<>(placed.keySet());
        LegacyRandomSource seeds = new LegacyRandomSource(level.m_7328_());
        long a = seeds.m_188505_() | 1L, b = seeds.m_188505_() | 1L;
        long decoration = (long) (cx << 4) * a + (long) (cz << 4) * b ^ level.m_7328_();
        BlockPos origin = new BlockPos(cx << 4, level.m_141937_(), cz << 4);
        // The game also places each step's structure pieces before its features and orders a
        // step's features by one sort over all biomes; here only features run, in the order they
        // are first met in the chunk's biomes.
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            Set<Holder<PlacedFeature>> features = new LinkedHashSet<>();
            for (Holder<Biome> biome : biomes) {
                var steps = biome.m_203334_().m_47536_().m_47818_();
                if (step.ordinal() < steps.size()) steps.get(step.ordinal()).forEach(features::add);
            }
            for (Holder<PlacedFeature> feature : features) {
                region.current = placed.getKey(feature.m_203334_());
                // The game adds the feature's index in that step's sorted feature list; here the
                // index is the feature's position among all placed-feature keys, so a feature's
                // seed need not match the game's.
                long seed = decoration + index.indexOf(region.current) + 10000L * step.ordinal();
                feature.m_203334_().placeWithBiomeCheck(region, level.m_7726_().m_8481_(), new LegacyRandomSource(seed), origin);
            }
        }
    }

    /** Server stop: the stopped event. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** A world-generation region that counts the blocks set, per the id being placed. */
    public static final class Counting extends WorldGenRegion {
        public final Map<ResourceLocation, Integer> counts;
        public ResourceLocation current;

        public Counting(ServerLevel level, List<ChunkAccess> chunks, Map<ResourceLocation, Integer> counts) {
            super(level, chunks);
            this.counts = counts;
        }

        @Override
        public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
            boolean set = super.m_7731_(pos, state, flags);
            if (set && current != null) counts.merge(current, 1, Integer::sum);
            return set;
        }
    }

    private static Method handler(Class<?> mixin, String name) {
        for (Method method : mixin.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        throw new IllegalStateException("no handler " + name + " in " + mixin.getName());
    }

    /** Runs a mixin's handler on the mixin instance (null for a static one); what it throws is thrown as is. */
    private static Object run(Method handler, Object mixin, Object... args) {
        try {
            return handler.invoke(mixin, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A multi-noise biome source whose lookup runs MultiNoiseBiomeSourceMixin's handler at its head, in the mixin's place. */
    static final class HostSource extends MultiNoiseBiomeSource {
        private final MultiNoiseBiomeSourceMixin mixin = new MultiNoiseBiomeSourceMixin() {
            @Override
            protected Climate.ParameterList<Holder<Biome>> m_274409_() {
                return HostSource.this.m_274409_();
            }
        };

        HostSource(Climate.ParameterList<Holder<Biome>> parameters) {
            super(parameters);
        }

        /** The handler's answer where it sets one, else the source's own. */
        @Override
        public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
            CallbackInfoReturnable<Holder<Biome>> cir = new CallbackInfoReturnable<>("getNoiseBiome", true);
            run(PROVINCES, mixin, x, y, z, sampler, cir);
            return cir.isCancelled() ? cir.getReturnValue() : super.m_203407_(x, y, z, sampler);
        }
    }

    /** A biome with the mod's accessor interface, in the mixin's place. */
    static final class HostBiome extends Biome implements BiomeAccessor {
        HostBiome(Biome decoded) {
            super(decoded.modifiableBiomeInfo().get().climateSettings(), decoded.modifiableBiomeInfo().get().effects(),
                    decoded.modifiableBiomeInfo().get().generationSettings());
        }

        @Override
        public void lithoform$setSpecialEffects(BiomeSpecialEffects fx) {
            f_47443_ = fx;
        }
    }

    /** Noise settings with the mod's accessor interface, in the mixin's place. */
    static final class HostSettings extends NoiseGeneratorSettings implements NoiseGeneratorSettingsAccessor {
        HostSettings(JsonElement json) {
            this(DIRECT_CODEC.decode(json), SurfaceRules.RuleSource.CODEC.fieldOf("surface_rule").decode(json.getAsJsonObject()));
        }

        private HostSettings(NoiseGeneratorSettings s, SurfaceRules.RuleSource rule) {
            super(s.noiseSettings(), s.defaultBlock(), s.defaultFluid(), s.noiseRouter(), rule, s.spawnTarget(), s.seaLevel());
        }

        @Override
        public SurfaceRules.RuleSource lithoform$getSurfaceRule() {
            return surfaceRule;
        }
    }
}
