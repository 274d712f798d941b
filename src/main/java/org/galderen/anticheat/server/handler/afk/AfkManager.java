/*
 * Tracks how long each player has gone without activity and acts on it. Join seeds a join time, a
 * last-activity time and a position. Movement and explicit activity refresh the activity time and
 * clear any pending warning. The periodic check compares idle time against the config threshold:
 * it warns once at 80% and disconnects at 100%, optionally posting webhook embeds. All state lives
 * in static concurrent maps and sets keyed by UUID and shared across calls. Logout removes
 * everything except the opt-out flag, and opted-out players are skipped by the check entirely.
 */
package org.galderen.anticheat.server.handler.afk;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.server.util.DiscordWebhook;
import org.slf4j.Logger;

public class AfkManager {
    // Tracks last time a player had meaningful activity (movement beyond a distance, or explicit activity)
    private static final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    /**
     * Join timestamp, used for the post-join grace window and as the fallback last-activity time
     * when none is recorded.
     */
    private static final Map<UUID, Long> joinTime = new ConcurrentHashMap<>();
    /**
     * Anchor position, replaced only when a move crosses the threshold, so small steps add up
     * against it: with a 1.0 threshold, three 0.4 steps in a line reach 1.2 from the anchor and
     * count.
     */
    private static final Map<UUID, Vec3> lastPos = new ConcurrentHashMap<>();

    /**
     * Seeds all three maps with the same instant so idle time is measured from join; a rejoin
     * overwrites any leftover values.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        joinTime.put(id, now);
        lastActivity.put(id, now);
        lastPos.put(id, player.m_20182_());
        // Debug logging is wrapped so that a failure while logging can never interrupt tracking
        // setup.
        try { Logger logger = anticheatmod.LOGGER; if (logger != null && logger.isDebugEnabled()) logger.debug("[Anticheat] [AFK] Initialized AFK tracking for {}", player.m_7755_().getString()); } catch (Throwable ignored) {}
    }

    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        lastActivity.remove(id);
        lastPos.remove(id);
        joinTime.remove(id);
        // Clearing the warning flag lets a returning player be warned again on a later idle
        // stretch.
        warned.remove(id);
    }

    // Updates movement-based activity when the player moved at least minMoveDistance
    public static void movement(ServerPlayer player, double minMoveDistance) {
        if (player == null) return;
        UUID id = player.m_20148_();
        Vec3 pos = player.m_20182_();
        Vec3 prev = lastPos.get(id);
        // A player seen here without a prior join entry is seeded on the spot, and this first
        // sighting counts as activity.
        if (prev == null) {
            lastPos.put(id, pos);
            lastActivity.put(id, System.currentTimeMillis());
            return;
        }
        double dx = pos.f_82479_ - prev.f_82479_;
        double dy = pos.f_82480_ - prev.f_82480_;
        double dz = pos.f_82481_ - prev.f_82481_;
        double sq = dx*dx + dy*dy + dz*dz;
        // The floor of 0.0001 means at least 0.01 blocks of movement is always needed, even for a
        // zero or negative setting; with 0.5, a move of (0.3, 0, 0.4) gives exactly 0.25 and
        // counts.
        double thresholdSq = Math.max(0.0001, minMoveDistance * minMoveDistance);
        if (sq >= thresholdSq) {
            lastPos.put(id, pos);
            lastActivity.put(id, System.currentTimeMillis());
            // clear any pending warning
            warned.remove(id);
        }
    }

    // Records an explicit interaction as activity
    public static void activity(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        // Unlike movement, this records activity unconditionally, without any distance check.
        lastActivity.put(id, System.currentTimeMillis());
        warned.remove(id);
        try { Logger logger = anticheatmod.LOGGER; if (logger != null && logger.isDebugEnabled()) logger.debug("[Anticheat] [AFK] Activity recorded for {}", player.m_7755_().getString()); } catch (Throwable ignored) {}
    }

    // Periodic check: warns near the threshold and kicks once it is reached
    public static void checkAndHandleAfk(ServerPlayer player, ConfigManager.Config config, Logger logger) {
        if (player == null || config == null) return;
        if (!config.enableAfkKick) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("[Anticheat] [AFK] AFK check skipped: feature disabled in config");
            }
            return;
        }
        UUID id = player.m_20148_();
        long now = System.currentTimeMillis();
        // An untracked player defaults to joining now, so the grace window returns early unless
        // the grace setting is 0.
        long joined = joinTime.getOrDefault(id, now);
        // grace window after join
        if (now - joined < config.afkGraceSeconds * 1000L) return;
        long last = lastActivity.getOrDefault(id, joined);
        long idle = now - last;
        // Opt-out returns before any warning or kick is sent.
        if (isOptedOut(id)) return;

        long thresholdMs = config.afkKickThresholdSeconds * 1000L;
        // With a threshold of 300 s, thresholdMs is 300000 and warnAt is 240000.
        long warnAt = (long)(thresholdMs * 0.8);

        if (idle >= thresholdMs) {
            // Kick and notify admins webhook if enabled
            logger.info("[Anticheat] [AFK] Kicking {} for being AFK ({}s)", player.m_7755_().getString(), idle/1000);
            // Webhook failures are caught so that the disconnect below still happens.
            try {
                if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.afkAdminEmbedEnabled) {
                    if (WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isBlank()) {
                        DiscordWebhook wh = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
                        DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                                .setTitle(":sleeping: AFK Kick")
                                .setDescription("**" + player.m_7755_().getString() + "** was kicked for being AFK for " + (idle/1000) + " seconds.")
                                .setColor(new Color(180, 180, 32))
                                .setFooter("ADM Anticheat • " + new SimpleDateFormat("MMM d, yyyy h:mm a z").format(new Date()), null);
                        wh.setUsername("ADM Anticheat");
                        wh.addEmbed(embed);
                        wh.execute();
                    }
                }
            } catch (Exception e) {
                logger.warn("[Anticheat] [AFK] Failed to send admin webhook: {}", e.getMessage());
            }
            // Compose a detailed disconnect message for the player
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("[Anticheat] [AFK] Disconnecting {} for AFK: {}", player.m_7755_().getString(), config.afkKickReason);
            }
            // Always show a detailed, colored kick message
            String serverName = (config.serverName != null && !config.serverName.isBlank()) ? config.serverName : "ADM Anticheat";
            StringBuilder kickMsg = new StringBuilder();
            // The message uses section-sign formatting codes; the configured reason line is
            // appended only when it is non-blank.
            kickMsg.append("§c§lKicked for being AFK").append("\n");
            kickMsg.append("§7(").append(serverName).append(")").append("\n\n");
            if (config.afkKickReason != null && !config.afkKickReason.isBlank()) {
                kickMsg.append("§8").append(config.afkKickReason);
            }
            player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
            // The return skips the warning branch; tracking state stays in place until the logout
            // handler runs.
            return;
        }
        // The warned set limits warnings to one per idle stretch; movement, activity and logout
        // clear it.
        if (idle >= warnAt && !warned.contains(id)) {
            warned.add(id);
            // send a polite warning through chat (Component) - use ChatFormatting for color
            try {
                // Integer division floors the countdown: with thresholdMs 300000 and idle 240500,
                // the message says 59 seconds.
                player.m_213846_(Component.m_237113_("You will be kicked for inactivity in " + (thresholdMs - idle)/1000 + " seconds. Move or type to avoid being kicked.").m_130940_(ChatFormatting.YELLOW));
                // Also optionally notify webhook about pending AFK warning
                if (WebhookConfigManager.WEBHOOK_CONFIG != null && WebhookConfigManager.WEBHOOK_CONFIG.afkAdminEmbedEnabled) {
                    if (WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isBlank()) {
                        DiscordWebhook wh = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
                        DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                                .setTitle(":warning: AFK Warning")
                                .setDescription("**" + player.m_7755_().getString() + "** is inactivity-close to being kicked (" + (idle/1000) + "s).")
                                .setColor(new Color(200, 120, 20))
                                .setFooter("ADM Anticheat • " + new SimpleDateFormat("MMM d, yyyy h:mm a z").format(new Date()), null);
                        wh.setUsername("ADM Anticheat");
                        wh.addEmbed(embed);
                        wh.execute();
                    }
                }
            } catch (Exception e) {
                // The player is already in warned at this point, so a failed send is not retried
                // on later checks.
                logger.warn("[Anticheat] [AFK] Failed to send AFK warning: {}", e.getMessage());
            }
        }
    }

    // Players whose AFK kick is disabled via a simple flag
    private static final Set<UUID> optOut = new ConcurrentSkipListSet<>();

    /**
     * Returns the new state, true meaning opted out; a null id changes nothing and returns false.
     */
    public static boolean toggleOptOut(UUID id) {
        if (id == null) return false;
        if (optOut.contains(id)) { optOut.remove(id); return false; }
        optOut.add(id); return true;
    }

    public static boolean isOptedOut(UUID id) { return id != null && optOut.contains(id); }

    /**
     * Players already warned in their current idle stretch; a ConcurrentSkipListSet of UUIDs keeps
     * them ordered by UUID comparison.
     */
    private static final Set<UUID> warned = new ConcurrentSkipListSet<>();
}
