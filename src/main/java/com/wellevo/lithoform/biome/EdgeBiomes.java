package com.wellevo.lithoform.biome;

import com.wellevo.lithoform.compat.LandProvinces;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * Caches the raw resolver answers recorded while a chunk's biomes are filled, so later raw
 * lookups in that chunk can reuse them. Entries count only for the same sampler and the current
 * land province epoch.
 *
 * Storage is a fixed array of slots keyed by a hash of the chunk key; a slot holding another
 * chunk is just a miss, and a newer chunk simply overwrites an older one in its slot.
 */
public final class EdgeBiomes {

    /**
     * SLOTS must stay a power of two; slot masks with SLOTS - 1.
     */
    private static final int SLOTS = 8192;

    /** The resolver's biomes for one chunk, indexed by quart within the chunk. */
    private record Column(long key,
                          Climate.Sampler sampler,
                          int epoch,
                          int minQuart,
                          int quarts,
                          Holder<Biome>[] cells) {
    }

    private static final AtomicReferenceArray<Column> CHUNKS = new AtomicReferenceArray<>(SLOTS);

    private static int slot(long key) {
        return (int) HashCommon.mix(key) & (SLOTS - 1);
    }

    private static Column column(long key) {
        // A plain read is enough: Column is immutable, and a stale or mismatched slot only means a
        // miss that falls back to the source.
        Column stored = CHUNKS.getPlain(slot(key));
        return stored != null && stored.key == key ? stored : null;
    }

    /** Clears the slot only if it still holds this chunk. */
    private static void forget(long key) {
        int slot = slot(key);
        Column stored = CHUNKS.get(slot);
        // The compare-and-set keeps a newer chunk that took the slot meanwhile from being cleared.
        if (stored != null && stored.key == key) CHUNKS.compareAndSet(slot, stored, null);
    }

    private EdgeBiomes() {
    }

    /**
     * Fills the chunk's biomes. Unless ownSource, this is the stock fill; otherwise the resolver's
     * answers are also recorded for this chunk under stateSampler.
     */
    public static void fill(ChunkAccess chunk, BiomeResolver resolver, Climate.Sampler cached,
                            boolean ownSource, Climate.Sampler stateSampler) {
        if (!ownSource) {
            chunk.m_183442_(resolver, cached);
            return;
        }
        ChunkPos pos = chunk.m_7697_();
        int ox = QuartPos.m_175400_(pos.m_45604_());
        int oz = QuartPos.m_175400_(pos.m_45605_());
        int base = QuartPos.m_175400_(chunk.m_141937_());
        int quarts = QuartPos.m_175400_(chunk.m_141928_());
        @SuppressWarnings("unchecked")
        Holder<Biome>[] cells = new Holder[16 * quarts];
        // the chunk still gets exactly the resolver's answers; they are just recorded on the way
        chunk.m_183442_((x, y, z, carrier) -> {
            Holder<Biome> biome = resolver.m_203407_(x, y, z, carrier);
            int dx = x - ox, dy = y - base, dz = z - oz;
            // Cells are laid out as y, then z, then x, four quarts across; calls outside this
            // chunk's 4x4 columns or height are passed through but not recorded.
            if ((dx | dz) >= 0 && dx < 4 && dz < 4 && dy >= 0 && dy < quarts)
                cells[(dy << 4) | (dz << 2) | dx] = biome;
            return biome;
        }, cached);
        long key = pos.m_45588_();
        // The entry records stateSampler and the current epoch; raw reuses it only when both still
        // match.
        CHUNKS.setRelease(slot(key), new Column(key, stateSampler, LandProvinces.epoch(), base, quarts, cells));
    }

    /** The recorded biome at a quart position if there is a valid one, else the source's answer. */
    public static Holder<Biome> raw(BiomeSource source, int x, int y, int z, Climate.Sampler sampler) {
        Column column = column(ChunkPos.m_45589_(QuartPos.m_175406_(x), QuartPos.m_175406_(z)));
        int dy = column == null ? -1 : (y - column.minQuart);
        // A null cell, wrong sampler, changed epoch, out-of-range height or other chunk in the
        // slot all fall back to a live source query.
        Holder<Biome> raw = dy >= 0 && dy < column.quarts && column.sampler == sampler
                && column.epoch == LandProvinces.epoch()
                ? column.cells[(dy << 4) | ((z & 3) << 2) | (x & 3)]
                : null;
        return raw != null ? raw : source.m_203407_(x, y, z, sampler);
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        forget(event.getChunk().m_7697_().m_45588_());
    }

    public static void onChunkUnload(ChunkEvent.Unload event) {
        forget(event.getChunk().m_7697_().m_45588_());
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        for (int i = 0; i < SLOTS; i++) CHUNKS.set(i, null);
    }
}
