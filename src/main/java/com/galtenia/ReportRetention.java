/*
 * Deletes old report files on the ReportWriter worker thread, in two passes over files named PT_
 * ending in .txt or .json. The first pass removes files last modified before now minus the
 * configured retention days. The second re-lists the survivors oldest first and deletes from the
 * front until no more than the configured maximum remain. I/O failures are logged, not thrown, and
 * deletions from both passes are summed into one log line.
 */
package com.galtenia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Report retention / cleanup.
 *
 * <p>Produces two deletion rules:</p>
 * <ol>
 *   <li>Time based: remove report files older than retentionDays</li>
 *   <li>Count based: if files exceed maxReportFiles, delete oldest until within limit</li>
 * </ol>
 *
 * <p>Execution is delegated to ReportWriter queue to avoid blocking server thread.</p>
 */
public final class ReportRetention {

    private ReportRetention() {}

    /**
     * Schedule an async cleanup task.
     */
    public static boolean submitCleanup() {
        // Returns false when the writer queue is full and the task is dropped; an accepted task
        // runs only once ReportWriter.init has started the worker thread.
        return ReportWriter.submitTask("report-cleanup", ReportRetention::runCleanup);
    }

    private static void runCleanup() {
        GalteNiaConfig.Data cfg = GalteNiaConfig.get();
        Path reportsDir = ReportWriter.getReportsDir();

        try {
            // Creating the directory first keeps Files.list below from failing on a server with no
            // reports yet.
            Files.createDirectories(reportsDir);
        } catch (IOException e) {
            GalteNia.LOGGER.error("GalteNia: failed to ensure reports dir for cleanup. error={}", e.toString());
            return;
        }

        List<Path> files = new ArrayList<>();

        // 1) Gather candidate report files.
        try (Stream<Path> s = Files.list(reportsDir)) {
            s.filter(Files::isRegularFile)
                    .filter(ReportRetention::isManagedReportFile)
                    .forEach(files::add);
        } catch (IOException e) {
            GalteNia.LOGGER.error("GalteNia: failed to list reports dir. error={}", e.toString());
            return;
        }

        // 2) Time-based retention.
        int deleted = 0;
        // With reportRetentionDays 7, any report modified more than seven days before this instant
        // is deleted.
        Instant cutoff = Instant.now().minus(cfg.reportRetentionDays, ChronoUnit.DAYS);
        for (Path p : files) {
            try {
                FileTime t = Files.getLastModifiedTime(p);
                if (t.toInstant().isBefore(cutoff)) {
                    Files.deleteIfExists(p);
                    deleted++;
                }
            } catch (IOException e) {
                // Never crash because of a locked/missing file.
                GalteNia.LOGGER.warn("GalteNia: failed to delete old report [{}] error={}", p, e.toString());
            }
        }

        // 3) Count-based retention.
        // Re-list what remains and delete the oldest first.
        files.clear();
        // Listing again keeps files removed in step 2 out of the count; sorted oldest first, with
        // maxReportFiles 50 and 53 files left the loop below deletes the first 3.
        try (Stream<Path> s = Files.list(reportsDir)) {
            s.filter(Files::isRegularFile)
                    .filter(ReportRetention::isManagedReportFile)
                    .sorted(Comparator.comparing(ReportRetention::safeLastModified))
                    .forEach(files::add);
        } catch (IOException e) {
            GalteNia.LOGGER.error("GalteNia: failed to relist reports dir. error={}", e.toString());
            return;
        }

        while (files.size() > cfg.maxReportFiles) {
            Path oldest = files.remove(0);
            try {
                Files.deleteIfExists(oldest);
                deleted++;
            } catch (IOException e) {
                GalteNia.LOGGER.warn("GalteNia: failed to delete excess report [{}] error={}", oldest, e.toString());
            }
        }

        if (deleted > 0) {
            GalteNia.LOGGER.info("GalteNia: report retention cleanup deleted {} file(s). retentionDays={}, maxReportFiles={}",
                    deleted,
                    cfg.reportRetentionDays,
                    cfg.maxReportFiles
            );
        }
    }

    /**
     * Only manage PT_*.txt / PT_*.json files, avoid touching other types.
     */
    private static boolean isManagedReportFile(Path p) {
        String name = p.getFileName().toString();
        if (name.equals("index.jsonl")) return false;
        if (!name.startsWith("PT_")) return false;
        return name.endsWith(".txt") || name.endsWith(".json");
    }

    private static FileTime safeLastModified(Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException e) {
            // An unreadable timestamp sorts as the epoch, so that file counts as oldest and is
            // deleted first in the count pass.
            return FileTime.fromMillis(0L);
        }
    }
}
