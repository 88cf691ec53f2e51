package com.galtenia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Global config holder. Writes go through synchronized methods, while get() reads the volatile
 * reference without locking.
 */
public final class GalteNiaConfig {
    // 全局共享 Gson：美化输出、不转义 HTML
    static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private static final Path CONFIG_DIR = Path.of("config", "galtenia");
    /**
     * Resolved against the working directory, in this mod's own folder under the shared config folder.
     */
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("config.json");

    // 当前配置：volatile 保证多线程可见性
    private static volatile Data current = defaults();

    private GalteNiaConfig() {}

    /**
     * 初始化配置：加载并落盘。
     */
    public static void init() {
        load();
    }

    /**
     * 从磁盘加载配置；不存在则创建默认配置
     *
     * @return false when the file could not be read and the defaults are in use
     */
    public static synchronized boolean load() {
        try {
            // 确保配置目录存在
            Files.createDirectories(CONFIG_DIR);

            // 不存在配置文件：创建默认配置
            if (!Files.exists(CONFIG_FILE)) {
                current = sanitize(defaults());
                saveInternal(current);
                GalteNia.LOGGER.info("GalteNia: created default config at {}", CONFIG_FILE);
                return true;
            }

            // 存在配置文件：尝试加载
            try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                // Keys missing from the JSON stay at Java defaults. Numbers of 0 then fall back to
                // the built-in defaults, but missing booleans become false.
                Data loaded = GSON.fromJson(reader, Data.class);
                current = sanitize(loaded == null ? defaults() : loaded);
            }

            // 写回一次：落盘夹紧后的值，缺失字段自动补齐
            saveInternal(current);
            GalteNia.LOGGER.info("GalteNia: config loaded from {}", CONFIG_FILE);
            return true;

        } catch (Throwable t) {
            // Any failure, including malformed JSON, lands here. The defaults are written only when
            // no file exists, so a hand-edited file with a syntax error is kept for the user to fix.
            GalteNia.LOGGER.error("GalteNia: failed to load config, using defaults. error={}", t.toString());
            current = defaults();
            try {
                Files.createDirectories(CONFIG_DIR);
                if (!Files.exists(CONFIG_FILE)) saveInternal(current);
            } catch (Throwable ignored) {
                // ignored: keep current in-memory defaults
            }
            return false;
        }
    }

    /**
     * reload：在线热加载配置。
     */
    public static synchronized boolean reload() {
        return load();
    }

    /**
     * 保存当前内存配置到磁盘。
     */
    public static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_DIR);
            saveInternal(current);
        } catch (IOException e) {
            GalteNia.LOGGER.error("GalteNia: failed to save config. error={}", e.toString());
        }
    }

    private static void saveInternal(Data data) throws IOException {
        try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        }
    }

    /**
     * sanitize：将非法配置“夹紧”为安全范围。
     */
    private static Data sanitize(Data in) {
        Data d = new Data();

        // Example: 0 gives 80.0, -3 gives 1.0, and 20000 gives 10000.0.
        d.triggerMspt = clampDouble(in.triggerMspt, 1.0, 10000.0, 80.0);
        d.triggerConsecutiveTicks = clampInt(in.triggerConsecutiveTicks, 1, 20_000, 40);

        d.recoverMspt = clampDouble(in.recoverMspt, 1.0, 10000.0, 45.0);
        d.recoverConsecutiveTicks = clampInt(in.recoverConsecutiveTicks, 1, 20_000, 40);

        // The minimum is 0 here, but a configured 0 means unset and becomes 180. Only a negative
        // value clamps to a cooldown of 0.
        d.autoDumpCooldownSeconds = clampInt(in.autoDumpCooldownSeconds, 0, 86_400, 180);

        d.worldScanBudgetMs = clampInt(in.worldScanBudgetMs, 1, 10_000, 30);

        d.hotspotSamples = clampInt(in.hotspotSamples, 1, 10_000, 40);
        d.hotspotTopN = clampInt(in.hotspotTopN, 1, 100, 10);
        d.hotspotPerTickBudgetMs = clampInt(in.hotspotPerTickBudgetMs, 1, 10_000, 20);
        d.hotspotTotalBudgetMs = clampInt(in.hotspotTotalBudgetMs, 1, 60_000, 1500);

        d.enableTextReport = in.enableTextReport;
        d.enableJsonReport = in.enableJsonReport;

        d.reportRetentionDays = clampInt(in.reportRetentionDays, 1, 3650, 14);
        // Any value below 10, other than 0, is raised to 10.
        d.maxReportFiles = clampInt(in.maxReportFiles, 10, 100000, 200);

        // 至少需要开启一种输出
        if (!d.enableTextReport && !d.enableJsonReport) {
            // If both outputs are off, text output is forced back on. This also covers a file that
            // omits both flags.
            d.enableTextReport = true;
        }
        return d;
    }

    // 如果配置为0，则使用默认值
    private static int clampInt(int v, int min, int max, int fallback) {
        // Zero is treated as unset, so 0 can never be stored even when min is 0. Example:
        // clampInt(0, 0, 10, 5) is 5 and clampInt(-1, 0, 10, 5) is 0.
        if (v == 0) return fallback;
        return Math.max(min, Math.min(max, v));
    }

    // 如果配置为0，则使用默认值
    private static double clampDouble(double v, double min, double max, double fallback) {
        if (v == 0) return fallback;
        // 这里不判断 NaN/Infinity（v == 0 不会命中）；如果用户手改成 Infinity，min/max 会兜住。
        return Math.max(min, Math.min(max, v));
    }

    // 默认配置
    private static Data defaults() {
        Data d = new Data();
        d.triggerMspt = 80.0;
        d.triggerConsecutiveTicks = 40;   // 20 TPS 下约 2 秒
        d.recoverMspt = 45.0;
        d.recoverConsecutiveTicks = 40;
        d.autoDumpCooldownSeconds = 180;  // CD 3 分钟
        d.worldScanBudgetMs = 30;         // WorldScanner 预算
        d.hotspotSamples = 40;            // Hotspot 采样次数
        d.hotspotTopN = 10;               // 热点 TopN
        d.hotspotPerTickBudgetMs = 20;    // 单 tick 预算
        d.hotspotTotalBudgetMs = 1500;    // 总预算（避免卡服）
        d.enableTextReport = true;        // 默认输出 txt，便于人读
        d.enableJsonReport = true;        // 默认输出 json，便于机器分析
        d.reportRetentionDays = 14;       // 两周左右
        d.maxReportFiles = 200;           // 安全兜底
        return d;
    }

    public static Data get() {
        return current;
    }

    public static Path getConfigFile() {
        return CONFIG_FILE;
    }

    /**
     * Reads current once, so every field in the line comes from the same snapshot even during a
     * reload.
     */
    public static String summaryLine() {
        Data d = current;
        return "GalteNia config: "
                + "trigger=" + fmt3(d.triggerMspt) + "ms x" + d.triggerConsecutiveTicks + ", "
                + "recover=" + fmt3(d.recoverMspt) + "ms x" + d.recoverConsecutiveTicks + ", "
                + "cooldown=" + d.autoDumpCooldownSeconds + "s, "
                + "scanBudget=" + d.worldScanBudgetMs + "ms, "
                + "hotspot(samples/topN/perTick/total)=" + d.hotspotSamples + "/" + d.hotspotTopN + "/" + d.hotspotPerTickBudgetMs + "ms/" + d.hotspotTotalBudgetMs + "ms, "
                + "outputs(txt/json)=" + d.enableTextReport + "/" + d.enableJsonReport + ", "
                + "retentionDays=" + d.reportRetentionDays + ", maxReportFiles=" + d.maxReportFiles;
    }

    private static String fmt3(double v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /**
     * Field names are the JSON keys. Renaming one makes existing files lose that setting, and it
     * falls back to the default.
     */
    public static final class Data {

        // 触发 dump 的 MSPT 阈值；mspt 高于此值视为 spike
        public double triggerMspt;

        // 需要连续超过 triggerMspt 的 tick 数触发 dump，避免抖动误报
        public int triggerConsecutiveTicks;

        // 恢复阈值：连续低于此值达到 recoverConsecutiveTicks，才认为服务器性能恢复正常
        public double recoverMspt;

        // 恢复需要连续达标
        public int recoverConsecutiveTicks;

        // 自动 dump 冷却时间（秒）
        public int autoDumpCooldownSeconds;

        // WorldScanner 单次预算
        public int worldScanBudgetMs;

        // Hotspot 采样次数
        public int hotspotSamples;

        // Hotspot TopN
        public int hotspotTopN;

        // Hotspot 单 tick 预算
        public int hotspotPerTickBudgetMs;

        // Hotspot 总预算
        public int hotspotTotalBudgetMs;

        // 是否输出文本报告（.txt）
        public boolean enableTextReport;

        // 是否输出 JSON 报告（.json）
        public boolean enableJsonReport;

        // 报告保留天数
        public int reportRetentionDays;

        // 报告文件数上限
        public int maxReportFiles;
    }
}
