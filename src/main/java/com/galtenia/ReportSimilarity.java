/*
 * Builds a plain-text comparison of the first entry returned by ReportHistory.readRecent against
 * each later entry. Every other entry gets a weighted score from matching reason, world, hot
 * entity and block-entity types and hot chunks. Zero scores are dropped, and the rest are sorted
 * by score descending and cut to the show limit. The text holds a header, a base line with timing
 * figures and hotspots, then numbered match lines or "matches: none".
 */
package com.galtenia;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ReportSimilarity {

    private static final int DEFAULT_SCAN_LIMIT = 100;

    private ReportSimilarity() {}

    public static String buildLatestSimilarText(int showLimit) {
        return buildLatestSimilarText(showLimit, DEFAULT_SCAN_LIMIT);
    }

    public static String buildLatestSimilarText(int showLimit, int scanLimit) {
        int maxShow = showLimit <= 0 ? 5 : showLimit;
        // A scan limit of 1 or less falls back to 100, since at least two entries are needed to
        // compare; a show limit of 0 or less becomes 5.
        int maxScan = scanLimit <= 1 ? DEFAULT_SCAN_LIMIT : scanLimit;

        List<ReportIndex.Entry> recent = ReportHistory.readRecent(maxScan);
        if (recent.isEmpty()) {
            return "GalteNia similar: no indexed reports found.";
        }
        if (recent.size() == 1) {
            return "GalteNia similar: only one indexed report exists, nothing to compare yet.";
        }

        ReportIndex.Entry base = recent.get(0);
        List<Match> matches = new ArrayList<>();
        for (int i = 1; i < recent.size(); i++) {
            ReportIndex.Entry other = recent.get(i);
            int score = score(base, other);
            if (score <= 0) {
                continue;
            }
            matches.add(new Match(
                    other.timestamp(),
                    nz(other.reason()),
                    nz(other.top_world()),
                    nz(other.entity_hot_type()),
                    nz(other.block_entity_hot_type()),
                    nz(other.entity_hot_chunk()),
                    nz(other.block_entity_hot_chunk()),
                    nz(other.path()),
                    score
            ));
        }

        // List.sort is stable, so equal scores keep the order readRecent returned them in.
        matches.sort((a, b) -> Integer.compare(b.score(), a.score()));
        if (matches.size() > maxShow) {
            matches = new ArrayList<>(matches.subList(0, maxShow));
        }

        StringBuilder sb = new StringBuilder(768);
        sb.append("GalteNia similar (latest indexed event)\n");
        sb.append("base: ")
                .append(base.timestamp())
                .append(" | reason=").append(nz(base.reason()))
                .append(" | avg/p95/max=").append(fmt3(base.avg_ms())).append("/").append(fmt3(base.p95_ms())).append("/").append(fmt3(base.max_ms()))
                .append(" | world=").append(nz(base.top_world()))
                .append(" | entity=").append(nz(base.entity_hot_type())).append(" @ ").append(nz(base.entity_hot_chunk()))
                .append(" | be=").append(nz(base.block_entity_hot_type())).append(" @ ").append(nz(base.block_entity_hot_chunk()))
                .append("\n");

        if (matches.isEmpty()) {
            sb.append("matches: none");
            return sb.toString();
        }

        sb.append("matches:\n");
        int idx = 1;
        for (Match m : matches) {
            sb.append(idx++).append(". ")
                    .append(m.timestamp())
                    .append(" | reason=").append(m.reason())
                    .append(" | world=").append(m.world())
                    .append(" | entity=").append(m.entityHotType()).append(" @ ").append(m.entityHotChunk())
                    .append(" | be=").append(m.blockEntityHotType()).append(" @ ").append(m.blockEntityHotChunk())
                    .append(" | score=").append(m.score())
                    .append(" | path=").append(m.path())
                    .append("\n");
        }
        // trim drops the newline after the last match line.
        return sb.toString().trim();
    }

    /**
     * Chunk matches weigh 4, type matches 3, and reason and world 1 each, for a maximum of 16. For
     * example, sharing only the entity type and entity chunk scores 7, ranking above sharing
     * reason, world and block-entity type, which scores 5.
     */
    private static int score(ReportIndex.Entry a, ReportIndex.Entry b) {
        int score = 0;
        if (eq(a.reason(), b.reason())) score += 1;
        if (eq(a.top_world(), b.top_world())) score += 1;
        if (eq(a.entity_hot_type(), b.entity_hot_type())) score += 3;
        if (eq(a.block_entity_hot_type(), b.block_entity_hot_type())) score += 3;
        if (eq(a.entity_hot_chunk(), b.entity_hot_chunk())) score += 4;
        if (eq(a.block_entity_hot_chunk(), b.block_entity_hot_chunk())) score += 4;
        return score;
    }

    /**
     * Both sides go through nz, so two entries that both lack a field compare equal as "none" and
     * still add that field's weight.
     */
    private static boolean eq(String a, String b) {
        return nz(a).equals(nz(b));
    }

    static String nz(String s) {
        // Null and blank both become "none", so no printed field is ever empty.
        return s == null || s.isBlank() ? "none" : s;
    }

    static String fmt3(double v) {
        // Locale.ROOT keeps a dot as decimal separator whatever the default locale; 12.34567
        // becomes 12.346.
        return String.format(Locale.ROOT, "%.3f", v);
    }

    public record Match(
            String timestamp,
            String reason,
            String world,
            String entityHotType,
            String blockEntityHotType,
            String entityHotChunk,
            String blockEntityHotChunk,
            String path,
            int score
    ) {}
}
