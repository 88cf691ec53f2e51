/*
 * Checks report pruning: starting the server deletes PT_ report files older than
 * reportRetentionDays, and each manual dump trims PT_ files down to maxReportFiles, keeping the
 * newest. Files are seeded with backdated modification times, and TestServer.flush waits for the
 * report writer's queued jobs before any check.
 */
package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class RetentionTest {
    private static final String WORLD = "minecraft:overworld entity minecraft:zombie 1 64 1\n";

    @BeforeEach
    void clean() throws Exception {
        TestServer.reset();
    }

    /**
     * Backdates the modification time by age; every seeded name carries a 2020 stamp, so only this
     * time separates kept files from expired ones.
     */
    private static Path oldFile(String name, Duration age) throws Exception {
        Path p = ReportWriter.getReportsDir().resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, "old");
        Files.setLastModifiedTime(p, FileTime.from(Instant.now().minus(age)));
        return p;
    }

    @Test
    void startDeletesReportsOlderThanRetentionDaysOnly() throws Exception {
        Path expired = oldFile("PT_20200101_000000_000_MANUAL.txt", Duration.ofDays(8));
        // Eight days against six straddles the seven-day limit; notes.txt, though thirty days old,
        // lacks the PT_ prefix and must stay.
        Path recent = oldFile("PT_20200102_000000_000_MANUAL.txt", Duration.ofDays(6));
        Path other = oldFile("notes.txt", Duration.ofDays(30));

        TestServer.start(WORLD, "{\"reportRetentionDays\": 7, \"enableTextReport\": true}");
        TestServer.flush();

        assertFalse(Files.exists(expired));
        assertTrue(Files.exists(recent));
        assertTrue(Files.exists(other));
    }

    @Test
    void eachReportKeepsTheNewestMaxReportFiles() throws Exception {
        for (int i = 0; i < 9; i++) {
            // Ages run from 10 hours for i=0 down to 2 hours for i=8. Two dumps add a .txt and a
            // .json each, so 9 + 4 = 13 files exceed the cap of 10: seeds 0 to 2 go and seed 3
            // stays.
            oldFile("PT_20200101_00000" + i + "_000_MANUAL.txt", Duration.ofHours(10 - i));
        }
        StandInServer server = TestServer.start(WORLD, "{\"maxReportFiles\": 10, \"enableTextReport\": true, \"enableJsonReport\": true}");
        String first = TestServer.pathIn(server.run("galtenia dump now", 4)).getFileName().toString();
        // Spaces the two dumps apart so their file names differ.
        Thread.sleep(5);
        String second = TestServer.pathIn(server.run("galtenia dump now", 4)).getFileName().toString();
        TestServer.flush();

        List<String> names = TestServer.reportNames();
        assertEquals(10, names.size(), names.toString());
        assertTrue(names.containsAll(List.of(first, second, first.replace(".txt", ".json"), second.replace(".txt", ".json"))));
        // The three oldest seeded files went.
        assertFalse(names.contains("PT_20200101_000002_000_MANUAL.txt"));
        assertTrue(names.contains("PT_20200101_000003_000_MANUAL.txt"));
    }
}
