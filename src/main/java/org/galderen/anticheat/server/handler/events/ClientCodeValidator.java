/*
 * Checks that a connecting client's code hash matches the SHA-256 of the server's own code, using
 * a per-player random key to authenticate the hash. generateSessionKey must run for a player
 * before handleValidation, which looks the key up by UUID and stops with only a warning when none
 * is stored; removeSessionKey drops it. handleValidation first verifies the HMAC the client sent
 * over its hash, then compares the hash with getServerCodeHash. On either failure it sends the
 * player a red message and reports to the configured Discord webhook. The key map is static and
 * concurrent, shared by every player's validation.
 */
package org.galderen.anticheat.server.handler.events;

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

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.server.util.DiscordWebhook;
import org.slf4j.Logger;

public class ClientCodeValidator {
    private static final Logger LOGGER = anticheatmod.LOGGER;
    /**
     * One 32-byte key per player UUID; entries stay until removeSessionKey is called for that
     * UUID.
     */
    private static final Map<UUID, byte[]> sessionKeys = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Each call draws fresh random bytes and replaces any key already stored for the UUID, so a
     * client still holding the earlier key fails the HMAC check.
     */
    public static byte[] generateSessionKey(UUID playerUUID) {
        byte[] key = new byte[32];
        random.nextBytes(key);
        sessionKeys.put(playerUUID, key);
        return key;
    }

    public static byte[] getSessionKey(UUID playerUUID) {
        return sessionKeys.get(playerUUID);
    }

    public static void removeSessionKey(UUID playerUUID) {
        sessionKeys.remove(playerUUID);
    }

    public static void handleValidation(ServerPlayer player, byte[] clientHashBytes, byte[] hmacSignatureBytes) {
        // Validation is skipped on LAN or local servers unless the environment forces the
        // anticheat on there.
        if (ADMEnvironment.isLANServer() && !ADMEnvironment.isLANAnticheatForcedOn()) {
            LOGGER.info("[Anticheat] [CodeValidation] Server is a LAN/local server. Skipping client code validation for player: {}", player.m_7755_().getString());
            return;
        }

        // The HMAC is checked over the Base64 text of the client hash, while the code comparison
        // below uses the hex form of the raw bytes.
        String clientHash = Base64.getEncoder().encodeToString(clientHashBytes);
        String hmacSignature = Base64.getEncoder().encodeToString(hmacSignatureBytes);

        if (anticheatmod.config != null && anticheatmod.config.enableExperimentalClientCodeValidation) {
            // The code is hashed again on every validation; a null result from a path or read
            // failure leads to the missing-hash warning.
            String serverHash = getServerCodeHash();
            if (clientHash != null && serverHash != null && hmacSignature != null) {
                byte[] sessionKey = getSessionKey(player.m_20148_());
                // Without a key the check ends with a warning only: the player gets no message and
                // no webhook is sent.
                if (sessionKey == null) {
                    LOGGER.warn("[Anticheat] [CodeValidation] No session key for player {}.", player.m_7755_().getString());
                    return;
                }
                boolean hmacValid = verifyHmac(clientHash, hmacSignature, sessionKey);
                if (!hmacValid) {
                    LOGGER.warn("[Anticheat] [CodeValidation] Invalid HMAC signature for player {}.", player.m_7755_().getString());
                    player.f_8906_.m_9942_(Component.m_237119_()
                        .m_7220_(Component.m_237113_("Client code validation failed: Invalid signature!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                        .m_7220_(Component.m_237113_("This may be a spoofed or tampered client.\n\n").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_("If you believe this is an error, contact the server admin. ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("(ADM Anticheat)").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                    );
                    sendWebhook(player, clientHash, serverHash, "Invalid HMAC signature");
                    return;
                }
                // getServerCodeHash returns lowercase hex, so the raw client bytes are hex-encoded
                // the same way before comparing; a 32-byte digest gives 64 characters on each
                // side.
                if (!java.util.HexFormat.of().formatHex(clientHashBytes).equals(serverHash)) {
                    LOGGER.warn("[Anticheat] [CodeValidation] Code mismatch for player {}! Client: {} Server: {}", player.m_7755_().getString(), clientHash, serverHash);
                    player.f_8906_.m_9942_(Component.m_237119_()
                        .m_7220_(Component.m_237113_("Client code does not match the server!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                        .m_7220_(Component.m_237113_("This may be a spoofed or tampered client.\n\n").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_("If you believe this is an error, contact the server admin. ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("(ADM Anticheat)").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                    );
                    sendWebhook(player, clientHash, serverHash, "Code mismatch");
                } else {
                    LOGGER.info("[Anticheat] [CodeValidation] Client code matches for player {}.", player.m_7755_().getString());
                }
            } else {
                LOGGER.warn("[Anticheat] [CodeValidation] Missing hash or signature for player {}.", player.m_7755_().getString());
            }
        } else {
            LOGGER.debug("[Anticheat] [CodeValidation] Experimental client code validation is disabled in config.");
        }
    }

    /**
     * Recomputes HMAC-SHA256 over the UTF-8 bytes of data with the session key and compares it
     * with the decoded signature using MessageDigest.isEqual, which does not stop at the first
     * differing byte. Malformed Base64 or any crypto error is logged and counts as invalid.
     */
    private static boolean verifyHmac(String data, String hmacBase64, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA256");
            mac.init(keySpec);
            byte[] expected = mac.doFinal(data.getBytes("UTF-8"));
            byte[] actual = Base64.getDecoder().decode(hmacBase64);
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] HMAC verification error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing when no webhook config or URL is set; send failures are logged and swallowed so
     * they never interrupt validation.
     */
    private static void sendWebhook(ServerPlayer player, String clientHash, String serverHash, String reason) {
        if (WebhookConfigManager.WEBHOOK_CONFIG == null || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl == null || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
            return;
        }

        try {
            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                .setTitle(":rotating_light: Client Code Validation Failure")
                .setColor(new Color(255, 0, 0))
                .addField("Player", player.m_7755_().getString(), true)
                .addField("UUID", player.m_20148_().toString(), false)
                .addField("Client Hash", clientHash, false)
                .addField("Server Hash", serverHash, false)
                .addField("Reason", reason, false)
                .setDescription(":rotating_light: Player was kicked for client code validation failure.")
                .setFooter("ADM Anticheat • " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
            DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
            webhook.setUsername("ADM Anticheat");
            webhook.addEmbed(embed);
            webhook.execute();
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] Failed to send Discord webhook: {}", e.getMessage());
        }
    }

    /**
     * Streams the file in 8 KB chunks into SHA-256 and writes each byte as two lowercase hex
     * digits; %02x pads the byte 0x0a to "0a" and prints the byte -1 as "ff". Any failure gives
     * null.
     */
    public static String getServerCodeHash() {
        try {
            String jarPath = getJarPath();
            if (jarPath == null) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(new File(jarPath));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            fis.close();
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] Failed to hash server code: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Uses the code source location when it ends in .jar; otherwise it falls back to this class
     * file's own path, so the hash then covers only that one file.
     */
    private static String getJarPath() {
        try {
            String path = ClientCodeValidator.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            if (path.endsWith(".jar")) return path;
            return ClientCodeValidator.class.getResource("/org/galderen/anticheat/server/handler/events/ClientCodeValidator.class").getPath();
        } catch (Exception e) {
            LOGGER.error("[Anticheat] [CodeValidation] Failed to get jar/class path: {}", e.getMessage());
            return null;
        }
    }
}
