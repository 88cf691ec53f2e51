/*
 * Runs file writes and other short jobs on one daemon worker thread fed by a bounded queue of 64
 * jobs. Callers enqueue through submitTask, directly or via submitWrite, without blocking. When
 * the queue is full the job is discarded, a drop counter rises and false is returned. The worker,
 * started once by init, runs jobs one at a time in FIFO order, logging failures and carrying on.
 * Path helpers resolve report locations against the process working directory.
 */
package com.galtenia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Async report writer.
 *
 * Design goals:
 *  - Never block server thread on disk I/O.
 *  - Keep memory bounded by using a fixed-size queue.
 *  - When queue is full, drop the report (and record how many dropped).
 */
public final class ReportWriter {

    /** Max number of pending write jobs. */
    private static final int QUEUE_CAPACITY = 64;

    private static final BlockingQueue<WriteJob> QUEUE =
            new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    /**
     * Counts every job refused by a full queue since startup; nothing resets it.
     */
    private static final AtomicInteger DROPPED = new AtomicInteger(0);
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    private static Thread workerThread;

    private ReportWriter() {}

    /**
     * Initialize worker thread once.
     */
    public static void init() {
        // compareAndSet lets only the first call create the worker, even when init runs on several
        // threads at once.
        if (STARTED.compareAndSet(false, true)) {
            workerThread = new Thread(ReportWriter::workerLoop, "galtenia-writer");
            // A daemon thread does not keep the JVM alive, so jobs still queued at shutdown are
            // not run.
            workerThread.setDaemon(true);
            workerThread.start();
            GalteNia.LOGGER.info("ReportWriter initialized. queueCapacity={}", QUEUE_CAPACITY);
        }
    }

    public static int getDroppedTotal() {
        return DROPPED.get();
    }

    public static int getQueueSize() {
        return QUEUE.size();
    }

    public static int getQueueCapacity() {
        return QUEUE_CAPACITY;
    }

    /**
     * Submit an async write job.
     *
     * @return true if accepted, false if dropped (queue full)
     */
    public static boolean submitWrite(Path absPath, String content) {
        return submitTask("write:" + absPath.getFileName(), () -> {
            try {
                Files.createDirectories(absPath.getParent());
                // CREATE with TRUNCATE_EXISTING replaces any earlier file at this path in full
                // instead of appending.
                Files.writeString(
                        absPath,
                        content,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE
                );
            } catch (IOException e) {
                // Avoid crash. Keep server stable.
                GalteNia.LOGGER.error(
                        "GalteNia: dump failed (path={}, error={})",
                        absPath,
                        e.toString()
                );
            }
        });
    }

    /**
     * Submit a generic async task (must be short-running and non-blocking).
     */
    public static boolean submitTask(String debugName, Runnable task) {
        WriteJob job = new WriteJob(debugName, task);
        // offer returns at once instead of waiting for space, so the caller never blocks on a full
        // queue.
        boolean ok = QUEUE.offer(job);
        if (!ok) {
            int dropped = DROPPED.incrementAndGet();
            GalteNia.LOGGER.warn("GalteNia: writer queue full, dropping job [{}] (droppedTotal={})", debugName, dropped);
        }
        return ok;
    }

    private static void workerLoop() {
        while (true) {
            try {
                WriteJob job = QUEUE.take(); // Blocks until available.
                try {
                    job.task.run();
                } catch (Throwable t) {
                    GalteNia.LOGGER.error("GalteNia: writer job failed [{}] error={}",
                            job.debugName,
                            t.toString()
                    );
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the worker exits; later jobs then stay queued
                // until the queue fills and further ones are dropped.
                Thread.currentThread().interrupt();
                GalteNia.LOGGER.warn("GalteNia: writer thread interrupted, exiting.");
                return;
            } catch (Throwable t) {
                // Never let the worker thread die silently.
                GalteNia.LOGGER.error("GalteNia: writer loop error={}", t.toString());
            }
        }
    }

    private record WriteJob(String debugName, Runnable task) {}

    public static Path getServerRootDir() {
        // The process working directory, made absolute and normalized, serves as the server root.
        return Paths.get(".").toAbsolutePath().normalize();
    }

    public static Path getReportsDir() {
        return getServerRootDir()
                .resolve("config")
                .resolve("galtenia")
                .resolve("reports");
    }

    public static String toRelativeFromRoot(Path absPath) {
        Path root = getServerRootDir();
        try {
            // With the root at /srv/mc, /srv/mc/config/galtenia/reports/PT_a.txt becomes
            // config/galtenia/reports/PT_a.txt; backslashes become forward slashes.
            return root.relativize(absPath.toAbsolutePath().normalize())
                    .toString()
                    .replace('\\', '/');
        } catch (Exception e) {
            // relativize throws when the paths cannot be related, such as different roots, so the
            // normalized absolute path is returned.
            return absPath.toAbsolutePath().normalize().toString().replace('\\', '/');
        }
    }
}
