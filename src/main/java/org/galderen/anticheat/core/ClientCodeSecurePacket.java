/*
 * Builds and reads the encrypted, signed form of a client-code report. create appends the entity
 * id, hash and signature to the buffer from SecurePacket.createTimestampedBuffer and encrypts the
 * written bytes with the session key. It then signs the packet type, a fresh nonce and the
 * ciphertext. The buffer constructor lets SecurePacket parse the fields and rejects any other
 * packet type.
 */
package org.galderen.anticheat.core;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import org.galderen.anticheat.core.utils.EncryptionUtils;

public class ClientCodeSecurePacket extends SecurePacket {
    public static ClientCodeSecurePacket create(
        UUID playerUUID,
        byte[] clientHash,
        byte[] hmacSignature,
        int entityId,
        byte[] sessionKey
    ) {
        int bufferSize = 4 + 8 + clientHash.length + hmacSignature.length;
        ByteBuffer buffer = SecurePacket.createTimestampedBuffer(bufferSize);
        buffer.putInt(entityId);
        buffer.put(clientHash);
        buffer.put(hmacSignature);
        // The copy is sized from position before flip, because flip resets position to zero. With
        // a 32-byte hash and a 32-byte signature, the requested size is 4 + 8 + 32 + 32 = 76.
        byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);
        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        byte[] signature = EncryptionUtils.generateHMAC(signedData(TYPE_CLIENT_CODE, nonce, encryptedData), sessionKey);
        return new ClientCodeSecurePacket(playerUUID, nonce, encryptedData, signature);
    }

    private ClientCodeSecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature) {
        super(playerUUID, nonce, encryptedData, signature, TYPE_CLIENT_CODE);
    }

    public ClientCodeSecurePacket(FriendlyByteBuf buf) {
        super(buf);
        if (this.packetType != TYPE_CLIENT_CODE) throw new IllegalArgumentException("Invalid packet type for ClientCodeSecurePacket");
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        super.m_5797_(handler);
    }
}
