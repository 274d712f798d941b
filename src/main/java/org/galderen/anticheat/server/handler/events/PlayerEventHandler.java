/*
 * Reacts to server-side player events for the anticheat: logins, logouts, interactions, attacks,
 * chat and end-of-tick updates. On login it can post a join webhook and registers AFK tracking. It
 * then turns away players with an active temporary ban, and otherwise sends a handshake and, if
 * enabled, a session key; logout clears the per-player state. Each tick measures airborne time in
 * a shared static map, then runs the fly, ESP, Xray, AFK and periodic inventory checks in that
 * order, stopping after the first cheat check that acts. The constructor fills static logger,
 * config and Gson fields that the handlers read, and a null config makes most handlers return
 * early.
 */
package org.galderen.anticheat.server.handler.events;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkDirection;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.network.AnticheatNetworking;
import org.galderen.anticheat.core.network.HandshakeRequest;
import org.galderen.anticheat.server.detection.combat.InventoryManipulationHandler;
import org.galderen.anticheat.server.detection.combat.ReachDetectionHandler;
import org.galderen.anticheat.server.detection.esp.EspDetectionHandler;
import org.galderen.anticheat.server.detection.fly.FlyDetectionHandler;
import org.galderen.anticheat.server.detection.xray.XrayDetectionHandler;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.galderen.anticheat.server.util.DiscordWebhook;
import org.slf4j.Logger;

public class PlayerEventHandler {
    /**
     * Static, so the latest instance's constructor sets the logger, config and Gson seen by every
     * instance and handler.
     */
    private static Logger LOGGER;
    private static ConfigManager.Config config;
    private static Gson GSON;

    /**
     * Detectors are built once per instance from the constructor's config and are consulted only
     * by the attack and tick handlers.
     */
    private FlyDetectionHandler flyDetectionHandler;
    private EspDetectionHandler espDetectionHandler;
    private XrayDetectionHandler xrayDetectionHandler;
    private ReachDetectionHandler reachDetectionHandler;
    private InventoryManipulationHandler inventoryManipulationHandler;

    /**
     * Millisecond timestamp at which each player was first seen airborne in the current stretch.
     * An entry exists only while the player stays airborne: the tick handler adds it with
     * putIfAbsent and removes it once the player is grounded, in water, riding or flying, and
     * logout removes it too.
     */
    private static final Map<UUID, Long> airStartTime = new HashMap<>();
    /**
     * Timestamp of the latest tick in which the player was grounded or otherwise supported;
     * written by the tick handler and cleared on logout.
     */
    private static final Map<UUID, Long> lastOnGroundTime = new HashMap<>();

    /**
     * Stores the shared statics first, then builds each detector from the same config object.
     */
    public PlayerEventHandler(Logger logger, ConfigManager.Config config, Gson gson) {
        LOGGER = logger;
        PlayerEventHandler.config = config;
        PlayerEventHandler.GSON = gson;
        this.flyDetectionHandler = new FlyDetectionHandler(config);
        this.espDetectionHandler = new EspDetectionHandler(config);
        this.xrayDetectionHandler = new XrayDetectionHandler(config);
        this.reachDetectionHandler = new ReachDetectionHandler(config);
        this.inventoryManipulationHandler = new InventoryManipulationHandler(config);
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The config check comes after the cast, so a disabled anticheat skips the webhook, AFK
        // registration, ban check and handshake alike.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (config == null || !config.anticheatEnabled) return;

        // Send player join webhook if enabled and configured
        if (WebhookConfigManager.WEBHOOK_CONFIG != null &&
            WebhookConfigManager.WEBHOOK_CONFIG.playerJoinWebhookUrl != null &&
            !WebhookConfigManager.WEBHOOK_CONFIG.playerJoinWebhookUrl.isBlank()) {
            // A webhook failure is only logged, so login processing continues; the footer
            // timestamp uses the JVM's default time zone.
            try {
                DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.playerJoinWebhookUrl);
                DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                        .setTitle(":arrow_right: Player Joined")
                        .setDescription("**" + player.m_7755_().getString() + "** joined the server.")
                        .setColor(new java.awt.Color(0, 200, 0))
                        .setFooter("ADM Anticheat • " + new java.text.SimpleDateFormat("MMM d, yyyy h:mm a z").format(new java.util.Date()), null);
                webhook.setUsername("ADM Anticheat");
                webhook.addEmbed(embed);
                webhook.execute();
            } catch (Exception e) {
                LOGGER.warn("[Anticheat] [Webhook] Failed to send player join webhook: {}", e.getMessage());
            }
        }

        // AFK registration and the join webhook both run before the ban check, so a banned player
        // still triggers them.
        org.galderen.anticheat.server.handler.afk.AfkManager.onPlayerJoin(player);

        // Looks up a ban under the UUID from m_20148_() first.
        TempBanManager.TempBanInfo ban = TempBanManager.getBanInfo(player.m_20148_());

        if (ban == null) {
            try {
                // Fallback for bans stored under the offline-mode UUID, a name-based UUID built
                // from "OfflinePlayer:" plus the name. If one is found, the ban is copied to the
                // current UUID and the offline entry is dropped, so later logins hit the first
                // lookup. Any exception here leaves ban null and the player is let in.
                java.util.UUID offlineUuid = java.util.UUID.nameUUIDFromBytes(
                    ("OfflinePlayer:" + player.m_36316_().getName()).getBytes("UTF-8"));
                ban = TempBanManager.getBanInfo(offlineUuid);
                if (ban != null) {
                    TempBanManager.addBan(player.m_20148_(), ban.playerName, ban.reason, ban.banStart, ban.banEnd);
                    TempBanManager.removeBan(offlineUuid);
                }
            } catch (Exception ignored) {
            }
        }

        long now = System.currentTimeMillis();

        // A ban counts only while banEnd is strictly after now; an expired entry is left in place
        // and the login continues.
        if (ban != null && ban.banEnd > now) {
            // For example, banEnd 10,000 ms ahead gives remainingMs 10000, which formatBanDuration
            // turns into the time-left text.
            long remainingMs = ban.banEnd - now;
            String timeLeft = TempBanManager.formatBanDuration(remainingMs);
            // Falls back to a built-in link when the configured appeal link is null or blank.
            String appealLink = (config != null && config.appealLink != null && !config.appealLink.isBlank()) ? config.appealLink : "https://discord.gg/example";

            // Builds the ban screen from styled literal parts: a red bold heading, yellow labels
            // followed by the reason and time left in white, then the appeal link in aqua.
            Component comp = Component.m_237119_()
                .m_7220_(Component.m_237113_("You are temporarily banned from this server!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                .m_7220_(Component.m_237113_("(ADM Anticheat)\n\n").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("Reason: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(ban.reason).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("\n").m_130944_())
                .m_7220_(Component.m_237113_("Time left: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(timeLeft).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("\n\n").m_130944_())
                .m_7220_(Component.m_237113_("If you believe this is a mistake, you may appeal at: ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(appealLink).m_130940_(ChatFormatting.AQUA));
            LOGGER.info("[Anticheat] [Bans] 🔨 Player {} tried to join but is tempbanned. Reason: {} Time left: {}",
                player.m_7755_().getString(), ban.reason, timeLeft);
            // Hands the ban component to f_8906_.m_9942_ and returns, so a banned player gets no
            // handshake or session key.
            player.f_8906_.m_9942_(comp);
            return;
        }

        // In LAN mode the handshake and session key are skipped unless the anticheat is forced on;
        // the tick handler uses the same condition.
        boolean isLanServer = ADMEnvironment.isLANServer();
        boolean isLANAnticheatForced = ADMEnvironment.isLANAnticheatForcedOn();

        if (isLanServer && !isLANAnticheatForced) {
            LOGGER.info("[Anticheat] [Handshake] \u0019 Server is running in LAN/Essentials mode. Skipping validation for player {}.", player.m_7755_().getString());
            return;
        }

        LOGGER.info("[Anticheat] [Handshake] 🔄 Sending handshake to player {} for compliance check.", player.m_7755_().getString());
        // The handshake goes out on anticheatmod.CHANNEL, while the session key below uses
        // AnticheatNetworking.CHANNEL.
        anticheatmod.CHANNEL.sendTo(new HandshakeRequest(), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

        // Establish secure communication if packet integrity check is enabled
        if (config.enablePacketIntegrityCheck) {
            // The key is registered server-side under the player's UUID before it is sent, and
            // logout removes it under the matching condition.
            byte[] sessionKey = org.galderen.anticheat.server.handler.network.SecurityManager.generateSessionKey();
            org.galderen.anticheat.server.handler.network.SecurityManager.registerSessionKey(player.m_20148_(), sessionKey);

            // Send session key to client using the anticheat networking channel
            org.galderen.anticheat.core.network.SessionKeyPacket keyPacket = new org.galderen.anticheat.core.network.SessionKeyPacket(sessionKey);
            AnticheatNetworking.CHANNEL.sendTo(keyPacket, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);

            LOGGER.info("[Anticheat] [Security] 🔐 Established encrypted channel with player {}", player.m_7755_().getString());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike the other handlers, this one does not require the anticheat to be enabled, so
        // AFK, resource pack and click tracking are cleared for every player who leaves.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        UUID uuid = player.m_20148_();

        org.galderen.anticheat.server.handler.afk.AfkManager.onPlayerLogout(player);
        org.galderen.anticheat.server.handler.events.ResourcePackChangeTracker.onPlayerLeave(player);
        org.galderen.anticheat.server.handler.autoclicker.AutoClickerDetector.onPlayerLogout(player);

        // Dropping both entries stops the static maps from keeping departed players, and a
        // rejoining player starts with no air time.
        airStartTime.remove(uuid);
        lastOnGroundTime.remove(uuid);

        // Clean up packet integrity session if enabled
        if (config != null && config.enablePacketIntegrityCheck &&
            (!ADMEnvironment.isLANServer() || ADMEnvironment.isLANAnticheatForcedOn())) {
            org.galderen.anticheat.server.handler.network.SecurityManager.removeSessionKey(uuid);
            LOGGER.info("[Anticheat] [Security] Player {} disconnected, removed session key", player.m_7755_().getString());
        }

        // Send player leave webhook if enabled and configured
        if (WebhookConfigManager.WEBHOOK_CONFIG != null &&
            WebhookConfigManager.WEBHOOK_CONFIG.playerLeaveWebhookUrl != null &&
            !WebhookConfigManager.WEBHOOK_CONFIG.playerLeaveWebhookUrl.isBlank()) {
            // Same as the join webhook but in red; errors are logged and ignored.
            try {
                DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.playerLeaveWebhookUrl);
                DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                        .setTitle(":arrow_left: Player Left")
                        .setDescription("**" + player.m_7755_().getString() + "** left the server.")
                        .setColor(new java.awt.Color(200, 0, 0))
                        .setFooter("ADM Anticheat • " + new java.text.SimpleDateFormat("MMM d, yyyy h:mm a z").format(new java.util.Date()), null);
                webhook.setUsername("ADM Anticheat");
                webhook.addEmbed(embed);
                webhook.execute();
            } catch (Exception e) {
                LOGGER.warn("[Anticheat] [Webhook] Failed to send player leave webhook: {}", e.getMessage());
            }
        }
    }

    @SubscribeEvent
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Any interaction counts as AFK activity while the anticheat is enabled.
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (config == null || !config.anticheatEnabled) return;
        org.galderen.anticheat.server.handler.afk.AfkManager.activity(player);
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (config == null || !config.anticheatEnabled) return;

        // Every attack is recorded for click tracking and counted as activity before the reach
        // check runs.
        org.galderen.anticheat.server.handler.autoclicker.AutoClickerDetector.recordClick(player, config, LOGGER);
        org.galderen.anticheat.server.handler.afk.AfkManager.activity(player);

        if (config.enableReachDetection) {
            Entity target = event.getTarget();
            // isReachSuspicious decides when the violation limit is exceeded; only then are the
            // webhook and the kick done.
            if (reachDetectionHandler.isReachSuspicious(player, target)) {
                LOGGER.warn("[Anticheat] [Reach] ⚠ Reach violation limit exceeded for {}", player.m_7755_().getString());

                if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    // Distance between the two m_20182_ positions, formatted to two decimals
                    // (4.5678 becomes 4.57), replaces {distance}; {player} and {max} are filled
                    // the same way.
                    double distance = player.m_20182_().m_82554_(target.m_20182_());
                    String message = config.reachWebhookMessage.replace("{player}", player.m_7755_().getString())
                            .replace("{distance}", String.format("%.2f", distance))
                            .replace("{max}", String.valueOf(config.maxReachDistance));
                    DiscordWebhook.send(player, message, config, LOGGER, GSON);
                }

                // The server name falls back to ADM Anticheat when unset. The § codes color the
                // heading red and bold, and the optional kick reason is appended in dark gray.
                String serverName = (config.serverName == null || config.serverName.isBlank()) ? "ADM Anticheat" : config.serverName;
                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§c§lKicked for suspected reach hacking\n");
                kickMsg.append("§7(").append(serverName).append(")\n\n");
                if (config.reachKickReason != null && !config.reachKickReason.isBlank()) {
                    kickMsg.append("§8").append(config.reachKickReason);
                }
                // Passes the message to f_8906_.m_9942_, then the return ends the handler.
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                return;
            }
        }
    }

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer)) return;
        ServerPlayer player = event.getPlayer();
        if (config == null || !config.anticheatEnabled) return;
        
        // Chat counts as AFK activity.
        org.galderen.anticheat.server.handler.afk.AfkManager.activity(player);
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, and not at all in LAN mode unless the anticheat is
        // forced on.
        if (!(event.player instanceof ServerPlayer) || event.phase != TickEvent.Phase.END) return;
        ServerPlayer player = (ServerPlayer) event.player;
        if (config == null || !config.anticheatEnabled) return;
        if (ADMEnvironment.isLANServer() && !ADMEnvironment.isLANAnticheatForcedOn()) return;

        UUID uuid = player.m_20148_();
        boolean onGround = player.m_20096_();
        boolean inWater = player.m_20069_();
        boolean riding = player.m_20202_() != null;
        boolean flying = player.m_150110_().f_35935_;
        long now = System.currentTimeMillis();

        // A player counts as airborne only when not on ground, not in water, not riding and not in
        // the f_35935_ state; putIfAbsent keeps the first timestamp of the stretch.
        if (!onGround && !inWater && !riding && !flying) {
            airStartTime.putIfAbsent(uuid, now);
        } else {
            airStartTime.remove(uuid);
            lastOnGroundTime.put(uuid, now);
        }

        // Air time in ms: airborne since 1000 with now at 1750 gives 750, and it is zero while the
        // player is supported.
        long airTime = airStartTime.containsKey(uuid) ? (now - airStartTime.get(uuid)) : 0;

        if (config.enableFlyAnticheat) {
            // Vertical speed is the f_82480_ component of m_20184_(), and horizontal speed is the
            // length of the other two components, so 0.3 and 0.4 give 0.5.
            double verticalSpeed = player.m_20184_().f_82480_;
            double horizontalSpeed = Math.sqrt(
                player.m_20184_().f_82479_ * player.m_20184_().f_82479_ +
                player.m_20184_().f_82481_ * player.m_20184_().f_82481_);
            // The detector receives both speeds and the air time. On a hit the player is either
            // banned and kicked or only kicked, and the tick ends there.
            if (flyDetectionHandler.isFlyingSuspicious(player, verticalSpeed, horizontalSpeed, airTime)) {
                LOGGER.warn("[Anticheat] [FlyCheat] ⚠ Suspicious flying detected for {}", player.m_7755_().getString());
                if (config.enableFlyBan) {
                    // Ban end in ms: 300 seconds gives now + 300000. Zero or less gives banEnd
                    // equal to now, which the login check does not treat as an active ban.
                    long banEnd = now + (config.flyBanTimeSeconds > 0 ? config.flyBanTimeSeconds * 1000L : 0L);
                    // The ban is stored before the kick message is sent, and the webhook follows
                    // the kick.
                    TempBanManager.addBan(player.m_20148_(), player.m_7755_().getString(), config.flyBanReason, now, banEnd);

                    String serverName = (config.serverName == null || config.serverName.isBlank()) ? "ADM Anticheat" : config.serverName;
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§c§lTemporarily banned for fly hacking\n");
                    kickMsg.append("§7(").append(serverName).append(")\n\n");
                    if (config.flyBanReason != null && !config.flyBanReason.isBlank()) {
                        kickMsg.append("§8").append(config.flyBanReason);
                    }
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));

                    if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                        DiscordWebhook.send(player, "Fly hack detected and banned: " + player.m_7755_().getString(), config, LOGGER, GSON);
                    }
                } else {
                    // With fly bans off, the same message layout is used under a kick heading, and
                    // no ban entry is stored.
                    String serverName = (config.serverName == null || config.serverName.isBlank()) ? "ADM Anticheat" : config.serverName;
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§c§lKicked for fly hacking\n");
                    kickMsg.append("§7(").append(serverName).append(")\n\n");
                    if (config.flyBanReason != null && !config.flyBanReason.isBlank()) {
                        kickMsg.append("§8").append(config.flyBanReason);
                    }
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                }
                return;
            }
        }

        // Runs only when the fly check did not act this tick. It kicks with a fixed experimental
        // notice, posts a webhook when enabled and ends the tick.
        if (config.enableEspAnticheat && espDetectionHandler.isESPSuspicious(player)) {
            LOGGER.warn("[Anticheat] [ESPCheat] ⚠ Suspicious ESP detected for {}", player.m_7755_().getString());
            String serverName = (config.serverName == null || config.serverName.isBlank()) ? "ADM Anticheat" : config.serverName;
            StringBuilder kickMsg = new StringBuilder();
            kickMsg.append("§c§lKicked for ESP/Wallhack cheating\n");
            kickMsg.append("§7(").append(serverName).append(")\n\n");
            kickMsg.append("§8ESP/Wallhack detection is experimental and may have false positives.");
            player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));

            if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                DiscordWebhook.send(player, "ESP/Wallhack detected and kicked: " + player.m_7755_().getString(), config, LOGGER, GSON);
            }
            return;
        }

        // Reached only when neither the fly nor the ESP check acted; it follows the same kick,
        // webhook and return steps.
        if (config.enableXrayAnticheat && xrayDetectionHandler.isXraySuspicious(player)) {
            LOGGER.warn("[Anticheat] [XrayCheat] ⚠ Suspicious Xray detected for {}", player.m_7755_().getString());
            String serverName = (config.serverName == null || config.serverName.isBlank()) ? "ADM Anticheat" : config.serverName;
            StringBuilder kickMsg = new StringBuilder();
            kickMsg.append("§c§lKicked for Xray cheating\n");
            kickMsg.append("§7(").append(serverName).append(")\n\n");
            kickMsg.append("§8Xray detection is experimental and may have false positives.");
            player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));

            if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                DiscordWebhook.send(player, "Xray detected and kicked: " + player.m_7755_().getString(), config, LOGGER, GSON);
            }
            return;
        }

        // AFK movement and timeout handling run after the cheat checks. Any Throwable from them is
        // swallowed so the inventory check still runs.
        try {
            org.galderen.anticheat.server.handler.afk.AfkManager.movement(player, config.afkMinMoveDistance);
            org.galderen.anticheat.server.handler.afk.AfkManager.checkAndHandleAfk(player, config, LOGGER);
        } catch (Throwable ignored) {
        }

        // Inventory manipulation detection
        if (config.enableInventoryManipulationDetection) {
            // Run inventory validation every 100 ticks (5 seconds)
            if (player.f_19797_ % 100 == 0) {
                // Validation runs only on ticks where f_19797_ is a multiple of 100, such as 100
                // and 200 but not 150. The invalid-stack count feeds the suspicion check with
                // false as the third argument.
                int invalidStacks = inventoryManipulationHandler.validatePlayerInventory(player);
                if (inventoryManipulationHandler.isInventoryManipulationSuspicious(player, invalidStacks, false)) {
                    LOGGER.warn("[Anticheat] [Inventory] ⚠ Inventory manipulation violation limit exceeded for {}", player.m_7755_().getString());

                    if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                        // {count} is the violation count the handler holds for this player's UUID.
                        String message = config.inventoryWebhookMessage.replace("{player}", player.m_7755_().getString())
                                .replace("{type}", "inventory_manipulation")
                                .replace("{count}", String.valueOf(inventoryManipulationHandler.getViolationCount(player.m_20148_())));
                        DiscordWebhook.send(player, message, config, LOGGER, GSON);
                    }

                    String serverName = (config.serverName == null || config.serverName.isBlank()) ? "ADM Anticheat" : config.serverName;
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§c§lKicked for suspected inventory manipulation\n");
                    kickMsg.append("§7(").append(serverName).append(")\n\n");
                    if (config.inventoryKickReason != null && !config.inventoryKickReason.isBlank()) {
                        kickMsg.append("§8").append(config.inventoryKickReason);
                    }
                    // Here the kick follows the webhook, whereas the fly ban path kicks before
                    // posting.
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                    return;
                }
            }
        }
    }

}
