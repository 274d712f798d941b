/*
 * Carries a client's code hash and an HMAC signature, together with a timestamp and an entity id,
 * from client to server, and passes the pair to ClientCodeValidator. On the wire it is a long
 * timestamp and an int entity id, then the hash and then the signature, each as an int length
 * followed by that many bytes. encode and decode must keep this exact order. Validation runs later
 * on the main thread, but the packet is marked handled at once.
 */
package org.galderen.anticheat;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.server.handler.events.ClientCodeValidator;
import org.slf4j.Logger;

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

    public long getTimestamp() {
        return timestamp;
    }

    public int getEntityId() {
        return entityId;
    }

    public byte[] getClientHash() {
        return clientHash;
    }

    public byte[] getHmacSignature() {
        return hmacSignature;
    }

    public static void encode(ClientCodeSecurePacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.timestamp);
        buf.writeInt(msg.entityId);
        // Each array carries its own length, so decode knows where the hash ends and the signature
        // begins.
        buf.writeInt(msg.clientHash.length);
        buf.writeBytes(msg.clientHash);
        buf.writeInt(msg.hmacSignature.length);
        buf.writeBytes(msg.hmacSignature);
    }

    public static ClientCodeSecurePacket decode(FriendlyByteBuf buf) {
        long timestamp = buf.readLong();
        int entityId = buf.readInt();
        int hashLen = buf.readInt();
        byte[] clientHash = readSizedBytes(buf, hashLen);
        int sigLen = buf.readInt();
        byte[] hmacSignature = readSizedBytes(buf, sigLen);
        return new ClientCodeSecurePacket(timestamp, entityId, clientHash, hmacSignature);
    }

    private static byte[] readSizedBytes(FriendlyByteBuf buf, int length) {
        // The declared length is checked against the bytes still readable before any array is
        // allocated, so a negative or oversized length fails fast. For example, with 40 bytes
        // readable, a length of 64 throws.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Byte array length " + length + " exceeds readable bytes " + buf.readableBytes());
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    public static void handle(ClientCodeSecurePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Logger logger = anticheatmod.LOGGER;
            logger.info("[Anticheat] [ClientCode] Received client code validation packet: entityId={}, hash={}, hmac={}",
                msg.entityId, Arrays.toString(msg.clientHash), Arrays.toString(msg.hmacSignature));
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is logged but not validated.
            if (player != null) ClientCodeValidator.handleValidation(player, msg.clientHash, msg.hmacSignature);
        });
        ctx.get().setPacketHandled(true);
    }
}
