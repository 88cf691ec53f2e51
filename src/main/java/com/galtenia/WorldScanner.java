package com.galtenia;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Snapshot scanner for server worlds.
 *
 * Performance notes:
 *
 * 1) We never scan block storages.
 * 2) "Count BlockEntities" should use chunk.getBlockEntities() instead of scanning every block.
 * 3) We must always be budget-limited. If we exceed the time budget, stop and mark truncated.
 *
 * This version scans:
 *   - Entities (world.getAllEntities())
 *   - BlockEntities (via chunk.getBlockEntities() for loaded chunks)
 */
public class WorldScanner {

    /** Safety cap for returned top-N maps. */
    public static final int DEFAULT_TOP_N = 10;

    /**
     * Default budget for scanning.
     * This is a hard safety cap. When exceeded we stop and set scanTruncated=true.
     */
    public static final long DEFAULT_BUDGET_NS = 30_000_000L; // 30ms

    /**
     * Scan all levels and return snapshots.
     *
     * @param server MinecraftServer
     * @param topN top K for entity/blockentity maps
     * @param budgetNs hard time budget for the overall scan
     */
    public static List<WorldSnapshot> scan(MinecraftServer server, int topN, long budgetNs) {
        // One shared budget covers all levels, so later levels get whatever time remains.
        long start = System.nanoTime();
        List<WorldSnapshot> out = new ArrayList<>();

        // Each level yields one snapshot; levels after a budget overrun are left out of the
        // result.
        for (ServerLevel world : server.getAllLevels()) {
            boolean truncated = false;

            String dimId = world.dimension().location().toString();
            int loadedChunks = world.getChunkSource().getLoadedChunksCount();

            Map<String, Integer> entityCounts = new HashMap<>();
            Map<String, Integer> beCounts = new HashMap<>();

            int entityTotal = 0;
            int beTotal = 0;

            // --- Entities ---
            for (Entity e : world.getAllEntities()) {
                entityTotal++;

                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                String key = id == null ? "unknown" : id.toString();
                entityCounts.merge(key, 1, Integer::sum);

                // The budget is checked after counting, so each entity counted before the break is
                // included.
                if ((System.nanoTime() - start) > budgetNs) {
                    truncated = true;
                    break;
                }
            }

            // --- BlockEntities ---
            // Use chunk.getBlockEntities() for loaded chunks to avoid scanning all blocks.
            if (!truncated) {
                // Keys are packed chunk positions; only chunks with a holder are visited.
                Long2ObjectMap<?> holderMap = tryGetHolderMap(world);
                if (holderMap != null) {
                    for (long packedPos : holderMap.keySet()) {
                        ChunkPos cp = new ChunkPos(packedPos);
                        int cx = cp.x;
                        int cz = cp.z;

                        // Returns null instead of loading or generating a chunk that is not
                        // already fully available.
                        LevelChunk chunk = tryGetFullChunk(world, cx, cz);
                        if (chunk == null) {
                            // Chunk might not be fully loaded yet.
                            if ((System.nanoTime() - start) > budgetNs) {
                                truncated = true;
                                break;
                            }
                            continue;
                        }

                        for (BlockEntity be : chunk.getBlockEntities().values()) {
                            beTotal++;

                            ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
                            String key = id == null ? "unknown" : id.toString();
                            beCounts.merge(key, 1, Integer::sum);

                            // A break here exits only the block-entity loop; the check below also
                            // leaves the chunk loop.
                            if ((System.nanoTime() - start) > budgetNs) {
                                truncated = true;
                                break;
                            }
                        }

                        if (truncated) break;
                    }
                } else {
                    // Chunk holder map not found: mark BE counts as unavailable.
                    beTotal = -1;
                    beCounts.clear();
                }
            } else {
                // If entities already overran budget, mark BE as skipped.
                beTotal = -1;
                beCounts.clear();
            }

            WorldSnapshot snap = new WorldSnapshot(
                    dimId,
                    loadedChunks,
                    entityTotal,
                    beTotal,
                    topN(entityCounts, topN),
                    topN(beCounts, topN),
                    truncated
            );

            out.add(snap);

            // If we blew the budget while scanning this world, stop early.
            if ((System.nanoTime() - start) > budgetNs) {
                break;
            }
        }

        return out;
    }

    /**
     * Highest count first. Ties keep HashMap iteration order, so which tied ids survive the cut is
     * not fixed.
     */
    private static List<WorldSnapshot.IdCount> topN(Map<String, Integer> map, int n) {
        if (map.isEmpty() || n <= 0) return List.of();
        return map.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(n)
                .map(e -> new WorldSnapshot.IdCount(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * Debug-oriented "internal" access to the chunk holder map via reflection.
     *
     * NOTE: We assume Long2ObjectMap<Holder or similar> values.
     */
    static Long2ObjectMap<?> tryGetHolderMap(ServerLevel world) {
        Object chunkSource = world.getChunkSource();
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        // Depth 4 bounds how far into nested fields the search goes. The identity set stops
        // reference cycles.
        return findLong2ObjectMapDeep(chunkSource, 4, seen);
    }

    /**
     * Deep search for a field whose runtime value is a Long2ObjectMap.
     * - Scans superclasses too
     * - Has depth + cycle protection
     * - Accepts subclasses of Long2ObjectMap
     */
    private static Long2ObjectMap<?> findLong2ObjectMapDeep(
            Object obj,
            int depth,
            IdentityHashMap<Object, Boolean> seen
    ) {
        if (obj == null || depth < 0) return null;
        // An identity map is used, so objects whose equals() treat distinct instances as equal are
        // still each visited once.
        if (seen.put(obj, Boolean.TRUE) != null) return null;

        // If obj itself is the map, return it (defensive).
        if (obj instanceof Long2ObjectMap<?> m) {
            // Peek at the first value's class name; the first Long2ObjectMap found is accepted either way.
            Object any = null;
            for (Object v : m.values()) { any = v; break; }
            if (any == null) {
                // Empty map: accept it as a fallback.
                return m;
            }
            String n = any.getClass().getName().toLowerCase(Locale.ROOT);
            if (n.contains("holder") || n.contains("chunk")) {
                return m;
            }
            // If mismatch, still accept it; false negative is worse than "mostly right".
            return m;
        }

        Class<?> c = obj.getClass();
        while (c != null && c != Object.class) {
            // Declared fields from each class up the hierarchy are searched, including private
            // ones. Fields are visited in reflection order, and the first hit wins.
            for (Field f : c.getDeclaredFields()) {
                try {
                    // setAccessible may throw under module access checks; that field is then
                    // skipped by the catch below.
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    if (v == null) continue;

                    Long2ObjectMap<?> hit = findLong2ObjectMapDeep(v, depth - 1, seen);
                    if (hit != null) return hit;
                } catch (Throwable ignored) {
                    // Never break scanning because of reflection/security checks.
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Debug-oriented chunk getter.
     * We do NOT force-generate chunks here. Only return already-loaded chunks.
     */
    static LevelChunk tryGetFullChunk(ServerLevel world, int cx, int cz) {
        try {
            // load=false requests only a chunk that is already present at FULL status; nothing is
            // loaded.
            ChunkAccess access = world.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (access instanceof LevelChunk levelChunk) return levelChunk;
        } catch (Throwable ignored) {
            // Safe fallback below.
        }

        try {
            // Second attempt if the first lookup throws or yields something that is not a
            // LevelChunk. It may return null.
            return world.getChunkSource().getChunkNow(cx, cz);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
