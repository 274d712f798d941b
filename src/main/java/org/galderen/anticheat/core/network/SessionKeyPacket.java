/*
 * Carries a session key from server to client as a length-prefixed byte array. On arrival the
 * client stores it in ClientPacketIntegrity, where SecurePacket reads it to verify and decrypt mod
 * validation packets. createNew gets a fresh key from SecurityManager.
 */
package org.galderen.anticheat.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.client.ClientPacketIntegrity;

public class SessionKeyPacket {
    private final byte[] sessionKey;

    public SessionKeyPacket(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public SessionKeyPacket(FriendlyByteBuf buf) {
        int len = buf.m_130242_();
        // Uses the same bound as SecurePacket.readLength: the length may not be negative or exceed
        // the readable bytes.
        if (len < 0 || len > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid session key length: " + len);
        }
        this.sessionKey = new byte[len];
        buf.readBytes(sessionKey);
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Length then bytes, the order the buffer constructor reads them back.
        buf.m_130130_(sessionKey.length);
        buf.writeBytes(sessionKey);
    }

    public static void handle(SessionKeyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Replaces any key stored earlier, so later packets are checked against the newest
            // key.
            ClientPacketIntegrity.setSessionKey(msg.sessionKey);
            anticheatmod.LOGGER.info("[Anticheat] [Security] Session key established");
        });
        ctx.get().setPacketHandled(true);
    }

    public static SessionKeyPacket createNew() {
        byte[] newKey = org.galderen.anticheat.server.handler.network.SecurityManager.generateSessionKey();
        return new SessionKeyPacket(newKey);
    }
}
