/*
 * Reads the tail of the JSON-lines report index and turns it into two texts: a numbered list of
 * the newest entries and a summary of their timings, reasons and worlds. readRecent walks the file
 * backwards, so every result is newest first, and the builders here and in ReportHotspotStats
 * depend on that order. rank counts keys and keeps first-appearance order among ties, so a tie
 * lists the newer key first. Each call rereads the whole file; nothing is cached between calls.
 */
package com.galtenia;

import static com.galtenia.ReportSimilarity.fmt3;
import static com.galtenia.ReportSimilarity.nz;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Reads the newest entries of the report index and renders the recent and summary texts.
 */
public final class ReportHistory {

    private ReportHistory() {}

    /**
     * The last limit entries of index.jsonl, newest first. A line that does not parse is skipped.
     */
    public static List<ReportIndex.Entry> readRecent(int limit) {
        // An empty list is returned for a missing file, for a read error and for a limit of zero
        // or less, and callers show it as "no indexed reports found".
        List<ReportIndex.Entry> out = new ArrayList<>();
        Path file = ReportIndex.getIndexFile();
        if (!Files.exists(file)) {
            return out;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            GalteNia.LOGGER.error("GalteNia: failed to read report index. error={}", e.toString());
            return out;
        }
        // Walks from the last line back and stops once limit entries are collected. Blank and
        // malformed lines do not use up the limit: with limit 2 and lines [A, B, broken], the
        // result is [B, A].
        for (int i = lines.size() - 1; i >= 0 && out.size() < limit; i--) {
            if (lines.get(i).isBlank()) continue;
            try {
                ReportIndex.Entry entry = ReportIndex.GSON.fromJson(lines.get(i), ReportIndex.Entry.class);
                // Gson returns null for a line holding only the JSON literal null; such a line is
                // dropped like a malformed one.
                if (entry != null) out.add(entry);
            } catch (RuntimeException ignored) {
                // A malformed line is left out; the others still count.
            }
        }
        return out;
    }

    public static String buildRecentText(int limit) {
        List<ReportIndex.Entry> recent = readRecent(limit);
        if (recent.isEmpty()) {
            return "GalteNia recent: no indexed reports found.";
        }
        // The capacity is only a size guess of about 256 characters per line, made to avoid
        // regrowth; it does not cap the output.
        StringBuilder sb = new StringBuilder(256 * recent.size());
        sb.append("GalteNia recent (").append(recent.size()).append(" newest indexed reports)\n");
        int idx = 1;
        for (ReportIndex.Entry e : recent) {
            sb.append(idx++).append(". ")
                    .append(nz(e.timestamp()))
                    .append(" | reason=").append(nz(e.reason()))
                    .append(" | avg/p95/max=").append(fmt3(e.avg_ms())).append("/").append(fmt3(e.p95_ms())).append("/").append(fmt3(e.max_ms()))
                    .append(" | world=").append(nz(e.top_world()))
                    .append(" | entity=").append(nz(e.entity_hot_type())).append(" @ ").append(nz(e.entity_hot_chunk()))
                    .append(" | be=").append(nz(e.block_entity_hot_type())).append(" @ ").append(nz(e.block_entity_hot_chunk()))
                    .append(" | path=").append(nz(e.path()))
                    .append("\n");
        }
        // trim removes the newline left after the last entry.
        return sb.toString().trim();
    }

    public static String buildSummaryText(int limit) {
        List<ReportIndex.Entry> recent = readRecent(limit);
        if (recent.isEmpty()) {
            return "GalteNia summary: no indexed reports found.";
        }
        double avgSum = 0.0;
        double p95Sum = 0.0;
        // Because max starts at 0.0, the reported maximum is never below zero.
        double max = 0.0;
        List<String> reasons = new ArrayList<>();
        List<String> worlds = new ArrayList<>();
        for (ReportIndex.Entry e : recent) {
            avgSum += e.avg_ms();
            p95Sum += e.p95_ms();
            max = Math.max(max, e.max_ms());
            reasons.add(nz(e.reason()));
            worlds.add(nz(e.top_world()));
        }
        // n is at least 1 here because the empty case returned above, so the means cannot divide
        // by zero; avg_ms values of 10 and 20 give a mean of 15.
        int n = recent.size();
        return "GalteNia summary (last " + n + " indexed reports)\n"
                + "reports=" + n + " | reasons: " + joinCounts(reasons) + "\n"
                + "avg_ms mean=" + fmt3(avgSum / n) + " | p95_ms mean=" + fmt3(p95Sum / n) + " | max_ms max=" + fmt3(max) + "\n"
                + "top worlds: " + joinCounts(worlds);
    }

    /**
     * How often each key occurs, most first; ties keep the order of first appearance (newest first).
     */
    static List<Map.Entry<String, Long>> rank(List<String> keys) {
        // groupingBy into a LinkedHashMap keeps keys in first-appearance order, and sorting an
        // ordered stream is stable, so ties keep that order. For example, [x, y, y, x, z] gives
        // x=2, y=2, z=1. The returned list is unmodifiable.
        return keys.stream()
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()))
                .entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .toList();
    }

    /**
     * Renders the ranking as "key=count" pairs joined by " | ", for example "MANUAL=3 |
     * MSPT_OVER_THRESHOLD=1". An empty key list gives an empty string.
     */
    private static String joinCounts(List<String> keys) {
        return rank(keys).stream()
                .map(r -> r.getKey() + "=" + r.getValue())
                .collect(Collectors.joining(" | "));
    }
}
