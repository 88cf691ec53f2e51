package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.StandInServer;

/** Starts the stand-in server in the test working folder (target/test-work) on a world the test gives. */
final class TestServer {
    static final Path CONFIG = Path.of("config", "galtenia", "config.json");
    private static boolean started = false;

    private TestServer() {}

    /** A fresh folder: no config and no reports. */
    static void reset() throws Exception {
        if (started) flush();
        if (Files.exists(Path.of("config"))) {
            try (Stream<Path> s = Files.walk(Path.of("config"))) {
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    /** Writes the config (when not null) and the world, then loads the mod the way the host does. */
    static StandInServer start(String world, String config) throws Exception {
        if (config != null) writeConfig(config);
        Files.writeString(Path.of("world.txt"), world);
        started = true;
        return new StandInServer(Path.of("world.txt"));
    }

    static void writeConfig(String json) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /** Waits until every job queued on the report writer so far has run. */
    static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ReportWriter.submitTask("test-flush", done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void ticks(StandInServer server, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** The path named between [ and ] in a reply. */
    static Path pathIn(String reply) {
        return Path.of(reply.substring(reply.indexOf('[') + 1, reply.indexOf(']')));
    }

    static List<String> reportNames() throws IOException {
        try (Stream<Path> s = Files.list(ReportWriter.getReportsDir())) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("PT_")).sorted().toList();
        }
    }
}
