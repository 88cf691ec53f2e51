/*
 * Creates four indexed reports from two world layouts in one setup, then checks recent, summary,
 * similar and hotspots against them. The static fields hold each report's path so assertions can
 * match index lines to reports. The tests only read the index, so their order does not matter.
 */
package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Four reports, oldest first: A (MANUAL, world 1), B (MANUAL, world 2), D (MSPT_OVER_THRESHOLD,
 * world 2) and C (MANUAL, world 1).
 */
class HistoryTest {
    /**
     * The zombies at x,z 1 and 2 and the chest at 3 all fall in chunk 0,0 after division by 16,
     * giving the "zombie @ 0,0" and "chest @ 0,0" keys; the overworld's two entities make it the
     * top world.
     */
    private static final String WORLD_1 = """
            minecraft:overworld entity minecraft:zombie 1 64 1
            minecraft:overworld entity minecraft:zombie 2 64 2
            minecraft:overworld block_entity minecraft:chest 3 64 3
            minecraft:the_nether entity minecraft:piglin 0 70 0
            """;
    /**
     * The blazes at 80 and 81 and the hopper at 82 land in chunk 5,5; with two blazes against one
     * cow, the nether is the top world.
     */
    private static final String WORLD_2 = """
            minecraft:overworld entity minecraft:cow -20 64 -20
            minecraft:the_nether entity minecraft:blaze 80 70 80
            minecraft:the_nether entity minecraft:blaze 81 70 81
            minecraft:the_nether block_entity minecraft:hopper 82 70 82
            """;
    // One tick over 20ms makes an auto dump; only the text report is written.
    private static final String CONFIG = "{\"triggerMspt\": 20, \"triggerConsecutiveTicks\": 1}";

    /**
     * a, b, c and d hold the report paths, created in the order A, B, D, C.
     */
    private static String a, b, c, d;
    private static StandInServer server;

    @BeforeAll
    static void reports() throws Exception {
        TestServer.reset();
        // Only the first start passes CONFIG; report D below depends on its low trigger still
        // being in effect.
        a = dump(TestServer.start(WORLD_1, CONFIG));
        server = TestServer.start(WORLD_2, null);
        b = dump(server);
        // Lagging one tick past the 20 ms trigger produces the auto dump D, whose path is read
        // from ReportManager.
        server.console("lag 30");
        server.tick();
        d = ReportManager.getLastReportRelativePath();
        server = TestServer.start(WORLD_1, null);
        c = dump(server);
        TestServer.flush();
    }

    private static String dump(StandInServer s) throws InterruptedException {
        String path = TestServer.pathIn(s.run("galtenia dump now", 4)).toString();
        // The 5 ms pause keeps the millisecond timestamps of successive reports distinct and in
        // order.
        Thread.sleep(5);
        return path;
    }

    @Test
    void recentListsNewestFirstAndRefusesAZeroLimit() {
        String[] lines = server.run("galtenia recent", 4).split("\n");
        assertEquals("GalteNia recent (4 newest indexed reports)", lines[0]);
        assertTrue(lines[1].startsWith("1. ") && lines[1].endsWith("path=" + c), lines[1]);
        assertTrue(lines[1].contains("| reason=MANUAL | avg/p95/max=") && lines[1].contains(" | world=minecraft:overworld"
                + " | entity=minecraft:zombie @ 0,0 | be=minecraft:chest @ 0,0 |"), lines[1]);
        assertTrue(lines[2].contains("reason=MSPT_OVER_THRESHOLD") && lines[2].endsWith(d), lines[2]);
        assertTrue(lines[3].endsWith(b) && lines[4].endsWith(a));

        assertEquals(2, server.run("galtenia recent 1", 4).split("\n").length);
        // Zero is rejected by the argument's 1 to 100 range before readRecent runs.
        assertEquals("Integer must be between 1 and 100, found 0", server.run("galtenia recent 0", 4));
    }

    @Test
    void summaryCountsReasonsWorldsAndTimings() {
        String[] lines = server.run("galtenia summary", 4).split("\n");
        assertEquals("GalteNia summary (last 4 indexed reports)", lines[0]);
        // MANUAL comes first because its count of 3 is higher.
        assertEquals("reports=4 | reasons: MANUAL=3 | MSPT_OVER_THRESHOLD=1", lines[1]);
        // D and C saw one tick of at least 30ms; A and B saw none.
        String[] t = lines[2].split("avg_ms mean=| \\| p95_ms mean=| \\| max_ms max=");
        double max = Double.parseDouble(t[3]);
        assertTrue(max >= 30.0, lines[2]);
        assertEquals(max / 2, Double.parseDouble(t[1]), 0.001, lines[2]);
        // Comparing the printed strings checks that the avg and p95 means match in every digit
        // shown.
        assertEquals(t[1], t[2], lines[2]);
        // With both worlds at 2, first appearance in newest-first order decides: C's overworld
        // comes before D's nether.
        assertEquals("top worlds: minecraft:overworld=2 | minecraft:the_nether=2", lines[3]);
        // Even a one-report summary has all four lines.
        assertEquals(2, server.run("galtenia summary 1", 4).split("\n").length - 2);
    }

    @Test
    void similarRanksSharedHotspotsAboveASharedReason() {
        String[] lines = server.run("galtenia similar", 4).split("\n");
        assertTrue(lines[1].startsWith("base: ") && lines[1].contains("entity=minecraft:zombie @ 0,0"), lines[1]);
        assertEquals("matches:", lines[2]);
        // A matches C on reason, world and both hotspot pairs; B matches only on the MANUAL
        // reason.
        assertTrue(lines[3].startsWith("1. ") && lines[3].endsWith("score=16 | path=" + a), lines[3]);
        assertTrue(lines[4].startsWith("2. ") && lines[4].endsWith("score=1 | path=" + b), lines[4]);
        // D shares nothing with C.
        assertEquals(5, lines.length);
    }

    @Test
    void hotspotsRankRecurringTypeAndChunkPairs() {
        // Zombie and blaze both count 2, and zombie is listed first because C, the newest report,
        // comes before D.
        assertEquals("""
                GalteNia hotspots (last 4 indexed reports)
                entity type @ chunk:
                1. minecraft:zombie @ 0,0 | reports=2
                2. minecraft:blaze @ 5,5 | reports=2
                block entity type @ chunk:
                1. minecraft:chest @ 0,0 | reports=2
                2. minecraft:hopper @ 5,5 | reports=2""", server.run("galtenia hotspots", 4));
        // With limit 1, only C is read, and C has no blaze.
        assertFalse(server.run("galtenia hotspots 1", 4).contains("blaze"));
    }
}
