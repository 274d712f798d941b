/*
 * Validates a client's reported code hash in three steps. Each player gets a random 32-byte
 * session key, kept in a concurrent map. The client's hash must carry an HMAC-SHA256 made with
 * that key, and it must then equal the SHA-256 of the server's own jar, or of this class file
 * outside a jar. handleValidation runs the checks in order: config gate, server hash, session key,
 * signature, then hash comparison. A bad signature or a hash mismatch is logged, shown to the
 * player as a styled message and reported to an optional Discord webhook. generateSessionKey must
 * have run for the player first, or validation stops at the missing-key warning.
 */
package org.galderen.anticheat.server;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.core.anticheatmod;
import org.slf4j.Logger;

public class ClientCodeValidator {
    private static final Logger LOGGER = anticheatmod.LOGGER;

    // Session key storage
    private static final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Generate and store session key for player
     */
    public static byte[] generateSessionKey(UUID playerUUID) {
        byte[] key = new byte[32]; // 256-bit key
        random.nextBytes(key);
        // Replaces any earlier key for the same player, so a client still signing with the old key
        // fails the HMAC check afterwards.
        sessionKeys.put(playerUUID, key);
        return key;
    }

    /**
     * Get session key for player
     */
    public static byte[] getSessionKey(UUID playerUUID) {
        return sessionKeys.get(playerUUID);
    }

    /**
     * Remove stored session key for player
     */
    public static void removeSessionKey(UUID playerUUID) {
        sessionKeys.remove(playerUUID);
    }

    /**
     * Call this when receiving the client's code hash and HMAC from the player.
     * Enhanced with HMAC verification against a shared session key.
     */
    public static void handleValidation(ServerPlayer player, byte[] clientHashBytes, byte[] hmacSignatureBytes) {
        // Both arrays become Base64 strings. clientHash is what the HMAC covers and what the
        // webhook shows, while the match against the server uses a hex form of the raw bytes.
        String clientHash = Base64.getEncoder().encodeToString(clientHashBytes);
        String hmacSignature = Base64.getEncoder().encodeToString(hmacSignatureBytes);

        // A null config counts as disabled and takes the debug-log branch.
        if(anticheatmod.config != null && anticheatmod.config.enableExperimentalClientCodeValidation) {
            // Hashes the whole jar on every call. A null result means the path lookup or the read
            // failed, and validation ends with a warning.
            String serverHash = getServerCodeHash();
            if(clientHash == null || serverHash == null || hmacSignature == null) {
                LOGGER.warn("[Anticheat] [CodeValidation] Missing hash or signature for player {}.", player.m_7755_().getString());
                return;
            }

            // Retrieve session key for this player
            byte[] sessionKey = getSessionKey(player.m_20148_());
            if (sessionKey == null) {
                LOGGER.warn("[Anticheat] [CodeValidation] No session key for player {}.", player.m_7755_().getString());
                return;
            }

            // Verify HMAC signature
            boolean hmacValid = verifyHmac(clientHash, hmacSignature, sessionKey);
            if (!hmacValid) {
                LOGGER.warn("[Anticheat] [CodeValidation] Invalid HMAC signature for player {}.", player.m_7755_().getString());
                Component message = Component.m_237119_()
                    .m_7220_(Component.m_237113_("Client code validation failed: Invalid signature!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_("This may be a spoofed or tampered client.\n\n").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("If you believe this is an error, contact the server admin. ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("(ADM Anticheat)").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                player.f_8906_.m_9942_(message);
                sendWebhook(player, clientHash, serverHash, "Invalid HMAC signature");
                return;
            }

            // Check if hash matches server
            if(!java.util.HexFormat.of().formatHex(clientHashBytes).equals(serverHash)) {
                LOGGER.warn("[Anticheat] [CodeValidation] Code mismatch for player {}! Client: {} Server: {}",
                        player.m_7755_().getString(), clientHash, serverHash);
                Component message = Component.m_237119_()
                    .m_7220_(Component.m_237113_("Client code does not match the server!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_("This may be a spoofed or tampered client.\n\n").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("If you believe this is an error, contact the server admin. ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("(ADM Anticheat)").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                player.f_8906_.m_9942_(message);
                sendWebhook(player, clientHash, serverHash, "Code mismatch");
            }else{
                LOGGER.info("[Anticheat] [CodeValidation] Client code matches for player {}.", player.m_7755_().getString());
            }
        }else{
            LOGGER.debug("[Anticheat] [CodeValidation] Experimental client code validation is disabled in config.");
        }
    }

    /**
     * Verify HMAC signature using shared session key
     */
    private static boolean verifyHmac(String data, String hmacBase64, byte[] key) {
        try {
            // The MAC input is the UTF-8 of the Base64 text, not the raw hash. A 32-byte hash
            // becomes 44 characters, and those 44 bytes are what the client must have signed.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] expected = mac.doFinal(data.getBytes("UTF-8"));
            byte[] actual = Base64.getDecoder().decode(hmacBase64);
            // isEqual returns false when the lengths differ. A malformed Base64 signature throws
            // instead, lands in the catch and also yields false.
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] HMAC verification error: {}", e.getMessage());
            return false;
        }
    }

    private static void sendWebhook(ServerPlayer player, String clientHash, String serverHash, String reason) {
        // With no URL configured, nothing is sent. A failure while building or sending the embed
        // is only logged, so validation still finishes.
        if(anticheatmod.config.webhookUrl == null || anticheatmod.config.webhookUrl.isEmpty()) return;
        try {
            // The footer timestamp is formatted in the server's default time zone.
            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                .setTitle(":rotating_light: Client Code Validation Failure")
                .setColor(new Color(255, 0, 0))
                .addField("Player", player.m_7755_().getString(), true)
                .addField("UUID", player.m_20148_().toString(), false)
                .addField("Client Hash", clientHash, false)
                .addField("Server Hash", serverHash, false)
                .addField("Reason", reason, false)
                .setDescription(":rotating_light: Player was kicked for client code validation failure.")
                .setFooter("ADM Anticheat \u2022 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
            
            DiscordWebhook webhook = new DiscordWebhook(anticheatmod.config.webhookUrl);
            webhook.setUsername("ADM Anticheat");

            webhook.addEmbed(embed);
            webhook.execute();
        } catch(Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] Failed to send Discord webhook: {}", e.getMessage());
        }
    }

    public static String getServerCodeHash() {
        try {
            String jarPath = getJarPath();
            if(jarPath == null) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(new File(jarPath));
            byte[] buffer = new byte[8192];
            int n;
            // Streams the file in 8 KB chunks, so the jar is never held whole in memory.
            while ((n = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            fis.close();
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] Failed to hash server code: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Outside a jar, the hash covers only this class file. If the resource is not found, the
     * resulting exception is logged and null is returned.
     */
    private static String getJarPath() {
        try {
            String path = ClientCodeValidator.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            if (path.endsWith(".jar")) return path;

            // Not running from a jar: fall back to this class file
            return ClientCodeValidator.class.getResource("/org/galderen/anticheat/server/ClientCodeValidator.class").getPath();
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] Failed to get jar/class path: {}", e.getMessage());
            return null;
        }
    }
}
