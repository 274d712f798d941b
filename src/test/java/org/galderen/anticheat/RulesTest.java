/*
 * Checks rules directly, without joining clients: ban duration parsing, sealing and tampering of
 * payloads with session keys, config writers facing paths they cannot write, and loading of bans
 * from the legacy file.
 */
package org.galderen.anticheat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.utils.EncryptionUtils;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.galderen.anticheat.server.handler.network.SecurityManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The rules the jobs rest on: ban durations, the secure packets' sealing and config writing. */
class RulesTest {
    @Test
    void durationsTakeOneUnitLetterInEitherCase() {
        // 90m is 90 × 60,000 ms and 2D is 2 × 86,400,000 ms, so the unit letter is read in either
        // case. An unknown unit like w, or a missing number, gives -1.
        assertEquals(5_400_000L, TempBanManager.parseDuration("90m"));
        assertEquals(172_800_000L, TempBanManager.parseDuration("2D"));
        assertEquals(30_000L, TempBanManager.parseDuration("30s"));
        assertEquals(-1L, TempBanManager.parseDuration("10w"));
        assertEquals(-1L, TempBanManager.parseDuration("h"));
    }

    @Test
    void aSealedPayloadOpensOnlyWithItsKeyAndUntampered() {
        byte[] key = SecurityManager.generateSessionKey();
        byte[] data = "resend".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = EncryptionUtils.encryptData(data, key);
        // The HMAC covers the whole sealed array: IV, ciphertext and tag.
        byte[] mac = EncryptionUtils.generateHMAC(sealed, key);
        assertArrayEquals(data, EncryptionUtils.decryptData(sealed, key));

        // Flipping the last bit changes the GCM tag, which both the HMAC check and decryption must
        // catch.
        sealed[sealed.length - 1] ^= 1;
        assertFalse(EncryptionUtils.verifyHMAC(sealed, mac, key));
        assertThrows(IllegalStateException.class, () -> EncryptionUtils.decryptData(sealed, key));
        // Once the bit is restored, a fresh random key alone must still fail.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(IllegalStateException.class, () -> EncryptionUtils.decryptData(sealed, SecurityManager.generateSessionKey()));
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void configFilesThatCannotBeWrittenAreTriedOnceWithDefaults() throws Exception {
        StandIn.prepare();
        Path main = Files.createDirectories(Paths.get("config/admanticheat/admanticheat_config.json"));
        Path hooks = Files.createDirectories(Paths.get("config/admanticheat/admanticheat_webhooks.json"));
        try {
            ConfigManager.writePrettyJsonConfig(new ConfigManager.Config());
            // Both ConfigManager classes, one in each package, are exercised.
            org.galderen.anticheat.core.ConfigManager.writePrettyJsonConfig(new org.galderen.anticheat.core.ConfigManager.Config());
            WebhookConfigManager.writePrettyJsonWebhookConfig(new WebhookConfigManager.WebhookConfig());
        } finally {
            Files.delete(main);
            Files.delete(hooks);
        }
    }

    @Test
    void bansInTheLegacyFileAreLoadedAndKept() throws Exception {
        StandIn.prepare();
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        Files.createDirectories(Paths.get("config"));
        // The legacy ban is keyed by the UUID string and ends one hour after now.
        Files.writeString(Paths.get("config/anticheat_tempbans.json"), "{\"" + bob + "\": {\"playerName\": \"Bob\", \"reason\": \"spam\","
                + " \"banStart\": " + now + ", \"banEnd\": " + (now + 3_600_000L) + "}}");
        TempBanManager.initialize(anticheatmod.LOGGER);
        assertEquals("spam", TempBanManager.getBanInfo(bob).reason);
        // The ban is kept in TempBanManager while the legacy file is removed.
        assertFalse(Files.exists(Paths.get("config/anticheat_tempbans.json")));
    }
}
