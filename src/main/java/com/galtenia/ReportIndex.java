package com.galtenia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The report index: index.jsonl in the reports folder, one compact JSON line per report.
 */
public final class ReportIndex {

    static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    private ReportIndex() {}

    /**
     * Field names are the JSON keys of an index line. Hot chunks are "x,z"; path is relative to
     * the server root.
     */
    public record Entry(
            String timestamp,
            String reason,
            double avg_ms,
            double p95_ms,
            double max_ms,
            String top_world,
            String entity_hot_type,
            String block_entity_hot_type,
            String entity_hot_chunk,
            String block_entity_hot_chunk,
            String path
    ) {}

    public static Path getIndexFile() {
        return ReportWriter.getReportsDir().resolve("index.jsonl");
    }

    /**
     * Appends one line on the writer queue, so it lands after the report files queued before it.
     */
    public static boolean submitAppend(Entry entry) {
        String line = GSON.toJson(entry) + "\n";
        return ReportWriter.submitTask("index-append", () -> {
            Path file = getIndexFile();
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                GalteNia.LOGGER.error("GalteNia: index append failed (path={}, error={})", file, e.toString());
            }
        });
    }
}
