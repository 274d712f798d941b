/*
 * Loads, merges, rewrites and exposes the anticheat settings, but only on a dedicated server;
 * elsewhere callers get plain defaults and no file is touched. initializeGlobals stores the logger
 * and then calls loadOrCreateConfig, which moves any legacy file to the new path, parses the user
 * file with Gson and overlays its non-default values onto a fresh Config. The result is handed to
 * writePrettyJsonConfig, which rewrites the file as grouped, commented JSON and parses it back. If
 * that read-back fails, the file is backed up and rewritten from DEFAULTS. The loaded Config is
 * published in the static CONFIG field.
 */
package org.galderen.anticheat.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public class ConfigManager {

    /**
     * Shared Gson instance used to parse the config file, to read it back after writing and to
     * render list values as JSON arrays.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The defaults written once when a written file does not read back. */
    private static final Config DEFAULTS = new Config();
    /**
     * Settings in effect; assigned only by initializeGlobals and null until it runs.
     */
    public static Config CONFIG;
    /**
     * Must be set before loadOrCreateConfig runs, because migrateLegacyConfigIfNeeded logs through
     * this field rather than through the logger passed in.
     */
    public static Logger LOGGER;

    /**
     * True when Forge reports a dedicated-server distribution, or when a current server exists and
     * its m_129792_ call returns false. Any throwable from the lookup, such as no server yet,
     * yields false.
     */
    public static boolean isDedicatedServerEnv() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            return true;
        }
        try {
            MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
            return s != null && !s.m_129792_();
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Every public instance field here is a setting, and loadOrCreateConfig and
     * writePrettyJsonConfig find them all by reflection. A field added here is merged
     * automatically, but it is written to the file only if its name is also listed in one of
     * writePrettyJsonConfig's groups. Its initializer is the default value.
     */
    public static class Config {
        public boolean webhookEnabled = true;
        public boolean anticheatEnabled = true;

        public String webhookUrl = "";
        public boolean enableWebhook = true;

        public String kickReason = "Your mods or resource packs do not match the server requirements. (ADM Anticheat)";
        /**
         * Boxed, so a JSON null can be stored here; the merge step then skips it and the default
         * true is kept.
         */
        public Boolean logToConsole = true;

        public boolean enableFlyAnticheat = false;
        public boolean enableFlyBan = true;
        public int flyBanTimeSeconds = 3600;
        public int flyKickThreshold = 5;
        public int flyBanThreshold = 10;
        public String flyWebhookMessage = "{player} suspected of fly hacking. ({count} events)";
        public String flyConnectionWarningMessage = "{player} has high ping or connection issues during fly check.";
        public String flyBanReason = "Banned for fly hacking.";
        /**
         * Boxed like logToConsole, so an explicit null in the file falls back to the default of
         * 0.5 during the merge.
         */
        public Double flyMinYDiff = 0.5;
        public int flyGracePeriodSeconds = 5;
        public double maxAllowedSpeed = 10.0;
        public double flyVerticalSpeedThreshold = 0.42;
        public int flyWarnThreshold = 3;
        public String flyWarnWebhookUrl = "";
        public String flyKickWebhookUrl = "";
        public boolean enableHighPingMessage = true;
        public int highPingThreshold = 350;
        public int highPingMaxStrikes = 5;
        public String highPingMessage = "<green>You have high ping: <ping></yellow> ms";
        public String highPingColor = "#00FF00";
        public String highPingPingColor = "#FFFF00";

        public boolean enableEspAnticheat = false;
        public boolean enableXrayAnticheat = false;
        public int espRequiredConsistentDetections = 4;
        public double espMinSuspiciousDistance = 12.0;

        public boolean enablePacketIntegrityCheck = true;
        public String packetKickReason = "Kicked for sending modified/invalid packets.";
        public String packetBanReason = "Banned for repeated modified/invalid packets.";
        public int packetKickThreshold = 3;
        public int packetBanTimeSeconds = 3600;

        public String modMismatchKickMessage = "Your mods or resource packs do not match the server requirements.";
        public String modMismatchWebhookMessage = "{player} was kicked for mod/resource pack mismatch.";

        public boolean enableIdValidation = true;

        public boolean enableModIdValidation = true;
        public boolean enableResourcePackIdValidation = true;

        public List<String> ignoredModIds = new ArrayList<>();
        public List<String> ignoredPackIds = new ArrayList<>();
        public java.util.List<String> ignoredPlayerUuids = new java.util.ArrayList<>();
        public java.util.List<String> ignoredPlayerNames = new java.util.ArrayList<>();
        public boolean ignoreApiMods = true;
        public boolean ignoreLibraryMods = true;
        public boolean ignoreMixinMods = true;
        public boolean ignoreCoreMods = true;
        public List<String> modBlacklist = new ArrayList<>();
        public List<String> resourcePackBlacklist = new ArrayList<>();

        public boolean debug = false;
        public boolean debugShowFullIds = false;
        public boolean debugShowTimings = false;
        public boolean debugShowIgnored = false;
        public boolean debugColoredOutput = true;
        public boolean debugSaveToFile = false;
        public String debugLogFile = "config/admanticheat_debug.log";

        public String serverName = "ADM Minecraft Server";
        public String appealLink = "";

        public int flyBanDurationSeconds = 3600;
        public String flyBanWebhookUrl = "";

        public List<String> admCommandUsers = new ArrayList<>();

        public boolean kickForInvalidPackets = true;

        public boolean banForInvalidPackets = true;

        public boolean enableExperimentalClientCodeValidation = false;

        public boolean enableSinytraNotifications = true;
        public int sinytraNotifyCooldownSeconds = 900;

        public String playerJoinWebhookUrl = "";
        public String playerLeaveWebhookUrl = "";
    }

    /**
     * Returns a fresh default Config without reading or writing files when not on a dedicated
     * server. Otherwise it returns the merged settings after rewriting the file, and it falls back
     * to defaults if any step throws.
     */
    public static Config loadOrCreateConfig(Logger logger) {
        final String path = "config/admanticheat/admanticheat_config.json";
        final String legacyPath = "config/admanticheat.json";
        boolean physIsServer = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
        boolean detectedServer = isDedicatedServerEnv();
        // Client or integrated environments stop here, so no config directory is created and no
        // file is written.
        if (!detectedServer) {

            return new Config();
        }
        // Falls back to the mod's own logger when the caller passes null.
        Logger log = logger != null ? logger : org.galderen.anticheat.anticheatmod.LOGGER;
        // Reached when the runtime check sees a server but the Forge distribution is not
        // DEDICATED_SERVER; loading goes on as if on a dedicated server.
        if (!physIsServer && detectedServer) {
            log.warn("[Anticheat] [Env] ⚠ Detected dedicated server runtime but physical Dist is {}. Proceeding in server mode.", FMLEnvironment.dist);
        }
        try {
            java.io.File configFile = new java.io.File(path);
            Config userConfig = null;
            // Runs before the existence check, so a legacy file copied over here is read as the
            // current config on this same call.
            migrateLegacyConfigIfNeeded(legacyPath, path);

            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    // Fields that are absent from the JSON keep their initializer values, because
                    // Config has a no-argument constructor. Gson returns null for an empty file,
                    // which the next check handles.
                    userConfig = GSON.fromJson(reader, Config.class);

                    if (userConfig == null) {
                        log.warn("[Anticheat] [Config] ⚠ Config file was empty or invalid, creating new one");
                        userConfig = new Config();
                    }
                } catch (Exception e) {
                    log.error("[Anticheat] [Config] ❌ Failed to parse config file, backing up and creating new one", e);
                    // The unreadable file is copied to a .bak before the merged result overwrites
                    // it, so hand edits survive in the backup.
                    backupConfigFile(path);
                    userConfig = new Config();
                }
            } else {

                log.info("[Anticheat] [Config] ⓘ No config file found, creating default one");
                userConfig = new Config();
            }

            // Replaces explicit JSON nulls with empty lists. These four lists are read directly
            // elsewhere.
            if (userConfig.ignoredModIds == null) userConfig.ignoredModIds = new java.util.ArrayList<>();
            if (userConfig.ignoredPackIds == null) userConfig.ignoredPackIds = new java.util.ArrayList<>();
            if (userConfig.ignoredPlayerUuids == null) userConfig.ignoredPlayerUuids = new java.util.ArrayList<>();
            if (userConfig.ignoredPlayerNames == null) userConfig.ignoredPlayerNames = new java.util.ArrayList<>();

            Config defaultConfig = new Config();

            // The same object as defaultConfig: user values are written straight into the defaults
            // instance, which is then returned.
            Config merged = defaultConfig;
            try {
                for (java.lang.reflect.Field field : Config.class.getFields()) {
                    Object userVal = field.get(userConfig);
                    Object defVal = field.get(defaultConfig);
                    // Copies a user value only when it is non-null and differs by equals. For
                    // example, "flyKickThreshold": 8 replaces the default 5, while a value equal
                    // to its default or null leaves the default in place.
                    if (userVal != null && !userVal.equals(defVal)) {
                        field.set(merged, userVal);
                    }
                }

                java.lang.reflect.Field espField = Config.class.getField("enableEspAnticheat");
                java.lang.reflect.Field xrayField = Config.class.getField("enableXrayAnticheat");
                // Overrides whatever the user set: ESP and Xray detection always come out false,
                // both in the returned Config and in the rewritten file.
                espField.set(merged, false);
                xrayField.set(merged, false);
            } catch (Exception e) {
                log.error("[Anticheat] [Config] ❌ Failed to merge config fields", e);
            }

            // The file is always rewritten, even when nothing changed. This is how new fields show
            // up in existing config files.
            writePrettyJsonConfig(merged);

            // The number reported is the count of public fields on Config, not the number the user
            // changed.
            log.info("[Anticheat] [Config] ✓ Config loaded successfully with {} settings",
                    merged.getClass().getFields().length);

            // Webhook URLs are logged only in debug mode.
            if (merged.debug) {
                if (merged.playerJoinWebhookUrl != null && !merged.playerJoinWebhookUrl.isBlank()) {
                    log.info("[Anticheat] [Config] ✓ Player join webhook enabled: {}", merged.playerJoinWebhookUrl);
                }
                if (merged.playerLeaveWebhookUrl != null && !merged.playerLeaveWebhookUrl.isBlank()) {
                    log.info("[Anticheat] [Config] ✓ Player leave webhook enabled: {}", merged.playerLeaveWebhookUrl);
                }
            }

            return merged;

        } catch (Exception e) {
            // Errors outside the inner handlers, such as a failed write setup, fall back to fresh
            // defaults. Migration may already have happened by this point.
            log.error("[Anticheat] [Config] ❌ Failed to load/create config, using defaults", e);
            return new Config();
        }
    }

    /**
     * Copies the legacy file to the new path and then deletes it, but only when the legacy file
     * exists and the new one does not, so an existing new file is never overwritten. Any failure
     * is logged and swallowed.
     */
    private static void migrateLegacyConfigIfNeeded(String legacyPath, String newPath) {
        try {
            java.io.File legacy = new java.io.File(legacyPath);
            java.io.File dest = new java.io.File(newPath);
            if (legacy.exists() && !dest.exists()) {
                java.io.File destDir = dest.getParentFile();
                // Creates the config subdirectory first, since FileOutputStream cannot create
                // missing parent directories.
                if (destDir != null && !destDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    destDir.mkdirs();
                }
                try (java.io.InputStream in = new java.io.FileInputStream(legacy);
                     java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int r;
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                legacy.delete();
                LOGGER.info("[Anticheat] Migrated legacy config from {} to {}", legacy.getAbsolutePath(), dest.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.warn("[Anticheat] Failed to migrate legacy config", e);
        }
    }

    /**
     * Writes the file by hand rather than with Gson so it can carry a block header, // comments
     * and grouped sections. It then parses the result back to confirm it still loads. The output
     * path is fixed and does not come from the loader's path variable.
     */
    public static void writePrettyJsonConfig(Config merged) {
        String path = "config/admanticheat/admanticheat_config.json";
        java.io.File configFile = new java.io.File(path);
        java.io.File parentDir = configFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Help text keyed by field name. Each entry is printed as a // line above that field, and
        // fields with no entry get no comment line.
        java.util.Map<String, String> comments = new java.util.LinkedHashMap<>();
        comments.put("playerJoinWebhookUrl", "Discord webhook URL for player join announcements. Supports custom image/gif URLs (e.g., Imgur .png/.gif). Leave blank to disable.");
        comments.put("playerLeaveWebhookUrl", "Discord webhook URL for player leave announcements. Supports custom image/gif URLs (e.g., Imgur .png/.gif). Leave blank to disable.");
        comments.put("serverName", "Name used in Discord webhooks for server events");
        comments.put("webhookEnabled", "Enable Discord webhook notifications");
        comments.put("webhookUrl", "Discord webhook URL");
        comments.put("enableWebhook", "Enable Discord webhook notifications (legacy, keep true)");
        comments.put("anticheatEnabled", "Enable the anticheat system");
        comments.put("kickReason", "Kick message for mod/resource pack mismatch");
        comments.put("logToConsole", "Log anticheat actions to console");
        comments.put("enableFlyAnticheat", "Enable fly anticheat module");
        comments.put("enableFlyBan", "Enable banning for fly hacks");
        comments.put("flyBanTimeSeconds", "Ban time in seconds for fly hacks (0 = permanent)");
        comments.put("flyKickThreshold", "Number of suspicious fly events before kick");
        comments.put("flyBanThreshold", "Number of suspicious fly events before ban");
        comments.put("flyWebhookMessage", "Message for fly hack webhook");
        comments.put("flyConnectionWarningMessage", "Message for fly connection warning");
        comments.put("flyBanReason", "Ban reason for fly hacks");
        comments.put("flyMinYDiff", "Minimum Y-diff for fly detection");
        comments.put("flyGracePeriodSeconds", "Grace period after join/teleport (seconds)");
        comments.put("maxAllowedSpeed", "Maximum allowed movement speed for fly detection");
        comments.put("flyVerticalSpeedThreshold", "Threshold for vertical speed to trigger fly detection");
        comments.put("flyWarnThreshold", "Number of events before warning for fly");
        comments.put("flyWarnWebhookUrl", "Webhook URL for fly warnings");
        comments.put("flyKickWebhookUrl", "Webhook URL for fly kicks");
        comments.put("enableHighPingMessage", "Enable high ping message to player");
        comments.put("highPingThreshold", "Ping threshold (ms) for high ping message");
        comments.put("highPingMessage", "Message sent to player on high ping");
        comments.put("highPingColor", "Hex color for the main message (default: green)");
        comments.put("highPingPingColor", "Hex color for the ping value (default: yellow)");
        comments.put("enableEspAnticheat", "[FORCEFULLY DISABLED] This option is always false. ESP anticheat is experimental and does not work yet how it should.");
        comments.put("enableXrayAnticheat", "[FORCEFULLY DISABLED] This option is always false. Xray anticheat is experimental and does not work yet at all.");
        comments.put("espRequiredConsistentDetections", "Number of consistent detections needed for ESP");
        comments.put("espMinSuspiciousDistance", "Minimum distance to trigger ESP suspicion");
        comments.put("enablePacketIntegrityCheck", "Enable packet integrity check");
        comments.put("packetKickReason", "Kick message for invalid packets");
        comments.put("packetBanReason", "Ban message for repeated invalid packets");
        comments.put("packetKickThreshold", "Number of kicks before ban for invalid packets");
        comments.put("packetBanTimeSeconds", "Ban time in seconds for packet modification (0 = permanent)");
        comments.put("kickForInvalidPackets", "If false, do not kick for invalid packets");
        comments.put("banForInvalidPackets", "If false, do not ban for repeated invalid packets, just kick");
        comments.put("enableSinytraNotifications", "Enable Discord webhook notifications when Sinytra/Connector is detected on a player (blacklist enforcement still applies)");
        comments.put("sinytraNotifyCooldownSeconds", "Cooldown window (seconds) to dedupe repeated Sinytra notifications per player");
        comments.put("modMismatchKickMessage", "Kick message for mod/resource pack mismatch");
        comments.put("modMismatchWebhookMessage", "Webhook message for mod/resource pack mismatch");
        comments.put("appealLink", "Link for ban appeals");
        comments.put("enableIdValidation", "Enable Mod/Resourcepack ID checker. Turning this off disables the check that compares the client's mod/resourcepack ID file to the server's ID file, except for mods/resourcepacks listed in the blacklist below.");
        comments.put("enableModIdValidation", "Enable mod ID compliance check only (default: true). Allows you to disable mod ID checks independently.");
        comments.put("enableResourcePackIdValidation", "Enable resourcepack ID compliance check only (default: false). Allows you to disable resourcepack ID checks independently.");
        comments.put("ignoredModIds", "List of mod IDs to always ignore. WARNING: Do not add a comma after the last item in the list!");
        comments.put("ignoredPackIds", "List of resource pack IDs to always ignore. WARNING: Do not add a comma after the last item in the list!");
        comments.put("ignoredPlayerUuids", "List of player UUIDs to always ignore ID check. Example: [\"a1b2c3d4-e5f6-7890-abcd-ef1234567890\"] WARNING: Do not add a comma after the last item in the list!");
        comments.put("ignoredPlayerNames", "List of player names to always ignore ID check. Example: [\"test\", \"Tovrel\"] WARNING: Do not add a comma after the last item in the list!");
        comments.put("debug", "Enable detailed debug logging for ID validation");
        comments.put("debugShowFullIds", "Show full IDs instead of truncated versions");
        comments.put("debugShowTimings", "Show timing information for validation steps");
        comments.put("debugShowIgnored", "Show mods that were ignored due to filters");
        comments.put("debugColoredOutput", "Use colored console output for debug messages");
        comments.put("debugSaveToFile", "Save debug output to a log file");
        comments.put("debugLogFile", "Debug log file path");
        comments.put("admCommandUsers", "List of player names allowed to use /adm commands in-game. WARNING: Do not add a comma after the last item in the list!");
        comments.put("flyBanDurationSeconds", "Ban duration in seconds for fly hack (default: 1 hour)");
        comments.put("flyBanWebhookUrl", "Webhook URL for fly ban events");
        comments.put("modBlacklist", "List of mod IDs that are always blocked from joining, even if ID validation is off. Example: [\"appleskin\", \"journeymap\"]");
        comments.put("resourcePackBlacklist", "List of resource pack filenames that are always blocked from joining, even if ID validation is off. Example: [\"XrayPack.zip\", \"cheatpack.zip\"]");
        comments.put("enableExperimentalClientCodeValidation", "HIGHLY Experimental! If true, the server will check if the client's code matches the server's code on join. If not, the client is instantly kicked and a webhook is sent. Default: false. Use at your own risk!");

        // FileWriter truncates the existing file. Any exception while writing is only printed, and
        // the read-back below still runs.
        try (java.io.PrintWriter w = new java.io.PrintWriter(new java.io.FileWriter(path))) {
            w.println("/*");
            w.println("==============================================");
            w.println("|        ADM Anticheat - Configuration       |");
            w.println("|        Author: Tovrel                      |");
            w.println("|        All Rights Reserved                 |");
            w.println("==============================================");
            w.println("|  This config file auto-updates itself if   |");
            w.println("|  there are config changes. You do NOT need |");
            w.println("|  to delete it for new features or updates! |");
            w.println("==============================================");
            w.println("*/");
            w.println();
            w.println("{");
            w.println("  \"_comment\": \"Edit this file to configure the anticheat. For documentation, visit: https://tovrel.example\",");

            // The insertion order of the groups and of each name array sets the section and field
            // order in the output file. A Config field that appears in no array is not written.
            LinkedHashMap<String, String[]> groups = new LinkedHashMap<>();
            groups.put("General Settings", new String[]{"serverName", "webhookEnabled", "webhookUrl", "enableWebhook", "anticheatEnabled", "kickReason", "logToConsole", "appealLink"});
            groups.put("Fly Anticheat", new String[]{"enableFlyAnticheat", "enableFlyBan", "flyBanTimeSeconds", "flyKickThreshold", "flyBanThreshold", "flyWebhookMessage", "flyConnectionWarningMessage", "flyBanReason", "flyMinYDiff", "flyGracePeriodSeconds", "maxAllowedSpeed", "flyVerticalSpeedThreshold", "flyWarnThreshold", "flyWarnWebhookUrl", "flyKickWebhookUrl", "flyBanDurationSeconds", "flyBanWebhookUrl"});
            groups.put("High Ping", new String[]{"enableHighPingMessage", "highPingThreshold", "highPingMaxStrikes", "highPingMessage", "highPingColor", "highPingPingColor"});
            groups.put("ESP/Xray Anticheat", new String[]{"enableEspAnticheat", "enableXrayAnticheat", "espRequiredConsistentDetections", "espMinSuspiciousDistance"});
            groups.put("Packet Integrity", new String[]{"enablePacketIntegrityCheck", "packetKickReason", "packetBanReason", "packetKickThreshold", "packetBanTimeSeconds", "kickForInvalidPackets", "banForInvalidPackets"});
            groups.put("Sinytra/Connector Detection", new String[]{"enableSinytraNotifications", "sinytraNotifyCooldownSeconds"});
            groups.put("Mod/Resource Pack Validation", new String[]{"modMismatchKickMessage", "modMismatchWebhookMessage", "enableIdValidation", "ignoredModIds", "ignoredPackIds", "ignoredPlayerUuids", "ignoredPlayerNames", "ignoreApiMods", "ignoreLibraryMods", "ignoreMixinMods", "ignoreCoreMods", "modBlacklist", "resourcePackBlacklist"});
            groups.put("ID Validation Toggles", new String[]{"enableModIdValidation", "enableResourcePackIdValidation"});

            groups.put("Debug", new String[]{"debug", "debugShowFullIds", "debugShowTimings", "debugShowIgnored", "debugColoredOutput", "debugSaveToFile", "debugLogFile"});
            groups.put("Admins", new String[]{"admCommandUsers"});
            groups.put("Player Join/Leave Webhooks", new String[]{"playerJoinWebhookUrl", "playerLeaveWebhookUrl"});
            groups.put("Experimental", new String[]{"enableExperimentalClientCodeValidation"});

            // Snapshot of each public field's current value, keyed by name, for lookup by the
            // group loop.
            java.lang.reflect.Field[] fields = Config.class.getFields();
            java.util.Map<String, Object> mergedMap = new java.util.LinkedHashMap<>();
            for (java.lang.reflect.Field field : fields) {
                mergedMap.put(field.getName(), field.get(merged));
            }

            java.util.List<String> outputLines = new java.util.ArrayList<>();
            java.util.List<String> jsonFieldLines = new java.util.ArrayList<>();
            for (String group : groups.keySet()) {
                outputLines.add("");
                outputLines.add(String.format("  // === %s ===", group));
                for (String name : groups.get(group)) {
                    // Names listed in a group that no longer match a Config field are skipped
                    // silently.
                    if (mergedMap.containsKey(name)) {
                        Object value = mergedMap.get(name);
                        String comment = comments.get(name);
                        if (comment != null) {
                            outputLines.add(String.format("  // %s", comment));
                        }
                        String valueStr;
                        // Strings are quoted by hand. For example, a kick reason of say "hi" is
                        // written as "say \"hi\"".
                        if (value instanceof String) {
                            // Backslashes and double quotes are escaped. Other values go through as-is.
                            valueStr = String.format("\"%s\"", ((String) value).replace("\\", "\\\\").replace("\"", "\\\""));
                        } else if (value instanceof java.util.List) {
                            // Lists go through Gson, which gives a JSON array such as
                            // ["appleskin","journeymap"] with each element escaped.
                            valueStr = GSON.toJson(value);
                        } else {
                            // Numbers and booleans are written in Java's own text form, such as
                            // 3600, 0.42 or true, and a null value is written as the literal null.
                            valueStr = String.valueOf(value);
                        }
                        // jsonLine is kept in both lists. Identical content is what lets the
                        // writing loop below tell field lines apart from blank and comment lines.
                        String jsonLine = String.format("  \"%s\": %s", name, valueStr);
                        outputLines.add(jsonLine);
                        jsonFieldLines.add(jsonLine);
                    }
                }
            }

            // Always written last, so it is the single JSON line that gets no trailing comma.
            String experimentalLine = "  \"_experimental\": \"Fly, ESP, and Xray detection are experimental and may not be 100% reliable. Use with caution!\"";
            outputLines.add("");
            outputLines.add(experimentalLine);
            jsonFieldLines.add(experimentalLine);

            int jsonFieldIdx = 0;
            int jsonFieldCount = jsonFieldLines.size();
            for (String line : outputLines) {
                // Blank lines and // lines are never in jsonFieldLines, so they are printed
                // without commas.
                if (jsonFieldLines.contains(line)) {
                    jsonFieldIdx++;

                    if (jsonFieldIdx < jsonFieldCount) {
                        w.println(line + ",");
                    } else {
                        w.println(line);
                    }
                } else {
                    w.println(line);
                }
            }
            w.println("}");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read-back check: a parse exception or a null result both count as an invalid file.
        try (FileReader reader = new FileReader(path)) {
            Config testConfig = GSON.fromJson(reader, Config.class);
            if (testConfig == null) throw new java.io.IOException("Config file is invalid after writing");
        } catch (Exception e) {
            // Checked by identity with the static DEFAULTS instance, which limits the recursion
            // below to a single retry.
            if (merged == DEFAULTS) return; // the defaults did not read back either: stop here
            System.err.println("[ADM Anticheat] Config file was invalid after writing. Backing up and regenerating a valid config.");
            // The bad file is copied to .bak before being overwritten with defaults.
            backupConfigFile(path);
            try {
                // Recursive call with DEFAULTS. If that output also fails to parse, the identity
                // check above ends the recursion.
                writePrettyJsonConfig(DEFAULTS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the file byte for byte to the same path with .bak appended, replacing any earlier
     * backup. It does nothing if the file is missing, and I/O errors are only printed.
     */
    public static void backupConfigFile(String path) {
        java.io.File configFile = new java.io.File(path);
        if (configFile.exists()) {
            java.io.File backupFile = new java.io.File(path + ".bak");
            try (java.io.InputStream in = new java.io.FileInputStream(configFile);
                 java.io.OutputStream out = new java.io.FileOutputStream(backupFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void initializeGlobals(Logger logger) {
        LOGGER = logger;
        // Runs after LOGGER is assigned, because the legacy migration inside the load logs through
        // LOGGER.
        CONFIG = loadOrCreateConfig(logger);
    }
}
