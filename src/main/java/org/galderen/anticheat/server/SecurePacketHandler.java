/*
 * Holds per-player session keys and nonce history, and parses decrypted secure payloads. Every
 * handler first reads a big-endian 8-byte millisecond timestamp and drops payloads more than 30000
 * ms from the server clock, then reads its own message layout. Short or malformed payloads throw
 * inside the try block and are only logged. addSessionKey must run for a player before
 * isNonceReused can report reuse, because it creates that player's nonce map; removeSessionKey
 * clears both the key and the nonce map.
 */
package org.galderen.anticheat.server;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.server.handler.events.ClientCodeValidator;

public class SecurePacketHandler {
    private static final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();
    /**
     * Per player, maps a nonce's Arrays.hashCode to the millisecond time of its last accepted use.
     */
    private static final Map<UUID, Map<Integer, Long>> lastNonceTimestamps = new ConcurrentHashMap<>();

    /**
     * Replaces any previous key and starts an empty nonce history, so nonces from an earlier
     * registration are forgotten.
     */
    public static void addSessionKey(UUID playerUUID, byte[] key) {
        sessionKeys.put(playerUUID, key);
        lastNonceTimestamps.put(playerUUID, new ConcurrentHashMap<>());
    }

    public static void removeSessionKey(UUID playerUUID) {
        sessionKeys.remove(playerUUID);
        lastNonceTimestamps.remove(playerUUID);
    }

    public static byte[] getSessionKey(UUID playerUUID) {
        return sessionKeys.get(playerUUID);
    }

    public static void handleResourcePackStatus(ServerPlayer player, byte[] decryptedData) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();
            
            long now = System.currentTimeMillis();
            // Payloads stamped more than 30000 ms before or after the server clock are dropped, so
            // the two clocks must roughly agree.
            if (Math.abs(now - timestamp) > 30000) { // 30 seconds either way
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated resource pack status from {}", player.m_7755_().getString());
                return;
            }

            // After the timestamp comes one flag byte (1 means accepted, any other value means
            // rejected). All remaining bytes are then decoded as hash text using the platform
            // default charset.
            boolean accepted = buffer.get() == 1;
            byte[] hashBytes = new byte[buffer.remaining()];
            buffer.get(hashBytes);
            String packHash = new String(hashBytes);

            anticheatmod.LOGGER.info("[Anticheat] [ResourcePack] Player {} {} resource pack with hash {}", 
                player.m_7755_().getString(), 
                accepted ? "accepted" : "rejected",
                packHash);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process resource pack status from {}: {}", 
                player.m_7755_().getString(), 
                e.getMessage());
        }
    }

    public static void handleClientCode(ServerPlayer player, byte[] decryptedData) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();
            
            long now = System.currentTimeMillis();
            if (Math.abs(now - timestamp) > 30000) { // 30 seconds either way
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated client code validation from {}", player.m_7755_().getString());
                return;
            }

            // The payload must carry the sender's current entity ID; on a mismatch the payload is
            // dropped without reaching the validator.
            int entityId = buffer.getInt();
            if (entityId != player.m_19879_()) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Entity ID mismatch in client code validation from {}", player.m_7755_().getString());
                return;
            }

            int remaining = buffer.remaining();
            // The remaining bytes are split into two halves, with the extra byte going to the
            // signature. For example, 64 bytes give 32 and 32, while 65 give a 32-byte hash and a
            // 33-byte signature.
            int halfSize = remaining / 2;
            byte[] clientHash = new byte[halfSize];
            byte[] hmacSignature = new byte[remaining - halfSize];
            
            buffer.get(clientHash);
            buffer.get(hmacSignature);

            ClientCodeValidator.handleValidation(player, clientHash, hmacSignature);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process client code validation from {}: {}", 
                player.m_7755_().getString(), 
                e.getMessage());
        }
    }

    public static void handleHeartbeat(ServerPlayer player, byte[] decryptedData) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();
            
            long now = System.currentTimeMillis();
            if (Math.abs(now - timestamp) > 30000) { // 30 seconds either way
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated heartbeat from {}", player.m_7755_().getString());
                return;
            }

            // Latency is now minus the timestamp. It is negative when the client clock runs ahead,
            // and always within ±30000 after the check above.
            anticheatmod.LOGGER.debug("[Anticheat] [Heartbeat] Received heartbeat from {} with latency {}ms", 
                player.m_7755_().getString(), 
                now - timestamp);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process heartbeat from {}: {}", 
                player.m_7755_().getString(), 
                e.getMessage());
        }
    }

    public static void handleGenericPacket(ServerPlayer player, byte[] decryptedData) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();
            
            long now = System.currentTimeMillis();
            if (Math.abs(now - timestamp) > 30000) { // 30 seconds either way
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated generic packet from {}", player.m_7755_().getString());
                return;
            }

            // After the timestamp check, every remaining byte is copied out as the payload.
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process generic packet from {}: {}", 
                player.m_7755_().getString(), 
                e.getMessage());
        }
    }

    /**
     * Returns true only when a nonce with the same Arrays.hashCode was accepted within the last 24
     * hours. Otherwise it records the current time for that nonce and returns false. A player with
     * no registered session gets false, and nothing is recorded.
     */
    public static boolean isNonceReused(UUID playerUUID, byte[] nonce) {
        Map<Integer, Long> playerNonces = lastNonceTimestamps.get(playerUUID);
        if (playerNonces == null) return false;

        int nonceHash = Arrays.hashCode(nonce);
        if (playerNonces.containsKey(nonceHash)) {
            long lastUsed = playerNonces.get(nonceHash);
            // A reused nonce returns before the put below, so its stored time is not refreshed. A
            // nonce last seen 86400000 ms or more ago is accepted again and gets a new time.
            if (System.currentTimeMillis() - lastUsed < 86400000) { // 24 hours
                return true;
            }
        }

        playerNonces.put(nonceHash, System.currentTimeMillis());
        
        // Keep at most 100 nonces by evicting the oldest
        if (playerNonces.size() > 100) {
            // A linear scan finds the entry with the earliest time and removes only that one, so
            // the map holds at most 100 entries after each call.
            long oldestTime = Long.MAX_VALUE;
            int oldestKey = 0;
            for (Map.Entry<Integer, Long> entry : playerNonces.entrySet()) {
                if (entry.getValue() < oldestTime) {
                    oldestTime = entry.getValue();
                    oldestKey = entry.getKey();
                }
            }
            playerNonces.remove(oldestKey);
        }

        return false;
    }
}
