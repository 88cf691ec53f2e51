/*
 * Per-dimension scan result: loaded chunks, entity and block-entity totals, top type counts by id,
 * and whether scanning stopped early.
 */
package com.galtenia;

import java.util.List;

public record WorldSnapshot(
        String dimensionId,
        int loadedChunks,
        int entityCount,
        int blockEntityCount,
        List<WorldSnapshot.IdCount> topEntities,
        List<WorldSnapshot.IdCount> topBlockEntities,
        boolean scanTruncated
) {
    public record IdCount(String id, int count) {}
}
