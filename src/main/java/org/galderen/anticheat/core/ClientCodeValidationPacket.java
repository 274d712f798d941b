/*
 * Carries a client-code report whose hash and signature travel twice: once as Base64 strings, and
 * once, after a timestamp, inside data encrypted with the session key. The handler decrypts with
 * the sender's session key and rejects stale timestamps and reused nonces. It then requires the
 * plaintext after the timestamp to equal the decoded hash followed by the signature before calling
 * ClientCodeValidator. Any exception on that path is logged and may kick the player. A missing key
 * or a stale packet only logs a warning.
 */
package org.galderen.anticheat.core;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.server.handler.events.ClientCodeValidator;
import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.server.SecurePacketHandler;
import org.galderen.anticheat.core.utils.EncryptionUtils;

public class ClientCodeValidationPacket {
    public final String clientHash;
    public final String hmacSignature;
    public final UUID playerUUID;
    public final byte[] nonce;
    public final byte[] encryptedData;

    public ClientCodeValidationPacket(String clientHash, String hmacSignature, UUID playerUUID, byte[] nonce, byte[] encryptedData) {
        this.clientHash = clientHash;
        this.hmacSignature = hmacSignature;
        this.playerUUID = playerUUID;
        this.nonce = nonce;
        this.encryptedData = encryptedData;
    }

    public static void encode(ClientCodeValidationPacket msg, FriendlyByteBuf buf) {
        // A null hash or signature is written as an empty string, so decode always finds two
        // strings. nonce and encryptedData must not be null, since their lengths are read
        // directly.
        buf.m_130070_(msg.clientHash != null ? msg.clientHash : "");
        buf.m_130070_(msg.hmacSignature != null ? msg.hmacSignature : "");
        buf.m_130077_(msg.playerUUID);
        buf.m_130130_(msg.nonce.length);
        buf.writeBytes(msg.nonce);
        buf.m_130130_(msg.encryptedData.length);
        buf.writeBytes(msg.encryptedData);
    }

    public static ClientCodeValidationPacket decode(FriendlyByteBuf buf) {
        String clientHash = buf.m_130277_();
        String hmacSignature = buf.m_130277_();
        UUID playerUUID = buf.m_130259_();
        int nonceLength = buf.m_130242_();
        byte[] nonce = readSizedBytes(buf, nonceLength);
        int dataLength = buf.m_130242_();
        byte[] encryptedData = readSizedBytes(buf, dataLength);
        return new ClientCodeValidationPacket(clientHash, hmacSignature, playerUUID, nonce, encryptedData);
    }

    private static byte[] readSizedBytes(FriendlyByteBuf buf, int length) {
        // This is the same guard used for the length prefixes: a negative or too-large length
        // throws before any array is allocated.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Byte array length " + length + " exceeds readable bytes " + buf.readableBytes());
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    public static void handle(ClientCodeValidationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                // The key is looked up through the player on the sending connection, not through
                // msg.playerUUID.
                byte[] sessionKey = ClientCodeValidator.getSessionKey(player.m_20148_());
                if (sessionKey == null) {
                    anticheatmod.LOGGER.warn("[Anticheat] [CodeValidation] No session key for player {}", player.m_7755_().getString());
                    return;
                }

                byte[] decryptedData = EncryptionUtils.decryptData(msg.encryptedData, sessionKey);
                ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
                // If decryption yields fewer than 8 bytes, this throws BufferUnderflowException,
                // which is handled by the catch below.
                long timestamp = buffer.getLong();
                long now = System.currentTimeMillis();
                // With now = 100000 and timestamp = 60000, the gap is 40000 ms and the packet is
                // dropped. Because of ||, the nonce is checked only when the timestamp passes.
                if (Math.abs(now - timestamp) > 30000 || SecurePacketHandler.isNonceReused(player.m_20148_(), msg.nonce)) { // 30 seconds either way, or a nonce seen before
                    anticheatmod.LOGGER.warn("[Anticheat] [CodeValidation] Received outdated packet from {}", player.m_7755_().getString());
                    return;
                }
                
                // Malformed Base64 throws IllegalArgumentException, which the catch below handles
                // the same way as a mismatch.
                byte[] clientHashBytes = Base64.getDecoder().decode(msg.clientHash);
                byte[] hmacSignatureBytes = Base64.getDecoder().decode(msg.hmacSignature);
                // The hash and signature must be the ones sealed after the timestamp.
                if (!buffer.equals(ByteBuffer.allocate(clientHashBytes.length + hmacSignatureBytes.length).put(clientHashBytes).put(hmacSignatureBytes).flip())) {
                    throw new IllegalArgumentException("hash and signature differ from the sealed payload");
                }
                ClientCodeValidator.handleValidation(player, clientHashBytes, hmacSignatureBytes);
            } catch (Exception e) {
                anticheatmod.LOGGER.error("[Anticheat] [CodeValidation] Packet validation failed for {}: {}", 
                    player.m_7755_().getString(), e.getMessage());

                if (anticheatmod.config.kickForInvalidPackets) {
                    player.f_8906_.m_9942_(Component.m_237113_("Invalid packet signature detected. This could indicate tampering."));
                }
            }
        });
        // The packet is marked handled immediately, while the queued work runs later on the main
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
