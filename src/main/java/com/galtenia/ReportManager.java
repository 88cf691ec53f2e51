/*
 * Turns a dump request into a queued performance report. It scans worlds and samples hotspots
 * directly, within time budgets from the config, then formats the text and JSON forms and hands
 * the file writes, an index line and a retention cleanup to other classes in that order. Auto
 * dumps pass a cooldown tracked in static fields; manual dumps go straight to makeReport. The path
 * of the last queued report is kept for the status line.
 */
package com.galtenia;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

/**
 * Builds performance reports on the server thread (world scan, hotspot sampling, tick stats) and
 * queues the files, the index line and a retention cleanup on the ReportWriter.
 */
public final class ReportManager {

    /**
     * Milliseconds in the file-name time keep dumps made within the same second apart.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS", Locale.ROOT);
    private static final DateTimeFormatter TEXT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /**
     * System.nanoTime() of the last auto dump, valid once autoDumped is set. Manual dumps leave
     * both alone.
     */
    private static long lastAutoDumpNs = 0L;
    private static boolean autoDumped = false;

    /**
     * volatile makes a write here visible to a read on another thread.
     */
    private static volatile String lastReportRelativePath = null;

    private ReportManager() {}

    public static void init() {
        ReportWriter.init();
        ReportRetention.submitCleanup();
    }

    public static void queueManualDump(MinecraftServer server, String reason, TickWindowStats stats) {
        // Manual dumps skip the cooldown check and leave lastAutoDumpNs alone, so they neither
        // wait for the auto-dump cooldown nor restart it.
        makeReport(server, reason, stats, GalteNiaConfig.get());
    }

    public static void queueAutoDump(MinecraftServer server, String reason, TickWindowStats stats) {
        GalteNiaConfig.Data cfg = GalteNiaConfig.get();
        long left = cooldownRemainingSec(cfg);
        if (left > 0) {
            GalteNia.LOGGER.info("GalteNia: auto dump skipped, cooldown {}s left.", left);
            return;
        }
        // The timestamp is set before makeReport, so the cooldown counts from the start of this
        // dump, and the meta built inside makeReport already shows almost the full period
        // remaining.
        lastAutoDumpNs = System.nanoTime();
        autoDumped = true;
        makeReport(server, reason, stats, cfg);
    }

    private static long cooldownRemainingSec(GalteNiaConfig.Data cfg) {
        if (!autoDumped) return 0L;
        // Rounds the remainder up to whole seconds. For example, with a 180 s cooldown and the
        // last auto dump 179.2 s ago, 0.8e9 ns are left, which gives 1 s, so the status never
        // shows 0 while a dump would still be skipped. A cooldown of 0 always gives 0.
        long leftNs = lastAutoDumpNs + cfg.autoDumpCooldownSeconds * 1_000_000_000L - System.nanoTime();
        return leftNs <= 0 ? 0L : (leftNs + 999_999_999L) / 1_000_000_000L;
    }

    private static void makeReport(MinecraftServer server, String reason, TickWindowStats stats, GalteNiaConfig.Data cfg) {
        long startNs = System.nanoTime();
        LocalDateTime now = LocalDateTime.now();
        String time = TEXT_TIME.format(now);
        // The reason ends the base name, for example PT_<time>_MANUAL, and both the .txt and the
        // .json use that base.
        String name = "PT_" + FILE_TIME.format(now) + "_" + reason;

        // Budgets in the config are in milliseconds; multiplying by 1_000_000L converts them to
        // nanoseconds.
        List<WorldSnapshot> worlds = WorldScanner.scan(server, WorldScanner.DEFAULT_TOP_N, cfg.worldScanBudgetMs * 1_000_000L);
        long scanMs = (System.nanoTime() - startNs) / 1_000_000L;

        // The world with the most entities names the hot types that the sampler follows to chunks.
        WorldSnapshot top = null;
        for (WorldSnapshot w : worlds) {
            // Strictly greater keeps the earlier world on ties. With no worlds, top stays null, so
            // both hot ids and the index's top_world are null.
            if (top == null || w.entityCount() > top.entityCount()) top = w;
        }
        String hotEntity = top == null ? null : firstId(top.topEntities());
        String hotBlockEntity = top == null ? null : firstId(top.topBlockEntities());
        HotspotSampler.Result hot = HotspotSampler.sample(server, cfg.hotspotSamples, cfg.hotspotTopN,
                cfg.hotspotPerTickBudgetMs * 1_000_000L, cfg.hotspotTotalBudgetMs * 1_000_000L, hotEntity, hotBlockEntity);

        Path dir = ReportWriter.getReportsDir();
        // The second duration covers the scan plus hotspot sampling; it is measured before any
        // formatting or queueing.
        DumpMeta meta = new DumpMeta(
                ReportWriter.toRelativeFromRoot(dir),
                cfg.autoDumpCooldownSeconds,
                cooldownRemainingSec(cfg),
                cfg.worldScanBudgetMs,
                scanMs,
                worlds.stream().anyMatch(WorldSnapshot::scanTruncated),
                (System.nanoTime() - startNs) / 1_000_000L,
                ReportWriter.getDroppedTotal(),
                true
        );

        Path txt = dir.resolve(name + ".txt");
        Path json = dir.resolve(name + ".json");
        // Each output switch is checked on its own; the index path below follows the text file
        // when text output is on and the JSON file otherwise.
        if (cfg.enableTextReport) {
            ReportWriter.submitWrite(txt, buildText(reason, time, stats, worlds, hot, meta));
        }
        if (cfg.enableJsonReport) {
            ReportWriter.submitWrite(json, GalteNiaConfig.GSON.toJson(new Report(reason, time, stats, worlds, hot, meta)));
        }
        String rel = ReportWriter.toRelativeFromRoot(cfg.enableTextReport ? txt : json);
        lastReportRelativePath = rel;

        // The index takes its timings from the tick stats and its chunks from the first entry of
        // each hot-chunk list; a field is null where its list is empty.
        ReportIndex.submitAppend(new ReportIndex.Entry(time, reason, stats.avgMs(), stats.p95Ms(), stats.maxMs(),
                top == null ? null : top.dimensionId(), hot.entityHotType(), hot.blockEntityHotType(),
                firstId(hot.entityHotChunksTopN()), firstId(hot.blockEntityHotChunksTopN()), rel));
        ReportRetention.submitCleanup();
        GalteNia.LOGGER.info("GalteNia: report queued [{}] reason={}", rel, reason);
    }

    /**
     * The JSON report; field names are its keys.
     */
    private record Report(String reason, String time, TickWindowStats tickWindow, List<WorldSnapshot> worlds,
                          HotspotSampler.Result hotspots, DumpMeta meta) {}

    /**
     * Takes the head of the list as the top entry; an empty list gives null instead of throwing.
     */
    private static String firstId(List<WorldSnapshot.IdCount> list) {
        return list.isEmpty() ? null : list.get(0).id();
    }

    /**
     * Builds the readable report in three sections: worlds, hotspots and meta. The meta section is
     * printed with DumpMeta's string form.
     */
    private static String buildText(String reason, String time, TickWindowStats stats, List<WorldSnapshot> worlds,
                                    HotspotSampler.Result hot, DumpMeta meta) {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("GalteNia performance report\n")
                .append("reason: ").append(reason).append("\n")
                .append("time: ").append(time).append("\n")
                .append("tick window: samples=").append(stats.sampleCount())
                .append(" | avg/p95/max=").append(ReportSimilarity.fmt3(stats.avgMs())).append("/")
                .append(ReportSimilarity.fmt3(stats.p95Ms())).append("/").append(ReportSimilarity.fmt3(stats.maxMs())).append("ms\n");

        sb.append("\n[worlds]\n");
        for (WorldSnapshot w : worlds) {
            sb.append(w.dimensionId())
                    .append(" | loadedChunks=").append(w.loadedChunks())
                    .append(" | entities=").append(w.entityCount())
                    .append(" | blockEntities=").append(w.blockEntityCount())
                    .append(" | truncated=").append(w.scanTruncated()).append("\n");
            appendTop(sb, "  top entities: ", w.topEntities());
            appendTop(sb, "  top block entities: ", w.topBlockEntities());
        }

        sb.append("\n[hotspots]\n")
                .append("samples=").append(hot.samples())
                .append(" | duration=").append(hot.durationMs()).append("ms")
                .append(" | truncated=").append(hot.truncated())
                .append(" | beChunkScanSupported=").append(hot.beChunkScanSupported()).append("\n");
        appendTop(sb, "entities: ", hot.entityTickTop());
        appendTop(sb, "block entities: ", hot.blockEntityTickTop());
        // The delta value is appended as is, using its string form.
        sb.append("loaded chunk delta: ").append(hot.loadedChunksDeltaByDim()).append("\n");
        appendTop(sb, "hot entity " + ReportSimilarity.nz(hot.entityHotType()) + " chunks: ", hot.entityHotChunksTopN());
        appendTop(sb, "hot block entity " + ReportSimilarity.nz(hot.blockEntityHotType()) + " chunks: ", hot.blockEntityHotChunksTopN());

        sb.append("\n[meta]\n").append(meta).append("\n");
        return sb.toString();
    }

    private static void appendTop(StringBuilder sb, String label, List<WorldSnapshot.IdCount> top) {
        sb.append(label);
        // An empty list prints "none"; otherwise items read "id xcount" and are joined by commas,
        // for example "minecraft:zombie x2, minecraft:cow x1".
        if (top.isEmpty()) sb.append("none");
        for (int i = 0; i < top.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(top.get(i).id()).append(" x").append(top.get(i).count());
        }
        sb.append("\n");
    }

    /**
     * The path of the last report queued, relative to the server root; null before any report.
     */
    public static String getLastReportRelativePath() {
        return lastReportRelativePath;
    }

    /**
     * The cooldown is computed against the current config, so a reload that changes
     * autoDumpCooldownSeconds changes the remaining time shown at once.
     */
    public static String getStatusLine(TickWindowStats stats, boolean waitingRecover) {
        return "GalteNia status: ticks=" + stats.sampleCount()
                + " | avg/p95/max=" + ReportSimilarity.fmt3(stats.avgMs()) + "/" + ReportSimilarity.fmt3(stats.p95Ms())
                + "/" + ReportSimilarity.fmt3(stats.maxMs()) + "ms"
                + " | monitor=" + (waitingRecover ? "waiting for recovery" : "watching")
                + " | cooldown=" + cooldownRemainingSec(GalteNiaConfig.get()) + "s left"
                + " | last report=" + ReportSimilarity.nz(lastReportRelativePath)
                + " | writer queue=" + ReportWriter.getQueueSize() + "/" + ReportWriter.getQueueCapacity()
                + " | dropped=" + ReportWriter.getDroppedTotal();
    }
}
