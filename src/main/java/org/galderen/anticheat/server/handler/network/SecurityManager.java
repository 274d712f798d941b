/*
 * Generates 256-bit AES session keys and stores one per player, mirroring each registration and
 * removal into SecurePacketHandler. It also sends SecurePacket messages over the channel it takes
 * from AnticheatNetworking. initialize has to run before sendToServer or sendToPlayer, because
 * both dereference the channel field it sets. On a LAN server without the forced-on flag,
 * registering and removing keys do nothing, so neither map learns of the player.
 */
package org.galderen.anticheat.server.handler.network;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.network.AnticheatNetworking;
import org.galderen.anticheat.core.network.SecurePacket;

public class SecurityManager {
    /**
     * Null until initialize runs.
     */
    private static SimpleChannel NETWORK_INSTANCE;
    private static final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();

    public static void initialize(FMLCommonSetupEvent event) {
        NETWORK_INSTANCE = AnticheatNetworking.CHANNEL;
        int discriminator = 0;

        if (event != null) {
            // enqueueWork defers the lambda to Forge's main-thread work queue, so its log line can
            // appear after the two lines below.
            event.enqueueWork(() -> {
                anticheatmod.LOGGER.info("[Anticheat] [Security] Registering secure packets");
            });
        }

        anticheatmod.LOGGER.info("[Anticheat] [Security] Secure packet system prepared");
        anticheatmod.LOGGER.info("[Anticheat] [Security] Registered {} secure packet types", discriminator);
    }

    public static byte[] generateSessionKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            // A 256-bit AES key encodes to 32 bytes.
            return keyGen.generateKey().getEncoded();
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [Security] Failed to generate session key: {}", e.getMessage());
            // If no AES generator is available, the fallback produces the same 32-byte length from
            // SecureRandom.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            return key;
        }
    }

    public static void registerSessionKey(UUID playerUUID, byte[] sessionKey) {
        // This is the same condition removeSessionKey checks, evaluated at call time, so a key
        // skipped here is also not removed there while the environment is unchanged.
        if (ADMEnvironment.isLANServer() && !ADMEnvironment.isLANAnticheatForcedOn()) {
            return;
        }
        sessionKeys.put(playerUUID, sessionKey);
        // This also resets SecurePacketHandler's nonce history for this UUID.
        SecurePacketHandler.addSessionKey(playerUUID, sessionKey);
        anticheatmod.LOGGER.debug("[Anticheat] [Security] Registered session key for player {}", playerUUID);
    }

    public static void removeSessionKey(UUID playerUUID) {
        if (ADMEnvironment.isLANServer() && !ADMEnvironment.isLANAnticheatForcedOn()) {
            return;
        }
        sessionKeys.remove(playerUUID);
        SecurePacketHandler.removeSessionKey(playerUUID);
        anticheatmod.LOGGER.debug("[Anticheat] [Security] Removed session key for player {}", playerUUID);
    }

    public static byte[] getSessionKey(UUID playerUUID) {
        return sessionKeys.get(playerUUID);
    }

    /**
     * The client's session key, as the server sent it (read reflectively by the client code).
     */
    static byte[] getClientSessionKey() {
        return org.galderen.anticheat.client.ClientPacketIntegrity.getSessionKey();
    }

    public static void sendToServer(SecurePacket msg) {
        NETWORK_INSTANCE.sendToServer(msg);
    }

    public static void sendToPlayer(SecurePacket msg, ServerPlayer player) {
        NETWORK_INSTANCE.sendTo(msg, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }
}
