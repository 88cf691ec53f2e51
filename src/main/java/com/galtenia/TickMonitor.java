/*
 * Times each server tick between onTickStart and onTickEnd, keeps the last 200 durations in a ring
 * buffer and feeds each sample to a two-state lag detector. In the trigger state it counts
 * consecutive slow ticks. At the configured count it queues one auto-dump through ReportManager
 * with the window statistics, then stays in the recover state, with no further dumps, until enough
 * consecutive fast ticks pass.
 */
package com.galtenia;

import java.util.Arrays;

import net.minecraft.server.MinecraftServer;

public class TickMonitor {
    private static long tickStartNs = 0L;

    // Rolling window: keep last N ticks (200 ticks = 10s).
    private static final int WINDOW_SIZE = 200;
    private static final long[] tickSamples = new long[WINDOW_SIZE];
    private static int index = 0;
    private static boolean filled = false;

    // Trigger/recover state.
    private static int overThresholdTicks = 0;
    private static int underRecoverTicks = 0;
    private static boolean waitingRecover = false;

    public static void init() {
        GalteNia.LOGGER.info("TickMonitor initialized.");
    }

    public static void onTickStart() {
        tickStartNs = System.nanoTime();
    }

    public static void onTickEnd(MinecraftServer server) {
        // onTickStart must run earlier in the same tick; the delta is measured from its last
        // recorded start.
        long deltaNs = System.nanoTime() - tickStartNs;
        tickSamples[index] = deltaNs;
        index++;
        if (index >= WINDOW_SIZE) {
            index = 0;
            // After the first wrap every slot holds a real sample, so the whole array forms the
            // window.
            filled = true;
        }

        double ms = deltaNs / 1_000_000.0;
        handleTriggerLogic(server, ms);
    }

    private static void handleTriggerLogic(MinecraftServer server, double ms) {
        GalteNiaConfig.Data cfg = GalteNiaConfig.get();

        if (!waitingRecover) {
            // Trigger state: count consecutive ticks above threshold, then request an auto-dump.
            if (ms > cfg.triggerMspt) {
                overThresholdTicks++;
            } else {
                overThresholdTicks = 0;
            }

            if (overThresholdTicks >= cfg.triggerConsecutiveTicks) {
                // Switching state and clearing both counters first means one lag episode yields
                // one dump.
                waitingRecover = true;
                overThresholdTicks = 0;
                underRecoverTicks = 0;

                GalteNia.LOGGER.warn(
                        "GalteNia: lag detected (mspt>{} for {} ticks). Queue dump...",
                        cfg.triggerMspt,
                        cfg.triggerConsecutiveTicks
                );

                ReportManager.queueAutoDump(server, "MSPT_OVER_THRESHOLD", getWindowStatsSnapshot());
            }
        } else {
            // Recover state: once MSPT stays below recover threshold for N ticks, notify and exit.
            if (ms < cfg.recoverMspt) {
                underRecoverTicks++;
            } else {
                underRecoverTicks = 0;
            }

            if (underRecoverTicks >= cfg.recoverConsecutiveTicks) {
                waitingRecover = false;
                underRecoverTicks = 0;

                String rel = ReportManager.getLastReportRelativePath();
                if (rel != null) {
                    GalteNia.LOGGER.info("GalteNia: report saved to [{}]", rel);
                } else {
                    GalteNia.LOGGER.info("GalteNia: MSPT recovered below {}ms (no report path).", cfg.recoverMspt);
                }
            }
        }
    }

    /**
     * Compute stats for the current rolling window.
     */
    public static TickWindowStats getWindowStatsSnapshot() {
        // Before the first wrap only slots 0 to index-1 hold samples, so only those are read.
        int len = filled ? WINDOW_SIZE : index;
        if (len <= 0) {
            return new TickWindowStats(0, 0.0, 0.0, 0.0);
        }

        // Copy and sort for p95 (small window, simplicity wins).
        long sum = 0L;
        long max = 0L;
        long[] copy = new long[len];

        for (int i = 0; i < len; i++) {
            long v = tickSamples[i];
            copy[i] = v;
            sum += v;
            if (v > max) max = v;
        }
        Arrays.sort(copy);

        double avgMs = (sum / (double) len) / 1_000_000.0;
        double maxMs = max / 1_000_000.0;

        // Nearest-rank percentile: 200 samples give ceil(190)-1 = 189, and one sample gives
        // ceil(0.95)-1 = 0; the clamps keep it in range.
        int p95Index = (int) Math.ceil(0.95 * len) - 1;
        if (p95Index < 0) p95Index = 0;
        if (p95Index >= len) p95Index = len - 1;
        double p95Ms = copy[p95Index] / 1_000_000.0;

        return new TickWindowStats(len, avgMs, p95Ms, maxMs);
    }

    public static boolean isWaitingRecover() {
        return waitingRecover;
    }
}
