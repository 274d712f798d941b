package org.galderen.anticheat;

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
import org.galderen.anticheat.core.config.ConfigManager;

/**
 * Handles generation, storage, and loading of unique ID lists for mods and resource packs.
 * Also provides validation logic for server-client ID matching.
 */
public class IdManager {
    public static final String ID_DIR = "config/admanticheat";
    private static final String ID_FILE = ID_DIR + "/admanticheat_id_list.json";
    private final Logger logger;

    // Mods to always ignore by default
    private static final Set<String> AUTO_IGNORED_MODS = Set.of("minecraft", "forge", "admanticheat");

    public static class ModIdEntry {
        public String id;
        public String version;
        public String sha256;
    }

    public static class ResourcePackIdEntry {
        public String filename;
        public String sha256; // SHA-256 hash of the resource pack file
    }

    public static class IdList {
        @SerializedName("modIds")
        public List<ModIdEntry> modIds = new ArrayList<>();
        @SerializedName("resourcePackIds")
        public List<ResourcePackIdEntry> resourcePackIds = new ArrayList<>();
        @SerializedName("lastUpdated")
        public long lastUpdated; // Timestamp of when the list was last updated
        @SerializedName("osName")
        public String osName;
    }

    public IdManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Generate ID lists (mod IDs + SHA-256, resource pack filenames + SHA-256) and return as an IdList object.
     */
    public IdList generateClientIdList() {
        IdList idList = new IdList();

        // Set last updated timestamp and OS name
        idList.lastUpdated = System.currentTimeMillis();
        idList.osName = System.getProperty("os.name");

        // Enumerate all loaded mods
        for (IModInfo mod : ModList.get().getMods()) {
            try {
                String modId = mod.getModId();

                if (AUTO_IGNORED_MODS.contains(modId.toLowerCase())) {
                    continue;
                }

                String version = mod.getVersion().toString();
                File modFile = new File(mod.getOwningFile().getFile().getFilePath().toUri());

                if (modFile.getName().equalsIgnoreCase(".DS_Store")) {
                    continue; // Skip .DS_Store (macOS)
                }

                String sha = sha256OfFile(modFile);
                if (sha != null) { // Only add if hash was successfully computed
                    ModIdEntry entry = new ModIdEntry();
                    entry.id = modId;
                    entry.version = version;
                    entry.sha256 = sha;
                    idList.modIds.add(entry);
                }
            } catch (Exception e) {
                logger.error("[Anticheat] Failed to hash mod: " + mod.getModId(), e);
            }
        }

        // Enumerate user resource packs in the 'resourcepacks/' folder
        try {
            Path packsDir = Paths.get("resourcepacks");
            if (Files.exists(packsDir)) {
                try (java.util.stream.Stream<Path> walk = Files.walk(packsDir, 1)) {
                walk
                        .filter(path -> !Files.isDirectory(path))
                        .filter(this::isUserResourcePack)
                        .forEach(path -> {
                            try {
                                String filename = path.getFileName().toString();
                                String sha = sha256OfFile(path.toFile());
                                if (sha != null) { // Only add if hash was successfully computed
                                    ResourcePackIdEntry entry = new ResourcePackIdEntry();
                                    entry.filename = filename;
                                    entry.sha256 = sha;
                                    idList.resourcePackIds.add(entry);
                                }
                            } catch (Exception e) {
                                logger.error("[Anticheat] Failed to hash resource pack: " + path, e);
                            }
                        });
                }
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to enumerate resource packs", e);
        }
        return idList;
    }

    /**
     * Exclude .ds_store, jars and resource packs that look mod-provided.
     */
    private boolean isUserResourcePack(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        if (name.equals(".ds_store"))
            return false;
        // Only include resource packs that are not provided by a mod
        return !name.endsWith(".jar") && !name.contains("mod_resources") && !name.contains("_resources");
    }

    // Returns the hex SHA-256 of the file, or null on error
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
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to hash file: " + file, e);
            return null;
        }
    }

    /**
     * Save the ID list as JSON to disk.
     */
    public void saveIdList(IdList idList) {
        try {
            File dir = new File(ID_DIR);
            if (!dir.exists())
                dir.mkdirs();
            File file = new File(ID_FILE);
            try (FileWriter writer = new FileWriter(file)) {
                Gson gson = new Gson();
                gson.toJson(idList, writer);
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to save ID list", e);
        }
    }

    /**
     * Load the ID list from disk.
     */
    public IdList loadIdList() {
        try {
            File file = new File(ID_FILE);
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    Gson gson = new Gson();
                    // An empty file reads as null, which gets a new list like a missing one.
                    return java.util.Objects.requireNonNullElseGet(gson.fromJson(reader, IdList.class), IdList::new);
                }
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load ID list", e);
        }
        // Return a new IdList if file doesn't exist or loading fails, instead of null
        return new IdList();
    }

    /**
     * Load the ID list from the specified file path.
     */
    public IdList loadIdListFromFile(String path) {

        try {
            File file = new File(path);
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    Gson gson = new Gson();
                    // An empty file reads as null, which gets a new list like a missing one.
                    return java.util.Objects.requireNonNullElseGet(gson.fromJson(reader, IdList.class), IdList::new);
                }
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load ID list from file: " + path, e);
        }
        // Return a new IdList if file doesn't exist or loading fails, instead of null
        return new IdList();
    }

    /**
     * Validate the player's ID list against the server's ID list.
     */
    public boolean validatePlayer(ServerPlayer player, IdList clientIds) {
        String playerName = player.m_36316_().getName();
        UUID playerUuid = player.m_20148_();

        // 1. Check UUID whitelist (Highest Priority)
        ConfigManager.Config config = anticheatmod.config;

        if (config != null && config.ignoredPlayerUuids != null && config.ignoredPlayerUuids.contains(playerUuid.toString())) {
            logger.info("[Anticheat] Player {} is whitelisted from checks (UUID). No compliance check will be performed.", playerName);
            return true;
        }

        // 2. Check Name whitelist
        if (config != null && config.ignoredPlayerNames != null && config.ignoredPlayerNames.contains(playerName)) {
            logger.info("[Anticheat] Player {} is whitelisted from checks (name). No compliance check will be performed.", playerName);
            return true;
        }

        IdList serverIds = loadIdList();
        Set<String> ignoredMods = new HashSet<>();
        AUTO_IGNORED_MODS.forEach(m -> ignoredMods.add(m.toLowerCase()));

        if (config != null && config.ignoredModIds != null) {
            config.ignoredModIds.forEach(m -> ignoredMods.add(m.trim().toLowerCase())); // Normalize config entries
        }

        if (config != null && config.debug) {
            logger.info("[Anticheat] [Validation] DEBUG: Normalized ignoredModIds: {}", ignoredMods);
        }

        // Create map of normalized client mods + hashes
        Set<String> clientModIds = new HashSet<>();
        Map<String, String> clientModHashes = new HashMap<>(); // normalized id -> hash

        for (IdManager.ModIdEntry entry : clientIds.modIds) {
            String normalized = entry.id.trim().toLowerCase(); // Normalize
            clientModIds.add(normalized);
            clientModHashes.put(normalized, entry.sha256); // Store hash with normalized ID
        }

        if (config != null && config.debug) {
            logger.info("[Anticheat] [Validation] DEBUG: Client mod list (raw): {}", clientModIds);
        }

        // Filter server mods using ignoredMods
        Set<String> serverModIds = new HashSet<>();
        for (IdManager.ModIdEntry entry : serverIds.modIds) {
            String normalizedId = entry.id.trim().toLowerCase(); // Normalize server mod ID
            if (!ignoredMods.contains(normalizedId)) {
                serverModIds.add(normalizedId);
            }
        }

        // Filter client mods using ignoredMods
        Set<String> filteredClientModIds = new HashSet<>(clientModIds);
        filteredClientModIds.removeAll(ignoredMods);

        if (config != null && config.debug) {
            logger.info("[Anticheat] [Validation] DEBUG: Client mod list (filtered): {}", filteredClientModIds);
        }

        // Check for extra mods
        Set<String> extraMods = new HashSet<>(filteredClientModIds);
        extraMods.removeAll(serverModIds);
        if (config != null && config.debug) {
            logger.info("[Anticheat] [Validation] DEBUG: Extra mods detected: {}", extraMods);
        }
        if (!extraMods.isEmpty()) {
            logger.warn("\n[Anticheat] [Validation] ❌ Mod ID mismatch for player {}! Disallowed extra mods: {}\n",
                    playerName, extraMods);
            logger.info("[Anticheat] [Validation] ⛔ Player {}: ID check result: NOT MATCHED (EXTRA MODS)\n",
                    playerName);
            return false; // Immediately invalid if extra mods are present
        }

        // Check for missing mods
        Set<String> missingMods = new HashSet<>(serverModIds);
        missingMods.removeAll(filteredClientModIds);
        if (config != null && config.debug) {
            logger.info("[Anticheat] [Validation] DEBUG: Missing mods detected: {}", missingMods);
        }
        if (!missingMods.isEmpty()) {
            logger.warn("\n[Anticheat] Player {} is missing required mods: {}\n", playerName, missingMods);
            logger.info("[Anticheat] Player {}: ID check result: MISSING MODS (no kick)\n", playerName);
        }

        // Check hash mismatches for overlapping mods
        for (IdManager.ModIdEntry serverMod : serverIds.modIds) {
            String id = serverMod.id.trim().toLowerCase();

            // Skip mods that are in ignoredMods, or that were missing client-side
            if (ignoredMods.contains(id) || !clientModHashes.containsKey(id)) {
                continue;
            }

            String clientHash = clientModHashes.get(id);
            if (clientHash == null || !serverMod.sha256.equals(clientHash)) {
                logger.warn(
                        "[Anticheat] [Validation] ❌ Mod hash mismatch for player {}! Mod: {} | Server hash: {} | Client hash: {}",
                        playerName, id, serverMod.sha256, clientHash);
                logger.info("[Anticheat] [Validation] ⛔ Player {}: ID check result: NOT MATCHED (HASH MISMATCH)",
                        playerName);
                return false;
            }
        }

        // Validate resource packs (filename-based and hash)
        Set<String> ignoredPackIds = new HashSet<>();
        if (config != null && config.ignoredPackIds != null) {
            config.ignoredPackIds.forEach(p -> ignoredPackIds.add(p.trim().toLowerCase()));
        }

        // Normalize client pack filenames and build hash map
        Set<String> clientPackNames = new HashSet<>();
        Map<String, String> clientPackHashes = new HashMap<>();
        for (IdManager.ResourcePackIdEntry entry : clientIds.resourcePackIds) {
            String filename = entry.filename.trim().toLowerCase();
            if (filename.equals(".ds_store")) continue;
            clientPackNames.add(filename);
            clientPackHashes.put(filename, entry.sha256);
        }

        // Normalize server pack filenames
        Set<String> serverPackNames = new HashSet<>();
        for (IdManager.ResourcePackIdEntry entry : serverIds.resourcePackIds) {
            String filename = entry.filename.trim().toLowerCase();
            if (!ignoredPackIds.contains(filename)) {
                serverPackNames.add(filename);
            }
        }

        // Filter client packs with ignored names
        Set<String> filteredClientPackNames = new HashSet<>(clientPackNames);
        filteredClientPackNames.removeAll(ignoredPackIds);

        // Compare filename sets
        Set<String> extraPacks = new HashSet<>(filteredClientPackNames);
        extraPacks.removeAll(serverPackNames);
        if (!extraPacks.isEmpty()) {
            logger.warn(
                    "[Anticheat] [ResourcePacks] ❌ Resource pack filename mismatch for player {}! Extra packs: {}",
                    playerName, extraPacks);
            logger.info(
                    "[Anticheat] [Validation] ⓘ Player {}: ID check result: NOT MATCHED (EXTRA RESOURCE PACKS)",
                    playerName);
            return false;
        }

        Set<String> missingPacks = new HashSet<>(serverPackNames);
        missingPacks.removeAll(filteredClientPackNames);
        if (!missingPacks.isEmpty()) {
            logger.warn("[Anticheat] [ResourcePacks] ⚠ Player {} is missing required resource packs: {}",
                    playerName, missingPacks);
        }

        // Compare hashes for packs that exist on both sides
        for (IdManager.ResourcePackIdEntry serverPack : serverIds.resourcePackIds) {
            String filename = serverPack.filename.trim().toLowerCase();
            if (ignoredPackIds.contains(filename) || !clientPackHashes.containsKey(filename)) {
                continue;
            }

            String clientHash = clientPackHashes.get(filename);
            if (clientHash == null || !serverPack.sha256.equals(clientHash)) {
                logger.warn(
                        "[Anticheat] [ResourcePacks] ❌ Resource pack hash mismatch for player {}! Pack: {} | Server hash: {} | Client hash: {}",
                        playerName, filename, serverPack.sha256, clientHash);
                logger.info(
                        "[Anticheat] [Validation] ⛔ Player {}: ID check result: NOT MATCHED (RESOURCE PACK HASH MISMATCH)",
                        playerName);
                return false;
            }
        }

        return true; // If all checks pass
    }

}
