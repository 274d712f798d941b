/*
 * Connects the server's "moved too quickly" event to the fly detection handler and, when that
 * handler reports a violation, either temporarily bans and disconnects the player or only
 * disconnects them. init must store the handler first; until then every event is ignored. The
 * choice between banning and plain disconnection follows the enableFlyBan config flag, and a ban
 * can also post a webhook embed.
 */
package org.galderen.anticheat.server.handler.events;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.server.detection.fly.FlyDetectionHandler;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.galderen.anticheat.server.util.DiscordWebhook;
import org.slf4j.Logger;

/**
 * Single access point to server-side movement validation logic.
 */
public class ServerHooks {
    private static final Logger LOGGER = anticheatmod.LOGGER;

    /**
     * Shared static handler set by init; while it is null, onPlayerMovedTooQuickly always returns
     * false.
     */
    private static FlyDetectionHandler flyDetectionHandler;

    public static void init(FlyDetectionHandler flyHandler) {
        flyDetectionHandler = flyHandler;
        LOGGER.info("[Anticheat] [ServerHooks] 🔄 Initialized server-side movement validation hooks");
    }

    /**
     * Process server-side movement validation when a player moves too quickly.
     *
     * @param player The player who moved too quickly
     * @param message The movement warning message, written to the log
     * @return true if the player has been kicked or banned for speed hacking, false otherwise
     */
    public static boolean onPlayerMovedTooQuickly(ServerPlayer player, String message) {
        if (flyDetectionHandler == null || player == null) {
            return false;
        }

        LOGGER.warn("[Anticheat] [Movement] ⚠ Player {} moved too quickly: {}", player.m_7755_().getString(), message);

        // Only when the handler returns true does any action follow; otherwise the event is just
        // logged and false is returned.
        if (flyDetectionHandler.handleMovedTooQuickly(player)) {
            ConfigManager.Config config = anticheatmod.config;
            if (config.enableFlyBan) {
                long now = System.currentTimeMillis();
                // The ban length comes from seconds converted to milliseconds: 300 gives now +
                // 300000. A value of 0 or less makes banEnd equal to now.
                long banEnd = now + (config.flyBanTimeSeconds > 0 ? config.flyBanTimeSeconds * 1000L : 0);
                TempBanManager.addBan(
                    player.m_20148_(),
                    player.m_7755_().getString(),
                    config.flyBanReason,
                    now,
                    banEnd
                );

                // A blank or missing server name falls back to "ADM Anticheat". The §c§l, §7 and
                // §8 prefixes are Minecraft legacy formatting codes for red bold, gray and dark
                // gray text.
                String serverName = (config.serverName != null && !config.serverName.isBlank()) ? config.serverName : "ADM Anticheat";
                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§c§lTemporarily banned for speed hacking\n");
                kickMsg.append("§7(" + serverName + ")\n\n");
                if (config.flyBanReason != null && !config.flyBanReason.isBlank()) {
                    kickMsg.append("§8" + config.flyBanReason);
                }
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));

                // The webhook needs both the enabled flag and a non-empty URL. The duration text
                // uses integer division, so 90 seconds shows as "1 minutes" and 0 shows as
                // "Permanent".
                if (WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    DiscordWebhook.sendEmbed("Speed Hack Detection", 
                        "Player **" + player.m_7755_().getString() + "** has been banned for speed hacking.\n" +
                        "**Reason:** " + config.flyBanReason + "\n" +
                        "**Duration:** " + (config.flyBanTimeSeconds > 0 ? (config.flyBanTimeSeconds / 60) + " minutes" : "Permanent"),
                        config, LOGGER, "ban", player);
                }
            } else {
                // Without bans, the player gets the same message layout with a "Kicked" headline,
                // and the configured ban reason is reused as the detail line.
                String serverName = (config.serverName != null && !config.serverName.isBlank()) ? config.serverName : "ADM Anticheat";
                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§c§lKicked for speed hacking\n");
                kickMsg.append("§7(" + serverName + ")\n\n");
                if (config.flyBanReason != null && !config.flyBanReason.isBlank()) {
                    kickMsg.append("§8" + config.flyBanReason);
                }
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
            }
            // Both branches return true, so the caller can tell that the player was removed.
            return true;
        }

        return false;
    }
}
