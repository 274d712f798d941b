package org.galderen.anticheat.server.handler.network;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;

// Validation packet carrying the client code hash and its HMAC signature
public class ClientCodeSecurePacket {
    private final long timestamp;
    private final int entityId;
    private final byte[] clientHash;
    private final byte[] hmacSignature;

    public ClientCodeSecurePacket(long timestamp, int entityId, byte[] clientHash, byte[] hmacSignature) {
        this.timestamp = timestamp;
        this.entityId = entityId;
        this.clientHash = clientHash;
        this.hmacSignature = hmacSignature;
    }

    public long getTimestamp() { return timestamp; }
    public int getEntityId() { return entityId; }
    public byte[] getClientHash() { return clientHash; }
    public byte[] getHmacSignature() { return hmacSignature; }

    public static void encode(ClientCodeSecurePacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.timestamp);
        buf.writeInt(msg.entityId);
        buf.writeInt(msg.clientHash.length);
        buf.writeBytes(msg.clientHash);
        buf.writeInt(msg.hmacSignature.length);
        buf.writeBytes(msg.hmacSignature);
    }

    public static ClientCodeSecurePacket decode(FriendlyByteBuf buf) {
        long timestamp = buf.readLong();
        int entityId = buf.readInt();
        int hashLen = buf.readInt();
        byte[] clientHash = new byte[hashLen];
        buf.readBytes(clientHash);
        int sigLen = buf.readInt();
        byte[] hmacSignature = new byte[sigLen];
        buf.readBytes(hmacSignature);
        return new ClientCodeSecurePacket(timestamp, entityId, clientHash, hmacSignature);
    }

    public static void handle(ClientCodeSecurePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only logs the received values; nothing is validated here
            anticheatmod.LOGGER.info("[Anticheat] [ClientCode] Received client code validation packet: entityId={}, hash={}, hmac={}",
                msg.entityId, Arrays.toString(msg.clientHash), Arrays.toString(msg.hmacSignature));
        });
        ctx.get().setPacketHandled(true);
    }
}
