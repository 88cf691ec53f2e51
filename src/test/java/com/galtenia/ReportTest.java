/*
 * Checks the files that one manual dump produces (the text report, the JSON report and the index
 * line) and that the output switches decide which report files appear. Each test resets state
 * first and flushes the writer before reading any file.
 */
package com.galtenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ReportTest {
    /**
     * The zombies at x 1 and 40 fall in chunks 0,0 and 2,0, and the cow and chest share chunk 0,0,
     * so the overworld has two loaded chunks.
     */
    private static final String WORLD = """
            minecraft:overworld entity minecraft:zombie 1 64 1
            minecraft:overworld entity minecraft:zombie 40 64 1
            minecraft:overworld entity minecraft:cow 2 64 2
            minecraft:overworld block_entity minecraft:chest 3 64 3
            minecraft:the_nether entity minecraft:piglin 0 70 0
            """;

    @BeforeEach
    void clean() throws Exception {
        TestServer.reset();
    }

    @Test
    void dumpNowWritesBothReportsAndOneIndexLine() throws Exception {
        StandInServer server = TestServer.start(WORLD, null);

        String reply = server.run("galtenia dump now", 4);
        // The name is PT_, then date and time with milliseconds, then the reason; the reply names
        // the .txt because text output is on by default.
        assertTrue(reply.matches("GalteNia: manual report queued at \\[config/galtenia/reports/PT_\\d{8}_\\d{6}_\\d{3}_MANUAL\\.txt]"), reply);
        TestServer.flush();

        Path txt = TestServer.pathIn(reply);
        String text = Files.readString(txt);
        // Three overworld entities: two zombies ranked above one cow in the top list.
        assertTrue(text.contains("minecraft:overworld | loadedChunks=2 | entities=3 | blockEntities=1"), text);
        assertTrue(text.contains("top entities: minecraft:zombie x2, minecraft:cow x1"), text);
        assertTrue(text.contains("minecraft:the_nether | loadedChunks=1 | entities=1 | blockEntities=0"), text);
        assertTrue(text.contains("hot entity minecraft:zombie chunks: "), text);

        String name = txt.getFileName().toString();
        // The JSON report shares the base name of the .txt, so it is found by swapping the
        // extension.
        JsonObject json = JsonParser.parseString(Files.readString(txt.resolveSibling(name.replace(".txt", ".json")))).getAsJsonObject();
        JsonObject overworld = json.getAsJsonArray("worlds").get(0).getAsJsonObject();
        assertEquals(3, overworld.get("entityCount").getAsInt());
        assertEquals("minecraft:chest", overworld.getAsJsonArray("topBlockEntities").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("minecraft:zombie", json.getAsJsonObject("hotspots").get("entityHotType").getAsString());

        List<String> index = Files.readAllLines(ReportIndex.getIndexFile());
        // One dump adds exactly one index line.
        assertEquals(1, index.size());
        JsonObject entry = JsonParser.parseString(index.get(0)).getAsJsonObject();
        assertEquals("MANUAL", entry.get("reason").getAsString());
        assertEquals("minecraft:overworld", entry.get("top_world").getAsString());
        // Of the zombie chunks 0,0 and 2,0, the index keeps only the first hot chunk, 0,0.
        assertEquals("0,0", entry.get("entity_hot_chunk").getAsString());
        // The index path is the same relative path the reply gave.
        assertEquals(txt.toString(), entry.get("path").getAsString());
    }

    @Test
    void outputSwitchesChooseTheFilesWritten() throws Exception {
        StandInServer server = TestServer.start(WORLD, "{\"enableTextReport\": true, \"enableJsonReport\": false}");
        // The first dump runs with text output only, so its reply names a .txt.
        Path txt = TestServer.pathIn(server.run("galtenia dump now", 4));

        TestServer.writeConfig("{\"enableTextReport\": false, \"enableJsonReport\": true}");
        server.run("galtenia reload", 4);
        // After the reload enables JSON only, the reply names the .json file.
        Path json = TestServer.pathIn(server.run("galtenia dump now", 4));
        TestServer.flush();

        assertTrue(Files.exists(txt));
        // Neither dump may leave a file of the other format beside it.
        assertFalse(Files.exists(txt.resolveSibling(txt.getFileName().toString().replace(".txt", ".json"))));
        assertTrue(json.toString().endsWith(".json"), json.toString());
        assertTrue(Files.exists(json));
        assertFalse(Files.exists(json.resolveSibling(json.getFileName().toString().replace(".json", ".txt"))));
    }
}
