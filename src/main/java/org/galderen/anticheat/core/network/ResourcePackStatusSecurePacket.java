/*
 * Builds a SecurePacket of type TYPE_RESOURCE_PACK whose plaintext is an 8-byte timestamp, a
 * 1-byte accepted flag and the UTF-8 bytes of the hash. The plaintext is encrypted and HMAC-signed
 * with the session key. The buffer constructor rejects any packet whose type byte is different.
 */
package org.galderen.anticheat.core.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

import org.galderen.anticheat.core.utils.EncryptionUtils;

public class ResourcePackStatusSecurePacket extends SecurePacket {
    
    public static ResourcePackStatusSecurePacket create(UUID playerUUID, boolean accepted, String hash, byte[] sessionKey) {
        // 1 byte accepted flag + 8 bytes timestamp
        int bufferSize = 1 + 8;
        bufferSize += hash.getBytes(StandardCharsets.UTF_8).length;
        
        ByteBuffer buffer = createTimestampedBuffer(bufferSize);
        buffer.put((byte) (accepted ? 1 : 0));
        buffer.put(hash.getBytes(StandardCharsets.UTF_8));
        
        // position equals the number of bytes written; flip rewinds so get copies exactly those
        // bytes.
        byte[] data = new byte[buffer.position()];
        buffer.flip();
        buffer.get(data);
        
        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        // Signs type, nonce and ciphertext through signedData, the same bytes the receiver
        // recomputes for verification.
        byte[] signature = EncryptionUtils.generateHMAC(signedData(TYPE_RESOURCE_PACK, nonce, encryptedData), sessionKey);
        
        return new ResourcePackStatusSecurePacket(playerUUID, nonce, encryptedData, signature);
    }
    
    /**
     * Private, so new instances for sending come only from create.
     */
    private ResourcePackStatusSecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature) {
        super(playerUUID, nonce, encryptedData, signature, TYPE_RESOURCE_PACK);
    }
    
    public ResourcePackStatusSecurePacket(FriendlyByteBuf buf) {
        super(buf);
        
        if (super.packetType != TYPE_RESOURCE_PACK) {
            throw new IllegalArgumentException("Invalid packet type for ResourcePackStatusSecurePacket");
        }
    }
    
    /**
     * Handling is unchanged: the base class verifies, checks the nonce and dispatches by type.
     */
    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        super.m_5797_(listener);
    }
}
