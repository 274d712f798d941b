/*
 * Handles secure requests on the client side. It rebuilds and resends the id list when asked,
 * sends a keyed heartbeat, and logs heartbeat latency. Every send goes through
 * anticheatmod.CHANNEL. The heartbeat key comes from SecurityManager.getClientSessionKey by
 * reflection, and no heartbeat is sent without it.
 */
package org.galderen.anticheat.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.network.IdValidationPacket;
import org.galderen.anticheat.core.utils.IdManager;
import org.galderen.anticheat.server.handler.network.HeartbeatSecurePacket;
import org.slf4j.Logger;

public class ClientSecurePacketHandler {

    private static final Logger LOGGER = anticheatmod.LOGGER;

    /**
     * The decrypted payload is never read; its arrival alone triggers the resend.
     */
    public static void handleModValidationPacket(byte[] decryptedData) {
        try {

            LOGGER.info("[Anticheat] [Client] Received secure request to resend IdList (admin reload)");

            IdManager idManager = new IdManager(LOGGER);
            // The list is built asynchronously, so this method returns before anything is sent.
            // Failures inside the callback are logged there, not by the outer catch.
            idManager.generateClientIdListAsync(idList -> {
                try {

                    LOGGER.info("[Anticheat] [Client] Securely resending IdList to server (admin reload)");
                    anticheatmod.CHANNEL.sendToServer(new IdValidationPacket(idList));
                    // The list is saved locally only after it has been sent, and no completion
                    // callback is passed.
                    idManager.saveIdListAsync(idList, null);
                } catch (Throwable t) {
                    LOGGER.warn("[Anticheat] [Client] Failed to securely resend IdList: {}", t.getMessage());
                }
            });
        } catch (Throwable t) {
            LOGGER.warn("[Anticheat] [Client] Error handling secure mod validation packet: {}", t.getMessage());
        }
    }

    public static void sendHeartbeat() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;

        byte[] sessionKey = null;
        // The session key is not exposed publicly, so it is read reflectively
        try {
            Method m = org.galderen.anticheat.server.handler.network.SecurityManager.class.getDeclaredMethod("getClientSessionKey");
            m.setAccessible(true);
            // The call passes a null receiver, so getClientSessionKey must be static.
            sessionKey = (byte[]) m.invoke(null);
        } catch (Exception e) {

            LOGGER.warn("[Anticheat] [Client] Could not get session key for heartbeat: {}", e.getMessage());
        }
        if (sessionKey == null) {
            LOGGER.error("[Anticheat] [Client] No session key available, cannot send secure heartbeat!");
            return;
        }
        // Wall-clock milliseconds at send time go into the heartbeat, together with the player id
        // and the key.
        long clientTime = System.currentTimeMillis();
        HeartbeatSecurePacket packet = HeartbeatSecurePacket.create(player.m_20148_(), clientTime, sessionKey);
        anticheatmod.CHANNEL.sendToServer(packet);
        LOGGER.debug("[Anticheat] [Client] Sent secure encrypted heartbeat packet at {}", clientTime);
    }

    public static void handleHeartbeatResponse(FriendlyByteBuf buf) {
        long serverTimestamp = buf.readLong();
        long now = System.currentTimeMillis();
        // The difference mixes two machines' clocks, so any clock skew adds to it. For example, a
        // server timestamp of 1000 read at local time 1250 gives 250 ms.
        long latency = now - serverTimestamp;

        LOGGER.info("[Anticheat] [Client] Received heartbeat response. Latency: {} ms", latency);

    }
}
