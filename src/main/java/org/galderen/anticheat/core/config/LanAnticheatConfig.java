/*
 * Loads the LAN anticheat switch from a JSON file and falls back to a Config with LANAnticheatOn
 * false whenever reading or creating fails. loadOrCreate first calls migrateLegacyIfNeeded, which
 * moves the old top-level file into the config/admanticheat/lan folder. It then reads the new
 * path, so a file migrated on this call is read on the same call.
 */
package org.galderen.anticheat.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;

import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.slf4j.Logger;

public class LanAnticheatConfig {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String CONFIG_PATH = "config/admanticheat/lan/admanticheat_lan.json";
    public static final String LEGACY_PATH = "config/admanticheat_lan.json";

    public static class Config {
        public boolean LANAnticheatOn = false;
    }


    public static Config loadOrCreate(Logger logger) {
        Logger log = (logger != null) ? logger : org.galderen.anticheat.anticheatmod.LOGGER;
        try {
            File configFile = new File(CONFIG_PATH);
            // This must run before the exists check below, so a just-migrated file is read instead
            // of a default file being written.
            migrateLegacyIfNeeded();
            Config userConfig = null;
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    userConfig = GSON.fromJson(reader, Config.class);
                    // Gson returns null for an empty file; that case is treated as defaults, not
                    // as an error.
                    if (userConfig == null) {
                        log.warn("[Anticheat] [LANConfig] Config file was empty or invalid, using defaults");
                        userConfig = new Config();
                    } else {
                        log.info("[Anticheat] [LANConfig] LAN config loaded successfully");
                    }
                } catch (Exception e) {
                    // A parse error leaves the broken file untouched on disk; only the returned
                    // value falls back to defaults.
                    log.error("[Anticheat] [LANConfig] Failed to parse config file, using defaults", e);
                    userConfig = new Config();
                }
            } else {
                // Only a dedicated server writes a default file; elsewhere the defaults live in
                // memory and nothing is written.
                if (ADMEnvironment.isDedicatedServerEnv()) {
                    log.info("[Anticheat] [LANConfig] No LAN config file found, creating default one");
                    userConfig = new Config();
                    File configDir = configFile.getParentFile();
                    if (configDir != null && !configDir.exists()) configDir.mkdirs();
                    try (FileWriter writer = new FileWriter(CONFIG_PATH)) {
                        GSON.toJson(userConfig, writer);
                    }
                } else {
                    log.info("[Anticheat] [LANConfig] Not a dedicated server, using default config");
                    userConfig = new Config();
                }
            }
            return userConfig;
        } catch (Exception e) {
            // Any failure outside the inner parse handler, such as a failed write of the default
            // file, still yields defaults.
            log.error("[Anticheat] [LANConfig] Failed to load/create LAN config, using defaults", e);
            return new Config();
        }
    }

    private static void migrateLegacyIfNeeded() {
        try {
            File legacy = new File(LEGACY_PATH);
            File dest = new File(CONFIG_PATH);
            // Copies only when the new file does not exist yet, so an existing new config is never
            // overwritten by the legacy one.
            if (legacy.exists() && !dest.exists()) {
                File destDir = dest.getParentFile();
                if (destDir != null && !destDir.exists()) destDir.mkdirs();
                // Copies in 8 KiB chunks, then deletes the legacy file. If that delete fails, the
                // new file now exists, so the next call still skips the copy.
                try (InputStream in = new FileInputStream(legacy); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192]; int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                //noinspection ResultOfMethodCallIgnored
                legacy.delete();
                org.galderen.anticheat.anticheatmod.LOGGER.info("[Anticheat] Migrated legacy LAN config from {} to {}", legacy.getAbsolutePath(), dest.getAbsolutePath());
            }
        } catch (Exception e) {
            // Migration errors are only logged; loadOrCreate then goes on with whatever is at
            // CONFIG_PATH.
            org.galderen.anticheat.anticheatmod.LOGGER.warn("[Anticheat] Failed to migrate legacy LAN config", e);
        }
    }
}
