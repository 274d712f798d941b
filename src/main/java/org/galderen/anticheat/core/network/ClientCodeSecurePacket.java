/*
 * Builds and reads the client-code variant of SecurePacket. create packs an int entity id, the
 * client hash and an HMAC signature into a buffer, then encrypts it with the session key. It signs
 * the type, nonce and ciphertext together. The FriendlyByteBuf constructor reads the shared fields
 * through the superclass and refuses any other packet type.
 */
package org.galderen.anticheat.core.network;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

import org.galderen.anticheat.core.utils.EncryptionUtils;

public class ClientCodeSecurePacket extends SecurePacket {

    public static ClientCodeSecurePacket create(UUID playerUUID, byte[] clientHash,
            byte[] hmacSignature, int entityId, byte[] sessionKey) {

        // Reserves 4 bytes for the int entity id plus 8 more, besides the two arrays. With a
        // 32-byte hash and a 32-byte signature the size is 76.
        int bufferSize = 4 + 8 + clientHash.length + hmacSignature.length;
        ByteBuffer buffer = createTimestampedBuffer(bufferSize);

        buffer.putInt(entityId);
        buffer.put(clientHash);
        buffer.put(hmacSignature);

        // position() is taken before flip, so only the bytes actually written are copied and
        // encrypted, not any unused capacity.
        byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);

        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        // The HMAC is computed over the type, nonce and ciphertext, not the plaintext.
        byte[] signature = EncryptionUtils.generateHMAC(signedData(TYPE_CLIENT_CODE, nonce, encryptedData), sessionKey);

        return new ClientCodeSecurePacket(playerUUID, nonce, encryptedData, signature);
    }

    private ClientCodeSecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature) {
        super(playerUUID, nonce, encryptedData, signature, TYPE_CLIENT_CODE);
    }

    public ClientCodeSecurePacket(FriendlyByteBuf buf) {
        super(buf);
        // This runs after the superclass has decoded packetType, so a packet of another type fails
        // during construction instead of being handled here.
        if (packetType != TYPE_CLIENT_CODE) {
            throw new IllegalArgumentException("Invalid packet type for ClientCodeSecurePacket");
        }
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        super.m_5797_(listener);
    }
}
