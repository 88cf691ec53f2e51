/*
 * Sample count and average, 95th percentile and maximum tick milliseconds.
 */
package com.galtenia;

public record TickWindowStats(int sampleCount, double avgMs, double p95Ms, double maxMs) {
}
