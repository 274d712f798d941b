package org.galderen.anticheat.core;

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

import org.galderen.anticheat.server.SecurePacketHandler;
import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.utils.EncryptionUtils;

/**
 * Secure packet implementation:
 * - Carries encrypted packet data
 * - Uses an HMAC signature for authentication
 * - Includes a nonce to detect replay attacks
 */
public class SecurePacket implements Packet<ServerGamePacketListener> {
    
    /**
     * Fields are read in the order UUID, type byte, nonce, signature, encrypted data. The write
     * method must use the same order or the other side misreads every field after the first
     * mismatch.
     */
    protected final UUID playerUUID;
    protected final byte[] nonce;        // Random value to detect replay attacks
    protected final byte[] encryptedData; // Encrypted packet data
    protected final byte[] signature;    // HMAC signature of the type, nonce and encrypted data
    protected final byte packetType;     // Type identifier for different packet types
    
    private static final String ENCRYPTION_ALGORITHM_REF = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM_REF = "HmacSHA256";
    
    // Packet type identifiers
    public static final byte TYPE_GENERIC = 0;
    public static final byte TYPE_CLIENT_CODE = 1;
    public static final byte TYPE_RESOURCE_PACK = 2;
    public static final byte TYPE_HEARTBEAT = 3;
    public static final byte TYPE_MOD_VALIDATION = 4;
    public static final byte TYPE_FLY_CHECK = 5;
    public static final byte TYPE_XRAY_CHECK = 6;
    
    /**
     * The arrays are stored as given, so a caller that changes one afterwards changes the packet.
     */
    public SecurePacket(UUID playerUUID, byte[] nonce, byte[] encryptedData, byte[] signature, byte packetType) {
        this.playerUUID = playerUUID;
        this.nonce = nonce;
        this.encryptedData = encryptedData;
        this.signature = signature;
        this.packetType = packetType;
    }
    
    // Constructor for packet deserialization
    public SecurePacket(FriendlyByteBuf buf) {
        this.playerUUID = buf.m_130259_();
        this.packetType = buf.readByte();
        
        // Read nonce
        int nonceLength = readLength(buf);
        this.nonce = new byte[nonceLength];
        buf.readBytes(nonce);
        
        // Read signature
        int signatureLength = readLength(buf);
        this.signature = new byte[signatureLength];
        buf.readBytes(signature);
        
        // Read encrypted data
        int dataLength = readLength(buf);
        this.encryptedData = new byte[dataLength];
        buf.readBytes(encryptedData);
    }

    /**
     * A length must lie between 0 and the remaining readable bytes. For example, a prefix of 5
     * with only 3 bytes left throws here, before new byte[5] is created.
     */
    private static int readLength(FriendlyByteBuf buf) {
        int length = buf.m_130242_();
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid length " + length + ", readable bytes: " + buf.readableBytes());
        }
        return length;
    }
    
    /**
     * Mirrors the FriendlyByteBuf constructor field for field: UUID, type byte, then nonce,
     * signature and data, each preceded by its length.
     */
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130077_(playerUUID);
        buf.writeByte(packetType);
        buf.m_130130_(nonce.length);
        buf.writeBytes(nonce);
        buf.m_130130_(signature.length);
        buf.writeBytes(signature);
        buf.m_130130_(encryptedData.length);
        buf.writeBytes(encryptedData);
    }
    
    // Encoder for network registration
    public static void encode(SecurePacket packet, FriendlyByteBuf buf) {
        packet.m_5779_(buf);
    }

    // Decoder for network registration
    public static SecurePacket decode(FriendlyByteBuf buf) {
        return new SecurePacket(buf);
    }

    // Method for Forge network registration
    public static boolean handleForge(SecurePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The check runs later on the queued work, not on the network thread. The packet is still
        // marked handled at once, even when the sender is null or the receiving side is not the
        // server.
        ctx.get().enqueueWork(() -> {
            // Only handled when received on the server
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                // Server receiving packet from player
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    handleSecurePacket(msg, player);
                }
            }
        });
        
        ctx.get().setPacketHandled(true);
        return true;
    }
    
    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        // Listeners of any other type are ignored, so the packet is dropped without a log entry.
        if (listener instanceof ServerGamePacketListenerImpl) {
            ServerPlayer player = ((ServerGamePacketListenerImpl)listener).f_9743_;
            if (player != null) {
                handleSecurePacket(this, player);
            }
        }
    }
    
    /**
     * Handle the secure packet on the server side
     * with signature, replay and decryption steps
     */
    private static void handleSecurePacket(SecurePacket packet, ServerPlayer player) {
        // Order matters here. The signature is checked before the nonce lookup and before
        // decryption, so data that fails the HMAC is never decrypted or passed to a handler. Any
        // exception is caught below and only logged.
        try {
            // Get session key
            byte[] sessionKey = SecurePacketHandler.getSessionKey(player.m_20148_());
            if (sessionKey == null) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] No session key for player {}", player.m_7755_().getString());
                return;
            }
            
            // Verify packet signature using HMAC
            boolean valid = EncryptionUtils.verifyHMAC(signedData(packet.packetType, packet.nonce, packet.encryptedData), packet.signature, sessionKey);
            if (!valid) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Invalid signature from player {}", player.m_7755_().getString());
                
                // Kick player if configured to do so
                if (anticheatmod.config.kickForInvalidPackets) {
                    // This only applies when kickForInvalidPackets is enabled. The method returns
                    // either way, so an invalid packet is never processed.
                    player.f_8906_.m_9942_(Component.m_237113_("Invalid packet signature detected. This could indicate tampering."));
                }
                return;
            }
            
            // Check if nonce was previously used (anti-replay)
            if (SecurePacketHandler.isNonceReused(player.m_20148_(), packet.nonce)) {
                anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Detected nonce reuse from {}, possible replay attack", 
                    player.m_7755_().getString());
                return;
            }
            
            // Decrypt the data
            byte[] decryptedData = EncryptionUtils.decryptData(packet.encryptedData, sessionKey);
            
            // Process based on packet type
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
                // These types are accepted and ignored on purpose. They produce no "unknown type"
                // warning.
                case TYPE_FLY_CHECK:
                case TYPE_XRAY_CHECK:
                case TYPE_MOD_VALIDATION:
                    break;
                default:
                    anticheatmod.LOGGER.warn("[Anticheat] [SecurePacket] Unknown packet type: {}", packet.packetType);
            }
            
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            anticheatmod.LOGGER.error("[Anticheat] [SecurePacket] Error handling packet from {}: {}", 
                player.m_7755_().getString(), e.getMessage());
        }
    }
    
    /**
     * Create a new secure packet with the given player UUID, session key,
     * data and type. This automatically handles encryption and signing.
     * 
     * @param playerUUID The UUID of the player
     * @param sessionKey The session key for encryption and signing
     * @param data The raw data to encrypt and send
     * @param packetType The type of packet (use TYPE_* constants)
     * @return A new SecurePacket instance
     */
    public static SecurePacket createSecurePacket(UUID playerUUID, byte[] sessionKey, byte[] data, byte packetType) {
        // Generate nonce
        byte[] nonce = EncryptionUtils.generateNonce();
        
        // Encrypt the data
        byte[] encryptedData = EncryptionUtils.encryptData(data, sessionKey);
        
        // Generate signature
        byte[] signature = EncryptionUtils.generateHMAC(signedData(packetType, nonce, encryptedData), sessionKey);
        
        // Create and return the packet
        return new SecurePacket(playerUUID, nonce, encryptedData, signature, packetType);
    }

    /** The bytes the HMAC covers: type, nonce and encrypted data, so none of them can be swapped. */
    protected static byte[] signedData(byte packetType, byte[] nonce, byte[] encryptedData) {
        return ByteBuffer.allocate(1 + nonce.length + encryptedData.length).put(packetType).put(nonce).put(encryptedData).array();
    }
    
    /**
     * Allocate a buffer with the current timestamp written at its start
     */
    public static ByteBuffer createTimestampedBuffer(int initialCapacity) {
        // The capacity must be at least 8, or putLong throws BufferOverflowException. The buffer
        // comes back positioned after the timestamp, so with 64 the caller has 56 bytes left to
        // write.
        ByteBuffer buffer = ByteBuffer.allocate(initialCapacity);
        buffer.putLong(System.currentTimeMillis());
        return buffer;
    }

    public byte getPacketType() { return packetType; }
}
