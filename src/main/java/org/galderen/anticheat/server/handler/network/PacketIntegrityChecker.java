/*
 * Checks client packets and server-side player motion, counts violations per player, and turns
 * growing counts into kicks, temporary bans and webhook notices. A session key is stored when a
 * player joins; each packet is then checked with an HMAC-SHA256 signature under that key and, when
 * advanced validation is on, also for size, rate, sequence number and timestamp. The tick handler
 * and the packet handler add to the same violation and last-violation maps, so both sources count
 * towards one escalation ladder. One shared instance is reached through SERVER_CHECKER once
 * initServerChecker has run.
 */
package org.galderen.anticheat.server.handler.network;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.galderen.anticheat.server.util.DiscordWebhook;
import org.slf4j.Logger;

@Mod.EventBusSubscriber
public class PacketIntegrityChecker {
    private final ConfigManager.Config config;
    private final Logger logger;
    /**
     * Running violation total per player, shared by the tick and packet paths; the kick and ban
     * thresholds are compared against it.
     */
    private final Map<UUID, Integer> packetViolations = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of each player's latest violation, read to decide whether a new
     * one counts as rapid.
     */
    private final Map<UUID, Long> lastViolation = new ConcurrentHashMap<>();
    /**
     * HMAC keys, one per player, written on join and removed on leave; a player without an entry
     * fails every signature check.
     */
    private final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();
    /**
     * Next sequence number each player is expected to send; it starts at 0 when absent.
     */
    private final Map<UUID, Integer> packetSequenceNumbers = new ConcurrentHashMap<>();
    /**
     * Packets counted in each player's current one-second window, together with the window start
     * kept in packetCountResetTimes.
     */
    private final Map<UUID, Integer> packetCountsPerSecond = new ConcurrentHashMap<>();
    private final Map<UUID, Long> packetCountResetTimes = new ConcurrentHashMap<>();
    /**
     * Timestamps a player has already used within the tolerance window, kept to reject a packet
     * that repeats one.
     */
    private final Map<UUID, Set<Long>> recentTimestamps = new ConcurrentHashMap<>();

    /**
     * Recomputes HMAC-SHA256 over the packet bytes with the player's session key and compares it
     * with the supplied signature through MessageDigest.isEqual, whose running time does not
     * depend on where the bytes first differ. A missing key or a crypto exception gives false, so
     * the packet counts as unsigned.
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
            logger.error("[Anticheat] [Packets] ❌ Signature verification error for {}: {}", 
                        player.m_7755_().getString(), e.getMessage());
            return false;
        }
    }

    public PacketIntegrityChecker(ConfigManager.Config config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * The window runs from 5 below to 10 above the expected number. For example, with expected 0
     * and 3 received, the packet is accepted and the expected number becomes max(0, 4) = 4. A
     * number outside the window is rejected and leaves the expected number unchanged, and when the
     * check is disabled no state is read or written.
     */
    private boolean validatePacketSequencing(ServerPlayer player, int sequenceNumber) {
        if (!config.validatePacketSequencing) {
            return true;
        }
        
        UUID uuid = player.m_20148_();
        int expectedSequence = packetSequenceNumbers.getOrDefault(uuid, 0);
        
        // Accept a small window around the expected number to tolerate reordering
        boolean valid = sequenceNumber >= expectedSequence - 5 && sequenceNumber <= expectedSequence + 10;
        
        if (valid) {
            packetSequenceNumbers.put(uuid, Math.max(expectedSequence, sequenceNumber + 1));
        } else {
            logger.warn("[Anticheat] [Packets] ⚠ Invalid sequence number from {}: expected ~{}, got {}", 
                       player.m_7755_().getString(), expectedSequence, sequenceNumber);
        }
        
        return valid;
    }
    
    /**
     * Uses a fixed one-second window per player; the first call opens the window at the current
     * time. The count is raised even for rejected packets, so with a limit of 50 the 51st and each
     * later packet in the same window fail.
     */
    private boolean validatePacketRate(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        long now = System.currentTimeMillis();
        
        long resetTime = packetCountResetTimes.computeIfAbsent(uuid, k -> now);
        // Once 1000 ms or more have passed since the window opened, the counter is cleared and a
        // new window starts at this packet.
        if (now - resetTime >= 1000) {
            packetCountsPerSecond.put(uuid, 0);
            packetCountResetTimes.put(uuid, now);
        }
        
        int currentCount = packetCountsPerSecond.getOrDefault(uuid, 0) + 1;
        packetCountsPerSecond.put(uuid, currentCount);
        
        boolean valid = currentCount <= config.maxPacketRatePerSecond;
        if (!valid) {
            logger.warn("[Anticheat] [Packets] ⚠ Packet rate limit exceeded for {}: {} packets/sec (max: {})", 
                       player.m_7755_().getString(), currentCount, config.maxPacketRatePerSecond);
        }
        
        return valid;
    }
    
    private boolean validatePacketSize(ServerPlayer player, byte[] packetData) {
        // Reading length on a null array throws NullPointerException, so callers must pass a
        // non-null array.
        boolean valid = packetData.length <= config.maxPacketSizeBytes;
        if (!valid) {
            logger.warn("[Anticheat] [Packets] ⚠ Packet size limit exceeded for {}: {} bytes (max: {})", 
                       player.m_7755_().getString(), packetData.length, config.maxPacketSizeBytes);
        }
        return valid;
    }
    
    /**
     * A timestamp is valid only when its age lies between 0 and the tolerance, so a timestamp
     * ahead of the server clock fails. It is still stored even when that check fails, and only a
     * repeated value returns early.
     */
    private boolean validatePacketTimestamp(ServerPlayer player, long packetTimestamp) {
        long now = System.currentTimeMillis();
        long age = now - packetTimestamp;
        
        boolean valid = age >= 0 && age <= config.packetTimestampToleranceMs;
        if (!valid) {
            logger.warn("[Anticheat] [Packets] ⚠ Invalid timestamp from {}: age {}ms (tolerance: {}ms)", 
                       player.m_7755_().getString(), age, config.packetTimestampToleranceMs);
        }
        
        UUID uuid = player.m_20148_();
        Set<Long> timestamps = recentTimestamps.computeIfAbsent(uuid, k -> Collections.synchronizedSet(new HashSet<>()));
        
        // A timestamp seen before within the tolerance window is treated as a replay
        if (timestamps.contains(packetTimestamp)) {
            logger.warn("[Anticheat] [Packets] ⚠ Duplicate timestamp detected from {}: possible replay attack", 
                       player.m_7755_().getString());
            return false;
        }
        
        timestamps.add(packetTimestamp);
        // Prunes entries older than the tolerance relative to now, so the set holds roughly one
        // tolerance window of timestamps; a duplicate return above skips this pruning.
        timestamps.removeIf(ts -> now - ts > config.packetTimestampToleranceMs);
        
        return valid;
    }

    /**
     * With advanced validation off, only the signature decides the result and no rate, sequence or
     * timestamp state changes. With it on, all five checks run before being combined, so every
     * packet updates the rate counter, the sequence number and the timestamp set even when an
     * earlier check has already failed.
     */
    public boolean validatePacket(ServerPlayer player, byte[] packetData, byte[] signature, int sequenceNumber, long timestamp) {
        if (!config.enableAdvancedPacketValidation) {
            return verifyPacketSignature(player, packetData, signature);
        }
        
        boolean sizeValid = validatePacketSize(player, packetData);
        boolean rateValid = validatePacketRate(player);
        boolean sequenceValid = validatePacketSequencing(player, sequenceNumber);
        boolean timestampValid = validatePacketTimestamp(player, timestamp);
        boolean signatureValid = verifyPacketSignature(player, packetData, signature);
        
        boolean allValid = sizeValid && rateValid && sequenceValid && timestampValid && signatureValid;
        
        if (!allValid) {
            logger.warn("[Anticheat] [Packets] ❌ Multi-layer validation failed for {}: size={}, rate={}, seq={}, time={}, sig={}", 
                       player.m_7755_().getString(), sizeValid, rateValid, sequenceValid, timestampValid, signatureValid);
        }
        
        return allValid;
    }

    /**
     * Flags a tick in which any of the three absolute components read from m_20184_() exceeds 10,
     * then runs the same count, webhook, kick and ban steps as handleAnticheatPacket.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Returns early when the world flag f_46443_ is set, and acts only in the END phase so
        // each tick is checked once.
        if (event.player.m_9236_().f_46443_ || event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        
        // On a LAN server the check runs only when it is forced on there.
        if (ADMEnvironment.isLANServer() && !ADMEnvironment.isLANAnticheatForcedOn()) {
            return;
        }
        
        if (!ADMEnvironment.shouldRunPacketSystem()) {
            return;
        }

        UUID uuid = player.m_20148_();

        double dx = Math.abs(player.m_20184_().m_7096_());
        double dy = Math.abs(player.m_20184_().m_7098_());
        double dz = Math.abs(player.m_20184_().m_7094_());
        boolean suspicious = dx > 10 || dy > 10 || dz > 10;

        long now = System.currentTimeMillis();
        long last = lastViolation.getOrDefault(uuid, 0L);
        // The default of 0 means the first violation is never rapid. After that, a suspicious tick
        // within 100 ms of the last violation is also reported as rapid; an ordinary one never counts.
        boolean rapid = suspicious && now - last < 100;

        if (suspicious || rapid) {
            int count = packetViolations.getOrDefault(uuid, 0) + 1;
            packetViolations.put(uuid, count);
            lastViolation.put(uuid, now);

            logger.warn("[Anticheat] [Packets] ⚠ Integrity violation for {} ({} violations)", player.m_7755_().getString(), count);
            if (suspicious) logger.warn("[Anticheat] [Packets] ⟶ Suspicious movement detected: dx={}, dy={}, dz={}", String.format("%.2f", dx), String.format("%.2f", dy), String.format("%.2f", dz));
            if (rapid) logger.warn("[Anticheat] [Packets] ⟶ Rapid-fire actions: {} ms since last violation", now - last);

            if (WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for violation");
                String msg = "[Packet] " + player.m_7755_().getString() + " triggered a packet integrity violation (" + count + " violations)";
                DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
            }
            
            // A kick is sent only for counts from the threshold up to the threshold plus 1. With a
            // threshold of 3, counts 3 and 4 kick, count 5 does nothing, and from 6 on the ban
            // branch or the repeated-kick branch below applies.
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
            // A ban needs a count of at least twice the kick threshold and a positive ban time.
            // The end time multiplies by 1000L so the product is computed in long. The logged
            // minutes use integer division, so 90 seconds shows as 1 minute.
            if (config.banForInvalidPackets && count >= config.packetKickThreshold + config.packetKickThreshold && config.packetBanTimeSeconds > 0) {
                long banStart = System.currentTimeMillis();
                long banEnd = banStart + (config.packetBanTimeSeconds * 1000L);
                int banMinutes = config.packetBanTimeSeconds / 60;
                
                logger.warn("[Anticheat] [Packets] 🔨 TEMP-BAN: Player {} banned for packet violations", player.m_7755_().getString());
                logger.info("[Anticheat] [Packets] ⟶ Ban duration: {} minutes ({} seconds)", banMinutes, config.packetBanTimeSeconds);
                logger.info("[Anticheat] [Packets] ⟶ Violation count: {}", count);
                
                TempBanManager.addBan(player.m_20148_(), player.m_7755_().getString(), config.packetBanReason, banStart, banEnd);
                
                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§c§lTemporarily banned for packet violations\n");
                kickMsg.append("§7").append(config.serverName).append("\n");
                kickMsg.append("§8").append(config.packetBanReason);
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                
                if (WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for ban");
                    String msg = "[Packet] " + player.m_7755_().getString() + " was temporarily banned for repeated packet modification.";
                    DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
                }
            }

            else if (!config.banForInvalidPackets && config.kickForInvalidPackets && count >= config.packetKickThreshold + config.packetKickThreshold) {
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
     * 32 random bytes give a 256-bit key, the output size of HMAC-SHA256.
     */
    private byte[] generateSessionKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * A key returned by SecurityManager.getSessionKey takes priority, and a fresh random key is
     * used only when that call gives null. Any earlier key for the same UUID is replaced.
     */
    public void onPlayerJoin(ServerPlayer player) {
        byte[] key = SecurityManager.getSessionKey(player.m_20148_());
        if (key == null) key = generateSessionKey();
        sessionKeys.put(player.m_20148_(), key);
        logger.debug("[Anticheat] [Packets] 🔑 Generated session key for {} ({} bytes)", 
                    player.m_7755_().getString(), key.length);
    }

    /**
     * Only the session key is removed here; violation counts, rate, sequence and timestamp entries
     * for the player stay in their maps.
     */
    public void onPlayerLeave(ServerPlayer player) {
        byte[] removedKey = sessionKeys.remove(player.m_20148_());
        if (removedKey != null) {
            logger.debug("[Anticheat] [Packets] \ud83d\uddd1\ufe0f Removed session key for {}", player.m_7755_().getString());
        }
    }

    /**
     * Supplies sequence 0 and the current time. Repeated 0s keep the expected sequence at 1 and
     * stay inside the window. Two calls in the same millisecond share a timestamp, so under
     * advanced validation the second is rejected as a duplicate.
     */
    public void handleAnticheatPacket(ServerPlayer player, byte[] packetData, byte[] signature) {
        handleAnticheatPacket(player, packetData, signature, 0, System.currentTimeMillis());
    }
    
    public void handleAnticheatPacket(ServerPlayer player, byte[] packetData, byte[] signature, int sequenceNumber, long timestamp) {
        // Unlike onPlayerTick, this returns on any LAN server without consulting the LAN force
        // flag.
        if (ADMEnvironment.isLANServer()) {
            return;
        }
        
        if (!ADMEnvironment.shouldRunPacketSystem()) {
            return;
        }
        
        UUID uuid = player.m_20148_();
        
        boolean validPacket = validatePacket(player, packetData, signature, sequenceNumber, timestamp);
        if (validPacket) {
            logger.debug("[Anticheat] [Packets] ✓ Valid packet from {}", player.m_7755_().getString());
        } else {
            logger.warn("[Anticheat] [Packets] ❌ Invalid packet detected from {}", player.m_7755_().getString());
        }
        
        boolean suspicious = !validPacket;
        
        long now = System.currentTimeMillis();
        long last = lastViolation.getOrDefault(uuid, 0L);
        // Since rapid requires suspicious, it never adds a violation by itself; every failed
        // packet adds exactly one.
        boolean rapid = suspicious && now - last < 100;
        
        if (suspicious || rapid) {
            int count = packetViolations.getOrDefault(uuid, 0) + 1;
            packetViolations.put(uuid, count);
            lastViolation.put(uuid, now);

            logger.warn("[Anticheat] [Packets] ❌ Invalid packet from {} ({} violations)", player.m_7755_().getString(), count);
            
            if (WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for violation");
                String msg = "[Packet] " + player.m_7755_().getString() + " triggered a packet integrity violation (" + count + " violations)";
                DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
            }
            
            // Uses the same kick window, ban threshold and repeated-kick rule as onPlayerTick,
            // applied to the shared count, so violations from ticks and from packets both move a
            // player towards these steps.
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
            if (config.banForInvalidPackets && count >= config.packetKickThreshold + config.packetKickThreshold && config.packetBanTimeSeconds > 0) {
                long banStart = System.currentTimeMillis();
                long banEnd = banStart + (config.packetBanTimeSeconds * 1000L);
                int banMinutes = config.packetBanTimeSeconds / 60;
                
                logger.warn("[Anticheat] [Packets] 🔨 TEMP-BAN: Player {} banned for packet violations", player.m_7755_().getString());
                logger.info("[Anticheat] [Packets] ⟶ Ban duration: {} minutes ({} seconds)", banMinutes, config.packetBanTimeSeconds);
                logger.info("[Anticheat] [Packets] ⟶ Violation count: {}", count);
                
                TempBanManager.addBan(player.m_20148_(), player.m_7755_().getString(), config.packetBanReason, banStart, banEnd);
                
                StringBuilder kickMsg = new StringBuilder();
                kickMsg.append("§c§lTemporarily banned for packet violations\n");
                kickMsg.append("§7").append(config.serverName).append("\n");
                kickMsg.append("§8").append(config.packetBanReason);
                player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                
                if (WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    logger.info("[Anticheat] [Packets] 📨 Sending webhook notification for ban");
                    String msg = "[Packet] " + player.m_7755_().getString() + " was temporarily banned for repeated packet modification.";
                    DiscordWebhook.send(player, msg, config, logger, ConfigManager.GSON);
                }
            } 
            
            else if (!config.banForInvalidPackets && config.kickForInvalidPackets && count >= config.packetKickThreshold + config.packetKickThreshold) {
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
     * Hands out the live map itself, so changes made by callers alter the keys that
     * verifyPacketSignature reads.
     */
    public Map<UUID, byte[]> getSessionKeys() {
        return sessionKeys;
    }
    
    /**
     * Stays null until initServerChecker runs.
     */
    public static PacketIntegrityChecker SERVER_CHECKER;
    
    /**
     * Only the first call builds the instance; later calls keep the first config and logger and
     * ignore their arguments.
     */
    public static void initServerChecker(ConfigManager.Config config, Logger logger) {
        if (SERVER_CHECKER == null) {
            SERVER_CHECKER = new PacketIntegrityChecker(config, logger);
        }
    }
}
