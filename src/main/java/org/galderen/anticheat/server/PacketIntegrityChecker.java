/*
 * Tracks per-player packet-integrity violations from two sources, per-tick movement checks in
 * onPlayerTick and HMAC-signed packets in handleAnticheatPacket, and escalates from webhook
 * notices to kicks to a temporary ban. Both paths share packetViolations and lastViolation, so a
 * movement violation and a bad signature add to the same count. onPlayerJoin must store a session
 * key before handleAnticheatPacket runs for that player, because verifyPacketSignature treats a
 * missing key as a failed check. One shared instance is created through initServerChecker and held
 * in SERVER_CHECKER.
 */
package org.galderen.anticheat.server;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galderen.anticheat.core.ConfigManager;
import org.galderen.anticheat.core.anticheatmod;
import org.slf4j.Logger;

@Mod.EventBusSubscriber
public class PacketIntegrityChecker {
    /**
     * Its flags and thresholds are read at each violation rather than copied into this class.
     */
    private final ConfigManager.Config config;
    private final Logger logger;
    /**
     * Running violation count per player UUID; nothing in this class lowers or clears it, and
     * onPlayerLeave leaves it in place, so it only grows for the life of this instance.
     */
    private final Map<UUID, Integer> packetViolations = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time of each player's latest violation, read only for the 100 ms rapid
     * check.
     */
    private final Map<UUID, Long> lastViolation = new ConcurrentHashMap<>();
    /**
     * Per-player 32-byte HMAC key, added in onPlayerJoin and removed in onPlayerLeave.
     */
    private final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();

    /**
     * Stays null until initServerChecker first runs.
     */
    public static PacketIntegrityChecker SERVER_CHECKER;

    public PacketIntegrityChecker(ConfigManager.Config config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

        /**
         * Recomputes HMAC-SHA256 over packetData with the player's session key and compares it to
         * the supplied signature with MessageDigest.isEqual, so a signature of any other length
         * fails; a player with no stored key and any key or algorithm error all yield false, which
         * handleAnticheatPacket counts as a violation.
         */
        private boolean verifyPacketSignature(ServerPlayer player, byte[] packetData, byte[] signature) {
            byte[] key = sessionKeys.get(player.m_20148_());
            if (key == null) {
                return false;
            }

            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
                mac.init(secretKey);

                byte[] expectedSignature = mac.doFinal(packetData);

                return MessageDigest.isEqual(expectedSignature, signature);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                logger.error("[Anticheat] [Packets] ❌ Signature verification error for {}: {}", player.m_7755_().getString(), e.getMessage());
                return false;
            }
        }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase, with f_46443_ false on m_9236_() and a ServerPlayer as the player,
        // reaches the checks below.
        if (event.player.m_9236_().f_46443_) {
            return;
        }

        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        UUID uuid = player.m_20148_();

        // Absolute values make the checks below ignore direction on each of the three components
        // from m_20184_().
        double dx = Math.abs(player.m_20184_().m_7096_());
        double dy = Math.abs(player.m_20184_().m_7098_());
        double dz = Math.abs(player.m_20184_().m_7094_());

        // A component must strictly exceed 10.0; for example (0.2, -12.5, 0.0) gives dy = 12.5 and
        // is suspicious, while exactly 10.0 is not.
        boolean suspicious = dx > 10.0 || dy > 10.0 || dz > 10.0;

        long now = System.currentTimeMillis();
        long last = lastViolation.getOrDefault(uuid, 0L);
        // With no earlier violation, last is 0, so the gap is huge and the first tick is never
        // rapid. Only a suspicious tick can be rapid; an ordinary one never counts.
        boolean rapid = suspicious && (now - last) < 100;

        // Because rapid implies suspicious, this branch runs exactly when suspicious is true;
        // rapid only adds the extra log line below.
        if (suspicious || rapid) {
            int count = packetViolations.getOrDefault(uuid, 0) + 1;
            packetViolations.put(uuid, count);
            // Stamping the time here is what makes a following violation within 100 ms rapid; a
            // violation at 1000 ms then another at 1050 ms logs 50 ms.
            lastViolation.put(uuid, now);

            logger.warn("[Anticheat] [Packets] ⚠ Integrity violation for {} ({} violations)", player.m_7755_().getString(), count);
            if (suspicious) {
                logger.warn("[Anticheat] [Packets] ⟶ Suspicious movement detected: dx={}, dy={}, dz={}", 
                    String.format("%.2f", dx), String.format("%.2f", dy), String.format("%.2f", dz));
            }
            if (rapid) {
                logger.warn("[Anticheat] [Packets] ⟶ Rapid-fire actions: {} ms since last violation", now - last);
            }

                // A notice goes out for every single violation, not just at thresholds, whenever
                // webhooks are on and the URL is non-empty.
                if (config.webhookEnabled && !config.webhookUrl.isEmpty()) {
                    logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for violation");
                    String msg = "[Packet] " + player.m_7755_().getString() + " triggered a packet integrity violation (" + count + " violations)";
                    DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
                }

            // Kicks only on two counts; with packetKickThreshold 3 the player is kicked at counts
            // 3 and 4, and count 5 does nothing here.
            if (config.kickForInvalidPackets && count >= config.packetKickThreshold && count < config.packetKickThreshold + 2) {
                logger.warn("[Anticheat] [Packets] ⛔ Kicking player {} for packet violations (count: {})", player.m_7755_().getString(), count);

                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§e§lKICKED FOR INVALID PACKETS\n§r");
                kickMsg.append("§7You were kicked for sending modified or invalid packets while online.\n\n");
                kickMsg.append("§e§lReason:§r §f").append(config.packetKickReason).append("\n");
                kickMsg.append("§7If you believe this is an error, try relaunching your client.\n");
                kickMsg.append("§8——— §bADM Anticheat§8 ——\n");
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
            }
            // Bans from twice the kick threshold onward; with threshold 3 that is count 6, and
            // packetBanTimeSeconds 90 gives banEnd 90000 ms after banStart and banMinutes 1 by
            // integer division. With threshold 1, count 2 both kicks above and bans here.
            if (config.banForInvalidPackets && count >= (config.packetKickThreshold + config.packetKickThreshold) && config.packetBanTimeSeconds > 0) {
                long banStart = System.currentTimeMillis();
                long banEnd = banStart + (config.packetBanTimeSeconds * 1000L);
                int banMinutes = config.packetBanTimeSeconds / 60;
                
                logger.warn("[Anticheat] [Packets] 🔨 TEMP-BAN: Player {} banned for packet violations", player.m_7755_().getString());
                logger.info("[Anticheat] [Packets] ⟶ Ban duration: {} minutes ({} seconds)", banMinutes, config.packetBanTimeSeconds);
                logger.info("[Anticheat] [Packets] ⟶ Violation count: {}", count);
                
                // The ban entry is keyed by UUID and saved at once, and the disconnect uses
                // packetBanReason as given rather than the formatted kick text.
                anticheatmod.tempBans.put(player.m_20148_(), new anticheatmod.TempBanInfo(player.m_7755_().getString(),
                        config.packetBanReason,
                        banStart,
                        banEnd));
                anticheatmod.saveTempBans();
                player.f_8906_.m_9942_(Component.m_237113_(config.packetBanReason));

                if (config.webhookEnabled && !config.webhookUrl.isEmpty()) {
                    logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for ban");
                    String msg = "[Packet] " + player.m_7755_().getString() + " was temporarily banned for repeated packet modification.";
                    DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
                }

            } else if (!config.banForInvalidPackets && config.kickForInvalidPackets && count >= (config.packetKickThreshold + config.packetKickThreshold)) {
                // Reached only with banning off and kicking on, so from twice the threshold every
                // further violation kicks again; with banning on but packetBanTimeSeconds at 0 or
                // below, neither branch acts.
                logger.warn("[Anticheat] [Packets] ⛔ Repeatedly kicking player {} (ban disabled, violations: {})", player.m_7755_().getString(), count);

                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§e§lKICKED FOR INVALID PACKETS\n§r");
                kickMsg.append("§7You were kicked for sending modified or invalid packets while online.\n\n");
                kickMsg.append("§e§lReason:§r §f").append(config.packetKickReason).append("\n");
                kickMsg.append("§7If you believe this is an error, try relaunching your client.\n");
                kickMsg.append("§8——— §bADM Anticheat§8 ——\n");
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
            }
        }
    }

        /**
         * A fresh SecureRandom fills 32 bytes, the same length as an HMAC-SHA256 output.
         */
        private byte[] generateSessionKey() {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return key;
        }

        /**
         * Replaces any key already stored for the same UUID, so signatures made with an earlier
         * key stop verifying.
         */
        public void onPlayerJoin(ServerPlayer player) {
            byte[] key = generateSessionKey();
            sessionKeys.put(player.m_20148_(), key);
            logger.debug("[Anticheat] [Packets] 🔑 Generated session key for {} ({} bytes)", player.m_7755_().getString(), key.length);
        }

    /**
     * Logs only when a key was present; violation counts and times are kept.
     */
    public void onPlayerLeave(ServerPlayer player) {
        byte[] removedKey = sessionKeys.remove(player.m_20148_());
        if (removedKey != null) {
            logger.debug("[Anticheat] [Packets] 🗑️ Removed session key for {}", player.m_7755_().getString());
        }
    }

        /**
         * A valid signature never touches the counters; each invalid one, including any packet
         * from a player without a session key, adds one violation and runs the same webhook, kick
         * and ban escalation as onPlayerTick.
         */
        public void handleAnticheatPacket(ServerPlayer player, byte[] packetData, byte[] signature) {
            UUID uuid = player.m_20148_();

            boolean validSignature = verifyPacketSignature(player, packetData, signature);

            if (validSignature) {
                logger.debug("[Anticheat] [Packets] ✓ Valid signature from {}", player.m_7755_().getString());
            } else {
                logger.warn("[Anticheat] [Packets] ❌ Invalid signature detected from {}", player.m_7755_().getString());
            }

            boolean suspicious = !validSignature;

            long now = System.currentTimeMillis();
            long last = lastViolation.getOrDefault(uuid, 0L);
            boolean rapid = suspicious && (now - last) < 100;

            if (suspicious || rapid) {
                int count = packetViolations.getOrDefault(uuid, 0) + 1;
                packetViolations.put(uuid, count);
                lastViolation.put(uuid, now);

                logger.warn("[Anticheat] [Packets] ❌ Invalid signature from {} ({} violations)", player.m_7755_().getString(), count);

                if (config.webhookEnabled && !config.webhookUrl.isEmpty()) {
                    logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for violation");
                    String msg = "[Packet] " + player.m_7755_().getString() + " triggered a packet integrity violation (" + count + " violations)";
                    DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
                }

                // Same two-count kick window as in onPlayerTick.
                if (config.kickForInvalidPackets && count >= config.packetKickThreshold && count < config.packetKickThreshold + 2) {
                    logger.warn("[Anticheat] [Packets] ⛔ Kicking player {} for packet violations (count: {})", player.m_7755_().getString(), count);

                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§e§lKICKED FOR INVALID PACKETS\n§r");
                    kickMsg.append("§7You were kicked for sending modified or invalid packets while online.\n\n");
                    kickMsg.append("§e§lReason:§r §f").append(config.packetKickReason).append("\n");
                    kickMsg.append("§7If you believe this is an error, try relaunching your client.\n");
                    kickMsg.append("§8——— §bADM Anticheat§8 ——\n");
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                }
                // Same ban rule: at twice packetKickThreshold and only with a positive
                // packetBanTimeSeconds.
                if (config.banForInvalidPackets && count >= (config.packetKickThreshold + config.packetKickThreshold) && config.packetBanTimeSeconds > 0) {
                    long banStart = System.currentTimeMillis();
                    long banEnd = banStart + (config.packetBanTimeSeconds * 1000L);
                    int banMinutes = config.packetBanTimeSeconds / 60;
                    
                    logger.warn("[Anticheat] [Packets] 🔨 TEMP-BAN: Player {} banned for packet violations", player.m_7755_().getString());
                    logger.info("[Anticheat] [Packets] ⟶ Ban duration: {} minutes ({} seconds)", banMinutes, config.packetBanTimeSeconds);
                    logger.info("[Anticheat] [Packets] ⟶ Violation count: {}", count);
                    
                    anticheatmod.tempBans.put(player.m_20148_(), new anticheatmod.TempBanInfo(player.m_7755_().getString(),
                            config.packetBanReason,
                            banStart,
                            banEnd));
                    anticheatmod.saveTempBans();
                    player.f_8906_.m_9942_(Component.m_237113_(config.packetBanReason));

                    if (config.webhookEnabled && !config.webhookUrl.isEmpty()) {
                        logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for ban");
                        String msg = "[Packet] " + player.m_7755_().getString() + " was temporarily banned for repeated packet modification.";
                        DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
                    }

                } else if (!config.banForInvalidPackets && config.kickForInvalidPackets && count >= (config.packetKickThreshold + config.packetKickThreshold)) {
                    logger.warn("[Anticheat] [Packets] ⛔ Repeatedly kicking player {} (ban disabled, violations: {})", player.m_7755_().getString(), count);

                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("§e§lKICKED FOR INVALID PACKETS\n§r");
                    kickMsg.append("§7You were kicked for sending modified or invalid packets while online.\n\n");
                    kickMsg.append("§e§lReason:§r §f").append(config.packetKickReason).append("\n");
                    kickMsg.append("§7If you believe this is an error, try relaunching your client.\n");
                    kickMsg.append("§8——— §bADM Anticheat§8 ——\n");
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                }
            }
        }

    /**
     * Returns the live map, so callers that add or remove entries change which keys
     * verifyPacketSignature finds.
     */
    public Map<UUID, byte[]> getSessionKeys() {
        return sessionKeys;
    }

    /**
     * Only the first call creates the instance; later calls with another config or logger leave
     * the first one in place.
     */
    public static void initServerChecker(ConfigManager.Config config, Logger logger) {
        if (SERVER_CHECKER == null) {
            SERVER_CHECKER = new PacketIntegrityChecker(config, logger);
        }
    }
}
