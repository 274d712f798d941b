/*
 * Carries an opaque payload and its signature as two length-prefixed byte arrays. On arrival, the
 * work passed to enqueueWork gives both arrays and the sending player to the shared
 * SERVER_CHECKER.
 */
package org.galderen.anticheat.server.handler.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AnticheatPacket {
    private final byte[] packetData;
    private final byte[] signature;

    public AnticheatPacket(byte[] packetData, byte[] signature) {
        this.packetData = packetData;
        this.signature = signature;
    }

    public AnticheatPacket(FriendlyByteBuf buf) {
        packetData = readLengthPrefixed(buf);
        signature = readLengthPrefixed(buf);
    }

    /**
     * Rejects a negative length, or one longer than the bytes still readable, before allocating. A
     * prefix of 1000000 with 20 bytes left throws instead of creating a huge array.
     */
    private static byte[] readLengthPrefixed(FriendlyByteBuf buf) {
        int len = buf.m_130242_();
        if (len < 0 || len > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid byte array length: " + len);
        }
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * Field order must mirror the buffer constructor: payload length and bytes, then signature
     * length and bytes.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(packetData.length);
        buf.writeBytes(packetData);
        buf.m_130130_(signature.length);
        buf.writeBytes(signature);
    }

    public static void handle(AnticheatPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // If there is no sender or SERVER_CHECKER is null, the packet is dropped without notice.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                PacketIntegrityChecker checker = PacketIntegrityChecker.SERVER_CHECKER;
                if (checker != null) {
                    checker.handleAnticheatPacket(player, msg.packetData, msg.signature);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
