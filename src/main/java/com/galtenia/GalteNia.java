/*
 * Mod entry point: its constructor loads the config first, then initialises the report manager and
 * tick monitor, and logs the resulting config summary.
 */
package com.galtenia;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(GalteNia.MOD_ID)
public class GalteNia {
    public static final String MOD_ID = "galtenia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public GalteNia(IEventBus modBus) {
        LOGGER.info("GalteNia (NeoForge) initialized.");

        // 先初始化配置（再初始化监控）
        GalteNiaConfig.init();
        ReportManager.init();

        // 初始化滚动窗口监控
        TickMonitor.init();
        // Logged after loading, so it shows the clamped values actually in use.
        LOGGER.info(GalteNiaConfig.summaryLine());

        // 事件监听通过 @EventBusSubscriber 自动完成
        // 命令注册由 GalteNiaCommands 的 RegisterCommandsEvent 监听完成
    }
}
