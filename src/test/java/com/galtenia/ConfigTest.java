package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ConfigTest {
    private static final String WORLD = "minecraft:overworld entity minecraft:zombie 1 64 1\n";

    @BeforeEach
    void clean() throws Exception {
        TestServer.reset();
    }

    @Test
    void modLoadWritesDefaultsAndConfigCommandShowsThem() throws Exception {
        // With no config supplied, the defaults end up in TestServer.CONFIG, which is read back
        // below.
        StandInServer server = TestServer.start(WORLD, null);

        GalteNiaConfig.Data written = new Gson().fromJson(Files.readString(TestServer.CONFIG), GalteNiaConfig.Data.class);
        assertEquals(80.0, written.triggerMspt);
        assertEquals(200, written.maxReportFiles);
        assertTrue(written.enableTextReport && written.enableJsonReport);
        // The whole summary line is compared, so any change to a default or to the format must
        // update this string.
        assertEquals("GalteNia config: trigger=80.000ms x40, recover=45.000ms x40, cooldown=180s, scanBudget=30ms, "
                        + "hotspot(samples/topN/perTick/total)=40/10/20ms/1500ms, outputs(txt/json)=true/true, "
                        + "retentionDays=14, maxReportFiles=200",
                server.run("galtenia config", 4));
    }

    @Test
    void loadSanitizesZeroNegativeAndTooLargeValues() throws Exception {
        // Expected clamps: triggerMspt 0 falls back to 80, triggerConsecutiveTicks -3 rises to 1,
        // cooldown -5 to 0, hotspotTopN 500 drops to 100 and maxReportFiles 3 rises to 10; with
        // both outputs off, text output is turned back on.
        StandInServer server = TestServer.start(WORLD, "{\"triggerMspt\": 0, \"triggerConsecutiveTicks\": -3,"
                + " \"autoDumpCooldownSeconds\": -5, \"hotspotTopN\": 500, \"maxReportFiles\": 3,"
                + " \"enableTextReport\": false, \"enableJsonReport\": false}");

        String summary = server.run("galtenia config", 4);
        assertTrue(summary.contains("trigger=80.000ms x1,"), summary);
        assertTrue(summary.contains("cooldown=0s"), summary);
        assertTrue(summary.contains("=40/100/20ms/1500ms"), summary);
        assertTrue(summary.contains("outputs(txt/json)=true/false"), summary);
        assertTrue(summary.contains("maxReportFiles=10"), summary);
        // The sanitized values are written back.
        GalteNiaConfig.Data written = new Gson().fromJson(Files.readString(TestServer.CONFIG), GalteNiaConfig.Data.class);
        assertEquals(1, written.triggerConsecutiveTicks);
        assertTrue(written.enableTextReport);
    }

    @Test
    void reloadRereadsTheFileAndMalformedJsonFallsBackToDefaultsButKeepsTheFile() throws Exception {
        StandInServer server = TestServer.start(WORLD, null);

        TestServer.writeConfig("{\"triggerMspt\": 120.5, \"enableJsonReport\": true}");
        // The reply names the config path relative to the server root.
        assertEquals("GalteNia: config reloaded from [config/galtenia/config.json]", server.run("galtenia reload", 4));
        String summary = server.run("galtenia config", 4);
        assertTrue(summary.contains("trigger=120.500ms x40"), summary);
        assertTrue(summary.contains("outputs(txt/json)=false/true"), summary);

        // Truncated JSON makes reload fall back to the defaults, and the last check shows the
        // broken file is left as written rather than replaced.
        TestServer.writeConfig("{\"triggerMspt\": ");
        server.run("galtenia reload", 4);
        assertTrue(server.run("galtenia config", 4).contains("trigger=80.000ms x40"));
        assertEquals("{\"triggerMspt\": ", Files.readString(TestServer.CONFIG));
    }

    @Test
    void commandsNeedPermissionLevelTwo() throws Exception {
        StandInServer server = TestServer.start(WORLD, null);

        // At level 1 the command is refused with the dispatcher's unknown-command text, and "dump
        // now" queues nothing.
        String refused = server.run("galtenia config", 1);
        assertTrue(refused.startsWith("Unknown or incomplete command"), refused);
        assertFalse(server.run("galtenia dump now", 1).contains("report queued"));
        // A leading slash is accepted, and level 2 is enough.
        assertTrue(server.run("/galtenia config", 2).startsWith("GalteNia config: "));
    }
}
