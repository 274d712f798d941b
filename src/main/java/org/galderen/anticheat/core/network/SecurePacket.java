/*
 * Envelope for encrypted, HMAC-signed payloads, carrying player UUID, type byte, nonce, signature
 * and ciphertext. m_5779_ writes these in that order with length prefixes, and the buffer
 * constructor reads them back in the same order. On the server, handleSecurePacket finds the
 * player's session key, verifies the HMAC over signedData, drops reused nonces, decrypts and
 * dispatches by type to SecurePacketHandler. On the client only TYPE_MOD_VALIDATION is verified
 * and handled. createSecurePacket and subclasses such as ResourcePackStatusSecurePacket build the
 * sending side.
 */
package org.galderen.anticheat.core.network;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.utils.EncryptionUtils;
import org.galderen.anticheat.server.handler.network.SecurePacketHandler;

public class SecurePacket implements Packet<ServerGamePacketListener> {
    protected final UUID playerUUID;
    protected final byte[] nonce;
    protected final byte[] encryptedData;
    protected final byte[] signature;
    protected final byte packetType;
    
    public static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    public static final String HMAC_ALGORITHM = "HmacSHA256";
    
    /**
     * The type byte is part of the signed bytes, so a packet's type cannot be altered without
     * failing HMAC verification.
     */
    public static final byte TYPE_GENERIC = 0;
    public static final byte TYPE_CLIENT_CODE = 1;
    public static final byte TYPE_RESOURCE_PACK = 2;
    public static final byte TYPE_HEARTBEAT = 3;
    public static final byte TYPE_MOD_VALIDATION = 4;
    public static final byte TYPE_FLY_CHECK = 5;
    public static final byte TYPE_XRAY_CHECK = 6;
    
    public SecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature, byte packetType) {
        this.playerUUID = playerUUID;
        this.nonce = nonce;
        this.encryptedData = encryptedData;
        this.signature = signature;
        this.packetType = packetType;
    }
    
    public SecurePacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        this.packetType = buf.readByte();

        // Nonce, signature and data must be read in this order to match m_5779_.
        int nonceLength = readLength(buf);
        this.nonce = new byte[nonceLength];
        buf.readBytes(this.nonce);

        int signatureLength = readLength(buf);
        this.signature = new byte[signatureLength];
        buf.readBytes(this.signature);

        int dataLength = readLength(buf);
        this.encryptedData = new byte[dataLength];
        buf.readBytes(this.encryptedData);
    }

    private static int readLength(FriendlyByteBuf buf) {
        int length = buf.m_130242_();
        // A negative length or one larger than the bytes left is rejected before any array is
        // allocated, so a bad prefix cannot request a huge buffer.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid field length in SecurePacket: " + length);
        }
        return length;
    }
    
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130077_(this.playerUUID);
        buf.writeByte(this.packetType);
        buf.m_130130_(this.nonce.length);
        buf.writeBytes(this.nonce);
        buf.m_130130_(this.signature.length);
        buf.writeBytes(this.signature);
        buf.m_130130_(this.encryptedData.length);
        buf.writeBytes(this.encryptedData);
    }

    // Lambda-friendly method reference helpers for Forge
    public static void encode(SecurePacket packet, FriendlyByteBuf buf) {
        packet.m_5779_(buf);
    }

    public static SecurePacket decode(FriendlyByteBuf buf) {
        return new SecurePacket(buf);
    }

    public static boolean handleForge(SecurePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // On the server the sending player is taken from the context; on the client the packet
            // is handled only for the mod validation type.
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    handleSecurePacket(msg, player);
                }
            } else if (msg.packetType == TYPE_MOD_VALIDATION) {
                byte[] key = org.galderen.anticheat.client.ClientPacketIntegrity.getSessionKey();
                // Needs the key set by SessionKeyPacket; with no key, or a failed HMAC, the packet
                // is dropped silently.
                if (key != null && EncryptionUtils.verifyHMAC(signedData(msg.packetType, msg.nonce, msg.encryptedData), msg.signature, key)) {
                    org.galderen.anticheat.client.ClientSecurePacketHandler.handleModValidationPacket(EncryptionUtils.decryptData(msg.encryptedData, key));
                }
            }
        });
        ctx.get().setPacketHandled(true);
        return true;
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        if (listener instanceof ServerGamePacketListenerImpl serverListener) {
            ServerPlayer player = serverListener.f_9743_;
            if (player != null) {
                handleSecurePacket(this, player);
            }
        }
    }
    
    private static void handleSecurePacket(SecurePacket packet, ServerPlayer player) {
        try {
            byte[] sessionKey = SecurePacketHandler.getSessionKey(player.m_20148_());
            if (sessionKey == null) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] No session key for player {}", player.m_7755_().getString());
                return;
            }
            
            // The signature is checked before the nonce check and before decryption, so an
            // unsigned packet reaches neither.
            boolean valid = EncryptionUtils.verifyHMAC(signedData(packet.packetType, packet.nonce, packet.encryptedData), packet.signature, sessionKey);
            if (!valid) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Invalid signature from player {}", player.m_7755_().getString());
                // Kicking is optional and controlled by config; the packet is rejected either way.
                if (anticheatmod.config.kickForInvalidPackets) {
                    player.f_8906_.m_9942_(Component.m_237113_("Invalid packet signature detected. This could indicate tampering."));
                }
                return;
            }
            
            if (SecurePacketHandler.isNonceReused(player.m_20148_(), packet.nonce)) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Detected nonce reuse from {}, possible replay attack", player.m_7755_().getString());
                return;
            }
            
            byte[] decryptedData = EncryptionUtils.decryptData(packet.encryptedData, sessionKey);
            
            switch (packet.packetType) {
                case TYPE_GENERIC:
                    SecurePacketHandler.handleGenericPacket(player, decryptedData);
                    break;
                case TYPE_CLIENT_CODE:
                    SecurePacketHandler.handleClientCode(player, decryptedData);
                    break;
                case TYPE_RESOURCE_PACK:
                    SecurePacketHandler.handleResourcePackStatus(player, decryptedData);
                    break;
                case TYPE_HEARTBEAT:
                    SecurePacketHandler.handleHeartbeat(player, decryptedData);
                    break;
                // These types pass all checks but have no server-side action here.
                case TYPE_MOD_VALIDATION:
                case TYPE_FLY_CHECK:
                case TYPE_XRAY_CHECK:
                    break;
                default:
                    anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Unknown packet type: {}", packet.packetType);
                    break;
            }
            
        } catch (Exception e) {
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Error handling packet from {}: {}", player.m_7755_().getString(), e.getMessage());
        }
    }
    
    public static SecurePacket createSecurePacket(UUID playerUUID, byte[] sessionKey, byte[] data, byte packetType) {
        byte[] nonce = EncryptionUtils.generateNonce();
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        byte[] signature = EncryptionUtils.generateHMAC(signedData(packetType, nonce, encryptedData), sessionKey);
        return new SecurePacket(playerUUID, nonce, encryptedData, signature, packetType);
    }

    /** The bytes the HMAC covers: type, nonce and encrypted data, so none of them can be swapped. */
    protected static byte[] signedData(byte packetType, byte[] nonce, byte[] encryptedData) {
        // Capacity is exactly 1 + nonce + data, so array() returns the full buffer: a 4-byte nonce
        // and 10-byte data give 15 bytes.
        return ByteBuffer.allocate(1 + nonce.length + encryptedData.length).put(packetType).put(nonce).put(encryptedData).array();
    }
    
    public static ByteBuffer createTimestampedBuffer(int initialCapacity) {
        ByteBuffer buffer = ByteBuffer.allocate(initialCapacity);
        // The position is left at 8, so callers append their fields after the timestamp and must
        // count its 8 bytes in initialCapacity.
        buffer.putLong(System.currentTimeMillis());
        return buffer;
    }

    public byte getPacketType() {
        return packetType;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

}
