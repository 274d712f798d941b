/*
 * Carries a client code check to the server: a Base64 hash and signature in the clear, plus a
 * nonce and an encrypted payload. encode and decode handle the fields in the same order, and
 * decode bounds each array length by the bytes left in the buffer. handle runs on the server work
 * queue. It decrypts with the player's session key, then rejects stale or replayed packets and
 * payloads whose sealed bytes differ from the clear fields. Only then are the bytes passed to
 * ClientCodeValidator. Any exception is logged, and when kickForInvalidPackets is set the player
 * gets an invalid-signature message through f_8906_.
 */
package org.galderen.anticheat.core.network;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.utils.EncryptionUtils;
import org.galderen.anticheat.server.handler.events.ClientCodeValidator;
import org.galderen.anticheat.server.handler.network.SecurePacketHandler;

public class ClientCodeValidationPacket {
    public final String clientHash;
    public final String hmacSignature;
    public final UUID playerUUID;
    public final byte[] nonce;
    public final byte[] encryptedData;

    public ClientCodeValidationPacket(String clientHash, String hmacSignature, UUID playerUUID, byte[] nonce,
            byte[] encryptedData) {
        this.clientHash = clientHash;
        this.hmacSignature = hmacSignature;
        this.playerUUID = playerUUID;
        this.nonce = nonce;
        this.encryptedData = encryptedData;
    }

    public static void encode(ClientCodeValidationPacket msg, FriendlyByteBuf buf) {
        // Null strings are written as empty, so decode never yields null here. An empty hash then
        // Base64-decodes to zero bytes in handle.
        buf.m_130070_(msg.clientHash != null ? msg.clientHash : "");
        buf.m_130070_(msg.hmacSignature != null ? msg.hmacSignature : "");

        buf.m_130077_(msg.playerUUID);
        // nonce and encryptedData are not null-checked, so both must be set before encoding.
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
        // A declared length of 64 with only 40 readable bytes is rejected before the array is
        // allocated, so a forged length cannot force a huge allocation.
        byte[] nonce = new byte[checkLength(nonceLength, buf)];
        buf.readBytes(nonce);

        int dataLength = buf.m_130242_();
        byte[] encryptedData = new byte[checkLength(dataLength, buf)];
        buf.readBytes(encryptedData);

        return new ClientCodeValidationPacket(clientHash, hmacSignature, playerUUID, nonce, encryptedData);
    }

    private static int checkLength(int length, FriendlyByteBuf buf) {
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid length " + length + " in ClientCodeValidationPacket");
        }
        return length;
    }

    public static void handle(ClientCodeValidationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The sender is null when it is no longer available, and the packet is then dropped
            // without a log.
            ServerPlayer player = ctx.get().getSender();
            if (player == null)
                return;

            try {
                byte[] sessionKey = ClientCodeValidator.getSessionKey(player.m_20148_());
                if (sessionKey == null) {
                    anticheatmod.LOGGER.warn("[Anticheat] [CodeValidation] No session key for player {}",
                            player.m_7755_().getString());
                    return;
                }

                byte[] decryptedData = EncryptionUtils.decryptData(msg.encryptedData, sessionKey);
                ByteBuffer buffer = ByteBuffer.wrap(decryptedData);

                // The first 8 decrypted bytes are read as a millisecond timestamp. Packets more
                // than 30000 ms away from the server clock, either way, are dropped: one stamped
                // 1000 and read at 32000 is rejected, and so is a nonce seen before.
                long timestamp = buffer.getLong();
                long now = System.currentTimeMillis();
                if (Math.abs(now - timestamp) > 30000 || SecurePacketHandler.isNonceReused(player.m_20148_(), msg.nonce)) {
                    anticheatmod.LOGGER.warn("[Anticheat] [CodeValidation] Received outdated packet from {}",
                            player.m_7755_().getString());
                    return;
                }

                // The Base64 hash and signature carried outside the encrypted payload must be the
                // ones sealed after the timestamp, so that they cannot be swapped.
                byte[] clientHashBytes = Base64.getDecoder().decode(msg.clientHash);
                byte[] hmacSignatureBytes = Base64.getDecoder().decode(msg.hmacSignature);
                // ByteBuffer.equals compares only the remaining bytes, so this checks exactly what
                // follows the timestamp. With a 32-byte hash and a 32-byte signature, the rest of
                // the payload must be those 64 bytes, no more and no less.
                if (!buffer.equals(ByteBuffer.allocate(clientHashBytes.length + hmacSignatureBytes.length).put(clientHashBytes).put(hmacSignatureBytes).flip())) {
                    throw new IllegalArgumentException("hash and signature differ from the sealed payload");
                }

                ClientCodeValidator.handleValidation(player, clientHashBytes, hmacSignatureBytes);
            } catch (Exception e) {
                // All of these end up here: decryption errors, a payload shorter than 8 bytes, bad
                // Base64, and the mismatch thrown above.
                anticheatmod.LOGGER.error("[Anticheat] [CodeValidation] Packet validation failed for {}: {}",
                        player.m_7755_().getString(), e.getMessage());

                if (anticheatmod.config.kickForInvalidPackets) {
                    player.f_8906_
                            .m_9942_(Component.m_237113_("Invalid packet signature detected. This could indicate tampering."));
                }
            }
        });
        // Marked as handled straight away; the queued work runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }

}
