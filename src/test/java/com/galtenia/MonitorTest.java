package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.StandInServer;

// The monitor's state is static: the plain status check runs before the lag episodes.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorTest {
    private static final String WORLD = "minecraft:overworld entity minecraft:zombie 1 64 1\n";
    // Slow ticks sleep 30ms, over the 20ms trigger; fast ticks stay under the 10ms recovery line.
    private static final String CONFIG = "{\"triggerMspt\": 20, \"triggerConsecutiveTicks\": 3, \"recoverMspt\": 10,"
            + " \"recoverConsecutiveTicks\": 2, \"autoDumpCooldownSeconds\": 60, \"enableTextReport\": true}";

    @BeforeEach
    void clean() throws Exception {
        TestServer.reset();
    }

    private static void lagTicks(StandInServer server, long lagMs, int n) throws InterruptedException {
        server.console("lag " + lagMs);
        TestServer.ticks(server, n);
    }

    @Test
    @Order(1)
    void statusShowsTheRollingWindow() throws Exception {
        StandInServer server = TestServer.start(WORLD, null);
        int before = TickMonitor.getWindowStatsSnapshot().sampleCount();
        lagTicks(server, 0, 4);
        lagTicks(server, 30, 1);
        lagTicks(server, 0, 5);

        String status = server.run("galtenia status", 4);
        Matcher m = Pattern.compile("ticks=(\\d+) \\| avg/p95/max=([\\d.]+)/([\\d.]+)/([\\d.]+)ms").matcher(status);
        assertTrue(m.find(), status);
        assertEquals(before + 10, Integer.parseInt(m.group(1)));
        double avg = Double.parseDouble(m.group(2));
        double max = Double.parseDouble(m.group(4));
        assertTrue(max >= 30.0 && avg >= 3.0 && avg < max, status);
        assertTrue(status.contains("| monitor=watching | cooldown=0s left | last report=none | writer queue="), status);
    }

    @Test
    @Order(2)
    void autoDumpOnLagKeepsItsCooldownAndWatchesAgainAfterRecovery() throws Exception {
        StandInServer server = TestServer.start(WORLD, CONFIG);

        // Two slow ticks, one fast one (the count restarts), then two slow ones: still no dump.
        lagTicks(server, 30, 2);
        lagTicks(server, 0, 1);
        lagTicks(server, 30, 2);
        TestServer.flush();
        assertTrue(TestServer.reportNames().isEmpty());

        lagTicks(server, 30, 1);
        TestServer.flush();
        String report = ReportManager.getLastReportRelativePath();
        assertTrue(report.endsWith("_MSPT_OVER_THRESHOLD.txt"), report);
        String status = server.run("galtenia status", 4);
        assertTrue(status.contains("monitor=waiting for recovery"), status);
        assertTrue(status.contains("last report=" + report), status);

        lagTicks(server, 0, 2);
        status = server.run("galtenia status", 4);
        assertTrue(status.contains("monitor=watching | cooldown=60s left"), status);

        // A second lag episode inside the cooldown makes no report.
        lagTicks(server, 30, 3);
        TestServer.flush();
        assertTrue(TickMonitor.isWaitingRecover());
        assertEquals(1, TestServer.reportNames().size());
        // A manual dump neither waits for the cooldown nor restarts it.
        server.run("galtenia dump now", 4);
        TestServer.flush();
        assertEquals(2, TestServer.reportNames().size());
    }
}
