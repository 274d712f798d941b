/*
 * Keeps the webhook settings in their own commented JSON file and publishes the loaded result
 * through the static WEBHOOK_CONFIG field. initializeGlobals stores the logger and calls
 * loadOrCreateWebhookConfig. That method reads the file or starts from defaults, copies any
 * webhook values that differ in the main config file, and then always rewrites the webhook file by
 * hand with explanatory comments. writePrettyJsonWebhookConfig reads its own output back through
 * Gson. If that read fails, it backs the file up to a .bak copy and rewrites it from DEFAULTS.
 * Both static fields stay null until initializeGlobals has run.
 */
package org.galderen.anticheat.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;

import org.slf4j.Logger;

public class WebhookConfigManager {
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The defaults written once when a written file does not read back. */
    private static final WebhookConfig DEFAULTS = new WebhookConfig();
    /**
     * Set by initializeGlobals and null before that call.
     */
    public static WebhookConfig WEBHOOK_CONFIG;
    public static Logger LOGGER;

    /**
     * Field names are the JSON keys. A key missing from the file keeps the initializer value shown
     * here, because Gson only fills keys that are present.
     */
    public static class WebhookConfig {
        public int configVersion = 1;
        public boolean webhookEnabled = true;
        public String webhookUrl = "";
        public String playerJoinWebhookUrl = "";
        public String playerLeaveWebhookUrl = "";
        public String flyWarnWebhookUrl = "";
        public String flyKickWebhookUrl = "";
        public String flyBanWebhookUrl = "";
        public boolean enableSinytraNotifications = true;
        public boolean enableBlacklistNotifications = true; // Blacklist notifications enabled by default
        public int sinytraNotifyCooldownSeconds = 900; // 15 minutes
        public boolean afkAdminEmbedEnabled = false; // Send AFK kick embed to main webhook
    }

    /**
     * Gets its result in three steps: parse the existing file or start from defaults, overwrite
     * values from the main config, then rewrite the file so new fields and comments appear even in
     * an old file.
     */
    public static WebhookConfig loadOrCreateWebhookConfig(Logger logger) {
        String path = "config/admanticheat/admanticheat_webhooks.json";
        Logger log = (logger != null) ? logger : org.galderen.anticheat.anticheatmod.LOGGER;
        try {
            File configFile = new File(path);
            WebhookConfig userConfig = null;
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    userConfig = GSON.fromJson(reader, WebhookConfig.class);
                    // Gson yields null for an empty file, which starts from defaults without
                    // taking a backup.
                    if (userConfig == null) {
                        log.warn("[Anticheat] [WebhookConfig] ⚠ Webhook config file was empty or invalid, creating new one");
                        userConfig = new WebhookConfig();
                    }
                } catch (Exception e) {
                    // Unparseable content is saved to the .bak file first, because the rewrite
                    // below replaces it with defaults.
                    log.error("[Anticheat] [WebhookConfig] ❌ Failed to parse webhook config file, backing up and creating new one", e);
                    backupWebhookConfigFile(path);
                    userConfig = new WebhookConfig();
                }
            } else {
                log.info("[Anticheat] [WebhookConfig] ⓘ No webhook config file found, creating default one");
                userConfig = new WebhookConfig();
            }
            

            // Runs before the write, so values copied from the main config reach the webhook file
            // on this same call.
            migrateFromMainConfigIfNeeded(userConfig, log);
            
            // The file is rewritten on every load, not only when something changed, so hand-made
            // formatting or extra keys are not kept.
            writePrettyJsonWebhookConfig(userConfig);
            log.info("[Anticheat] [WebhookConfig] ✓ Webhook config loaded successfully");
            return userConfig;
        } catch (Exception e) {
            // Any exception escaping the steps above yields a fresh default config rather than
            // propagating to the caller.
            log.error("[Anticheat] [WebhookConfig] ❌ Failed to load/create webhook config, using defaults", e);
            return new WebhookConfig();
        }
    }

    /**
     * Copies each webhook setting out of the main config whenever its value differs, so the main
     * config wins on conflict. Each field is read reflectively by public name and has its own
     * catch. A field that is missing from ConfigManager.Config, or that holds an unexpected type,
     * is skipped alone without stopping the others.
     */
    private static void migrateFromMainConfigIfNeeded(WebhookConfig webhookConfig, Logger log) {
        try {
            File mainConfigFile = new File("config/admanticheat/admanticheat_config.json");
            // A missing or unparseable main config means there is nothing to migrate; the webhook
            // config passes through unchanged.
            if (!mainConfigFile.exists()) {
                return;
            }
            
            ConfigManager.Config mainConfig = null;
            try (FileReader reader = new FileReader(mainConfigFile)) {
                mainConfig = ConfigManager.GSON.fromJson(reader, ConfigManager.Config.class);
            } catch (Exception e) {
                return;
            }
            
            if (mainConfig == null) {
                return;
            }
            

            boolean migrated = false;
            

            try {
                java.lang.reflect.Field mainWebhookEnabled = mainConfig.getClass().getField("webhookEnabled");
                if (mainWebhookEnabled.getBoolean(mainConfig) != webhookConfig.webhookEnabled) {
                    webhookConfig.webhookEnabled = mainWebhookEnabled.getBoolean(mainConfig);
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainWebhookUrl = mainConfig.getClass().getField("webhookUrl");
                String mainUrl = (String) mainWebhookUrl.get(mainConfig);
                // A null URL in the main config makes equals throw, and the catch turns that into
                // a skip. A field that the cleanup below set to null therefore no longer overrides
                // the webhook file on later loads.
                if (!mainUrl.equals(webhookConfig.webhookUrl)) {
                    webhookConfig.webhookUrl = mainUrl;
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainPlayerJoinUrl = mainConfig.getClass().getField("playerJoinWebhookUrl");
                String joinUrl = (String) mainPlayerJoinUrl.get(mainConfig);
                if (!joinUrl.equals(webhookConfig.playerJoinWebhookUrl)) {
                    webhookConfig.playerJoinWebhookUrl = joinUrl;
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainPlayerLeaveUrl = mainConfig.getClass().getField("playerLeaveWebhookUrl");
                String leaveUrl = (String) mainPlayerLeaveUrl.get(mainConfig);
                if (!leaveUrl.equals(webhookConfig.playerLeaveWebhookUrl)) {
                    webhookConfig.playerLeaveWebhookUrl = leaveUrl;
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainFlyWarnUrl = mainConfig.getClass().getField("flyWarnWebhookUrl");
                String warnUrl = (String) mainFlyWarnUrl.get(mainConfig);
                if (!warnUrl.equals(webhookConfig.flyWarnWebhookUrl)) {
                    webhookConfig.flyWarnWebhookUrl = warnUrl;
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainFlyKickUrl = mainConfig.getClass().getField("flyKickWebhookUrl");
                String kickUrl = (String) mainFlyKickUrl.get(mainConfig);
                if (!kickUrl.equals(webhookConfig.flyKickWebhookUrl)) {
                    webhookConfig.flyKickWebhookUrl = kickUrl;
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainFlyBanUrl = mainConfig.getClass().getField("flyBanWebhookUrl");
                String banUrl = (String) mainFlyBanUrl.get(mainConfig);
                if (!banUrl.equals(webhookConfig.flyBanWebhookUrl)) {
                    webhookConfig.flyBanWebhookUrl = banUrl;
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainSinytraEnabled = mainConfig.getClass().getField("enableSinytraNotifications");
                if (mainSinytraEnabled.getBoolean(mainConfig) != webhookConfig.enableSinytraNotifications) {
                    webhookConfig.enableSinytraNotifications = mainSinytraEnabled.getBoolean(mainConfig);
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainSinytraCooldown = mainConfig.getClass().getField("sinytraNotifyCooldownSeconds");
                if (mainSinytraCooldown.getInt(mainConfig) != webhookConfig.sinytraNotifyCooldownSeconds) {
                    webhookConfig.sinytraNotifyCooldownSeconds = mainSinytraCooldown.getInt(mainConfig);
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            try {
                java.lang.reflect.Field mainAfkEmbed = mainConfig.getClass().getField("afkAdminEmbedEnabled");
                if (mainAfkEmbed.getBoolean(mainConfig) != webhookConfig.afkAdminEmbedEnabled) {
                    webhookConfig.afkAdminEmbedEnabled = mainAfkEmbed.getBoolean(mainConfig);
                    migrated = true;
                }
            } catch (Exception ignored) {}
            
            // enableBlacklistNotifications has no counterpart above and is never taken from the
            // main config. The main file is rewritten only when at least one value differed.
            if (migrated) {
                log.info("[Anticheat] [WebhookConfig] ✓ Migrated webhook settings from main config");
                
                try {
                    // Includes enableWebhook, which is only cleared here and never copied above.
                    String[] webhookFields = {
                        "webhookEnabled", "webhookUrl", "playerJoinWebhookUrl", "playerLeaveWebhookUrl",
                        "flyWarnWebhookUrl", "flyKickWebhookUrl", "flyBanWebhookUrl",
                        "enableSinytraNotifications", "sinytraNotifyCooldownSeconds", "afkAdminEmbedEnabled",
                        "enableWebhook"
                    };
                    
                    for (String fieldName : webhookFields) {
                        try {
                            java.lang.reflect.Field field = mainConfig.getClass().getField(fieldName);
                            // Setting null works on object-typed fields; on a primitive field set
                            // throws, and that field keeps its value.
                            field.set(mainConfig, null);
                        } catch (Exception ignored) {}
                    }
                    
                    // Writes the cleared main config back through ConfigManager. If this fails,
                    // the values already copied into the webhook config stay in place.
                    ConfigManager.writePrettyJsonConfig(mainConfig);
                    log.info("[Anticheat] [WebhookConfig] ✓ Cleaned up main config by removing migrated webhook fields");
                } catch (Exception e) {
                    log.warn("[Anticheat] [WebhookConfig] Failed to clean up main config, but migration succeeded", e);
                }
            }
            
        } catch (Exception e) {
            log.warn("[Anticheat] [WebhookConfig] Failed to migrate webhook settings", e);
        }
    }

    /**
     * Builds the JSON text line by line instead of through GSON so that comments can be embedded.
     * Key order and commas are fixed by hand; afkAdminEmbedEnabled, the last key, is the only one
     * without a trailing comma.
     */
    public static void writePrettyJsonWebhookConfig(WebhookConfig config) {
        String path = "config/admanticheat/admanticheat_webhooks.json";
        File configFile = new File(path);
        File parentDir = configFile.getParentFile();
        
        if (parentDir != null && !parentDir.exists()) {
            // The mkdirs result is not checked; a failed directory creation surfaces as the
            // FileWriter error caught below.
            parentDir.mkdirs();
        }
        
        try (java.io.PrintWriter w = new java.io.PrintWriter(new java.io.FileWriter(path))) {
            w.println("/*");
            w.println("==============================================");
            w.println("|     ADM Anticheat - Webhook Configuration  |");
            w.println("|        Author: Talven                      |");
            w.println("|        All Rights Reserved                 |");
            w.println("==============================================");
            w.println("|  This config file auto-updates itself if   |");
            w.println("|  there are config changes. You do NOT need |");
            w.println("|  to delete it for new features or updates! |");
            w.println("==============================================");
            w.println("*/");
            w.println();
            w.println("{");
            w.println("  // Configuration version for migration handling");
            w.println("  \"configVersion\": " + config.configVersion + ",");
            w.println();
            w.println("  // === General Webhook Settings ===");
            w.println("  // Enable Discord webhook notifications");
            w.println("  \"webhookEnabled\": " + config.webhookEnabled + ",");
            w.println("  // Main Discord webhook URL (leave blank to disable)");
            // Embedded double quotes are escaped so the value stays inside its string literal. A
            // null URL throws here and ends in the catch below.
            w.println("  \"webhookUrl\": \"" + config.webhookUrl.replace("\"", "\\\"") + "\",");
            w.println();
            w.println("  // === Event-Specific Webhook URLs ===");
            w.println("  // Discord webhook URL for player join announcements (uses main URL if empty)");
            w.println("  \"playerJoinWebhookUrl\": \"" + config.playerJoinWebhookUrl.replace("\"", "\\\"") + "\",");
            w.println("  // Discord webhook URL for player leave announcements (uses main URL if empty)");
            w.println("  \"playerLeaveWebhookUrl\": \"" + config.playerLeaveWebhookUrl.replace("\"", "\\\"") + "\",");
            w.println("  // Webhook URL for fly warnings (uses main URL if empty)");
            w.println("  \"flyWarnWebhookUrl\": \"" + config.flyWarnWebhookUrl.replace("\"", "\\\"") + "\",");
            w.println("  // Webhook URL for fly kicks (uses main URL if empty)");
            w.println("  \"flyKickWebhookUrl\": \"" + config.flyKickWebhookUrl.replace("\"", "\\\"") + "\",");
            w.println("  // Webhook URL for fly ban events (uses main URL if empty)");
            w.println("  \"flyBanWebhookUrl\": \"" + config.flyBanWebhookUrl.replace("\"", "\\\"") + "\",");
            w.println();
            w.println("  // === Notification Settings ===");
            w.println("  // Enable Discord webhook notifications when Sinytra/Connector is detected");
            w.println("  \"enableSinytraNotifications\": " + config.enableSinytraNotifications + ",");
            w.println("  // Enable Discord webhook notifications for blacklist kicks");
            w.println("  \"enableBlacklistNotifications\": " + config.enableBlacklistNotifications + ",");
            w.println("  // Cooldown window (seconds) to dedupe repeated Sinytra notifications per player");
            w.println("  \"sinytraNotifyCooldownSeconds\": " + config.sinytraNotifyCooldownSeconds + ",");
            w.println("  // Send embed to main webhook URL when player is kicked for AFK");
            w.println("  \"afkAdminEmbedEnabled\": " + config.afkAdminEmbedEnabled);
            w.println("}");
        } catch (Exception e) {
            // A write failure is only printed; the read-back below then decides whether to
            // regenerate.
            e.printStackTrace();
        }
        

        // The written text must parse as a WebhookConfig, otherwise the file is backed up and
        // rewritten from DEFAULTS.
        try (FileReader reader = new FileReader(path)) {
            WebhookConfig testConfig = GSON.fromJson(reader, WebhookConfig.class);
            if (testConfig == null) {
                throw new java.io.IOException("Webhook config file is invalid after writing");
            }
        } catch (Exception e) {
            if (config == DEFAULTS) return; // the defaults did not read back either: stop here
            System.err.println("[ADM Anticheat] Webhook config file was invalid after writing. Backing up and regenerating.");

            // The bad file goes to .bak before the defaults overwrite it. The caller's config
            // object is not changed, so loadOrCreateWebhookConfig still returns those values even
            // though the file now holds defaults.
            backupWebhookConfigFile(path);
            try {
                // Recursion is at most one level deep: the nested call passes DEFAULTS, and its
                // own failure returns at the identity check.
                writePrettyJsonWebhookConfig(DEFAULTS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the file byte for byte to path plus .bak, replacing any earlier backup. A missing
     * file is a no-op, and copy errors are only printed.
     */
    public static void backupWebhookConfigFile(String path) {
        File configFile = new File(path);
        if (configFile.exists()) {
            File backupFile = new File(path + ".bak");
            try (java.io.InputStream in = new java.io.FileInputStream(configFile);
                 java.io.OutputStream out = new java.io.FileOutputStream(backupFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Must run before anything reads WEBHOOK_CONFIG or LOGGER. A null logger is accepted because
     * loading falls back to the mod's main logger, but LOGGER itself then stays null.
     */
    public static void initializeGlobals(Logger logger) {
        LOGGER = logger;
        // loadOrCreateWebhookConfig never returns null, so WEBHOOK_CONFIG is non-null after this
        // call.
        WEBHOOK_CONFIG = loadOrCreateWebhookConfig(logger);
    }
}
