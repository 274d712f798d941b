/*
 * Builds sets of hashed identifiers for the loaded mods and the client's resource packs, then
 * writes them to files as encrypted JSON. Both scans hash each kept entry's id and version with
 * EncryptionUtil.hash. Both return an empty set on any exception, so a failed scan looks the same
 * as finding nothing. The store and generate methods copy the results into TreeSets before
 * serialising, which keeps the JSON arrays in sorted order. loadUnifiedIdFile reverses the
 * encryption and JSON steps using the same key. When the static anticheatmod.config is non-null,
 * it adds ignore lists and substring filters to both scans.
 */
package org.galderen.anticheat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public class IdFileManager {

    /**
     * Each mod is checked first by exact id against the fixed ignore set plus the configured ids,
     * then by the substring flags. For example, with ignoreLibraryMods on, a mod id "examplelib"
     * is dropped because it contains "lib". Each surviving mod becomes the hash of "id:version".
     */
    public static Set<String> scanInstalledMods() {
        try {
            Set<String> ignore = new HashSet<>(Arrays.asList("forge", "minecraft", "fml", "forge-jarpatcher"));
            if (anticheatmod.config != null) {
                ignore.addAll(anticheatmod.config.ignoredModIds);
            }

            return ModList.get().getMods().stream()
                .filter(mod -> {
                    String modId = mod.getModId().toLowerCase();
                    if (ignore.contains(modId)) return false;

                    if (anticheatmod.config != null) {
                        if (anticheatmod.config.ignoreApiMods && modId.contains("api")) return false;
                        if (anticheatmod.config.ignoreLibraryMods && modId.contains("lib")) return false;
                        if (anticheatmod.config.ignoreMixinMods && modId.contains("mixin")) return false;
                        if (anticheatmod.config.ignoreCoreMods && modId.contains("core")) return false;
                    }

                    return true;
                })
                .map(mod -> {
                    String combined = mod.getModId() + ":" + mod.getVersion().toString();
                    return EncryptionUtil.hash(combined);
                })
                .collect(Collectors.toSet());
        } catch (Exception e) {
            // Any exception discards every mod already processed and yields an empty set.
            return new HashSet<>();
        }
    }

    public static Set<String> scanResourcePacks() {
        try {
            List<String> packs = new ArrayList<>();
            // If either call returns null, the method returns an empty set before the ignore list
            // is built.
            if (Minecraft.m_91087_() == null || Minecraft.m_91087_().m_91099_() == null) {
                return new HashSet<>();
            }

            PackRepository repo = Minecraft.m_91087_().m_91099_();
            Set<String> ignore = new HashSet<>(Arrays.asList("vanilla", "programmer_art", "high_contrast"));
            if (anticheatmod.config != null) {
                ignore.addAll(anticheatmod.config.ignoredPackIds);
            }

            for (Pack pack : repo.m_10519_()) {
                String packId = pack.m_10446_().toLowerCase();

                if (ignore.contains(packId)) continue;
                // Pack ids containing "shader" or "optifine" are skipped even when no config is
                // loaded.
                if (packId.contains("shader") || packId.contains("optifine")) continue;

                String combined = pack.m_10446_() + ":" + pack.m_10429_();
                packs.add(EncryptionUtil.hash(combined));
            }

            // Two packs that hash to the same string collapse into one entry here.
            return new HashSet<>(packs);
        } catch (Exception e) {
            return new HashSet<>();
        }
    }

    /**
     * Fills the caller's allowed sets in place, so any holder of those references sees the new
     * contents. The sets are updated before the file is written, so a failed encrypt or write is
     * only logged and leaves the new in-memory sets in place.
     */
    public static void scanAndStoreServerIds(String modFile, String key, Logger logger, Gson gson,
                                             Set<String> allowedModIds, Set<String> allowedResourcePackIds) {
        try {
            Set<String> modIds = new TreeSet<>(scanInstalledMods());
            Set<String> packIds = new TreeSet<>(scanResourcePacks());

            // Clearing first removes every id from a previous scan that is no longer present.
            allowedModIds.clear();
            allowedModIds.addAll(modIds);
            allowedResourcePackIds.clear();
            allowedResourcePackIds.addAll(packIds);

            JsonObject obj = new JsonObject();
            obj.add("mods", gson.toJsonTree(modIds));
            obj.add("packs", gson.toJsonTree(packIds));
            byte[] encrypted = EncryptionUtil.encrypt(gson.toJson(obj).getBytes(StandardCharsets.UTF_8), key);
            Files.write(Paths.get(modFile), encrypted);
        } catch (Exception e) {
            logger.error("Failed to scan/store server IDs", e);
        }
    }

    /**
     * Writes the same mods and packs JSON as the server variant but leaves no in-memory sets. It
     * also creates missing parent directories and adjusts file attributes.
     */
    public static void scanAndStoreClientIds(String targetFile, String key, Logger logger, Gson gson) {
        try {
            Set<String> modIds = new TreeSet<>(scanInstalledMods());
            Set<String> packIds = new TreeSet<>(scanResourcePacks());

            logger.info("[Anticheat] scanAndStoreClientIds called, target file: {}", targetFile);
            logger.info("[Anticheat] Found {} mods, {} packs", modIds.size(), packIds.size());

            JsonObject obj = new JsonObject();
            obj.add("mods", gson.toJsonTree(modIds));
            obj.add("packs", gson.toJsonTree(packIds));

            String json = gson.toJson(obj);
            byte[] encrypted = EncryptionUtil.encrypt(json.getBytes(StandardCharsets.UTF_8), key);
            Path path = Paths.get(targetFile);

            // A bare file name has no parent directory to create
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, encrypted);

            // The "dos" attributes are set only on a file system that has that view.
            if (Files.getFileAttributeView(path, java.nio.file.attribute.DosFileAttributeView.class) != null) {
            // Clears the hidden and system flags and sets the archive flag on the written file.
            Files.setAttribute(path, "dos:hidden", false);
            Files.setAttribute(path, "dos:system", false);
            Files.setAttribute(path, "dos:archive", true);
            }

            logger.info("[Anticheat] Successfully wrote client ID file at {} ({} bytes)", targetFile, encrypted.length);
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to write client ID file", e);
        }
    }

    public static void generateUnifiedIdFile(String filePath, String key, Logger logger, Gson gson) {
        try {
            JsonObject idData = new JsonObject();
            // The timestamp makes each generated file's content differ even when the mods and
            // packs are unchanged.
            idData.addProperty("timestamp", System.currentTimeMillis());
            idData.add("mods", gson.toJsonTree(new TreeSet<>(scanInstalledMods())));
            idData.add("packs", gson.toJsonTree(new TreeSet<>(scanResourcePacks())));

            byte[] encrypted = EncryptionUtil.encrypt(gson.toJson(idData).getBytes(StandardCharsets.UTF_8), key);
            Files.write(Paths.get(filePath), encrypted);
            logger.info("[Anticheat] Unified ID file generated at: {}", filePath);
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to generate unified ID file", e);
        }
    }

    /**
     * Returns null on any read, decrypt or parse failure, so callers must check for null. The key
     * must match the one used when the file was written.
     */
    public static JsonObject loadUnifiedIdFile(String filePath, String key, Logger logger, Gson gson) {
        try {
            byte[] encrypted = Files.readAllBytes(Paths.get(filePath));
            String json = new String(EncryptionUtil.decrypt(encrypted, key), StandardCharsets.UTF_8);
            return gson.fromJson(json, JsonObject.class);
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load unified ID file", e);
            return null;
        }
    }
}
