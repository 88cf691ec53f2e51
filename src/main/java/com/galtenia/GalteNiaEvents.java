/*
 * Forwards each server tick to TickMonitor: Pre calls onTickStart and Post calls onTickEnd with
 * the server, so each tick is bracketed by a start and an end call.
 */
package com.galtenia;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// 事件监听器：服务器 tick 开始/结束时通知 TickMonitor
@EventBusSubscriber(modid = GalteNia.MOD_ID)
public class GalteNiaEvents {

    @SubscribeEvent
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        TickMonitor.onTickStart();
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        TickMonitor.onTickEnd(event.getServer());
    }
}
