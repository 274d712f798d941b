/*
 * Holds per-player session state for secure packets and parses payloads that arrive already
 * decrypted. addSessionKey and removeSessionKey keep two concurrent maps in step: one holds each
 * player's key, and the other holds the nonce history that isNonceReused reads and updates. Every
 * handler first reads an 8-byte timestamp and returns early if it is more than 30 s from server
 * time, then reads its own fields. Any exception while parsing is caught and logged, not thrown to
 * the caller; a payload too short for its fields is one example. Client code payloads are passed
 * on to ClientCodeValidator.handleValidation.
 */
package org.galderen.anticheat.server.handler.network;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.server.handler.events.ClientCodeValidator;

public class SecurePacketHandler {
    /**
     * Keyed by player UUID, and written only through addSessionKey and removeSessionKey below.
     */
    private static final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();
    /**
     * For each player, maps Arrays.hashCode of a nonce to the millis at which it was last
     * recorded.
     */
    private static final Map<UUID, Map<Integer, Long>> lastNonceTimestamps = new ConcurrentHashMap<>();

    public static void addSessionKey(UUID playerUUID, byte[] key) {
        sessionKeys.put(playerUUID, key);
        // Replacing the inner map wipes any nonce history left from an earlier session with the
        // same UUID.
        lastNonceTimestamps.put(playerUUID, new ConcurrentHashMap<>());
    }

    public static void removeSessionKey(UUID playerUUID) {
        sessionKeys.remove(playerUUID);
        // Once the history map is gone, isNonceReused returns false for this player and records
        // nothing.
        lastNonceTimestamps.remove(playerUUID);
    }

    public static byte[] getSessionKey(UUID playerUUID) {
        // Returns null for a player with no registered key.
        return sessionKeys.get(playerUUID);
    }

    public static void handleResourcePackStatus(ServerPlayer player, byte[] decryptedData) {
        try {
            // ByteBuffer.wrap reads big-endian by default, so the sender has to write the
            // timestamp and every later field big-endian.
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            // A payload under 8 bytes throws BufferUnderflowException here, and the catch below
            // turns it into an error log.
            long timestamp = buffer.getLong();

            // Example: a timestamp 31000 ms behind server time gives a difference of 31000, which
            // is above 30000, so it is dropped; one exactly 30000 ms off is kept.
            long currentTime = System.currentTimeMillis();
            // Payloads more than 30000 ms = 30 s away from server time, either way, are dropped.
            if (Math.abs(currentTime - timestamp) > 30000) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated resource pack status from {}", player.m_7755_().getString());
                return;
            }

            // Only a byte equal to 1 counts as accepted, and any other value is logged as
            // rejected. A payload of exactly 8 bytes throws here.
            boolean accepted = buffer.get() == 1;
            byte[] hashBytes = new byte[buffer.remaining()];
            buffer.get(hashBytes);
            // Everything after the flag byte is the hash text, decoded with the platform default
            // charset. An empty remainder gives an empty string.
            String packHash = new String(hashBytes);

            anticheatmod.LOGGER.info("[Anticheat] [ResourcePack] Player {} {} resource pack with hash {}", player.m_7755_().getString(), accepted ? "accepted" : "rejected", packHash);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process resource pack status from {}: {}", player.m_7755_().getString(), e.getMessage());
        }
    }

    public static void handleClientCode(ServerPlayer player, byte[] decryptedData) {
        try {
            // On LAN servers the payload is never parsed, so stale or malformed client code
            // packets pass with only this info log.
            if (ADMEnvironment.isLANServer()) {
                anticheatmod.LOGGER.info("[Anticheat] [SecurePacket] Server is a LAN/local server. Skipping client code validation for player: {}", player.m_7755_().getString());
                return;
            }

            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();

            long currentTime = System.currentTimeMillis();
            if (Math.abs(currentTime - timestamp) > 30000) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated client code validation from {}", player.m_7755_().getString());
                return;
            }

            // The 4-byte int after the timestamp must equal the player's own m_19879_ value, which
            // binds the packet to this player.
            int entityId = buffer.getInt();
            if (entityId != player.m_19879_()) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Entity ID mismatch in client code validation from {}", player.m_7755_().getString());
                return;
            }

            // The rest of the payload is the client hash followed by its HMAC, split in half
            int remaining = buffer.remaining();
            // Integer division gives the HMAC the extra byte of an odd remainder: 65 bytes split
            // into a 32-byte hash and a 33-byte HMAC, while 64 bytes split 32 and 32.
            int hashSize = remaining / 2;
            byte[] clientHash = new byte[hashSize];
            byte[] hmac = new byte[remaining - hashSize];
            buffer.get(clientHash);
            buffer.get(hmac);

            // Checking the hash against the HMAC is left to ClientCodeValidator; this method only
            // splits the bytes.
            ClientCodeValidator.handleValidation(player, clientHash, hmac);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process client code validation from {}: {}", player.m_7755_().getString(), e.getMessage());
        }
    }

    public static void handleHeartbeat(ServerPlayer player, byte[] decryptedData) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();

            long currentTime = System.currentTimeMillis();
            if (Math.abs(currentTime - timestamp) > 30000) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated heartbeat from {}", player.m_7755_().getString());
                return;
            }

            // The latency is simply currentTime - timestamp. It can be negative, down to -30000,
            // when the client clock runs ahead of the server.
            anticheatmod.LOGGER.debug("[Anticheat] [Heartbeat] Received heartbeat from {} with latency {}ms", player.m_7755_().getString(), currentTime - timestamp);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process heartbeat from {}: {}", player.m_7755_().getString(), e.getMessage());
        }
    }

    public static void handleGenericPacket(ServerPlayer player, byte[] decryptedData) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
            long timestamp = buffer.getLong();

            long currentTime = System.currentTimeMillis();
            if (Math.abs(currentTime - timestamp) > 30000) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Received outdated generic packet from {}", player.m_7755_().getString());
                return;
            }

            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Failed to process generic packet from {}: {}", player.m_7755_().getString(), e.getMessage());
        }
    }

    /**
     * Returns true when this player recorded the same nonce hash less than 24 hours ago. Otherwise
     * it records the hash with the current time and returns false. A player with no history map
     * always gets false.
     */
    public static boolean isNonceReused(UUID playerUUID, byte[] nonce) {
        Map<Integer, Long> timestamps = lastNonceTimestamps.get(playerUUID);
        if (timestamps == null) {
            return false;
        }

        // A nonce counts as reused if the same hash was seen within the last 24 hours
        int nonceHash = Arrays.hashCode(nonce);
        // Nonces whose Arrays.hashCode values are equal share one entry, so they are treated as
        // the same nonce.
        if (timestamps.containsKey(nonceHash)) {
            long lastUse = timestamps.get(nonceHash);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. A hit returns before the
            // put below, so a reused nonce keeps its first timestamp; an entry older than that is
            // overwritten.
            if (System.currentTimeMillis() - lastUse < 24 * 60 * 60 * 1000) {
                return true;
            }
        }

        // Keep at most 100 entries by evicting the oldest one
        timestamps.put(nonceHash, System.currentTimeMillis());
        // The put above already counts the new entry, so the 101st distinct hash triggers exactly
        // one eviction and the map goes back to 100.
        if (timestamps.size() > 100) {
            long oldestTime = Long.MAX_VALUE;
            int oldestHash = 0;
            // A linear scan finds the smallest timestamp, and on a tie the first entry in
            // iteration order is removed.
            for (Map.Entry<Integer, Long> entry : timestamps.entrySet()) {
                if (entry.getValue() < oldestTime) {
                    oldestTime = entry.getValue();
                    oldestHash = entry.getKey();
                }
            }
            timestamps.remove(oldestHash);
        }

        return false;
    }
}
