/*
 * Connects the server's "moved too quickly" event to FlyDetectionHandler and applies the
 * configured punishment. init must be given a handler first; until then, and for a null player,
 * onPlayerMovedTooQuickly returns false and has no effect. When the handler flags the player, the
 * player is always disconnected with flyBanReason. If enableFlyBan is set, a temp ban is also
 * stored and saved, and a webhook embed may be sent.
 */
package org.galderen.anticheat.server;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.core.ConfigManager;
import org.galderen.anticheat.core.anticheatmod;
import org.slf4j.Logger;

public class ServerHooks {
    private static final Logger LOGGER = anticheatmod.LOGGER;
    
    private static FlyDetectionHandler flyDetectionHandler;
    
    public static void init(FlyDetectionHandler flyHandler) {
        flyDetectionHandler = flyHandler;
        LOGGER.info("[Anticheat] [ServerHooks] 🔄 Initialized server-side movement validation hooks");
    }
    
    /**
     * Returns true only when the handler flagged the player, whether or not a ban was issued.
     */
    public static boolean onPlayerMovedTooQuickly(ServerPlayer player, String message) {
        if (flyDetectionHandler == null || player == null) {
            return false;
        }
        
        LOGGER.warn("[Anticheat] [Movement] ⚠ Player {} moved too quickly: {}",
                player.m_7755_().getString(), message);
                
        if (flyDetectionHandler.handleMovedTooQuickly(player)) {
            ConfigManager.Config config = anticheatmod.config;
            if (config.enableFlyBan) {
                long now = System.currentTimeMillis();
                // The ban end is now plus seconds × 1000; for example, 300 s gives now + 300000
                // ms. A non-positive setting leaves the end equal to now, which the webhook text
                // labels "Permanent".
                long banEnd = now + (config.flyBanTimeSeconds > 0 ? config.flyBanTimeSeconds * 1000L : 0);
                anticheatmod.tempBans.put(player.m_20148_(), new anticheatmod.TempBanInfo(
                        player.m_7755_().getString(),
                        config.flyBanReason,
                        now,
                        banEnd));
                // The ban list is saved before the disconnect is sent.
                anticheatmod.saveTempBans();
                
                player.f_8906_.m_9942_(Component.m_237113_(config.flyBanReason));
                
                // The duration uses integer minutes, so 90 seconds is reported as "1 minutes".
                if (config.webhookEnabled && !config.webhookUrl.isEmpty()) {
                    DiscordWebhook.sendEmbed(
                            "Speed Hack Detection",
                            "Player **" + player.m_7755_().getString() + "** has been banned for speed hacking.\n"
                                    + "**Reason:** " + config.flyBanReason + "\n"
                                    + "**Duration:** " + (config.flyBanTimeSeconds > 0 ? (config.flyBanTimeSeconds / 60) + " minutes" : "Permanent"),
                            config,
                            LOGGER,
                            "ban",
                            player);
                }
            } else {
                // With bans disabled, the player is still disconnected with the same reason, but
                // nothing is recorded.
                player.f_8906_.m_9942_(Component.m_237113_(config.flyBanReason));
            }
            return true;
        }
        return false;
    }
}
