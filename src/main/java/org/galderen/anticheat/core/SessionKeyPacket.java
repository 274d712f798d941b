/*
 * Carries a session key as one length-prefixed byte array. createNew takes the key from
 * SecurityManager.generateSessionKey. toBytes writes the length and then the bytes, and the buffer
 * constructor reads them back in that order. handle stores the received key through
 * ClientPacketIntegrity.setSessionKey inside the queued work, and marks the packet handled.
 */
package org.galderen.anticheat.core;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.client.ClientPacketIntegrity;
import org.galderen.anticheat.anticheatmod;

/**
 * Packet to send session key to client
 */
public class SessionKeyPacket {
    private final byte[] sessionKey;

    public SessionKeyPacket(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public SessionKeyPacket(FriendlyByteBuf buf) {
        int len = buf.m_130242_();
        // A negative length, or one larger than the bytes left, throws here before any array is
        // allocated, so a malformed prefix cannot cause an oversized allocation.
        if (len < 0 || len > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid length " + len + ", readable bytes: " + buf.readableBytes());
        }
        this.sessionKey = new byte[len];
        buf.readBytes(sessionKey);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(sessionKey.length);
        buf.writeBytes(sessionKey);
    }

    public static void handle(SessionKeyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Handle on client side
            ClientPacketIntegrity.setSessionKey(msg.sessionKey);
            anticheatmod.LOGGER.info("[Anticheat] [Security] Session key established");
        });
        ctx.get().setPacketHandled(true);
    }

    public static SessionKeyPacket createNew() {
        byte[] newKey = org.galderen.anticheat.server.SecurityManager.generateSessionKey();
        return new SessionKeyPacket(newKey);
    }
}
