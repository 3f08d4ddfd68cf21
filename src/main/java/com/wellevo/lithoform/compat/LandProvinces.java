/*
 * Replaces land biomes chosen by the multi-noise parameter list with province picks.
 * onServerAboutToStart flattens the OneMap layout and the tables in lithoform/isles.json into one
 * State record, publishes it through a volatile field and bumps an epoch that invalidates
 * per-thread memos. lookup takes the biome the parameter list finds. If the State owns that biome,
 * lookup finds the column's jittered, warped site, that site's climate band and humidity group,
 * and the card the site holds in its block's dealt hand; takeovers, tongues, isles and dense
 * variants may then swap the result. The other public methods answer locate, flood and border
 * queries from the same State, and the server-start hook runs diagnostic scans chosen by system
 * properties.
 */
package com.wellevo.lithoform.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellevo.lithoform.Lithoform;
import com.wellevo.lithoform.bowl.Bowls;
import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

import terrablender.worldgen.IExtendedParameterList;

/**
 * Replaces land biomes with province-wide picks: the land is split into
 * warped, jittered cells on a 1536 block grid, each cell takes a biome from a
 * hand dealt per 4 by 3 block of cells, and isles, takeovers and dense
 * variants are rolled on top from the tables in lithoform/isles.json.
 */
public final class LandProvinces {

    /** Land provinces sit on a 1536 block grid. */
    public static final int SPACING = 1536;
    /** Fraction of a spacing our province seeds may wander off their cell centres. */
    private static final double JITTER = 0.8;
    /** Warp octaves so the province borders are ragged rather than boxy. */
    private static final double[] WARP = {300.0, 110.0, 36.0, 12.0};
    /**
     * Per-octave divisors of block coordinates for the warp noise: octave o moves a column by up
     * to WARP[o] blocks, with noise corners WARP_SCALE[o] blocks apart, so the four octaves
     * together shift a column by less than 300 + 110 + 36 + 12 = 458 blocks on each axis.
     */
    private static final double[] WARP_SCALE = {700.0, 230.0, 75.0, 25.0};

    /** The land table classes: flat, lowland, peak and slope. */
    private static final String[][] CLASSES = {
            {"flat", "flat_variant", "hills", "upland", "plateau", "plateau_variant"},
            {"lowland", "lowland_variant"},
            {"peak", "peak_variant"},
            {"slope", "slope_variant"}};
    /** Humidity band to table group: dry (0) or wet (1). */
    private static final int[] GROUP = {0, 0, 1, 1, 1};
    /** The humidity band whose table opens each group's pool. */
    private static final int[] BASE_HUMIDITY = {1, 2};

    /**
     * Decks per temperature band: two humidity groups times the four land classes, indexed group *
     * CLASSES.length + class, so decks 0 to 3 are dry and 4 to 7 are wet.
     */
    private static final int DECKS = 8;
    /** Whether a block's hand may carry a headliner; can be turned off by system property. */
    static final boolean HEADLINERS = Boolean.parseBoolean(
            System.getProperty("lithoform.headliners", "true"));
    /**
     * Salt mixed into a deal's key before its headliner roll, so that roll does not reuse the draw
     * sequence seeded by the same key.
     */
    private static final long HEAD = 0x4ead11e5L;
    /** One card for each cell of a 4 by 3 block. */
    private static final int HAND = 12;
    /** Cards reserved for the headliner. */
    private static final int BASE = 3;
    private static final int OWN = 2;
    private static final int BORROWED = 1;
    /** Weight the class base takes when a headliner is dealt. */
    private static final int CAP = 2;
    /** Weight boost for tables held by at most two bands. */
    private static final int WIDE = 2;
    /** Weight boost for favoured tables. */
    private static final int FAVOUR = 2;
    /**
     * Salt and noise cell size, in blocks, of the field that splits a loud member from its quiet
     * biome in tongue.
     */
    private static final long TONGUE_SALT = 0x70e6e5l;
    private static final double TONGUE_SCALE = 420.0;

    /**
     * Multipliers that fold grid coordinates, seed and deck into one long before mix scrambles it;
     * GOLDEN also steps the draw and shuffle sequence in deal.
     */
    private static final long GOLDEN = 0x9e3779b97f4a7c15l;
    private static final long MIXER = 0xc2b2ae3d27d4eb4fl;
    private static final long PICK = 0x2545f4914f6cdd1dl;
    /**
     * A hand covers BLOCK_X by BLOCK_Z sites, 4 * 3 = HAND cards, stored row by row at index z *
     * BLOCK_X + x.
     */
    private static final int BLOCK_X = 4;
    private static final int BLOCK_Z = 3;

    /** Shuffles tried per hand while looking for the fewest neighbouring family clashes. */
    private static final int TRIES = 64;

    /**
     * Right, down, down-right and down-left offsets: checking only forward directions counts each
     * adjacent pair of a hand, diagonals included, exactly once.
     */
    private static final int[][] NEIGHBOURS = {{1, 0}, {0, 1}, {1, 1}, {-1, 1}};
    /** Dealt hands, memoized by key in a plain array slot. */
    private static final Deal[] DEALS = new Deal[8 * 1024];
    /**
     * The full key is stored beside the hand because many keys share one slot; a read uses the
     * entry only when the key matches, and a colliding key simply replaces it.
     */
    private record Deal(long key, int[] hand) {}

    /**
     * Everything lookup needs, built in one pass and published as a whole. surface and province
     * are indexed [temperature band][humidity band][slice][continent][erosion]; pool, shares,
     * heads, family and calm are indexed [temperature band][deck] and hold parallel per-card
     * arrays; quiet is indexed [temperature band][humidity group]. owned holds the keys that
     * province and floodFor act on.
     */
    private record State(long seed,
                         ResourceKey<Biome>[][][][][] surface,
                         int[][][][][] province,
                         Holder<Biome>[][][] pool,
                         int[][][] shares,
                         int[][][] heads,
                         int[][][] family,
                         Set<ResourceKey<Biome>> owned,
                         Holder<Biome> river, Holder<Biome> frozenRiver,
                         Map<Holder<Biome>, List<Holder<Biome>>> isles,
                         Map<Holder<Biome>, List<Holder<Biome>>> takeovers,
                         Map<Holder<Biome>, List<Holder<Biome>>> dense,
                         int[][][] calm,
                         Holder<Biome>[][] quiet,
                         Set<Holder<Biome>> loud) {}
    /**
     * Direct-mapped memo of isle rolls, slot taken from the low 12 bits of the roll.
     */
    private static final Isle[] ISLES = new Isle[4096];
    /**
     * Salt keeping site climate memo keys apart from other hashes derived from the same site.
     */
    private static final long CLIMATE_SALT = 0xc11a7el;
    /**
     * Probe offsets in quarters of a spacing: the seed point itself and four points 384 blocks
     * away along each axis.
     */
    private static final int[][] CLIMATE_PROBES = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Direct-mapped memo of site climates, slot taken from the low 12 bits of the salted key.
     */
    private static final SiteClimate[] CLIMATES = new SiteClimate[4096];
    /**
     * host is the flat-class biome at the disc centre; island is null when the host has no choices
     * or the disc rim strays onto other hosts.
     */
    private record Isle(long key, @Nullable Holder<Biome> host, @Nullable Holder<Biome> island) {}

    /** Chance that a province site lets its host turn into the dense variant at all. */
    private static final double DENSE_CHANCE = Double.parseDouble(
            System.getProperty("lithoform.denseChance", "0.25"));
    /**
     * Noise cell size, in blocks, of the field that decides where inside a chosen site the dense
     * variant shows.
     */
    private static final double DENSE_SCALE = 450.0;
    /** Noise level above which the dense variant replaces its host. */
    private static final double DENSE_LEVEL = Double.parseDouble(
            System.getProperty("lithoform.denseLevel", "0.2"));
    /**
     * Salt for both the per-site dense roll and its noise field.
     */
    private static final long DENSE_SALT = 0xde45el;

    /**
     * Null until the first parents() call fills it from isles.json; it is not cleared on rearming.
     */
    private static volatile Map<ResourceKey<Biome>, ResourceKey<Biome>> parents;

    /**
     * Biomes in this tag are never flooded by floodFor.
     */
    public static final TagKey<Biome> HOLDS_WATER = TagKey.m_203882_(Registries.f_256952_,
            new ResourceLocation("lithoform", "holds_water"));

    /**
     * Null until arming finishes and again at the start of each arming; readers copy it into a
     * local once so a single call sees one State throughout.
     */
    @Nullable
    private static volatile State state;
    /** Bumped on every (re)arming; invalidates the per thread memos below. */
    private static volatile int epoch;

    /**
     * Layout table kinds, set early in arming even when provinces are switched off, so kind and
     * traceColumns can still read them.
     */
    private static String[][][][][] kinds;

    /** The land table kind at a climate point, or "?" before arming. */
    public static String kind(Climate.TargetPoint t) {
        // The index order follows the layout: temperature band, humidity band, weirdness slice,
        // continentalness and erosion, each mapped from the target point by OneMap.
        String[][][][][] k = kinds;
        return k == null ? "?"
                : k[OneMap.band(OneMap.TEMPERATURES, t.f_187003_())]
                [OneMap.band(OneMap.HUMIDITIES, t.f_187004_())]
                [OneMap.slice(t.f_187008_())]
                [OneMap.continent(t.f_187005_())]
                [OneMap.erosion(t.f_187006_())];
    }

    /**
     * Lets callers compare with a remembered value to notice that the server has rearmed and that
     * results tied to the old State are stale.
     */
    public static int epoch() {
        return epoch;
    }

    private LandProvinces() {
    }

    /**
     * State is cleared and the epoch bumped first, so lookups during the rebuild return null and
     * per-thread column caches stop matching. The shared memos are emptied because their keys mix
     * in the seed but not the tables, and a new server may carry different tables.
     */
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        state = null;
        epoch++;
        Arrays.fill(DEALS, null);
        Arrays.fill(MARKS, null);
        Arrays.fill(ISLES, null);
        Arrays.fill(CLIMATES, null);
        MinecraftServer server = event.getServer();
        Registry<Biome> registry = server.m_206579_().m_175515_(Registries.f_256952_);

        OneMap.Layout layout = OneMap.layout(registry);
        kinds = layout.kinds();

        // The off switch is checked after kinds is set, so kind still answers; state stays null
        // and every province query falls back to its before-arming answer.
        if (!Boolean.parseBoolean(System.getProperty("lithoform.landProvinces", "true"))) {
            Lithoform.LOGGER.info("Land provinces are off by system property.");
            return;
        }

        /* Flatten the layout into biome keys and land classes once, up front. */
        Map<String, Integer> classOf = new HashMap<>();
        // Maps each table name to its land class index: 0 flat, 1 lowland, 2 peak, 3 slope. Layout
        // kinds outside CLASSES get -1 below, and cells of that kind are never replaced.
        for (int c = 0; c < CLASSES.length; c++) {
            for (String table : CLASSES[c]) classOf.put(table, c);
        }
        // The slice count comes from the layout; temperature and humidity are fixed at 5 bands,
        // continentalness and erosion at 7.
        int slices = layout.ids()[0][0].length;
        ResourceKey<Biome>[][][][][] surface = new ResourceKey[5][5][slices][7][7];
        int[][][][][] province = new int[5][5][slices][7][7];
        Set<ResourceKey<Biome>> owned = new HashSet<>();
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++)
                for (int s = 0; s < slices; s++)
                    for (int c = 0; c < 7; c++)
                        for (int e = 0; e < 7; e++) {
                            ResourceKey<Biome> key = key(layout.ids()[i][j][s][c][e]);
                            surface[i][j][s][c][e] = key;
                            province[i][j][s][c][e] = classOf.getOrDefault(layout.kinds()[i][j][s][c][e], -1);
                            // A key found in at least one land cell becomes owned, even if the
                            // same biome also fills non-land cells; province separates those cases
                            // by the cell's class.
                            if (province[i][j][s][c][e] >= 0) owned.add(key);
                        }

        /* Which temperature/humidity cells each table biome appears in. */
        Map<String, Set<Integer>> held = new HashMap<>();
        // held maps each biome id a table resolves to onto the temperature and humidity cells,
        // encoded i * 5 + j, where it appears; a biome served by several tables in one cell still
        // counts that cell once.
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++)
                for (String[] tables : CLASSES)
                    for (String table : tables)
                        held.computeIfAbsent(table(layout, table, i, j), k -> new HashSet<>()).add(i * 5 + j);

        /* Pools per temperature band and group/class deck. */
        Holder<Biome>[][][] pool = new Holder[5][DECKS][];
        int[][][] shares = new int[5][DECKS][];
        int[][][] heads = new int[5][DECKS][];
        // Ids listed under no_headline can still be drawn as ordinary cards.
        Set<String> showpieces = new HashSet<>();
        /* Biomes that never headline a hand. */
        for (JsonElement id : isleJson().getAsJsonArray("no_headline")) showpieces.add(id.getAsString());
        // Favoured ids double their draw weight and are listed twice among the headliner
        // candidates.
        Set<String> favoured = new HashSet<>();
        for (JsonElement id : isleJson().getAsJsonArray("favoured")) favoured.add(id.getAsString());
        // Each id in a look_alike group maps to its group's index in the array; when the array is
        // absent no ids share a family.
        Map<String, Integer> lookAlike = new HashMap<>();
        JsonArray groups = isleJson().getAsJsonArray("look_alike");
        /* Biomes in the same look_alike group count as one family. */
        for (int f = 0; groups != null && f < groups.size(); f++)
            for (JsonElement id : groups.get(f).getAsJsonArray())
                lookAlike.put(id.getAsString(), f);
        // family holds, for each card, the pool index of the card leading its family.
        int[][][] family = new int[5][DECKS][];
        // Calm indices default to empty arrays so deal can read calm.length for every deck.
        int[][][] calm = new int[5][DECKS][0];
        // Per band and group, the first calm id, which tongue mixes into loud members.
        Holder<Biome>[][] quiet = new Holder[5][2];
        // The calm object is keyed by temperature band written as a string, each entry holding dry
        // and wet arrays.
        JsonObject calmJson = isleJson().getAsJsonObject("calm");
        // Loud ids missing from the registry are skipped.
        Set<Holder<Biome>> loud = new HashSet<>();
        for (JsonElement id : isleJson().getAsJsonArray("loud"))
            registry.m_203636_(key(id.getAsString())).ifPresent(loud::add);
        // For each temperature band i and humidity group g, the loop over classes below builds
        // deck d = g * CLASSES.length + c.
        for (int i = 0; i < 5; i++)
            for (int g = 0; g < 2; g++)

        for (int c = 0; c < CLASSES.length; c++) {
            int d = g * CLASSES.length + c;
            List<String> names = new ArrayList<>();
            List<Integer> w = new ArrayList<>();
            // Card 0 is the class base table at the group's base humidity band; a hand dealt
            // without a headliner fills its headline cards with this card.
            names.add(table(layout, CLASSES[c][0], i, BASE_HUMIDITY[g]));     // the class base
            w.add(0); // weighted only when a headliner is dealt
            // Collects each distinct biome of every table the class draws from over the group's
            // humidity bands, in band order. Weight is 1, doubled when the biome appears in at
            // most two temperature/humidity cells and doubled again when favoured: a favoured
            // biome held in two cells weighs 4.
            for (int j = 0; j < 5; j++) {
                if (GROUP[j] != g) continue;
                for (String t : tablesOf(g, c)) {
                    String id = table(layout, t, i, j);
                    if (!names.contains(id)) {
                        names.add(id);
                        w.add((held.get(id).size() <= 2 ? WIDE : 1) * (favoured.contains(id) ? FAVOUR : 1));
                    }
                }
            }
            // Calm cards exist only for the flat class and only for bands listed in the calm
            // object; other decks keep their empty calm array.
            JsonArray calmIds = c == 0 && calmJson.has(String.valueOf(i))
                    ? calmJson.getAsJsonObject(String.valueOf(i)).getAsJsonArray(g == 0 ? "dry" : "wet") : null;
            if (calmIds != null) {
                calm[i][d] = new int[calmIds.size()];
                for (int q = 0; q < calmIds.size(); q++) {
                    String id = calmIds.get(q).getAsString();
                    // A calm id not yet in the pool is appended; either way its weight ends at 0,
                    // since deal places calm cards directly.
                    if (!names.contains(id)) {
                        names.add(id);
                        w.add(0);
                    }
                    int k = names.indexOf(id);
                    w.set(k, 0); // calm cards are always dealt, never drawn
                    calm[i][d][q] = k;
                }
                quiet[i][g] = registry.m_246971_(key(calmIds.get(0).getAsString()));
            }
            // Pool holders follow the order of names, so every index in shares, heads, family and
            // calm refers to the same biome.
            pool[i][d] = new Holder[names.size()];
            for (int k = 0; k < names.size(); k++)
                pool[i][d][k] = registry.m_246971_(key(names.get(k)));
            shares[i][d] = w.stream().mapToInt(Integer::intValue).toArray();
            // Candidates skip card 0 and need weight at least WIDE without being listed under
            // no_headline, which with the weights above means rare or favoured biomes; calm cards,
            // at weight 0, never qualify.
            List<Integer> h = new ArrayList<>();
            for (int k = 1; k < names.size(); k++)        // headliner candidates
                if (w.get(k) >= WIDE && !showpieces.contains(names.get(k)))
                    for (int f = favoured.contains(names.get(k)) ? FAVOUR : 1; f > 0; f--) h.add(k);
            heads[i][d] = h.stream().mapToInt(Integer::intValue).toArray();
            // Every member of a look-alike group ends up with the same leader, the group's first
            // card in the pool, so drop and clashes can compare families with ==.
            family[i][d] = new int[names.size()];
            for (int k = 0; k < names.size(); k++) {
                family[i][d][k] = k; // its own family unless an earlier look-alike leads it
                Integer f = lookAlike.get(names.get(k));
                for (int m = 0; f != null && m < k; m++)
                    if (f.equals(lookAlike.get(names.get(m)))) { family[i][d][k] = m; break; }
            }
        }

        // Isles and takeovers come from the same groups array: isles from each group's isles
        // lists, takeovers from its provinces lists.
        Map<Holder<Biome>, List<Holder<Biome>>> isles = isleTable(registry, "isles");
        Map<Holder<Biome>, List<Holder<Biome>>> takeovers = isleTable(registry, "provinces");
        // Takeover, isle and dense picks are added to owned as well, so floodFor handles them like
        // the table biomes they stand in for.
        for (List<Holder<Biome>> picks : takeovers.values())
            for (Holder<Biome> pick : picks)
                pick.m_203543_().ifPresent(owned::add);
        // dense maps each parent in parents() to a one-element list holding its variant; pairs
        // with either side unregistered are skipped.
        Map<Holder<Biome>, List<Holder<Biome>>> dense = new HashMap<>();
        for (Map.Entry<ResourceKey<Biome>, ResourceKey<Biome>> e : parents().entrySet())
            registry.m_203636_(e.getValue()).ifPresent(parent -> registry.m_203636_(e.getKey())
                    .ifPresent(variant -> dense.put(parent, List.of(variant))));
        for (Map<Holder<Biome>, List<Holder<Biome>>> table : List.of(isles, dense))
            for (List<Holder<Biome>> picks : table.values())
                for (Holder<Biome> pick : picks)
                    pick.m_203543_().ifPresent(owned::add);

        // The seed stored here keys every site, deal, isle, takeover and noise roll, so the same
        // seed and tables give the same provinces.
        state = new State(server.m_129910_().m_246337_().m_245499_(),
                surface, province, pool, shares, heads, family, owned,
                registry.m_246971_(Biomes.f_48208_), registry.m_246971_(Biomes.f_48212_),
                isles, takeovers, dense, calm, quiet, loud);
        Lithoform.LOGGER.info("Land provinces armed: {} blocks between sites, {} land biomes in play, {} isle hosts, {} takeover hosts.",
                SPACING, owned.size(), isles.size(), takeovers.size());
    }

    /** The tables a class draws from: dry flats also draw the lowland tables. */
    private static String[] tablesOf(int group, int land) {
        // Dry flat decks get the flat and lowland tables together, in that order, because province
        // sends dry lowland sites to the flat deck; every other deck uses its own class list.
        if (group == 0 && land == 0) {
            String[] all = new String[CLASSES[0].length + CLASSES[1].length];
            System.arraycopy(CLASSES[0], 0, all, 0, CLASSES[0].length);
            System.arraycopy(CLASSES[1], 0, all, CLASSES[0].length, CLASSES[1].length);
            return all;
        }
        return CLASSES[land];
    }

    /** The biome id of a table at a band, falling back from a missing variant to its base table. */
    private static String table(OneMap.Layout layout, String name, int i, int j) {
        // A null entry for a variant table falls back to the table named without _variant, at the
        // same band.
        String id = layout.tables().get(name)[i][j];
        return id != null ? id : layout.tables().get(name.replace("_variant", ""))[i][j];
    }

    /**
     * key is the full salted key that chose the memo slot; band is the median temperature band and
     * group the humidity group of the median humidity band.
     */
    private record SiteClimate(long key, int band, int group) {}

    /**
     * Reopens and parses the resource on every call, and arming calls it several times. A missing
     * resource or malformed JSON surfaces as IllegalStateException, which propagates out of the
     * caller.
     */
    private static JsonObject isleJson() {
        try (Reader reader = new InputStreamReader(LandProvinces.class.getResourceAsStream("/lithoform/isles.json"),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Lithoform could not read lithoform/isles.json", e);
        }
    }

    /** Host to choices table from the groups in isles.json: each preference list gives its first registered biome. */
    private static Map<Holder<Biome>, List<Holder<Biome>>> isleTable(Registry<Biome> registry, String field) {
        Map<Holder<Biome>, List<Holder<Biome>>> table = new HashMap<>();
        // Each group may carry the field as a list of preference lists; each list adds its first
        // id present in the registry, and a list with none adds nothing.
        for (JsonElement g : isleJson().getAsJsonArray("groups")) {
            List<Holder<Biome>> choices = new ArrayList<>();
            if (!g.getAsJsonObject().has(field)) continue;
            for (JsonElement prefs : g.getAsJsonObject().getAsJsonArray(field))
                for (JsonElement id : prefs.getAsJsonArray()) {
                    Optional<Holder.Reference<Biome>> h = registry.m_203636_(key(id.getAsString()));
                    if (h.isPresent()) {
                        choices.add(h.get());
                        break; // first registered pick for this host
                    }
                }
            // Every registered host of the group gets the group's choices minus itself; a host
            // left with no choice gets no entry, and a host named again by a later group has its
            // entry replaced.
            for (JsonElement id : g.getAsJsonObject().getAsJsonArray("hosts"))
                registry.m_203636_(key(id.getAsString())).ifPresent(host -> {
                    List<Holder<Biome>> own = choices.stream().filter(c -> c != host).toList();
                    if (!own.isEmpty()) table.put(host, own);
                });
        }
        return table;
    }

    /** Dense variants to their parent biomes, read once from isles.json. */
    public static Map<ResourceKey<Biome>, ResourceKey<Biome>> parents() {
        // Keys of the returned map are the JSON values of the dense object, and its values are the
        // property names.
        Map<ResourceKey<Biome>, ResourceKey<Biome>> p = parents;
        if (p == null) {
            p = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : isleJson().getAsJsonObject("dense").entrySet())
                p.put(key(e.getValue().getAsString()), key(e.getKey()));
            parents = p;
        }
        return p;
    }

    /** The biome followed by its dense variants. */
    public static List<ResourceKey<Biome>> withVariants(ResourceKey<Biome> biome) {
        // Variants follow the biome in the map's iteration order; a biome with no variants yields
        // a one-element list.
        List<ResourceKey<Biome>> out = new ArrayList<>(List.of(biome));
        parents().forEach((variant, parent) -> {
            if (parent.equals(biome)) out.add(variant);
        });
        return out;
    }

    /** Biome ids isles.json asks to be registered. */
    public static List<String> isleRegistrations() {
        // The register array must be present in isles.json, which is read again on each call.
        List<String> ids = new ArrayList<>();
        for (JsonElement id : isleJson().getAsJsonArray("register")) ids.add(id.getAsString());
        return ids;
    }

    /** Logs the climate, tables and biomes of a few columns around their ground level. */
    private static void traceColumns(ServerStartedEvent event, String spec) {
        // Spec is semicolon-separated x,z block pairs, such as "100,-40;2000,0". For each pair,
        // nine heights are sampled from 16 below to 16 above the generator's ocean-floor height in
        // 4-block steps, and the log compares the raw parameter-list answer, the layout table and
        // land class at that climate, the province lookup and the biome source's own answer.
        ServerLevel level = event.getServer().m_129783_();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState random = level.m_7726_().m_214994_();
        Climate.Sampler sampler = random.m_224579_();
        Climate.ParameterList<Holder<Biome>> parameters;
        try {
            // The parameter list comes by reflection from the first declared method carrying
            // either listed name; if none is found the trace is skipped with a warning.
            Method m = Arrays.stream(MultiNoiseBiomeSource.class.getDeclaredMethods())
                    .filter(d -> List.of("parameters", "m_274409_").contains(d.getName())).findFirst()
                    .orElseThrow(NoSuchMethodException::new);
            m.setAccessible(true);
            parameters = (Climate.ParameterList<Holder<Biome>>) m.invoke(generator.m_62218_());
        } catch (ReflectiveOperationException ex) {
            Lithoform.LOGGER.warn("[trace] no parameter list", ex);
            return;
        }
        State s = state;
        for (String xz : spec.split(";")) {
            String[] v = xz.split(",");
            int x = Integer.parseInt(v[0].trim()), z = Integer.parseInt(v[1].trim());
            int ground = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            for (int y = ground - 16; y <= ground + 16; y += 4) {
            int qx = QuartPos.m_175400_(x), qy = QuartPos.m_175400_(y), qz = QuartPos.m_175400_(z);
            Climate.TargetPoint t = sampler.m_183445_(qx, qy, qz);
            Holder<Biome> found = ((IExtendedParameterList<Holder<Biome>>) parameters)
                    .findValuePositional(t, qx, qy, qz);
            int i = OneMap.band(OneMap.TEMPERATURES, t.f_187003_()),
                    j = OneMap.band(OneMap.HUMIDITIES, t.f_187004_()),
                    sl = OneMap.slice(t.f_187008_()),
                    c = OneMap.continent(t.f_187005_()), e = OneMap.erosion(t.f_187006_());
            Lithoform.LOGGER.info("[trace] {} {} y{} ground{} depth{} found={} table={} kind={} land={} lookup={} source={}",
                    x, z, y, ground, Climate.m_186796_(t.f_187007_()), name(found),
                    s == null ? "-" : s.surface[i][j][sl][c][e].m_135782_(),
                    kinds[i][j][sl][c][e],
                    s == null ? "-" : s.province[i][j][sl][c][e],
                    name(lookup(parameters, qx, qy, qz, sampler)),
                    name(generator.m_62218_().m_203407_(qx, qy, qz, sampler)));
            }
        }
    }

    private static String name(@Nullable Holder<Biome> h) {
        return h == null ? "null" : h.m_203543_().map(k -> k.m_135782_().toString()).orElse("?");
    }

    /**
     * Each diagnostic runs only when its system property is set, in the order trace, leak scan,
     * fall scan, biome maps, fall dump.
     */
    public static void onServerStarted(ServerStartedEvent event) {
        String trace = System.getProperty("lithoform.traceColumns");
        if (trace != null) traceColumns(event, trace);
        String leaks = System.getProperty("lithoform.leakScan");
        if (leaks != null) for (String spec : leaks.split(";")) leakScan(spec);
        String falls = System.getProperty("lithoform.fallScan");
        if (falls != null) {
            // fallScan is four comma-separated integers passed to Bowls.fallSites as one array;
            // each returned row is logged as six numbers.
            String[] b = falls.split(",");
            long t0 = System.nanoTime();
            int[][] got = Bowls.fallSites(new int[]{Integer.parseInt(b[0]), Integer.parseInt(b[1]),
                    Integer.parseInt(b[2]), Integer.parseInt(b[3])});
            Lithoform.LOGGER.info("[falls] {} sites in {} ms", got.length, (System.nanoTime() - t0) / 1_000_000);
            for (int[] f : got)
                Lithoform.LOGGER.info("[falls] {} {} lip {} foot {} dir {} {}", f[0], f[1], f[2], f[3], f[4], f[5]);
        }
        String specs = System.getProperty("lithoform.biomeMap");
        /* One map file per ';' separated spec. */
        String[] list = specs == null ? new String[0] : specs.split(";");
        for (int m = 0; m < list.length; m++)
            biomeMap(event, list[m], list.length == 1 ? "biome_map.txt" : "biome_map_" + m + ".txt");
        // fallDump is a single integer passed with the server directory to Bowls.dumpFalls.
        String dumpHalf = System.getProperty("lithoform.fallDump");
        if (dumpHalf != null) {
            long t0 = System.nanoTime();
            Bowls.dumpFalls(event.getServer().m_6237_().toPath(), Integer.parseInt(dumpHalf));
            Lithoform.LOGGER.info("[fall-dump] {} ms", (System.nanoTime() - t0) / 1_000_000);
        }
    }

    /** Biome maps take the height from the bowl surface instead of the chunk generator. */
    private static final boolean FAST_MAP = Boolean.getBoolean("lithoform.fastMap");

    /** Counts water columns around a centre whose water could spill over a lower neighbour. */
    private static void leakScan(String spec) {
        // Spec is cx,cz,half; the square from cx - half to cx + half - 1 on each axis is scanned,
        // with one z row per parallel task.
        String[] v = spec.split(",");
        int cx = Integer.parseInt(v[0].trim()), cz = Integer.parseInt(v[1].trim());
        int half = Integer.parseInt(v[2].trim());
        long started = System.currentTimeMillis();
        AtomicInteger water = new AtomicInteger();
        Queue<String> found = new ConcurrentLinkedQueue<>();
        IntStream.range(-half, half).parallel().forEach(i -> {
            int z = cz + i;
            for (int x = cx - half; x < cx + half; x++) {
                double top = Bowls.waterAt(x, z);
                // A column counts only when it has water whose level, (int) top - 1, lies above
                // its floored surface.
                if (Double.isNaN(top) || Math.floor(Bowls.surfaceAt(x, z)) >= (int) top - 1) continue;
                water.incrementAndGet();
                // A neighbour holds water up to the higher of its own surface and its own water
                // level minus one, and a dry neighbour with surface below 62 counts as holding 62.
                // For example, top 70.4 gives level 69, and a dry neighbour at surface 60 holds
                // only 62, so the column is logged as leaking at its first such neighbour.
                for (int[] n : new int[][]{{x + 1, z}, {x - 1, z}, {x, z + 1}, {x, z - 1}}) {
                    double nt = Bowls.waterAt(n[0], n[1]), ns = Math.floor(Bowls.surfaceAt(n[0], n[1]));
                    double held = Math.max(ns, Double.isNaN(nt) ? (ns < 62 ? 62 : ns) : nt - 1);
                    if (held < (int) top - 1) {
                        found.add(x + " " + z + " water" + (int) top + " side" + (int) ns);
                        break;
                    }
                }
            }
        });
        Lithoform.LOGGER.info("[leaks] {} around {} {}: {} water columns, {} leaking, {} ms",
                spec, cx, cz, water.get(), found.size(), System.currentTimeMillis() - started);
        // Only 40 leaks are logged, in the order the parallel tasks queued them; the summary
        // reports the full count.
        found.stream().limit(40).forEach(l -> Lithoform.LOGGER.info("[leak] {}", l));
    }

    /** Writes a grid of biome index and height pairs around a centre to a file in the server directory. */
    private static void biomeMap(ServerStartedEvent event, String spec, String file) {
        // Spec is cx,cz,half,step, giving n = 2 * half / step samples per axis from cx - half and
        // cz - half; 0,0,512,8 gives 128 by 128. Rows run along z and columns along x, built in
        // parallel and stored by index so the file keeps their order.
        String[] v = spec.split(",");
        int cx = Integer.parseInt(v[0].trim()), cz = Integer.parseInt(v[1].trim());
        int half = Integer.parseInt(v[2].trim()), step = Integer.parseInt(v[3].trim());
        ServerLevel level = event.getServer().m_129783_();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState random = level.m_7726_().m_214994_();
        BiomeSource source = generator.m_62218_();
        Climate.Sampler sampler = random.m_224579_();

        Map<String, Integer> index = new ConcurrentHashMap<>();
        List<String> names = new ArrayList<>();
        int n = 2 * half / step;
        String[] rows = new String[n];
        long started = System.currentTimeMillis();
        IntStream.range(0, n).parallel().forEach(i -> {
            int z = cz - half + i * step;
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < n; j++) {
                int x = cx - half + j * step;
                // Height is the floored bowl surface when FAST_MAP is set, otherwise the
                // generator's ocean-floor height; the biome is then sampled at that height.
                int y = FAST_MAP ? (int) Math.floor(Bowls.surfaceAt(x, z))
                        : generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                Holder<Biome> biome = source.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y),
                        QuartPos.m_175400_(z), sampler);
                String id = biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("?");
                // Indices are handed out inside computeIfAbsent while holding the names lock, so
                // each distinct id gets one index equal to its position in names; which id gets
                // which number depends on thread timing.
                int k = index.computeIfAbsent(id, s -> {
                    synchronized (names) {
                        names.add(s);
                        return names.size() - 1;
                    }
                });
                // Each cell is written as biomeIndex:height.
                row.append(j == 0 ? "" : " ").append(k).append(':').append(y);
            }
            rows[i] = row.toString();
        });

        Path out = event.getServer().m_6237_().toPath().resolve(file);
        // The file holds a header with cx cz half step, a line of biome ids in index order, then
        // one line per z row; a write failure is only logged.
        try (Writer w = Files.newBufferedWriter(out)) {
            w.write(cx + " " + cz + " " + half + " " + step + System.lineSeparator());
            w.write(String.join(" ", names) + System.lineSeparator());
            for (String row : rows) w.write(row + System.lineSeparator());
        } catch (IOException e) {
            Lithoform.LOGGER.warn("Biome map not written", e);
        }
        Lithoform.LOGGER.info("Biome map {} x {} written to {} in {} ms",
                n, n, out, System.currentTimeMillis() - started);
    }

    private static ResourceKey<Biome> key(String id) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id));
    }

    /** Spiral search outwards from a position, testing every height step of each column. */
    @Nullable
    public static Pair<BlockPos, Holder<Biome>> findClosest(BiomeSource source, BlockPos pos, int radius,
            int horizontalStep, int verticalStep, Predicate<Holder<Biome>> predicate,
            Climate.Sampler sampler, LevelReader level) {
        // steps counts spiral rings: radius 100 with step 32 gives 3. Offsets spiral out from the
        // origin so nearer columns are tested first, each column trying the heights array in
        // order; the first match wins, otherwise null.
        int steps = Math.floorDiv(radius, horizontalStep);
        int[] heights = Mth.m_216250_(pos.m_123342_(), level.m_141937_() + 1, level.m_151558_(), verticalStep).toArray();
        for (BlockPos.MutableBlockPos offset : BlockPos.m_121935_(BlockPos.f_121853_, steps, Direction.EAST, Direction.SOUTH)) {
            int x = pos.m_123341_() + offset.m_123341_() * horizontalStep;
            int z = pos.m_123343_() + offset.m_123343_() * horizontalStep;
            int quartX = QuartPos.m_175400_(x), quartZ = QuartPos.m_175400_(z);
            for (int y : heights) {
                Holder<Biome> biome = source.m_203407_(quartX, QuartPos.m_175400_(y), quartZ, sampler);
                if (predicate.test(biome)) return Pair.of(new BlockPos(x, y, z), biome);
            }
        }
        return null;
    }

    /** Whether any biome the provinces can place matches the predicate. */
    public static boolean locates(Predicate<Holder<Biome>> predicate) {
        // Checks every pool card, isle choice, takeover pick and dense variant; quiet biomes are
        // covered because calm ids are pool cards. Before arming nothing is located.
        State s = state;
        if (s == null) return false;
        for (Holder<Biome>[][] row : s.pool)
            for (Holder<Biome>[] cell : row)
                for (Holder<Biome> biome : cell)
                    if (predicate.test(biome)) return true;
        for (Map<Holder<Biome>, List<Holder<Biome>>> table : List.of(s.isles, s.takeovers, s.dense))
            for (List<Holder<Biome>> picks : table.values())
                for (Holder<Biome> biome : picks)
                    if (predicate.test(biome)) return true;
        return false;
    }

    /**
     * The province biome at a quart position, or null before arming.
     */
    public static @Nullable Holder<Biome> lookup(Climate.ParameterList<Holder<Biome>> parameters, int x, int y, int z,
                                                 Climate.Sampler sampler) {
        State s = state;
        if (s == null) return null;
        Climate.TargetPoint target = sampler.m_183445_(x, y, z);
        // Depths above this shallowest entry minimum, or below HIGHEST, go straight to atTarget
        // without the column cache.
        long lowest = lowestDepth(parameters);
        if (target.f_187007_() > lowest || target.f_187007_() < HIGHEST)
            return atTarget(s, parameters, target, x, y, z, sampler);
        /* Between the highest depth and the shallowest entry of the biome tree
         * a column answers the same as at the top, so the answer is cached per column. */
        Above above = ABOVE.get()[(x & 7) | ((z & 7) << 3)];
        if (above.matches(parameters, target, x, z)) return above.biome;
        // On a miss the answer is also computed at depth HIGHEST, and the column is cached with
        // this depth only when both agree, so later calls at that depth or less reuse it.
        Holder<Biome> biome = atTarget(s, parameters, target, x, y, z, sampler);
        Climate.TargetPoint top = new Climate.TargetPoint(target.f_187003_(), target.f_187004_(),
                target.f_187005_(), target.f_187006_(), HIGHEST, target.f_187008_());
        if (atTarget(s, parameters, top, x, y, z, sampler) == biome)
            above.set(parameters, target, x, z, biome);
        return biome;
    }

    /**
     * Shared by the direct and the cached path of lookup; dense variants are applied last, after
     * takeovers, tongues and isles, and only when the result has a dense entry.
     */
    private static Holder<Biome> atTarget(State s, Climate.ParameterList<Holder<Biome>> parameters,
                                          Climate.TargetPoint target, int x, int y, int z, Climate.Sampler sampler) {
        Holder<Biome> found = province(s, parameters, target, x, y, z, sampler);
        if (!dense(s, found, QuartPos.m_175402_(x) + 2, QuartPos.m_175402_(z) + 2)) return found;
        return s.dense.get(found).get(0);
    }

    /**
     * Quantized depth of -4.0, the lower bound of the depth range where lookup caches columns.
     */
    private static final long HIGHEST = Climate.m_186779_(-4.0f);

    /** One cached column per x/z slot of an 8 by 8 quart tile, per worldgen thread. */
    private static final ThreadLocal<Above[]> ABOVE = ThreadLocal.withInitial(() -> {
        Above[] columns = new Above[64];
        Arrays.setAll(columns, k -> new Above());
        return columns;
    });

    /**
     * Mutable cache entry for one quart column, reached by a single thread through ABOVE; it
     * stores every climate value except depth for exact comparison, plus the depth at which it was
     * verified.
     */
    private static final class Above {
        private Climate.ParameterList<Holder<Biome>> parameters;
        private int epoch;
        private int x;
        private int z;
        private long temperature;
        private long humidity;
        private long continentalness;
        private long erosion;
        private long weirdness;
        private long depth;
        private Holder<Biome> biome;

        /**
         * The epoch check discards entries from before a rearm even when the same parameter list
         * object is reused.
         */
        boolean matches(Climate.ParameterList<Holder<Biome>> parameters, Climate.TargetPoint t, int x, int z) {
            return this.parameters == parameters && epoch == LandProvinces.epoch && this.x == x && this.z == z
                    && t.f_187007_() <= depth && t.f_187003_() == temperature && t.f_187004_() == humidity
                    && t.f_187005_() == continentalness && t.f_187006_() == erosion && t.f_187008_() == weirdness;
        }

        void set(Climate.ParameterList<Holder<Biome>> parameters, Climate.TargetPoint t, int x, int z,
                 Holder<Biome> biome) {
            this.parameters = parameters;
            epoch = LandProvinces.epoch;
            this.x = x;
            this.z = z;
            temperature = t.f_187003_();
            humidity = t.f_187004_();
            continentalness = t.f_187005_();
            erosion = t.f_187006_();
            weirdness = t.f_187008_();
            depth = t.f_187007_();
            this.biome = biome;
        }
    }

    /** The shallowest depth found in a parameter list, remembered per list and epoch. */
    private record LowestDepth(Climate.ParameterList<Holder<Biome>> parameters, int epoch, long depth) {}
    /**
     * Shared memo of the last list's shallowest depth, recomputed whenever a different list or a
     * new epoch is seen.
     */
    private static volatile LowestDepth lowestDepth;

    private static long lowestDepth(Climate.ParameterList<Holder<Biome>> parameters) {
        LowestDepth known = lowestDepth;
        if (known == null || known.parameters != parameters || known.epoch != epoch)
            lowestDepth = known = new LowestDepth(parameters, epoch, findLowestDepth(parameters));
        return known.depth;
    }

    /** The lowest depth minimum over the plain list and every TerraBlender region tree, read by reflection. */
    private static long findLowestDepth(Climate.ParameterList<Holder<Biome>> parameters) {
        // Starts from the depth minimum of every plain entry; while TerraBlender's regions are
        // uninitialised that is the answer.
        long lowest = Long.MAX_VALUE;
        for (Pair<Climate.ParameterPoint, Holder<Biome>> value : parameters.m_186850_())
            lowest = Math.min(lowest, value.getFirst().f_186867_().f_186813_());
        // The cast needs the parameter list to implement TerraBlender's IExtendedParameterList.
        IExtendedParameterList<?> regions = (IExtendedParameterList<?>) parameters;
        if (!regions.isInitialized()) return lowest;
        try {
            // For each region tree, the root node is the field whose type is nested in the tree's
            // class, and its parameter space is the Climate.Parameter[] field on the node's
            // topmost class; entry 4 is depth in the order TargetPoint takes its values, and its
            // minimum joins the result.
            for (int i = 0; i < regions.getTreeCount(); i++) {
                Object tree = regions.getTree(i);
                // the tree's root is the field whose type is nested in the tree's class
                Object root = field(tree, tree.getClass(),
                        type -> type.getName().startsWith(tree.getClass().getName() + "$"));
                // the parameter space is declared on the topmost node class
                Class<?> node = root.getClass();
                while (node.getSuperclass() != Object.class) node = node.getSuperclass();
                Climate.Parameter[] dimensions = (Climate.Parameter[]) field(root, node,
                        type -> type == Climate.Parameter[].class);
                lowest = Math.min(lowest, dimensions[4].f_186813_());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Lithoform.LOGGER.warn("Could not read the biome tree, every height is looked up on its own", e);
            return Long.MIN_VALUE; // disables the column cache
        }
        return lowest;
    }

    /**
     * Returns the first declared field of exactly this class, in reflection order, whose type
     * passes the test; inherited fields are not searched, so the caller passes the declaring
     * class.
     */
    private static Object field(Object owner, Class<?> type, Predicate<Class<?>> wanted)
            throws ReflectiveOperationException {
        for (Field f : type.getDeclaredFields())
            if (wanted.test(f.getType())) {
                f.setAccessible(true);
                return f.get(owner);
            }
        throw new NoSuchFieldException(type.getName());
    }

    @Nullable
    private static Holder<Biome> province(State s, Climate.ParameterList<Holder<Biome>> parameters,
                                          Climate.TargetPoint target, int x, int y, int z, Climate.Sampler sampler) {
        // Only a biome the parameter list itself picks can be replaced: unowned picks, and
        // climates whose layout cell has no land class, pass through unchanged.
        Holder<Biome> found = ((IExtendedParameterList<Holder<Biome>>) parameters)
                .findValuePositional(target, x, y, z);
        Optional<ResourceKey<Biome>> key = found.m_203543_();
        if (key.isEmpty() || !s.owned.contains(key.get())) return found;

        int i = OneMap.band(OneMap.TEMPERATURES, target.f_187003_()),
                j = OneMap.band(OneMap.HUMIDITIES, target.f_187004_()),
                sl = OneMap.slice(target.f_187008_()),
                c = OneMap.continent(target.f_187005_()), e = OneMap.erosion(target.f_187006_());
        int land = s.province[i][j][sl][c][e];
        if (land < 0) return found;

        // The quart's block coordinate plus 2, its middle, so every block of a quart resolves to
        // the same site.
        int bx = QuartPos.m_175402_(x) + 2, bz = QuartPos.m_175402_(z) + 2;
        SiteClimate climate = siteClimate(s, sampler, bx, bz);
        /* Dry sites deal lowlands from the flat deck, which already holds the lowland tables. */
        if (climate.group == 0 && land == 1) land = 0;
        // The site's climate, not the column's, picks band and humidity group, so a whole site
        // draws from one deck even where the local climate crosses a band; the land class still
        // comes from the column's climate cell.
        return withIsle(s, sampler, member(s, climate.band, climate.group * CLASSES.length + land, bx, bz), bx, bz);
    }

    /**
     * The river biome to flood a province land biome with, frozen when the biome is cold,
     * or null for biomes that hold water themselves or are not province land.
     */
    @Nullable
    public static Holder<Biome> floodFor(Holder<Biome> here) {
        // Biomes with a temperature below 0.15 get the frozen river, others the river; HOLDS_WATER
        // biomes, biomes outside owned and any call before arming get null.
        State s = state;
        if (s == null || here.m_203656_(HOLDS_WATER)) return null;
        if (!here.m_203543_().map(s.owned::contains).orElse(false)) return null;
        return here.m_203334_().m_47554_() < 0.15f ? s.frozenRiver : s.river;
    }

    /**
     * The flat-class province biome of a quart column, with isles, ignoring terrain.
     */
    public static Holder<Biome> landAt(int x, int z, Climate.Sampler sampler) {
        // Member choice includes takeovers and tongues, and withIsle adds isles, but dense
        // variants never apply here; returns null before arming.
        State s = state;
        if (s == null) return null;
        int bx = QuartPos.m_175402_(x) + 2, bz = QuartPos.m_175402_(z) + 2;
        return withIsle(s, sampler, hostAt(s, sampler, bx, bz), bx, bz);
    }

    /**
     * Approximate distance to the nearest province border, sampled on a 16 block
     * lattice and capped at the limit.
     */
    public static double edgeDistance(Climate.Sampler sampler, int x, int z, int limit) {
        State s = state;
        if (s == null) return limit;
        // cx, cz is the lattice point nearest x, z. Points up to limit / 16 + 1 steps away on each
        // axis are compared with it, so limit 64 checks an 11 by 11 square of 121 marks. A
        // differing mark at distance d gives d - 8, half a lattice step, floored at 0; with no
        // difference the limit comes back.
        int cx = Math.floorDiv(x + 8, LATTICE), cz = Math.floorDiv(z + 8, LATTICE);
        Holder<Biome> here = mark(s, sampler, cx, cz);
        int r = limit / LATTICE + 1;
        double best = limit;
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++) {
                double px = (cx + dx) * LATTICE - x, pz = (cz + dz) * LATTICE - z;
                double d = Math.sqrt(px * px + pz * pz) - 8.0;
                if (d < best && mark(s, sampler, cx + dx, cz + dz) != here)
                    best = Math.max(0.0, d);
            }
        return best;
    }

    private static final int LATTICE = 16;
    /**
     * Direct-mapped memo of lattice hosts shared by all threads; each entry keeps its full key, so
     * a colliding entry is recomputed rather than reused.
     */
    private static final Mark[] MARKS = new Mark[65536];
    private record Mark(long key, Holder<Biome> member) {}

    private static Holder<Biome> mark(State s, Climate.Sampler sampler, int lx, int lz) {
        // The key mixes lattice coordinates with the seed only, so the memo must be emptied when
        // the tables change, which arming does.
        long key = mix(lx * GOLDEN ^ lz * MIXER ^ s.seed);
        int slot = (int) (key & (MARKS.length - 1));
        Mark m = MARKS[slot];
        if (m != null && m.key == key) return m.member;
        Holder<Biome> member = hostAt(s, sampler, lx * LATTICE, lz * LATTICE);
        MARKS[slot] = new Mark(key, member);
        return member;
    }

    /** Isles can be turned off by system property. */
    private static final boolean ISLES_ON = Boolean.parseBoolean(System.getProperty("lithoform.isles", "true"));

    private static Holder<Biome> withIsle(State s, Climate.Sampler sampler, Holder<Biome> host, int bx, int bz) {
        return isleOf(s, sampler, host, bx, bz);
    }

    /**
     * The isle biome when the column lies inside a rolled isle disc whose host
     * matches, otherwise the host.
     */
    private static Holder<Biome> isleOf(State s, Climate.Sampler sampler, Holder<Biome> host, int bx, int bz) {
        // Isle cells are 768 blocks square and 70% of them roll a disc. Its centre lies in the
        // middle half of the cell and its radius in [80, 160) blocks, each from separate 16-bit
        // fields of one hash; unit 0.5 at shift 16 puts the centre x at the cell's midpoint.
        if (!ISLES_ON || !s.isles.containsKey(host)) return host;
        int ci = Math.floorDiv(bx, ISLE_SPACING), cj = Math.floorDiv(bz, ISLE_SPACING);
        long h = mix(ci * GOLDEN ^ cj * MIXER ^ s.seed ^ ISLE_SALT);
        if (unit(h, 0) >= ISLE_CHANCE) return host; // no isle in this cell
        double px = (ci + 0.25 + 0.5 * unit(h, 16)) * ISLE_SPACING, pz = (cj + 0.25 + 0.5 * unit(h, 32)) * ISLE_SPACING;
        double r = 80.0 + 80.0 * unit(h, 48);
        double dx = bx - px, dz = bz - pz, d2 = dx * dx + dz * dz;
        // Quick reject first: noise moves the rim by at most ISLE_WOBBLE blocks, so a column
        // beyond r + 26 can never lie inside.
        if (d2 > (r + ISLE_WOBBLE) * (r + ISLE_WOBBLE)) return host;
        // Ragged rim: the distance grows or shrinks by up to 26 blocks with noise of 45-block
        // cells before it is compared with r.
        if (Math.sqrt(d2) + ISLE_WOBBLE * noise(s.seed ^ ISLE_SALT, bx / 45.0, bz / 45.0) > r) return host;
        Isle isle = isle(s, s.isles, ISLES, sampler, h, px, pz, r);
        // The island only replaces the host the disc was rolled for, so where a disc overlaps a
        // neighbouring province, that province keeps its biome.
        return isle.host == host && isle.island != null ? isle.island : host;
    }

    private static boolean dense(State s, Holder<Biome> host, int bx, int bz) {
        // Two gates: a site-wide roll under DENSE_CHANCE, default 0.25, then column noise above
        // DENSE_LEVEL, default 0.2; both properties are read once at class load.
        if (!s.dense.containsKey(host)) return false;
        long site = site(s.seed, bx, bz);
        long h = mix(site ^ s.seed ^ DENSE_SALT);
        if (unit(h, 0) >= DENSE_CHANCE) return false;
        return noise(s.seed ^ DENSE_SALT, bx / DENSE_SCALE, bz / DENSE_SCALE) > DENSE_LEVEL;
    }

    /**
     * The isle disc of the cell holding a block column as centre x, centre z,
     * radius and roll, or null when the cell has none.
     */
    @Nullable
    public static double[] isleDisc(int x, int z) {
        // Same cell roll and disc geometry as isleOf, in block coordinates, without the wobble or
        // host checks; the fourth entry is the hash h as a double.
        State s = state;
        if (s == null) return null;
        int ci = Math.floorDiv(x, ISLE_SPACING), cj = Math.floorDiv(z, ISLE_SPACING);
        long h = mix(ci * GOLDEN ^ cj * MIXER ^ s.seed ^ ISLE_SALT);
        if (unit(h, 0) >= ISLE_CHANCE) return null;
        return new double[]{(ci + 0.25 + 0.5 * unit(h, 16)) * ISLE_SPACING,
                (cj + 0.25 + 0.5 * unit(h, 32)) * ISLE_SPACING, 80.0 + 80.0 * unit(h, 48), h};
    }

    /**
     * Takes the 16 bits starting at shift as a fraction in [0, 1), in steps of 1/65536; callers
     * use shifts 0, 16, 32 and 48, so each value comes from different bits of one hash.
     */
    private static double unit(long h, int shift) {
        return ((h >>> shift) & 0xffff) / 65536.0;
    }

    /**
     * The host and isle biome of a disc, memoized by roll. A disc only gets
     * an isle when its host has choices and its rim mostly stays on that host.
     */
    private static Isle isle(State s, Map<Holder<Biome>, List<Holder<Biome>>> table, Isle[] cache,
                             Climate.Sampler sampler, long h, double px, double pz, double r) {
        // Memoized by the disc hash h: slot from its low 12 bits, entry reused only when the whole
        // hash matches.
        int slot = (int) (h & (cache.length - 1));
        Isle cached = cache[slot];
        if (cached != null && cached.key == h) return cached;
        Holder<Biome> host = hostAt(s, sampler, (int) px, (int) pz);
        List<Holder<Biome>> choices = table.get(host);
        // A host with no choices starts at 8 misses, which skips the rim probes and leaves island
        // null. Otherwise eight probes at 45-degree steps at distance r + 26 compare their host
        // with the centre's, and a second miss stops the probing; at most one stray probe still
        // gives a whole disc.
        int misses = choices == null ? 8 : 0;
        double reach = r + ISLE_WOBBLE;
        for (int k = 0; k < 8 && misses < 2; k++) {
            double a = k * Math.PI / 4.0;
            if (hostAt(s, sampler, (int) (px + reach * Math.cos(a)), (int) (pz + reach * Math.sin(a))) != host)
                misses++;
        }
        boolean whole = misses < 2;
        // Choice index is mix(h) modulo the number of choices, taken unsigned so negative hashes
        // still give 0 to size - 1.
        Holder<Biome> island = whole ? choices.get((int) Long.remainderUnsigned(mix(h), choices.size())) : null;
        Isle isle = new Isle(h, host, island);
        cache[slot] = isle;
        return isle;
    }

    private static final int ISLE_SPACING = 768;
    private static final double ISLE_CHANCE = 0.7;
    private static final double ISLE_WOBBLE = 26.0;
    private static final long ISLE_SALT = 0x151e5l;
    /**
     * Chance per takeover choice that a site hands its biome to a takeover,
     * capped overall.
     */
    private static final double TAKEOVER_CHANCE = 0.05;
    /**
     * Per-site takeover chance is TAKEOVER_CHANCE times the number of choices, limited to
     * TAKEOVER_CAP: 2 choices give 0.1, while 6 or more give 0.3.
     */
    private static final double TAKEOVER_CAP = 0.3;
    private static final long TAKEOVER_SALT = 0x7a6e0l;

    /** The flat-class province biome at a block. */
    private static Holder<Biome> hostAt(State s, Climate.Sampler sampler, int bx, int bz) {
        // Always the flat deck, index group * 4, of the site's climate; isle hosts, rim probes and
        // border marks use it to compare provinces without terrain.
        SiteClimate climate = siteClimate(s, sampler, bx, bz);
        return member(s, climate.band, climate.group * CLASSES.length, bx, bz);
    }

    /** The temperature band and humidity group of a site, from the median of probes around its seed point. */
    private static SiteClimate siteClimate(State s, Climate.Sampler sampler, int bx, int bz) {
        // Climate is sampled around the site's seed point, rebuilt from the packed cell with the
        // same jitter as findSite but without the warp, at y 0; temperature and humidity are each
        // sorted and the third of five values is taken as the median.
        long cell = site(s.seed, bx, bz);
        long key = mix(cell ^ s.seed ^ CLIMATE_SALT);
        int slot = (int) (key & (CLIMATES.length - 1));
        SiteClimate cached = CLIMATES[slot];
        if (cached != null && cached.key == key) return cached;
        // Unpacks the site: the high 32 bits hold cx and the low 32 bits cz, with sign kept by the
        // arithmetic shift and the int cast.
        long cx = cell >> 32, cz = (int) cell;
        long hash = mix(cx * GOLDEN ^ cz * MIXER ^ s.seed);
        double px = (cx + 0.5 + (((hash >>> 8) & 0xffff) / 65535.0 - 0.5) * JITTER) * SPACING;
        double pz = (cz + 0.5 + (((hash >>> 24) & 0xffff) / 65535.0 - 0.5) * JITTER) * SPACING;
        long[] t = new long[CLIMATE_PROBES.length];
        long[] h = new long[CLIMATE_PROBES.length];
        for (int k = 0; k < CLIMATE_PROBES.length; k++) {
            DensityFunction.FunctionContext p = new DensityFunction.SinglePointContext(
                    (int) (px + CLIMATE_PROBES[k][0] * SPACING / 4.0),
                    0,
                    (int) (pz + CLIMATE_PROBES[k][1] * SPACING / 4.0));
            t[k] = climate(sampler.f_207845_(), p);
            h[k] = climate(sampler.f_207846_(), p);
        }
        Arrays.sort(t);
        Arrays.sort(h);
        SiteClimate climate = new SiteClimate(key, OneMap.band(OneMap.TEMPERATURES, t[t.length / 2]),
                GROUP[OneMap.band(OneMap.HUMIDITIES, h[h.length / 2])]);
        CLIMATES[slot] = climate;
        return climate;
    }
    private static long climate(DensityFunction field, DensityFunction.FunctionContext point) {
        return Climate.m_186779_((float) field.m_207386_(point));
    }

    /**
     * The hand is dealt once per 4 by 3 block of sites and deck; floorMod keeps negative sites in
     * range, so site cx = -1, cz = -1 lands in block (-1, -1) at hand index 2 * 4 + 3 = 11.
     */
    private static Holder<Biome> member(State s, int i, int j, int bx, int bz) {
        long cell = site(s.seed, bx, bz);
        int cx = (int) (cell >> 32), cz = (int) cell;
        /* Each 4 by 3 block of sites shares one dealt hand, one card per site. */
        int[] hand = deal(s.seed, Math.floorDiv(cx, BLOCK_X), Math.floorDiv(cz, BLOCK_Z), i, j,
                s.shares[i][j], s.heads[i][j], s.family[i][j], s.calm[i][j]);
        Holder<Biome> member = s.pool[i][j][hand[Math.floorMod(cz, BLOCK_Z) * BLOCK_X + Math.floorMod(cx, BLOCK_X)]];
        List<Holder<Biome>> takeover = s.takeovers.get(member);
        if (takeover != null) {
            // The chance uses bits 0 to 15 of a site hash and the pick uses bits from 20 up, so
            // both stay fixed for a site.
            long h = mix(cell ^ s.seed ^ TAKEOVER_SALT);
            if (unit(h, 0) < Math.min(TAKEOVER_CAP, TAKEOVER_CHANCE * takeover.size())) {
                Holder<Biome> pick = takeover.get((int) Long.remainderUnsigned(h >>> 20, takeover.size()));
                /* A takeover that is already in this deck's pool does not apply. */
                for (Holder<Biome> own : s.pool[i][j]) if (own == pick) return tongue(s, i, j, bx, bz, member);
                return pick;
            }
        }
        return tongue(s, i, j, bx, bz, member);
    }

    /**
     * Splits a loud member with its band's quiet biome along a warped, rotated noise field.
     */
    private static Holder<Biome> tongue(State s, int i, int j, int bx, int bz, Holder<Biome> member) {
        // j / CLASSES.length turns the deck back into its humidity group. The field reuses the
        // seeds of findSite's first warp octave, shifting the point by up to 300 blocks, then
        // rotates it by the 0.8/0.6 matrix before sampling 420-block noise; positive noise keeps
        // the loud member, and the rest turns quiet.
        Holder<Biome> quiet = s.quiet[i][j / CLASSES.length];
        if (quiet == null || !s.loud.contains(member)) return member;
        double wx = bx + WARP[0] * noise(s.seed ^ 0x51l, bx / WARP_SCALE[0], bz / WARP_SCALE[0]);
        double wz = bz + WARP[0] * noise(s.seed ^ 0x52l, bx / WARP_SCALE[0], bz / WARP_SCALE[0]);
        double rx = 0.8 * wx - 0.6 * wz, rz = 0.6 * wx + 0.8 * wz; // rotated so the bands don't follow the axes
        return noise(s.seed ^ TONGUE_SALT, rx / TONGUE_SCALE, rz / TONGUE_SCALE) > 0 ? member : quiet;
    }

    /**
     * Deals the 12 pool indices of a block: headliner or base cards, the calm
     * cards, then weighted draws without repeating a family, shuffled to keep
     * neighbouring families apart. Memoized by key.
     */
    static int[] deal(long seed, int blockX, int blockZ, int i, int j, int[] shares, int[] heads, int[] family,
                      int[] calm) {
        // The key mixes the block with the seed, then folds in the deck as i * DECKS + j; it seeds
        // both the headliner roll and the draw state, so a hand depends only on these inputs and
        // the weight arrays.
        long key = mix(mix(blockX * GOLDEN ^ blockZ * MIXER ^ seed) ^ ((i * DECKS + j) * PICK));
        int slot = (int) (key & (DEALS.length - 1));
        Deal cached = DEALS[slot];
        if (cached != null && cached.key == key) return cached.hand;
        // Local draw state, advanced as mix(state + GOLDEN) for every draw and every shuffle swap.
        long state = key;
        int[] w = shares.clone();
        // With a headliner, the class base takes weight CAP and the headliner's own weight is
        // cleared before its family is dropped, so it cannot be drawn again; with none, head is 0
        // and the base's family is dropped instead.
        int head = headliner(key, heads);
        if (head != 0) {
            w[0] = CAP;
            w[head] = 0;
        }
        drop(w, family, head);
        // open counts cards still drawable; capping drawn at open keeps total positive on every
        // draw, because weights are never negative, so remainderUnsigned never divides by zero.
        int total = 0, open = 0;
        for (int v : w) {
            total += v;
            if (v > 0) open++;
        }
        // Free slots after the headline and calm cards: two calm cards leave 12 - 3 - 2 = 7.
        int slots = HAND - BASE - calm.length;
        int drawn = Math.min(slots, open);
        int[] picks = new int[drawn];
        // Weighted draw: r falls in [0, total) and the walk subtracts weights until r drops below
        // one, so a card of weight 4 is four times as likely as one of weight 1. Each draw drops
        // its whole family, so no two picks share a family, and the loop stops once nothing is
        // left.
        for (int p = 0; p < drawn; p++) {
            state = mix(state + GOLDEN);
            long r = Long.remainderUnsigned(state, total);
            int k = 0;
            for (; r >= w[k]; k++) r -= w[k];
            picks[p] = k;
            total -= drop(w, family, k);
            if (total <= 0) {
                drawn = p + 1;
                break;
            }
        }
        /* Each pick fills two slots first; the rest spread picks between headliner cards. */
        int[] cards = new int[HAND];
        // The first three cards are the headliner, or card 0 when there is none; calm cards follow
        // directly.
        Arrays.fill(cards, 0, BASE, head);
        System.arraycopy(calm, 0, cards, BASE, calm.length);
        // With no calm cards and picks a, b, c, the 9 slots read a b c a b c head a b: picks fill
        // 2 * drawn slots in turn, then every (drawn + 1)th spare slot goes to head and the others
        // cycle the picks. With no picks every slot is head.
        for (int k = 0; k < slots; k++) {
            int spare = k - 2 * drawn;
            cards[BASE + calm.length + k] = drawn == 0 || (spare % (drawn + 1) == 0 && spare >= 0)
                    ? head : spare < 0 ? picks[k % drawn] : picks[spare % (drawn + 1) - 1];
        }

        /* Try several shuffles and keep the one with the fewest same-family neighbours. */
        int[] best = null;
        int fewest = Integer.MAX_VALUE;
        // Fisher–Yates shuffles of card positions, up to 64 tries and stopping at the first with
        // no clash; ties keep the earlier shuffle.
        for (int t = 0; t < TRIES && fewest > 0; t++) {
            int[] order = new int[HAND];
            for (int k = 0; k < HAND; k++) order[k] = k;
            for (int k = HAND - 1; k > 0; k--) {
                state = mix(state + GOLDEN);
                int r = (int) Long.remainderUnsigned(state, k + 1);
                int swap = order[k];
                order[k] = order[r];
                order[r] = swap;
            }
            int[] hand = new int[HAND];
            for (int k = 0; k < HAND; k++) hand[k] = cards[order[k]];
            int clashes = clashes(hand, family);
            if (clashes < fewest) {
                fewest = clashes;
                best = hand;
            }
        }
        DEALS[slot] = new Deal(key, best);
        return best;
    }

    /** The headliner's pool index for a deal, or 0 for none. */
    static int headliner(long key, int[] heads) {
        // Picks uniformly among heads.length + 1 outcomes, one of them meaning none: heads [3, 5,
        // 5] gives none, 3, 5 or 5, so card 5, a favoured biome listed twice, heads half the
        // hands. Empty heads always gives 0.
        if (!HEADLINERS) return 0;
        int r = (int) Long.remainderUnsigned(mix(key ^ HEAD), heads.length + 1);
        return r == 0 ? 0 : heads[r - 1];
    }

    /** Zeroes the weight of a card and its whole family, returning the weight removed. */
    private static int drop(int[] w, int[] family, int k) {
        // Clears card k and every card sharing its family leader; cards already at zero add
        // nothing, so the returned amount is exactly what leaves the total.
        int removed = 0;
        for (int m = 0; m < w.length; m++)
            if (m == k || family[m] == family[k]) {
                removed += w[m];
                w[m] = 0;
            }
        return removed;
    }

    /**
     * Counts adjacent pairs in the 4 by 3 hand, diagonals included, whose cards share a family
     * leader.
     */
    private static int clashes(int[] hand, int[] family) {
        int clashes = 0;
        for (int z = 0; z < BLOCK_Z; z++)
            for (int x = 0; x < BLOCK_X; x++) {
                int here = family[hand[z * BLOCK_X + x]];
                for (int[] d : NEIGHBOURS) {
                    int nx = x + d[0], nz = z + d[1];
                    if (nx >= 0 && nx < BLOCK_X && nz < BLOCK_Z && family[hand[nz * BLOCK_X + nx]] == here)
                        clashes++;
                }
            }
        return clashes;
    }

    /**
     * Per-thread, 64-slot memo of site lookups, one slot per 4-block column position in a 32 by 32
     * block tile; a slot answers only for the exact column and seed it stored.
     */
    private static final class SiteMemo {
        final long[] seeds = new long[64];
        final long[] columns = new long[64];
        final long[] sites = new long[64];
        final boolean[] known = new boolean[64];
    }
    private static final ThreadLocal<SiteMemo> SITES = ThreadLocal.withInitial(SiteMemo::new);

    /**
     * The province site a block column belongs to, packed as cx << 32 | cz,
     * memoized per thread.
     */
    static long site(long seed, int bx, int bz) {
        SiteMemo memo = SITES.get();
        // Both coordinates are packed into one long so a single comparison checks the column.
        long column = ((long) bx << 32) | (bz & 0xffffffffL);
        int slot = ((bx >> 2) & 7) | (((bz >> 2) & 7) << 3);
        if (memo.known[slot] && memo.columns[slot] == column && memo.seeds[slot] == seed)
            return memo.sites[slot];
        long site = findSite(seed, bx, bz);
        memo.seeds[slot] = seed;
        memo.columns[slot] = column;
        memo.sites[slot] = site;
        memo.known[slot] = true;
        return site;
    }

    /**
     * Cellular site search in warped space: the column is displaced by four warp octaves, scaled
     * to spacing units and compared with the jittered seeds of its own cell and the eight around
     * it, and the nearest seed's cell is the site. Seeds sit within 0.4 of a spacing of their cell
     * centre. With no warp, bx = 2000 gives fx ≈ 1.302 in cell 1, and the winner is whichever of
     * cells 0 to 2 has its seed closest.
     */
    private static long findSite(long seed, int bx, int bz) {
        double wx = bx, wz = bz;
        for (int o = 0; o < WARP.length; o++) {
            // Each octave gets its own noise seeds: + binds tighter than ^, so the seed is xored
            // with 0x51 + 2 * o for x and 0x52 + 2 * o for z.
            wx += WARP[o] * noise(seed ^ 0x51l + 2 * o, bx / WARP_SCALE[o], bz / WARP_SCALE[o]);
            wz += WARP[o] * noise(seed ^ 0x52l + 2 * o, bx / WARP_SCALE[o], bz / WARP_SCALE[o]);
        }
        double fx = wx / SPACING, fz = wz / SPACING;
        long bxCell = Mth.m_14134_(fx), bzCell = Mth.m_14134_(fz);

        double best = Double.MAX_VALUE;
        long site = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                long cx = bxCell + dx, cz = bzCell + dz;
                long hash = mix(cx * GOLDEN ^ cz * MIXER ^ seed);
                double jx = ((hash >>> 8) & 0xffff) / 65535.0 - 0.5;
                double jz = ((hash >>> 24) & 0xffff) / 65535.0 - 0.5;
                double vx = cx + 0.5 + jx * JITTER - fx;
                double vz = cz + 0.5 + jz * JITTER - fz;
                double d = vx * vx + vz * vz;
                if (d < best) {
                    best = d;
                    // cx goes in the high 32 bits and cz in the low 32, masked so a negative cz
                    // does not spill into cx.
                    site = (cx << 32) | (cz & 0xffffffffL);
                }
            }
        return site;
    }

    /**
     * Value noise: hashed corner values on an integer grid blended with smoothstep weights 3t² -
     * 2t³, so results stay within the corner range [-1, 1) and change smoothly across cell edges.
     */
    private static double noise(long seed, double x, double z) {
        long x0 = Mth.m_14134_(x), z0 = Mth.m_14134_(z);
        double fx = x - x0, fz = z - z0;
        double u = fx * fx * (3 - 2 * fx), v = fz * fz * (3 - 2 * fz);
        return Mth.m_14012_(u, v,
                corner(seed, x0, z0), corner(seed, x0 + 1, z0),
                corner(seed, x0, z0 + 1), corner(seed, x0 + 1, z0 + 1));
    }

    /** A hashed corner value in [-1, 1). */
    private static double corner(long seed, long x, long z) {
        // The top 53 bits of the mixed hash are scaled to [0, 1), then mapped to [-1, 1).
        return (mix(x * GOLDEN ^ z * MIXER ^ seed) >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    /**
     * Xor-shift and multiply rounds that spread every input bit across the output; every hash here
     * passes through it, so changing it reshuffles every province.
     */
    static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9l;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebl;
        return value ^ (value >>> 31);
    }
}
