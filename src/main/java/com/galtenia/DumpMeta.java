/*
 * Report metadata: reports folder path, cooldown state, scan budget and duration, build time,
 * writer drops.
 */
package com.galtenia;

public record DumpMeta(
    String reportsDirRel,
    int cooldownSeconds,
    long cooldownRemainingSec,

    int scanBudgetMs,
    long scanDurationMs,
    boolean scanTruncatedAny,

    long dumpBuildMs,
    int writerDroppedTotal,
    boolean asyncWrite
) {}
