/*
 * Builds and reads the secure packet that reports whether a player accepted a resource pack.
 * create writes the accepted flag and the UTF-8 pack hash into a timestamped buffer, encrypts it
 * with the session key, and signs the packet type, nonce and ciphertext with an HMAC. The buffer
 * constructor rejects data whose type is not TYPE_RESOURCE_PACK.
 */
package org.galderen.anticheat.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import org.galderen.anticheat.core.utils.EncryptionUtils;

public class ResourcePackStatusSecurePacket extends SecurePacket {
    public static ResourcePackStatusSecurePacket create(UUID playerUuid, boolean accepted, String packHash, byte[] sessionKey) {
        int size = 1 + 8 + packHash.getBytes(StandardCharsets.UTF_8).length;
        ByteBuffer buffer = createTimestampedBuffer(size);
        buffer.put((byte)(accepted ? 1 : 0));
        buffer.put(packHash.getBytes(StandardCharsets.UTF_8));
        
        // Copies only the bytes written so far, so any unused capacity in the buffer is not
        // encrypted.
        byte[] rawData = new byte[buffer.position()];
        buffer.flip();
        buffer.get(rawData);
        
        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(rawData, sessionKey);
        byte[] hmac = EncryptionUtils.generateHMAC(signedData(TYPE_RESOURCE_PACK, nonce, encryptedData), sessionKey);
        
        return new ResourcePackStatusSecurePacket(playerUuid, nonce, encryptedData, hmac);
    }

    private ResourcePackStatusSecurePacket(UUID playerUuid, byte[] nonce, byte[] encryptedData, byte[] hmac) {
        super(playerUuid, nonce, encryptedData, hmac, TYPE_RESOURCE_PACK);
    }

    public ResourcePackStatusSecurePacket(FriendlyByteBuf buf) {
        super(buf);
        // Rejects bytes carrying another packet type, so a mismatched payload never becomes this
        // packet.
        if (packetType != TYPE_RESOURCE_PACK) {
            throw new IllegalArgumentException("Invalid packet type for ResourcePackStatusSecurePacket");
        }
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        super.m_5797_(handler);
    }
}
