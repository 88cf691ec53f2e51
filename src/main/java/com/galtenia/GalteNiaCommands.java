/*
 * Registers the /galtenia command tree for operators when the server fires its command
 * registration event. Each subcommand builds a text reply from another component's state and sends
 * it to the caller. dump now queues a report from TickMonitor's current window snapshot through
 * ReportManager, and status combines that snapshot with TickMonitor's recovery flag. reload and
 * config go through GalteNiaConfig, while recent, summary, similar and hotspots read from the
 * report history and similarity helpers. The optional limit arguments fall back to fixed defaults
 * when omitted.
 */
package com.galtenia;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = GalteNia.MOD_ID)
public class GalteNiaCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requires check sits on the root literal, so Brigadier hides and refuses every
        // subcommand below it for sources under permission level 2.
        event.getDispatcher().register(
                // 所有权限均为 OP（权限等级 2）
                Commands.literal("galtenia")
                        .requires(src -> src.hasPermission(2))

                        // /galtenia dump now
                        .then(Commands.literal("dump")
                                .then(Commands.literal("now")
                                        .executes(ctx -> {
                                            // The server is taken from the command source and
                                            // handed to ReportManager together with the snapshot.
                                            var server = ctx.getSource().getServer();

                                            // 拿当前窗口统计快照交给 ReportManager 排队生成报告
                                            var stats = TickMonitor.getWindowStatsSnapshot();
                                            ReportManager.queueManualDump(server, "MANUAL", stats);

                                            // Read right after queuing, so the reply shows
                                            // whatever path ReportManager holds as its latest at
                                            // that moment.
                                            String rel = ReportManager.getLastReportRelativePath();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "GalteNia: manual report queued at [" + rel + "]"
                                            ), false);

                                            // Returning 1 tells Brigadier the command succeeded.
                                            // Every branch here does the same, except a failed reload.
                                            return 1;
                                        })))

                // /galtenia status
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            // The snapshot and the recovery flag come from two separate calls, so
                            // they are read at slightly different instants.
                            String s = ReportManager.getStatusLine(
                                    TickMonitor.getWindowStatsSnapshot(),
                                    TickMonitor.isWaitingRecover()
                            );
                            // The false argument sends the reply only to the caller and does not
                            // broadcast it to other operators.
                            ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                            return 1;
                        }))

                // /galtenia reload
                .then(Commands.literal("reload")
                        .executes(ctx -> {
                            // Computed before reloading so both messages can name the file;
                            // backslashes become forward slashes, so a Windows path prints as
                            // config/galtenia/config.json.
                            String file = GalteNiaConfig.getConfigFile().toString().replace('\\', '/');
                            // reload returns false when reading or parsing failed; GalteNiaConfig
                            // then holds its built-in defaults in memory and leaves an existing
                            // file untouched.
                            if (!GalteNiaConfig.reload()) {
                                ctx.getSource().sendFailure(Component.literal("GalteNia: failed to read config ["
                                        + file + "], defaults in use until it is fixed"));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(
                                            () -> Component.literal("GalteNia: config reloaded from ["
                                                    + file
                                                    + "]"),
                                    false
                            );
                            return 1;
                        }))

                // /galtenia config
                .then(Commands.literal("config")
                        .executes(ctx -> {
                            String s = GalteNiaConfig.summaryLine();
                            // summaryLine reads the current config once, so the reply reflects the
                            // last successful load, or the defaults after a failed one.
                            ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                            return 1;
                        }))

                // /galtenia recent [limit]
                .then(Commands.literal("recent")
                        .executes(ctx -> {
                            // Without an argument the history listing defaults to 5 entries.
                            String s = ReportHistory.buildRecentText(5);
                            ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                            return 1;
                        })
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> {
                                    int limit = IntegerArgumentType.getInteger(ctx, "limit");
                                    String s = ReportHistory.buildRecentText(limit);
                                    ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                                    return 1;
                                })))

                // /galtenia summary [limit]
                .then(Commands.literal("summary")
                        .executes(ctx -> {
                            // Defaults to 20 entries when no limit is given.
                            String s = ReportHistory.buildSummaryText(20);
                            ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                            return 1;
                        })
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 500))
                                .executes(ctx -> {
                                    int limit = IntegerArgumentType.getInteger(ctx, "limit");
                                    String s = ReportHistory.buildSummaryText(limit);
                                    ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                                    return 1;
                                })))

                // /galtenia similar [limit]
                .then(Commands.literal("similar")
                        .executes(ctx -> {
                            // Defaults to 5 matches, inside the 1 to 20 range that the explicit
                            // argument allows.
                            String s = ReportSimilarity.buildLatestSimilarText(5);
                            ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                            return 1;
                        })
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 20))
                                .executes(ctx -> {
                                    int limit = IntegerArgumentType.getInteger(ctx, "limit");
                                    String s = ReportSimilarity.buildLatestSimilarText(limit);
                                    ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                                    return 1;
                                })))

                // /galtenia hotspots [limit]
                .then(Commands.literal("hotspots")
                        .executes(ctx -> {
                            // Defaults to 50 entries, inside the 1 to 500 range of the explicit
                            // argument.
                            String s = ReportHotspotStats.buildText(50);
                            ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                            return 1;
                        })
                        .then(Commands.argument("limit", IntegerArgumentType.integer(1, 500))
                                .executes(ctx -> {
                                    int limit = IntegerArgumentType.getInteger(ctx, "limit");
                                    String s = ReportHotspotStats.buildText(limit);
                                    ctx.getSource().sendSuccess(() -> Component.literal(s), false);
                                    return 1;
                                })))
        );
    }
}
