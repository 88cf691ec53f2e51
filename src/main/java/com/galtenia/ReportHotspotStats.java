/*
 * Pairs each recent report's hot type with its hot chunk and ranks those pairs with
 * ReportHistory.rank, so type-and-chunk combinations that recur across reports rise to the top.
 * Entity and block-entity pairs are ranked separately, and each section is capped at MAX_ROWS
 * lines.
 */
package com.galtenia;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Counts how often each hot entity and block-entity "type @ chunk" recurs among the newest
 * indexed reports.
 */
public final class ReportHotspotStats {

    private static final int MAX_ROWS = 10;

    private ReportHotspotStats() {}

    public static String buildText(int limit) {
        List<ReportIndex.Entry> recent = ReportHistory.readRecent(limit);
        if (recent.isEmpty()) {
            return "GalteNia hotspots: no indexed reports found.";
        }
        List<String> entity = new ArrayList<>();
        List<String> blockEntity = new ArrayList<>();
        for (ReportIndex.Entry e : recent) {
            // Reports without a hot type are left out.
            if (e.entity_hot_type() != null) {
                // A key such as "minecraft:zombie @ 0,0" counts once per report; identical strings
                // from different reports are merged by rank.
                entity.add(e.entity_hot_type() + " @ " + ReportSimilarity.nz(e.entity_hot_chunk()));
            }
            if (e.block_entity_hot_type() != null) {
                blockEntity.add(e.block_entity_hot_type() + " @ " + ReportSimilarity.nz(e.block_entity_hot_chunk()));
            }
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("GalteNia hotspots (last ").append(recent.size()).append(" indexed reports)\n");
        appendRows(sb, "entity type @ chunk:", entity);
        appendRows(sb, "block entity type @ chunk:", blockEntity);
        return sb.toString().trim();
    }

    private static void appendRows(StringBuilder sb, String header, List<String> keys) {
        sb.append(header).append("\n");
        List<Map.Entry<String, Long>> ranked = ReportHistory.rank(keys);
        // With no pairs, "none" is written, and the loop below then runs zero times because
        // subList(0, 0) is empty.
        if (ranked.isEmpty()) {
            sb.append("none\n");
        }
        int idx = 1;
        // The min bound keeps subList in range when fewer than MAX_ROWS keys exist, so 3 ranked
        // keys print 3 rows.
        for (Map.Entry<String, Long> r : ranked.subList(0, Math.min(MAX_ROWS, ranked.size()))) {
            sb.append(idx++).append(". ").append(r.getKey()).append(" | reports=").append(r.getValue()).append("\n");
        }
    }
}
