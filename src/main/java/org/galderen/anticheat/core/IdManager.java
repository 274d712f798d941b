/*
 * Builds, saves and compares a fingerprint of the installed mods and the user's resource packs.
 * generateClientIdList hashes each mod's owning file and each file directly under the
 * resourcepacks folder with sha256OfFile, and collects them into an IdList with a timestamp and
 * the OS name. saveIdList and loadIdList store that list as JSON at ID_FILE. validatePlayer
 * reloads the saved list as the server's reference and compares it with a client's list: extra mod
 * ids, mod hash mismatches, extra pack names and pack hash mismatches return false, while missing
 * mods or packs are only logged. Players listed in the config are passed before any comparison.
 */
package org.galderen.anticheat.core;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

import org.slf4j.Logger;
import org.galderen.anticheat.anticheatmod;

public class IdManager {
    /**
     * A relative path, so it resolves against the process's working directory, not a fixed game
     * folder.
     */
    public static final String ID_DIR = "config/admanticheat";
    /**
     * The one JSON file written by saveIdList and read by loadIdList, so validatePlayer compares
     * against whatever list was saved last.
     */
    private static final String ID_FILE = ID_DIR + "/admanticheat_id_list.json";
    private final Logger logger;

    // Mods that are always allowed and ignored in validation
    private static final Set<String> AUTO_IGNORED_MODS = new HashSet<>(Arrays.asList(
        "minecraft", "forge", "admanticheat"
    ));

    /**
     * Every public method here catches its own exceptions and logs them through this logger
     * instead of throwing, so callers never see a failure directly.
     */
    public IdManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * One hashed mod; validatePlayer matches id case-insensitively and compares sha256, while
     * version is recorded but never compared.
     */
    public static class ModIdEntry {
        public String id;
        public String version;
        public String sha256;
    }
    /**
     * One hashed pack file; validatePlayer compares filename exactly, including case, plus sha256.
     */
    public static class ResourcePackIdEntry {
        public String filename;
        public String sha256;
    }
    /**
     * The Gson shape of the saved list; the SerializedName keys pin the JSON names, so renaming a
     * Java field does not change the file format, and a new IdList starts with both lists empty.
     */
    public static class IdList {
        @SerializedName("modIds")
        public List<ModIdEntry> modIds = new ArrayList<>();
        
        @SerializedName("resourcePackIds")
        public List<ResourcePackIdEntry> resourcePackIds = new ArrayList<>();
        
        /**
         * Epoch milliseconds from System.currentTimeMillis at generation; nothing in
         * validatePlayer reads it.
         */
        @SerializedName("lastUpdated")
        public long lastUpdated;
        
        /**
         * Taken from the os.name system property; validatePlayer only logs it after a passing
         * check.
         */
        @SerializedName("osName")
        public String osName;
    }

    /**
     * Produces a fresh list on each call; mods and packs whose hashing fails are left out rather
     * than failing the whole list.
     */
    public IdList generateClientIdList() {
        IdList idList = new IdList();
        idList.lastUpdated = System.currentTimeMillis();
        idList.osName = System.getProperty("os.name");
        for (IModInfo modInfo : ModList.get().getMods()) {
            try {
                String modId = modInfo.getModId();
                // The match is case-sensitive against the three lowercase ids, so only those exact
                // ids are skipped here.
                if (AUTO_IGNORED_MODS.contains(modId)) continue;
                String version = modInfo.getVersion().toString();
                // Hash the mod's owning file
                File modFile = new File(modInfo.getOwningFile().getFile().getFilePath().toUri());
                String fileName = modFile.getName();
                if (fileName.equalsIgnoreCase(".DS_Store")) continue;
                // A null hash means the read failed and was already logged; the mod is then left
                // out of the list without further notice.
                String hash = sha256OfFile(modFile);
                if (hash != null) {
                    ModIdEntry entry = new ModIdEntry();
                    entry.id = modId;
                    entry.version = version;
                    entry.sha256 = hash;
                    idList.modIds.add(entry);
                }
            } catch (Exception e) {
                // Catching per mod lets one broken entry be logged while the loop continues with
                // the remaining mods.
                logger.error("[Anticheat] Failed to hash mod: " + modInfo.getModId(), e);
            }
        }
        logger.info("[Anticheat] Found " + idList.modIds.size() + " mods for ID list.");
        // Scan resourcepacks directory for user resource packs (non-mod)
        try {
            Path packsDir = Paths.get("resourcepacks");
            if (Files.exists(packsDir)) {
                // Depth 1 with directories filtered out keeps only files directly inside
                // resourcepacks, so unpacked folder packs and anything nested deeper are never
                // listed.
                Files.walk(packsDir, 1)
                    .filter(path -> !Files.isDirectory(path))
                    .filter(this::isUserResourcePack)
                    .forEach(path -> {
                        // Catching inside the lambda keeps one unreadable pack from ending the
                        // stream for the packs after it.
                        try {
                            String fileName = path.getFileName().toString();
                            String hash = sha256OfFile(path.toFile());
                            if (hash != null) {
                                ResourcePackIdEntry entry = new ResourcePackIdEntry();
                                entry.filename = fileName;
                                entry.sha256 = hash;
                                idList.resourcePackIds.add(entry);
                            }
                        } catch (Exception e) {
                            logger.error("[Anticheat] Failed to hash resource pack: " + path, e);
                        }
                    });
            }
            if (!idList.resourcePackIds.isEmpty()) {
                logger.info("[Anticheat] Client resource packs detected: {}", idList.resourcePackIds);
            } else {
                logger.info("[Anticheat] No client resource packs detected.");
            }
        } catch (Exception e) {
            // Reached if the folder walk itself fails; packs already added before the failure stay
            // in the list.
            logger.error("[Anticheat] Failed to enumerate resource packs", e);
        }
        logger.info("[Anticheat] Found " + idList.resourcePackIds.size() + " user resource packs for ID list.");
        return idList;
    }

    // Only include user resource packs, not mod-provided ones
    private boolean isUserResourcePack(Path path) {
        String fileName = path.getFileName().toString().toLowerCase();
        // Ignore .ds_store, jars and mod resource folders
        if (fileName.equals(".ds_store")) return false;
        if (fileName.endsWith(".jar")) return false;
        if (fileName.contains("mod_resources") || fileName.contains("_resources")) return false;
        return true;
    }

    /**
     * Streams the file through SHA-256 in 8192-byte chunks and returns 64 lowercase hex
     * characters, or null after logging if opening, reading or digest setup fails.
     */
    private String sha256OfFile(File file) {
        try (InputStream fis = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits, negative bytes included: 0x0a gives 0a and -1
            // gives ff, so the string length is always twice the digest length.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to hash file: " + file, e);
            return null;
        }
    }

    /**
     * Overwrites the file on each call; because errors are only logged, a caller cannot tell
     * whether the save succeeded.
     */
    public void saveIdList(IdList idList) {
        try {
            File dir = new File(ID_DIR);
            // The mkdirs result is not checked; if the folder still cannot be made, the FileWriter
            // below throws and the catch logs it.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(ID_FILE);
            try (FileWriter writer = new FileWriter(file)) {
                new Gson().toJson(idList, writer);
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to save ID list", e);
        }
    }

    /**
     * Returns the parsed list, or an empty IdList when the file is absent or any exception occurs
     * while reading it.
     */
    public IdList loadIdList() {
        try {
            File file = new File(ID_FILE);
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    return new Gson().fromJson(reader, IdList.class);
                }
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load ID list", e);
        }
        return new IdList();
    }
    
    /**
     * Same parsing and fallback as loadIdList, but for a caller-supplied path instead of ID_FILE.
     */
    public IdList loadIdListFromFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    return new Gson().fromJson(reader, IdList.class);
                }
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load ID list from file: " + filePath, e);
        }
        return new IdList();
    }


    /**
     * Runs the checks in a fixed order (whitelist, extra mods, mod hashes, extra packs, pack
     * hashes) and returns false at the first failing one; missing mods and packs never cause a
     * false result.
     */
    public boolean validatePlayer(ServerPlayer player, IdList clientIds) {
        String playerName = player.m_36316_().getName();
        UUID playerUuid = player.m_20148_();
        // Whitelist check
        if (anticheatmod.config != null && anticheatmod.config.ignoredPlayerUuids != null && anticheatmod.config.ignoredPlayerUuids.contains(playerUuid.toString())) {
            logger.info("[Anticheat] Player {} is whitelisted from checks (UUID). No compliance check will be performed.", playerName);
            return true;
        }
        if (anticheatmod.config != null && anticheatmod.config.ignoredPlayerNames != null && anticheatmod.config.ignoredPlayerNames.contains(playerName)) {
            logger.info("[Anticheat] Player {} is whitelisted from checks (name). No compliance check will be performed.", playerName);
            return true;
        }
        
        // Load server's ID list for validation
        IdList serverIds = loadIdList();
        Set<String> clientModIds = new HashSet<>();
        Map<String, String> clientModHashes = new HashMap<>();
        for (ModIdEntry entry : clientIds.modIds) {
            // Ids are lowercased before use; if two client entries share an id, the later one's
            // hash replaces the earlier one's in the map.
            String lowercaseId = entry.id.toLowerCase();
            clientModIds.add(lowercaseId);
            clientModHashes.put(lowercaseId, entry.sha256);
        }

        // Get user-ignored mods from config and add auto-ignored
        Set<String> ignoredMods = new HashSet<>();
        for (String mod : AUTO_IGNORED_MODS) {
            ignoredMods.add(mod.toLowerCase());
            logger.info("[Anticheat] [DEBUG] Added AUTO-IGNORED mod: '{}'", mod.toLowerCase());
        }

        // Debug config access
        if (anticheatmod.config != null) {
            logger.info("[Anticheat] [DEBUG] Config object exists: {}", anticheatmod.config != null);
            logger.info("[Anticheat] [DEBUG] ignoredModIds exists: {}",
                    anticheatmod.config.ignoredModIds != null);

            if (anticheatmod.config.ignoredModIds != null) {
                logger.info("[Anticheat] [DEBUG] Config has {} ignored mods: {}",
                    anticheatmod.config.ignoredModIds.size(), anticheatmod.config.ignoredModIds);
                for (String ignored : anticheatmod.config.ignoredModIds) {
                    // Trimming and lowercasing let a config entry such as " ExampleMod " match a
                    // client id examplemod.
                    String trimmedLower = ignored.trim().toLowerCase();
                    ignoredMods.add(trimmedLower);
                    logger.info("[Anticheat] [DEBUG] Added user-ignored mod: '{}' (trimmed/lowercase: '{}')", ignored, trimmedLower);
                }
            } else {
                logger.warn("[Anticheat] [DEBUG] Config.ignoredModIds is NULL!");
            }
        } else {
            logger.warn("[Anticheat] [DEBUG] Config object is NULL!");
        }
        
        // Filter server mods to exclude ignored ones for comparison
        Set<String> filteredServerModIds = new HashSet<>();
        for (ModIdEntry entry : serverIds.modIds) {
            String modId = entry.id.toLowerCase();
            if (!ignoredMods.contains(modId)) {
                filteredServerModIds.add(modId);
            }
        }

        // Filter client mods to exclude ignored ones for comparison
        Set<String> filteredClientModIds = new HashSet<>(clientModIds);
        // Ignored ids are removed from both sides so that they can never count as extra.
        filteredClientModIds.removeAll(ignoredMods);

        Set<String> extraMods = new HashSet<>(filteredClientModIds);
        logger.info("[Anticheat] [DEBUG] Player {} has {} filtered client mods: {}", playerName, filteredClientModIds.size(), filteredClientModIds);
        logger.info("[Anticheat] [DEBUG] Server has {} mods: {}", filteredServerModIds.size(), filteredServerModIds);
        // Extra means present on the client but absent from the filtered server set, e.g. client
        // {a, b, forge}, server {a}, ignored {forge} leaves {b} and the player fails.
        extraMods.removeAll(filteredServerModIds);
        logger.info("[Anticheat] [DEBUG] After removing server mods, extra has {} mods: {}", extraMods.size(), extraMods);
        logger.info("[Anticheat] [DEBUG] Ignored mods ({}): {}", ignoredMods.size(), ignoredMods);
        logger.info("[Anticheat] [DEBUG] Final extra mods list: {}", extraMods);

        if (!extraMods.isEmpty()) {
            logger.warn("[Anticheat] [Validation] ❌ Mod ID mismatch for player {}! Disallowed extra mods: {}", playerName, extraMods);
            logger.info("[Anticheat] [Validation] ⛔ Player {}: ID check result: NOT MATCHED (EXTRA MODS)", playerName);
            return false;
        }

    Set<String> missingMods = new HashSet<>(filteredServerModIds);
        // Subtracts the client ids, so a server mod the client lacks is reported here but does not
        // reject the player.
        missingMods.removeAll(clientModIds);
        if (!missingMods.isEmpty()) {
            logger.warn("[Anticheat] Player {} is missing required mods: {}", playerName, missingMods);
            logger.info("[Anticheat] Player {}: ID check result: MISSING MODS (no kick)", playerName);
        }

        if (!missingMods.isEmpty()) {
            logger.warn("[Anticheat] Player {} is missing required mods: {}", playerName, missingMods);
            logger.info("[Anticheat] Player {}: ID check result: MISSING MODS (no kick)", playerName);
        }
    
        // Only validate mod hashes if the player has the mod
        for (ModIdEntry entry : serverIds.modIds) {
            String modId = entry.id.toLowerCase();
            if (ignoredMods.contains(modId)) continue; // Ignore user-defined ignored mods
            if (!clientModHashes.containsKey(modId)) continue; // Skip if player doesn't have the mod
            String clientHash = clientModHashes.get(modId);
            if (clientHash == null || !entry.sha256.equals(clientHash)) {
                logger.warn("[Anticheat] [Validation] ❌ Mod hash mismatch for player {}! Mod: {} | Server hash: {} | Client hash: {}",
                        playerName, modId, entry.sha256, clientHash);
                logger.info("[Anticheat] [Validation] ⛔ Player {}: ID check result: NOT MATCHED (HASH MISMATCH)", playerName);
                return false;
            }
        }
        // Client pack names skip .ds_store case-insensitively, but all other names are compared
        // with their exact case.
        Set<String> clientPackIds = new HashSet<>();
        for (ResourcePackIdEntry entry : clientIds.resourcePackIds) {
            // Ignore .ds_store files
            if (entry.filename.equalsIgnoreCase(".ds_store")) continue;
            clientPackIds.add(entry.filename);
        }
        Set<String> serverPackIds = new HashSet<>();
        for (ResourcePackIdEntry entry : serverIds.resourcePackIds) {
            serverPackIds.add(entry.filename);
        }
        Set<String> extraPacks = new HashSet<>(clientPackIds);
        extraPacks.removeAll(serverPackIds);
        Set<String> missingPacks = new HashSet<>(serverPackIds);
        missingPacks.removeAll(clientPackIds);
        // Any pack file the server list does not name rejects the player, while packs the client
        // lacks are only logged below.
        if (!extraPacks.isEmpty()) {
            logger.warn("[Anticheat] [ResourcePacks] ❌ Resource pack filename mismatch for player {}! Extra packs: {}", playerName, extraPacks);
            logger.info("[Anticheat] [Validation] ⓘ Player {}: ID check result: NOT MATCHED (EXTRA RESOURCE PACKS)", playerName);
            return false;
        }
        if (!missingPacks.isEmpty()) {
            logger.warn("[Anticheat] [ResourcePacks] ⚠ Player {} is missing required resource packs: {}", playerName, missingPacks);
            logger.info("[Anticheat] [Validation] ⓘ Player {}: ID check result: MISSING RESOURCE PACKS (no kick)", playerName);
        }
        // Compare hashes for resource packs
        Map<String, String> clientPackHashes = new HashMap<>();
        // Filled from every client entry, including .ds_store ones, but the loop below only looks
        // up names that passed the filter above.
        for (ResourcePackIdEntry entry : clientIds.resourcePackIds) {
            clientPackHashes.put(entry.filename, entry.sha256);
        }
        for (ResourcePackIdEntry entry : serverIds.resourcePackIds) {
            // Only packs present on both sides are hash-checked, e.g. a server pack the client
            // lacks is skipped here after being logged as missing.
            if (!clientPackIds.contains(entry.filename)) continue; // Only check packs the player has
            String clientHash = clientPackHashes.get(entry.filename);
            if (!entry.sha256.equals(clientHash)) {
                // Red log for resource pack hash mismatch
                String red = "\u001B[31m";
                String reset = "\u001B[0m";
                logger.warn(red + "[Anticheat] Resource pack hash mismatch for player {}! Pack: {} | Server hash: {} | Client hash: {}" + reset,
                        playerName, entry.filename, entry.sha256, clientHash);
                logger.info(red + "[Anticheat] Player {}: ID check result: NOT MATCHED (RESOURCE PACK HASH MISMATCH)" + reset, playerName);
                return false;
            }
        }
    
        // Reached only after every mod and pack comparison has passed.
        logger.info("[Anticheat] [Validation] ✓ Player {}: ID check result: MATCHED", playerName);
        logger.info("[Anticheat] [Validation] ✓ Player {} passed mod/resource pack ID validation.", playerName);

        if (clientIds != null && clientIds.osName != null && !clientIds.osName.isEmpty()) {
            logger.info("[Anticheat] [System] ⓘ Player {} OS info: {}", playerName, clientIds.osName);
        } else {
            logger.info("[Anticheat] [System] ⓘ Player {} OS info: [unknown]", playerName);
        }
        return true;
    }
}
