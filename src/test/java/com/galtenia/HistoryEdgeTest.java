/*
 * Exercises the history commands at their edges: all four commands on a missing index, similar
 * with a single entry, and a malformed index line that must be skipped without hiding the good
 * lines around it.
 */
package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class HistoryEdgeTest {
    private static final String WORLD = "minecraft:overworld entity minecraft:zombie 1 64 1\n";

    @Test
    void noIndexOneReportAndAMalformedLine() throws Exception {
        TestServer.reset();
        StandInServer server = TestServer.start(WORLD, null);
        for (String cmd : new String[] {"recent", "summary", "similar", "hotspots"}) {
            // All four commands share the same wording for an empty index.
            assertEquals("GalteNia " + cmd + ": no indexed reports found.", server.run("galtenia " + cmd, 4));
        }

        server.run("galtenia dump now", 4);
        // Flushing the writer queue lets the index line be read before similar runs.
        TestServer.flush();
        assertEquals("GalteNia similar: only one indexed report exists, nothing to compare yet.", server.run("galtenia similar", 4));

        // The line is unterminated JSON ending in a newline, and the next dump appends after it,
        // so the file holds good, broken, good lines and recent still counts 2.
        Files.writeString(ReportIndex.getIndexFile(), "{\"timestamp\": \"broken\n", StandardOpenOption.APPEND);
        server.run("galtenia dump now", 4);
        TestServer.flush();
        String recent = server.run("galtenia recent", 4);
        assertTrue(recent.startsWith("GalteNia recent (2 newest indexed reports)"), recent);
        assertTrue(server.run("galtenia summary", 4).contains("reports=2 |"));
    }
}
