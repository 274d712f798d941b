/*
 * Loads the anticheat's JSON settings from disk, fills in defaults and rewrites the file in a
 * grouped, commented layout. initializeGlobals stores the logger and then calls
 * loadOrCreateConfig. That method moves any legacy file into place, parses the current file
 * leniently, and copies non-default user values over a fresh default Config. It then forces the
 * ESP and Xray switches off and passes the result to writePrettyJsonConfig before storing it as
 * the shared CONFIG. writePrettyJsonConfig reads back what it wrote and, if that fails, backs the
 * file up and writes the defaults instead, while apply later copies a reloaded Config field by
 * field into the existing CONFIG object.
 */
package org.galderen.anticheat.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.galderen.anticheat.anticheatmod;
import org.slf4j.Logger;

public class ConfigManager {
    /**
     * Pretty printing matters where lists are written: writePrettyJsonConfig embeds GSON.toJson
     * output for list values, so a non-empty list spans several lines in the file, while an empty
     * one prints as [].
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The defaults written once when a written file does not read back. */
    private static final Config DEFAULTS = new Config();
    /**
     * Set once by initializeGlobals; a reload should go through apply, which changes this same
     * instance in place, so code holding this reference sees the new values.
     */
    public static Config CONFIG;
    /**
     * Used directly by migrateLegacyConfigIfNeeded instead of the logger passed to
     * loadOrCreateConfig, so it must be assigned before the first load.
     */
    public static Logger LOGGER;

    /**
     * Returns true at once on a physical dedicated server; otherwise a running server that fails
     * the integrated-server check counts as dedicated. No running server, or anything thrown by
     * the lookup, gives false.
     */
    public static boolean isDedicatedServerEnv() {
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) return true;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // m_129792_: singleplayer (integrated) server check
            return server != null && !server.m_129792_();
        } catch (Throwable ignored) {
            // Throwable rather than Exception, so errors raised by the runtime lookup, not only
            // exceptions, also end in false instead of propagating.
            return false;
        }
    }

    /**
     * Plain data holder whose public fields are the whole schema: Gson fills them by name, the
     * merge and apply walk them through getFields, and writePrettyJsonConfig writes a field only
     * if its name appears in one of its groups. Field initializers are the defaults, because both
     * new Config() and Gson's no-argument construction start from them, so keys missing from the
     * file keep these values.
     */
    public static class Config {
        public String serverName = "ADM Minecraft Server";
        public boolean anticheatEnabled = true;
        public boolean logToConsole = true;
        public String appealLink = "";
        public String kickReason = "Your mods or resource packs do not match the server requirements. (ADM Anticheat)";
        public String modMismatchKickMessage = "Your mods or resource packs do not match the server requirements.";
        public boolean enableIdValidation = true;
        public boolean enableModIdValidation = true;
        public boolean enableResourcePackIdValidation = true;
        /**
         * The lists start empty rather than null; loadOrCreateConfig puts back an empty list
         * whenever the file sets one of the six lists to null.
         */
        public List<String> ignoredModIds = new ArrayList<>();
        public List<String> ignoredPackIds = new ArrayList<>();
        public List<String> ignoredPlayerUuids = new ArrayList<>();
        public List<String> ignoredPlayerNames = new ArrayList<>();
        public boolean ignoreApiMods = true;
        public boolean ignoreLibraryMods = true;
        public boolean ignoreMixinMods = true;
        public boolean ignoreCoreMods = true;
        public boolean skipHardcodedIgnoredMods = true;
        public List<String> modBlacklist = new ArrayList<>();
        public List<String> resourcePackBlacklist = new ArrayList<>();

        public boolean enablePacketIntegrityCheck = true;
        public String packetKickReason = "Kicked for sending modified/invalid packets.";
        public String packetBanReason = "Banned for repeated modified/invalid packets.";
        public int packetKickThreshold = 3;
        public int packetBanTimeSeconds = 3600;
        public boolean kickForInvalidPackets = true;
        public boolean banForInvalidPackets = true;

        public boolean enableAdvancedPacketValidation = true;
        public boolean validatePacketSequencing = true;
        public int maxPacketRatePerSecond = 50;
        public int maxPacketSizeBytes = 32767;
        public int packetTimestampToleranceMs = 5000;

        public boolean enableFlyAnticheat = false;
        public boolean enableFlyBan = true;
        public int flyBanTimeSeconds = 3600;
        public int flyKickThreshold = 5;
        public int flyBanThreshold = 10;
        public String flyWebhookMessage = "{player} suspected of fly hacking. ({count} events)";
        public String flyConnectionWarningMessage = "{player} has high ping or connection issues during fly check.";
        public String flyBanReason = "Banned for fly hacking.";
        /**
         * A boxed Double, unlike the other numeric settings, so the file can set it to null; the
         * merge skips null user values, which keeps the default 0.5.
         */
        public Double flyMinYDiff = 0.5;
        public int flyGracePeriodSeconds = 5;
        public double maxAllowedSpeed = 10.0;
        public double flyVerticalSpeedThreshold = 0.42;
        public int flyWarnThreshold = 3;
        public int flyBanDurationSeconds = 3600;

        public boolean enableHighPingMessage = true;
        public int highPingThreshold = 350;
        public int highPingMaxStrikes = 5;
        public String highPingMessage = "<green>You have high ping: <ping></yellow> ms";
        public String highPingColor = "#00FF00"; // Default to green
        public String highPingPingColor = "#FFFF00"; // Default to yellow

        public boolean enableEspAnticheat = false;
        public boolean enableXrayAnticheat = false;
        public int espRequiredConsistentDetections = 4;
        public double espMinSuspiciousDistance = 12.0;

        public boolean enableAutoClickerDetection = false;
        public double autoClickerMaxCps = 15.0;
        public int autoClickerViolationLimit = 3;
        public String autoClickerKickReason = "Kicked for suspected auto-clicker usage.";

        public boolean enableAdvancedAutoClickerDetection = true;
        public double autoClickerPatternThreshold = 0.85;
        public int autoClickerMinClicksForPattern = 10;
        public double autoClickerBurstMultiplier = 2.5;
        public int autoClickerAnalysisWindowSeconds = 5;

        public boolean enableAfkKick = false;
        public int afkKickThresholdSeconds = 900;
        public String afkKickReason = "Kicked for being AFK.";
        public int afkGraceSeconds = 30;
        public double afkMinMoveDistance = 0.1;

        public boolean enableGammaChecker = false;
        public double maxAllowedGamma = 0.8;
        public int gammaViolationLimit = 3;
        public String gammaKickReason = "Kicked for excessive brightness settings.";
        public String gammaWebhookMessage = "{player} flagged for high gamma setting: {gamma} (max: {max})";

        public boolean enableReachDetection = false;
        public double maxReachDistance = 3.0;
        public int reachViolationLimit = 3;
        public String reachKickReason = "Kicked for suspected reach hacking.";
        public String reachWebhookMessage = "{player} flagged for reach violation: {distance} blocks (max: {max})";
        public boolean reachCheckCreativeMode = false;

        public boolean enableInventoryManipulationDetection = false;
        public int maxInvalidItemStacks = 5;
        public int inventoryViolationLimit = 3;
        public String inventoryKickReason = "Kicked for suspected inventory manipulation.";
        public String inventoryWebhookMessage = "{player} flagged for inventory manipulation: {type} ({count} violations)";
        public boolean checkItemStackValidity = true;
        public boolean checkInventoryChanges = true;
        public int maxInventoryChangesPerSecond = 20;
        public int configReloadIntervalSeconds = 5;
        public List<String> admCommandUsers = new ArrayList<>();

        public boolean debug = false;

        public boolean debugShowFullIds = false;

        public boolean debugShowTimings = false;

        public boolean debugShowIgnored = false;

        public boolean debugColoredOutput = true;

        public boolean debugSaveToFile = false;

        /**
         * Relative path, resolved against the process working directory like the config paths used
         * by the loader.
         */
        public String debugLogFile = "config/admanticheat_debug.log";

        public boolean enableExperimentalClientCodeValidation = false;
    }

    /**
     * Never throws for file problems. A parse failure backs the file up and continues with
     * defaults, and any other failure logs and returns a plain new Config. A null logger falls
     * back to the mod's main logger for this method's own messages.
     */
    public static Config loadOrCreateConfig(Logger logger) {
        String path = "config/admanticheat/admanticheat_config.json";
        String legacyPath = "config/admanticheat.json";
        // physIsServer comes only from Dist, while detectedServer also accepts a running
        // non-integrated server, so the two can disagree; that case is logged as a warning below.
        boolean physIsServer = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
        boolean detectedServer = isDedicatedServerEnv();
        Logger log = logger != null ? logger : anticheatmod.LOGGER;
        if (!detectedServer) {
            log.info("[Anticheat] [Config] Not running in a detected dedicated server environment; loading/creating config for local/integrated server.");
        }
        if (!physIsServer && detectedServer) {
            log.warn("[Anticheat] [Env] \u26a0 Detected dedicated server runtime but physical Dist is {}. Proceeding in server mode.", FMLEnvironment.dist);
        }
        try {
            File configFile = new File(path);
            // Migration runs before the exists check, so a legacy file moved into place here is
            // read in this same call.
            migrateLegacyConfigIfNeeded(legacyPath, path);
            Config userConfig = null;
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    JsonReader jsonReader = new JsonReader(reader);
                    jsonReader.setLenient(true);
                    userConfig = GSON.fromJson(jsonReader, Config.class);
                    // A null result is handled like a missing file: defaults are used and later
                    // written back.
                    if (userConfig == null) {
                        log.warn("[Anticheat] [Config] \u26a0 Config file was empty or invalid, creating new one");
                        userConfig = new Config();
                    }
                } catch (Exception e) {
                    log.error("[Anticheat] [Config] \u274c Failed to parse config file, backing up and creating new one", e);
                    // The unreadable file is copied to a .bak before the write at the end of this
                    // method overwrites it, so the operator's edits are kept in one backup, which
                    // replaces any older .bak.
                    backupConfigFile(path);
                    userConfig = new Config();
                }
            } else {
                log.info("[Anticheat] [Config] \u24d8 No config file found, creating default one");
                userConfig = new Config();
            }
            // Gson assigns null when the file holds an explicit null for a list, so these six
            // lists are reset to empty before the merge.
            if (userConfig.ignoredModIds == null) userConfig.ignoredModIds = new ArrayList<>();
            if (userConfig.ignoredPackIds == null) userConfig.ignoredPackIds = new ArrayList<>();
            if (userConfig.ignoredPlayerUuids == null) userConfig.ignoredPlayerUuids = new ArrayList<>();
            if (userConfig.ignoredPlayerNames == null) userConfig.ignoredPlayerNames = new ArrayList<>();
            if (userConfig.modBlacklist == null) userConfig.modBlacklist = new ArrayList<>();
            if (userConfig.resourcePackBlacklist == null) userConfig.resourcePackBlacklist = new ArrayList<>();
            // The merge starts from a fresh default object and copies over only user values that
            // are non-null and differ from the default. For example, a file with
            // packetKickThreshold 5 replaces the default 3, a file with anticheatEnabled true
            // leaves the identical default in place, and flyMinYDiff null keeps 0.5.
            Config defaultConfig = new Config();
            // merged and defaultConfig are the same object, but for each field defVal is read
            // before that field is set, so every comparison still sees the default value.
            Config merged = defaultConfig;
            try {
                for (var field : Config.class.getFields()) {
                    Object userVal = field.get(userConfig);
                    Object defVal = field.get(defaultConfig);
                    if (userVal != null && !userVal.equals(defVal)) {
                        field.set(merged, userVal);
                    }
                }
                // Applied after the merge, so a file that sets either switch to true is still
                // returned, and written back, as false.
                var espField = Config.class.getField("enableEspAnticheat");
                var xrayField = Config.class.getField("enableXrayAnticheat");
                espField.set(merged, false);
                xrayField.set(merged, false);
            } catch (Exception e) {
                log.error("[Anticheat] [Config] \u274c Failed to merge config fields", e);
            }
            // Writing back on every load keeps the file in step with the schema: fields added to
            // Config appear with their defaults, keys Gson ignored on reading disappear, and the
            // forced ESP and Xray values are stored.
            writePrettyJsonConfig(merged);
            return merged;
        } catch (Exception e) {
            log.error("[Anticheat] [Config] \u274c Failed to load/create config, using defaults", e);
            return new Config();
        }
    }

    /**
     * Copies the file, then deletes the legacy one, and only when the new file does not exist yet,
     * so a legacy file next to a current one is left as it is. Any error is logged through the
     * static LOGGER and swallowed.
     */
    private static void migrateLegacyConfigIfNeeded(String legacyPath, String newPath) {
        try {
            File legacy = new File(legacyPath);
            File dest = new File(newPath);
            if (legacy.exists() && !dest.exists()) {
                File destDir = dest.getParentFile();
                if (destDir != null && !destDir.exists()) {
                    // The parent directory has to exist before FileOutputStream can create the
                    // destination file.
                    destDir.mkdirs();
                }
                try (InputStream in = new FileInputStream(legacy); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                // Reached only after the copy streams close without an exception; a failed copy
                // jumps to the catch and leaves the legacy file in place.
                legacy.delete();
                LOGGER.info("[Anticheat] Migrated legacy config from {} to {}", legacy.getAbsolutePath(), dest.getAbsolutePath());
            }
        } catch (Exception e) {
            LOGGER.warn("[Anticheat] Failed to migrate legacy config", e);
        }
    }

    /**
     * Builds the file by hand rather than with Gson, so entries can be grouped and each preceded
     * by a // comment. Only names listed in groups below reach the file, in group order; a Config
     * field left out of every group is never written and reads back as its default.
     */
    public static void writePrettyJsonConfig(Config merged) {
        String path = "config/admanticheat/admanticheat_config.json";
        File configFile = new File(path);
        File parentDir = configFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Only consulted by field name; insertion order here does not affect the output, which
        // follows groups, and a key with no group entry is never printed.
        Map<String, String> comments = new LinkedHashMap<>();
        comments.put("serverName", "Server name shown in Discord webhooks");
        comments.put("anticheatEnabled", "Turn the whole anticheat system on/off");
        comments.put("logToConsole", "Show anticheat messages in server console");
        comments.put("appealLink", "Link where players can appeal bans");
        comments.put("kickReason", "Default kick message for mod/resource pack mismatch");
        comments.put("modMismatchKickMessage", "Kick message for mod/resource pack mismatch");
        comments.put("enableIdValidation", "Check if client mods/resourcepacks match server. Turn off to skip this check except for blacklisted items.");
        comments.put("enableModIdValidation", "Check mod IDs only (default: true)");
        comments.put("enableResourcePackIdValidation", "Check resourcepack IDs only (default: false)");
        comments.put("ignoredModIds", "Mod IDs to always ignore. Don't add comma after last item!");
        comments.put("ignoredPackIds", "Resource pack IDs to always ignore. Don't add comma after last item!");
        comments.put("ignoredPlayerUuids", "Player UUIDs to skip ID checks for. Don't add comma after last item!");
        comments.put("ignoredPlayerNames", "Player names to skip ID checks for. Don't add comma after last item!");
        comments.put("ignoreApiMods", "Auto-ignore mods with 'api' in the name");
        comments.put("ignoreLibraryMods", "Auto-ignore mods with 'lib' in the name");
        comments.put("ignoreMixinMods", "Auto-ignore mods with 'mixin' in the name");
        comments.put("ignoreCoreMods", "Auto-ignore mods with 'core' in the name");
        comments.put("skipHardcodedIgnoredMods", "Skip checking common safe mods like FerriteCore, Spark, etc. Set to false to check everything strictly.");
        comments.put("modBlacklist", "Mods that are always blocked, even if ID validation is off");
        comments.put("resourcePackBlacklist", "Resource packs that are always blocked, even if ID validation is off");
        comments.put("enablePacketIntegrityCheck", "Check for modified/invalid packets from clients");
        comments.put("packetKickReason", "Kick message for bad packets");
        comments.put("packetBanReason", "Ban message for repeated bad packets");
        comments.put("packetKickThreshold", "How many bad packets before kicking");
        comments.put("packetBanTimeSeconds", "How long to ban for bad packets (0 = forever)");
        comments.put("kickForInvalidPackets", "Kick players for bad packets");
        comments.put("banForInvalidPackets", "Ban players for repeated bad packets");
        comments.put("enableAdvancedPacketValidation", "Use advanced packet checking (recommended)");
        comments.put("validatePacketSequencing", "Check if packets arrive in the right order");
        comments.put("maxPacketRatePerSecond", "Max packets per second before flagging (default: 50)");
        comments.put("maxPacketSizeBytes", "Max packet size in bytes (default: 32KB)");
        comments.put("packetTimestampToleranceMs", "How old packets can be before flagging (default: 5 seconds)");
        comments.put("enableFlyAnticheat", "Enable fly anticheat module (experimental)");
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
        comments.put("flyBanDurationSeconds", "Ban duration in seconds for fly hack (default: 1 hour)");
        comments.put("enableHighPingMessage", "Enable high ping message to player");
        comments.put("highPingThreshold", "Ping threshold (ms) for high ping message");
        comments.put("highPingMaxStrikes", "Number of consecutive high pings before kick");
        comments.put("highPingMessage", "Message sent to player on high ping");
        comments.put("highPingColor", "Hex color for the main message (default: green)");
        comments.put("highPingPingColor", "Hex color for the ping value (default: yellow)");
        comments.put("enableEspAnticheat", "[FORCEFULLY DISABLED] This option is always false. ESP anticheat is experimental and does not work yet how it should.");
        comments.put("enableXrayAnticheat", "[FORCEFULLY DISABLED] This option is always false. Xray anticheat is experimental and does not work yet at all.");
        comments.put("espRequiredConsistentDetections", "Number of consistent detections needed for ESP");
        comments.put("espMinSuspiciousDistance", "Minimum distance to trigger ESP suspicion");
        comments.put("enableAutoClickerDetection", "Detect auto-clickers. Players clicking too fast get flagged and kicked.");
        comments.put("autoClickerMaxCps", "Max clicks per second before flagging (default: 15.0)");
        comments.put("autoClickerViolationLimit", "How many violations before kicking (default: 3)");
        comments.put("autoClickerKickReason", "Kick message for auto-clicker detection");
        comments.put("enableAdvancedAutoClickerDetection", "Use pattern analysis for better detection (recommended)");
        comments.put("autoClickerPatternThreshold", "How consistent clicks need to be to flag as robotic (0.0-1.0, default: 0.85)");
        comments.put("autoClickerMinClicksForPattern", "Min clicks needed to analyze patterns (default: 10)");
        comments.put("autoClickerBurstMultiplier", "Multiplier for detecting click bursts (default: 2.5x normal)");
        comments.put("autoClickerAnalysisWindowSeconds", "Time window for pattern analysis in seconds (default: 5)");
        comments.put("enableAfkKick", "Enable automatic AFK kicks. If true, players who are idle longer than afkKickThresholdSeconds will be kicked.");
        comments.put("afkKickThresholdSeconds", "Seconds of inactivity before a player is considered AFK and kicked (default 900 = 15 minutes)");
        comments.put("afkKickReason", "Message shown to player when they are kicked for AFK");
        comments.put("afkGraceSeconds", "Grace period after join/teleport during which AFK checks are ignored (seconds)");
        comments.put("afkMinMoveDistance", "Minimum distance (in blocks) to consider as movement. Use a small value like 0.05 to reduce jitter.");
        comments.put("enableGammaChecker", "Enable gamma (brightness) checker. If true, players with gamma above maxAllowedGamma will be flagged and kicked after repeated violations.");
        comments.put("maxAllowedGamma", "Maximum allowed gamma (brightness) value before a player is flagged (default: 0.8 = 80% brightness)");
        comments.put("gammaViolationLimit", "Number of gamma violations before a player is kicked (default: 3)");
        comments.put("gammaKickReason", "Message shown to player when kicked for high gamma");
        comments.put("gammaWebhookMessage", "Message for gamma violation webhook");
        comments.put("enableReachDetection", "Detect reach hacks in combat. Players hitting too far get flagged and kicked.");
        comments.put("maxReachDistance", "Max reach distance in blocks before flagging (default: 3.0)");
        comments.put("reachViolationLimit", "How many reach violations before kicking (default: 3)");
        comments.put("reachKickReason", "Kick message for reach violations");
        comments.put("reachWebhookMessage", "Message for reach violation webhook");
        comments.put("reachCheckCreativeMode", "Check reach in creative mode (default: false)");
        comments.put("enableInventoryManipulationDetection", "Enable inventory manipulation detection. If true, suspicious inventory operations will be flagged and players kicked after repeated violations.");
        comments.put("maxInvalidItemStacks", "Maximum number of invalid item stacks allowed before flagging (default: 5)");
        comments.put("inventoryViolationLimit", "Number of inventory violations before a player is kicked (default: 3)");
        comments.put("inventoryKickReason", "Message shown to player when kicked for inventory violations");
        comments.put("inventoryWebhookMessage", "Message for inventory violation webhook");
        comments.put("checkItemStackValidity", "Whether to validate item stack properties (default: true)");
        comments.put("checkInventoryChanges", "Whether to monitor rapid inventory changes (default: true)");
        comments.put("maxInventoryChangesPerSecond", "Maximum inventory slot changes per second before flagging (default: 20)");
        comments.put("configReloadIntervalSeconds", "How often to check for config file changes in seconds (default: 5)");
        comments.put("admCommandUsers", "List of player names allowed to use /adm commands in-game. WARNING: Do not add a comma after the last item in the list!");
        comments.put("debug", "Enable detailed debug logging for ID validation");
        comments.put("debugShowFullIds", "Show full IDs instead of truncated versions");
        comments.put("debugShowTimings", "Show timing information for validation steps");
        comments.put("debugShowIgnored", "Show mods that were ignored due to filters");
        comments.put("debugColoredOutput", "Use colored console output for debug messages");
        comments.put("debugSaveToFile", "Save debug output to a log file");
        comments.put("debugLogFile", "Debug log file path");
        comments.put("enableExperimentalClientCodeValidation", "HIGHLY Experimental! If true, the server will check if the client's code matches the server's code on join. If not, the client is instantly kicked and a webhook is sent. Default: false. Use at your own risk!");
        // FileWriter truncates the existing file; an exception while writing is printed and the
        // method carries on to the read-back check.
        try (PrintWriter w = new PrintWriter(new FileWriter(path))) {
            w.println("/*");
            w.println("==============================================");
            w.println("|        ADM Anticheat - Configuration       |");
            w.println("|        Author: J. Doe                      |");
            w.println("|        All Rights Reserved                 |");
            w.println("==============================================");
            w.println("|  This config file auto-updates itself if   |");
            w.println("|  there are config changes. You do NOT need |");
            w.println("|  to delete it for new features or updates! |");
            w.println("==============================================");
            w.println("*/");
            w.println();
            // The banner above this brace is a block comment, which only a lenient reader accepts,
            // as the load path sets up.
            w.println("{");
            // Config has no _comment field, and Gson skips unknown keys, so this entry never
            // reaches the loaded object.
            w.println("  \"_comment\": \"Edit this file to configure the anticheat. For documentation, visit: https://docs.example\",");
            LinkedHashMap<String, String[]> groups = new LinkedHashMap<>();
            groups.put("General Settings", new String[]{"serverName", "anticheatEnabled", "logToConsole", "appealLink"});
            groups.put("Kick/Ban Messages", new String[]{"kickReason", "modMismatchKickMessage"});
            groups.put("ID Validation (Mods & Resource Packs)", new String[]{"enableIdValidation", "enableModIdValidation", "enableResourcePackIdValidation", "ignoredModIds", "ignoredPackIds", "ignoredPlayerUuids", "ignoredPlayerNames", "ignoreApiMods", "ignoreLibraryMods", "ignoreMixinMods", "ignoreCoreMods", "skipHardcodedIgnoredMods", "modBlacklist", "resourcePackBlacklist"});
            groups.put("Packet Integrity", new String[]{"enablePacketIntegrityCheck", "packetKickReason", "packetBanReason", "packetKickThreshold", "packetBanTimeSeconds", "kickForInvalidPackets", "banForInvalidPackets", "enableAdvancedPacketValidation", "validatePacketSequencing", "maxPacketRatePerSecond", "maxPacketSizeBytes", "packetTimestampToleranceMs"});
            groups.put("Fly Anticheat", new String[]{"enableFlyAnticheat", "enableFlyBan", "flyBanTimeSeconds", "flyKickThreshold", "flyBanThreshold", "flyWebhookMessage", "flyConnectionWarningMessage", "flyBanReason", "flyMinYDiff", "flyGracePeriodSeconds", "maxAllowedSpeed", "flyVerticalSpeedThreshold", "flyWarnThreshold", "flyBanDurationSeconds"});
            groups.put("High Ping Detection", new String[]{"enableHighPingMessage", "highPingThreshold", "highPingMaxStrikes", "highPingMessage", "highPingColor", "highPingPingColor"});
            groups.put("ESP/Xray Anticheat (DISABLED)", new String[]{"enableEspAnticheat", "enableXrayAnticheat", "espRequiredConsistentDetections", "espMinSuspiciousDistance"});
            groups.put("Auto-Clicker Detection", new String[]{"enableAutoClickerDetection", "autoClickerMaxCps", "autoClickerViolationLimit", "autoClickerKickReason", "enableAdvancedAutoClickerDetection", "autoClickerPatternThreshold", "autoClickerMinClicksForPattern", "autoClickerBurstMultiplier", "autoClickerAnalysisWindowSeconds"});
            groups.put("AFK Detection", new String[]{"enableAfkKick", "afkKickThresholdSeconds", "afkKickReason", "afkGraceSeconds", "afkMinMoveDistance"});
            groups.put("Gamma Checker", new String[]{"enableGammaChecker", "maxAllowedGamma", "gammaViolationLimit", "gammaKickReason", "gammaWebhookMessage"});
            groups.put("Reach Detection", new String[]{"enableReachDetection", "maxReachDistance", "reachViolationLimit", "reachKickReason", "reachWebhookMessage", "reachCheckCreativeMode"});
            groups.put("Inventory Manipulation Detection", new String[]{"enableInventoryManipulationDetection", "maxInvalidItemStacks", "inventoryViolationLimit", "inventoryKickReason", "inventoryWebhookMessage", "checkItemStackValidity", "checkInventoryChanges", "maxInventoryChangesPerSecond"});
            groups.put("Hot Config Reloading", new String[]{"configReloadIntervalSeconds"});
            groups.put("Admin Settings", new String[]{"admCommandUsers"});
            groups.put("Debug Settings", new String[]{"debug", "debugShowFullIds", "debugShowTimings", "debugShowIgnored", "debugColoredOutput", "debugSaveToFile", "debugLogFile"});
            groups.put("Experimental Features", new String[]{"enableExperimentalClientCodeValidation"});
            // Maps every public Config field name to its current value in merged, so the group
            // walk below can look values up by name.
            Field[] fields = Config.class.getFields();
            Map<String, Object> mergedMap = new LinkedHashMap<>();
            for (Field field : fields) {
                mergedMap.put(field.getName(), field.get(merged));
            }
            List<String> outputLines = new ArrayList<>();
            List<String> jsonFieldLines = new ArrayList<>();
            // Each group adds a blank line and a header comment. Comment and blank lines go only
            // into outputLines, while JSON lines go into both lists, so commas can be placed
            // afterwards.
            for (String group : groups.keySet()) {
                outputLines.add("");
                outputLines.add(String.format("  // === %s ===", group));
                for (String name : groups.get(group)) {
                    // Group names that are not Config fields are skipped without output.
                    if (mergedMap.containsKey(name)) {
                        Object value = mergedMap.get(name);
                        String comment = comments.get(name);
                        if (comment != null) outputLines.add(String.format("  // %s", comment));
                        String valueStr;
                        // Strings get backslashes and double quotes escaped, so a value a"b is
                        // written as "a\"b". Lists go through Gson, while numbers, booleans and a
                        // null Double print via String.valueOf, so a null prints as null.
                        if (value instanceof String) valueStr = String.format("\"%s\"", ((String)value).replace("\\", "\\\\").replace("\"", "\\\""));
                        else if (value instanceof List) valueStr = GSON.toJson(value);
                        else valueStr = String.valueOf(value);
                        String jsonLine = String.format("  \"%s\": %s", name, valueStr);
                        outputLines.add(jsonLine);
                        jsonFieldLines.add(jsonLine);
                    }
                }
            }
            // Always the final JSON entry, so it is the one line left without a trailing comma;
            // Gson ignores it on reading, since Config has no such field.
            String experimentalLine = "  \"_experimental\": \"Fly, ESP, and Xray detection are experimental and may not be 100% reliable. Use with caution!\"";
            outputLines.add("");
            outputLines.add(experimentalLine);
            jsonFieldLines.add(experimentalLine);
            // Every JSON entry except the last one gets a trailing comma
            int jsonFieldIdx = 0;
            int jsonFieldCount = jsonFieldLines.size();
            for (String line : outputLines) {
                // The membership test separates JSON lines from comment and blank lines. It works
                // because each JSON line starts with a distinct quoted field name, which no
                // comment or blank line can equal. With N JSON lines, the first N-1 get a comma
                // and the Nth, the _experimental entry, does not.
                if (jsonFieldLines.contains(line)) {
                    jsonFieldIdx++;
                    if (jsonFieldIdx < jsonFieldCount) w.println(line + ",");
                    else w.println(line);
                } else {
                    w.println(line);
                }
            }
            w.println("}");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parses the file just written; a null result or any exception starts the recovery below.
        try (FileReader reader = new FileReader(path)) {
            Config testConfig = GSON.fromJson(reader, Config.class);
            if (testConfig == null) throw new IOException("Config file is invalid after writing");
        } catch (Exception e) {
            if (merged == DEFAULTS) return; // the defaults did not read back either: stop here
            System.err.println("[ADM Anticheat] Config file was invalid after writing. Backing up and regenerating a valid config.");
            // The .bak made here holds the file this call just produced, replacing any earlier
            // .bak of the same name.
            backupConfigFile(path);
            try {
                // The recursive call passes DEFAULTS itself, so if the defaults also fail to read
                // back, the identity guard above returns and at most one extra write happens.
                writePrettyJsonConfig(DEFAULTS);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the file byte for byte to the same path plus .bak, overwriting any existing backup. A
     * missing source does nothing, and I/O errors are printed rather than thrown, so callers
     * continue either way.
     */
    public static void backupConfigFile(String path) {
        File configFile = new File(path);
        if (configFile.exists()) {
            File backupFile = new File(path + ".bak");
            try (InputStream in = new FileInputStream(configFile); OutputStream out = new FileOutputStream(backupFile)) {
                byte[] buf = new byte[1024]; int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies a reloaded config into CONFIG, the object the handlers were given at startup, so every
     * holder sees the new values.
     */
    public static void apply(Config loaded) {
        // Requires CONFIG to have been set by initializeGlobals; setting an instance field on a
        // null target throws NullPointerException. Lists are assigned by reference, so CONFIG and
        // loaded share the same list objects afterwards.
        try {
            for (var field : Config.class.getFields()) field.set(CONFIG, field.get(loaded));
        } catch (IllegalAccessException e) {
            // getFields returns only public fields; this checked exception is rethrown unchecked
            // so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The order matters: LOGGER first, because legacy migration logs through it, then CONFIG, then
     * the webhook settings' own initializer with the same logger.
     */
    public static void initializeGlobals(Logger logger) {
        LOGGER = logger;
        CONFIG = loadOrCreateConfig(logger);
        WebhookConfigManager.initializeGlobals(logger);
    }
}
