/*
 * Generates 256-bit session keys, mirrors per-player keys into SecurePacketHandler, and sends
 * SecurePacket messages over the shared networking channel. initialize must run before
 * sendToServer or sendToPlayer: until then the channel field is null and those calls throw
 * NullPointerException. Keys are kept in two maps, this class's and SecurePacketHandler's, and
 * registerSessionKey and removeSessionKey update both.
 */
package org.galderen.anticheat.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

import org.galderen.anticheat.core.network.AnticheatNetworking;
import org.galderen.anticheat.core.SecurePacket;
import org.galderen.anticheat.anticheatmod;

public class SecurityManager {
    private static SimpleChannel NETWORK_INSTANCE;
    private static final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();

    public static void initialize(FMLCommonSetupEvent event) {
        NETWORK_INSTANCE = AnticheatNetworking.CHANNEL;

        if (event != null) {
            // The log line is deferred to the setup event's queued work and is skipped when no
            // event is passed.
            event.enqueueWork(() -> anticheatmod.LOGGER.info("[Anticheat] [Security] Registering secure packets"));
        }
        
        anticheatmod.LOGGER.info("[Anticheat] [Security] Secure packet system prepared");
        
        int packetId = 0;
        anticheatmod.LOGGER.info("[Anticheat] [Security] Registered {} secure packet types", packetId);
    }

    public static byte[] generateSessionKey() {
        try {
            // An AES generator initialised to 256 bits yields a 32-byte raw key. If that fails,
            // the catch block returns 32 SecureRandom bytes, so callers get the same length either
            // way.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            return keyGen.generateKey().getEncoded();
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [Security] Failed to generate session key: {}", e.getMessage());
            byte[] key = new byte[32]; // 256 bits
            new SecureRandom().nextBytes(key);
            return key;
        }
    }

    
    public static void registerSessionKey(UUID playerUUID, byte[] sessionKey) {
        sessionKeys.put(playerUUID, sessionKey);
        
        // Besides mirroring the key, this resets the handler's nonce history for the player.
        SecurePacketHandler.addSessionKey(playerUUID, sessionKey);
        
        anticheatmod.LOGGER.debug("[Anticheat] [Security] Registered session key for player {}", playerUUID);
    }

    
    public static void removeSessionKey(UUID playerUUID) {
        sessionKeys.remove(playerUUID);
        
        SecurePacketHandler.removeSessionKey(playerUUID);
        
        anticheatmod.LOGGER.debug("[Anticheat] [Security] Removed session key for player {}", playerUUID);
    }

    
    public static byte[] getSessionKey(UUID playerUUID) {
        return sessionKeys.get(playerUUID);
    }
    
    
    public static void sendToServer(SecurePacket packet) {
        NETWORK_INSTANCE.sendToServer(packet);
    }
    
    public static void sendToPlayer(SecurePacket packet, ServerPlayer player) {
        // Sends through the player's connection in the server-to-client direction.
        NETWORK_INSTANCE.sendTo(packet, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }
}
