/*
 * Builds and reads the encrypted, signed heartbeat packet. create appends the client's clock value
 * to the buffer from SecurePacket.createTimestampedBuffer and encrypts the written bytes with the
 * session key. It then generates a fresh nonce and signs the type, nonce and ciphertext. Outside
 * this class, an instance comes only from create or from reading a buffer. The buffer constructor
 * rejects packets of any other type.
 */
package org.galderen.anticheat.core;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import org.galderen.anticheat.core.utils.EncryptionUtils;

public class HeartbeatSecurePacket extends SecurePacket {
    public static HeartbeatSecurePacket create(
        UUID playerUUID,
        long clientTime,
        byte[] sessionKey
    ) {
        int bufferSize = 8 + 8; // clientTime + timestamp
        ByteBuffer buffer = SecurePacket.createTimestampedBuffer(bufferSize);
        buffer.putLong(clientTime);
        // The copy is sized by position before flip resets it to zero, so exactly the bytes
        // written are encrypted.
        byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);

        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        byte[] signature = EncryptionUtils.generateHMAC(signedData(TYPE_HEARTBEAT, nonce, encryptedData), sessionKey);

        return new HeartbeatSecurePacket(playerUUID, nonce, encryptedData, signature);
    }

    private HeartbeatSecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature) {
        super(playerUUID, nonce, encryptedData, signature, TYPE_HEARTBEAT);
    }

    public HeartbeatSecurePacket(FriendlyByteBuf buf) {
        super(buf);
        if (this.packetType != TYPE_HEARTBEAT) throw new IllegalArgumentException("Invalid packet type for HeartbeatSecurePacket");
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        super.m_5797_(handler);
    }
}
