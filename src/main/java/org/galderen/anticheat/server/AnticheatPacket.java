/*
 * Moves a data block and its signature as two length-prefixed byte arrays. toBytes writes the data
 * first and the buffer constructor reads them in the same order. handle passes both arrays, with
 * the sending player, to the shared PacketIntegrityChecker.
 */
package org.galderen.anticheat.server;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import org.galderen.anticheat.server.handler.network.PacketIntegrityChecker;

public class AnticheatPacket {
    private final byte[] packetData;
    private final byte[] signature;

    public AnticheatPacket(byte[] packetData, byte[] signature) {
        this.packetData = packetData;
        this.signature = signature;
    }

    public AnticheatPacket(FriendlyByteBuf buf) {
        int dataLen = readLength(buf);
        this.packetData = new byte[dataLen];
        buf.readBytes(packetData);

        int sigLen = readLength(buf);
        this.signature = new byte[sigLen];
        buf.readBytes(signature);
    }

    /**
     * Reads a length prefix and checks it against the bytes still readable. For example, a prefix
     * of 500 with 120 bytes left throws before any array is made.
     */
    private static int readLength(FriendlyByteBuf buf) {
        int length = buf.m_130242_();
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid length " + length + ", readable bytes: " + buf.readableBytes());
        }
        return length;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(packetData.length);
        buf.writeBytes(packetData);

        buf.m_130130_(signature.length);
        buf.writeBytes(signature);
    }

    public static void handle(AnticheatPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Without a sending player there is no one to check, so the packet is dropped.
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                // While SERVER_CHECKER is still null, packets are dropped without any log entry.
                PacketIntegrityChecker checker = PacketIntegrityChecker.SERVER_CHECKER;
                if (checker != null) {
                    checker.handleAnticheatPacket(player, msg.packetData, msg.signature);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
