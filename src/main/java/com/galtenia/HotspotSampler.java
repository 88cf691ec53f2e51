/*
 * Samples the running server for hotspots in one blocking call. It first records how many chunks
 * each dimension gained or lost since the previous call. It then makes up to maxSamples
 * back-to-back passes over all levels, tallying live entities by type, block entities in full
 * chunks by type, and per-chunk counts for the two requested hot types. A per-pass and a total
 * nanosecond budget cut sampling short, and the tallies are reduced to top-N lists.
 */
package com.galtenia;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class HotspotSampler {

    /**
     * Pass count, timings and top-N lists from one sample call; the hot type fields echo the
     * arguments and may be null.
     */
    public record Result(
            int samples,

            long durationMs,
            boolean truncated,

            List<WorldSnapshot.IdCount> entityTickTop,
            List<WorldSnapshot.IdCount> blockEntityTickTop,
            Map<String, Integer> loadedChunksDeltaByDim,

            String entityHotType,
            String blockEntityHotType,

            List<WorldSnapshot.IdCount> entityHotChunksTopN,
            List<WorldSnapshot.IdCount> blockEntityHotChunksTopN,

            boolean beChunkScanSupported,

            long perTickBudgetNs,
            long totalBudgetNs
    ) {}

    /**
     * Static across calls: holds each dimension's loaded chunk count from the previous sample
     * call, keyed by dimension id.
     */
    private static final Map<String, Integer> LAST_LOADED = new HashMap<>();

    /**
     * 默认：维度只统计加载区块增量
     * 采样链路：entity -> block entity -> hot chunk(可选)
     */
    public static Result sample(
            MinecraftServer server,
            int maxSamples,
            int topN,
            long perTickBudgetNs,
            long totalBudgetNs,
            String hotEntityType,
            String hotBEType
    ) {
        long startTotalNs = System.nanoTime();

        Map<String, Integer> entityCounts = new HashMap<>();
        Map<String, Integer> beCounts = new HashMap<>();

        Map<String, Integer> hotEntityChunkCounts = new HashMap<>();
        Map<String, Integer> hotBEChunkCounts = new HashMap<>();

        // dim -> deltaLoaded
        Map<String, Integer> delta = new LinkedHashMap<>();

        // 1) dim 增量：维度只统计加载区块增量
        for (ServerLevel w : server.getAllLevels()) {
            String dim = w.dimension().location().toString();
            int cur = w.getChunkSource().getLoadedChunksCount();
            // A dimension seen for the first time falls back to its current count, so its delta is
            // 0; e.g. 100 loaded last call and 120 now gives +20.
            int prev = LAST_LOADED.getOrDefault(dim, cur);
            delta.put(dim, cur - prev);
            LAST_LOADED.put(dim, cur);
        }

        boolean truncated = false;
        int done = 0;

        boolean beChunkScanSupported = true;

        // Passes run back to back inside this call, so tallies add up across them; 30
        // minecraft:zombie entities seen in each of 4 complete passes give a count of 120.
        for (int t = 0; t < maxSamples; t++) {
            if (System.nanoTime() - startTotalNs > totalBudgetNs) {
                truncated = true;
                break;
            }

            // The per-tick budget is measured from here, so it limits one pass over all levels,
            // not a game tick.
            long tickStartNs = System.nanoTime();

            for (ServerLevel world : server.getAllLevels()) {
                // 2) entity 采样：entity.getType()
                for (Entity e : world.getAllEntities()) {
                    if (e.isRemoved()) continue;

                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                    String key = id == null ? "unknown" : id.toString();
                    entityCounts.merge(key, 1, Integer::sum);

                    if (hotEntityType != null && hotEntityType.equals(key)) {
                        // Chunk keys use chunk coordinates, e.g. an entity at block x 35, z -1
                        // falls in chunk 2,-1 and is keyed 2,-1.
                        ChunkPos cp = new ChunkPos(e.blockPosition());
                        String ck = cp.x + "," + cp.z;
                        hotEntityChunkCounts.merge(ck, 1, Integer::sum);
                    }

                    // Going over the per-pass budget only ends this entity loop. The block entity
                    // checks below then stop after at most one block entity, and the per-pass
                    // check after the block entity scan skips the remaining levels in this pass.
                    if (System.nanoTime() - tickStartNs > perTickBudgetNs) break;
                    if (System.nanoTime() - startTotalNs > totalBudgetNs) { truncated = true; break; }
                }
                // A total-budget stop during the entity loop skips the block entity scan and the
                // remaining levels.
                if (truncated) break;

                // 3) block entity 采样：基于 holderMap 的 full chunk 区块遍历
                try {
                    // A null map marks the block entity scan unsupported for the result while
                    // entity tallies continue.
                    Long2ObjectMap<?> holderMap = WorldScanner.tryGetHolderMap(world);
                    if (holderMap != null) {
                        for (long packedPos : holderMap.keySet()) {
                            ChunkPos cp = new ChunkPos(packedPos);
                            int cx = cp.x;
                            int cz = cp.z;

                            LevelChunk chunk = WorldScanner.tryGetFullChunk(world, cx, cz);
                            if (chunk == null) continue;

                            for (BlockEntity be : chunk.getBlockEntities().values()) {
                                ResourceLocation id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
                                String key = id == null ? "unknown" : id.toString();
                                beCounts.merge(key, 1, Integer::sum);

                                if (hotBEType != null && hotBEType.equals(key)) {
                                    String ck = cx + "," + cz;
                                    hotBEChunkCounts.merge(ck, 1, Integer::sum);
                                }

                                if (System.nanoTime() - tickStartNs > perTickBudgetNs) break;
                                if (System.nanoTime() - startTotalNs > totalBudgetNs) { truncated = true; break; }
                            }

                            // The block entity loop's break only leaves one chunk; this check also
                            // ends the chunk loop when either budget ran out.
                            if (truncated || System.nanoTime() - tickStartNs > perTickBudgetNs) break;
                        }
                    } else {
                        // holderMap 不可用：仍输出 entity 指标
                        beChunkScanSupported = false;
                    }
                } catch (Throwable ex) {
                    // Once set, the flag stays false for the rest of the call, so the returned
                    // block entity hot chunk list is empty even if later levels refill the map;
                    // type counts are kept.
                    beChunkScanSupported = false;
                    // 清空可能产生的半套数据，避免误导
                    hotBEChunkCounts.clear();
                }

                if (truncated) break;
                // Over the per-pass budget, the remaining levels are skipped and the next pass
                // starts.
                if (System.nanoTime() - tickStartNs > perTickBudgetNs) break;
            }

            // A pass cut short by either budget still counts as a sample. A pass stopped by the
            // total budget check before it starts does not.
            done++;
            if (truncated) break;
        }

        // Whole milliseconds, rounded down: 1,999,999 ns gives 1 ms.
        long durMs = (System.nanoTime() - startTotalNs) / 1_000_000L;

        List<WorldSnapshot.IdCount> beHotChunksTop =
                beChunkScanSupported ? topN(hotBEChunkCounts, topN) : List.of();

        return new Result(
                done,
                durMs,
                truncated,

                topN(entityCounts, topN),
                topN(beCounts, topN),
                delta,

                hotEntityType,
                hotBEType,

                topN(hotEntityChunkCounts, topN),
                beHotChunksTop,

                beChunkScanSupported,
                perTickBudgetNs,
                totalBudgetNs
        );
    }

    /**
     * Sorts entries by count, highest first, and keeps at most n; e.g. {a=3, b=7, c=5} with n=2
     * gives b=7, c=5. Equal counts keep the map's iteration order, which is not fixed.
     */
    private static List<WorldSnapshot.IdCount> topN(Map<String, Integer> map, int n) {
        if (map.isEmpty() || n <= 0) return List.of();
        return map.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(n)
                .map(e -> new WorldSnapshot.IdCount(e.getKey(), e.getValue()))
                .toList();
    }
}
