/*
 * Builds a heartbeat that carries the client's clock. create appends clientTime to the buffer from
 * createTimestampedBuffer, encrypts the written bytes with the session key and signs the type,
 * nonce and ciphertext. Decoding goes through the SecurePacket buffer constructor and then rejects
 * any other packet type. Receipt does nothing beyond marking the packet handled.
 */
package org.galderen.anticheat.server.handler.network;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.core.network.SecurePacket;
import org.galderen.anticheat.core.utils.EncryptionUtils;

public class HeartbeatSecurePacket extends SecurePacket {

    public static HeartbeatSecurePacket create(UUID playerUUID, long clientTime, byte[] sessionKey) {
        // The 16-byte capacity must hold the 8-byte clientTime plus whatever
        // createTimestampedBuffer wrote first, or putLong throws BufferOverflowException.
        int bufferSize = 16;
        ByteBuffer buffer = SecurePacket.createTimestampedBuffer(bufferSize);
        buffer.putLong(clientTime);
        // The array is sized from position() before flip(), so it holds only the bytes written,
        // not the whole capacity.
        byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);

        // The nonce is not passed to encryptData. It appears only in the signed bytes and in the
        // packet itself.
        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        // The signature covers the type, nonce and ciphertext, not the plaintext.
        byte[] signature = EncryptionUtils.generateHMAC(signedData(TYPE_HEARTBEAT, nonce, encryptedData), sessionKey);

        return new HeartbeatSecurePacket(playerUUID, nonce, encryptedData, signature);
    }

    private HeartbeatSecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature) {
        super(playerUUID, nonce, encryptedData, signature, TYPE_HEARTBEAT);
    }

    public HeartbeatSecurePacket(FriendlyByteBuf buf) {
        super(buf);
        if (packetType != TYPE_HEARTBEAT) {
            throw new IllegalArgumentException("Invalid packet type for HeartbeatSecurePacket");
        }
    }

    /**
     * decode delegates to the SecurePacket buffer constructor, so this write order must match what
     * that constructor reads.
     */
    public static void encode(HeartbeatSecurePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerUUID);
        buf.m_130087_(msg.nonce);
        buf.m_130087_(msg.encryptedData);
        buf.m_130087_(msg.signature);
        buf.writeInt(msg.packetType);
    }

    public static HeartbeatSecurePacket decode(FriendlyByteBuf buf) {
        return new HeartbeatSecurePacket(buf);
    }

    public static void handle(HeartbeatSecurePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
        });
        ctx.get().setPacketHandled(true);
    }
}
