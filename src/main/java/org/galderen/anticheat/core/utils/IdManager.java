/*
 * Builds, stores, reads back and compares a snapshot of the installed mods and resource packs,
 * each with a SHA-256 of its file, plus system info and an integrity hash over all of it.
 * generateClientIdList collects the local snapshot, saveIdList writes it as a styled text file
 * under the config directory, and loadIdListFromFile reads that text or JSON back into an IdList.
 * validatePlayer compares a received list against the saved one and decides pass or fail. Static
 * maps hold the latest list per player UUID and two pack hash caches shared by all instances.
 * Async work runs on one daemon thread.
 */
package org.galderen.anticheat.core.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraftforge.fml.ModList;

import org.galderen.anticheat.IgnoredModsList;
import org.galderen.anticheat.client.detection.SinytraClientScanner;
import org.slf4j.Logger;

public class IdManager {
    /**
     * Runs every asynchronous job of this class on one shared daemon thread. Jobs from all
     * instances therefore execute one at a time in submission order, and a generate job queued
     * before a save job finishes first. As a daemon, the thread does not keep the JVM alive, so a
     * job still queued at shutdown may never run.
     */
    private static final ExecutorService ID_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ADM-IdManager-Async");
        t.setDaemon(true);
        return t;
    });

    /**
     * Builds the list on the executor thread and hands it to callback on that same thread, not the
     * caller's. If the build throws, the callback is not invoked. callback must not be null, since
     * it is called without a check.
     */
    public void generateClientIdListAsync(Consumer<IdList> callback) {
        ID_EXECUTOR.execute(() -> {
            IdList idList = generateClientIdList();
            callback.accept(idList);
        });
    }

    /**
     * Writes on the executor thread and then runs callback, which may be null. saveIdList catches
     * its own failures, so callback runs even when the write failed.
     */
    public void saveIdListAsync(IdList idList, Runnable callback) {
        ID_EXECUTOR.execute(() -> {
            saveIdList(idList);
            if (callback != null) callback.run();
        });
    }
    /**
     * Relative path, so it resolves against the process working directory, as do the other paths
     * here.
     */
    public static final String ID_DIR = "config/admanticheat/idfile";
    private static final String ID_FILE = ID_DIR + "/admanticheat_id_list.json";
    /**
     * Older location of the same file name; migrateLegacyIdFileIfNeeded moves a file found here
     * into ID_DIR.
     */
    private static final String LEGACY_ID_DIR = "config/admanticheat";
    private static final String LEGACY_ID_FILE = LEGACY_ID_DIR + "/admanticheat_id_list.json";
    /**
     * The static helpers that take a Logger check it for null. The instance methods other than
     * refreshServerPackHashCache use this field without a check, so it must be set for them.
     */
    private final Logger logger;

    /**
     * Ids skipped by the mod listing in generateClientIdList and always added to the ignore set in
     * validatePlayer. They are stored lowercase because both sites compare them against lowercased
     * ids.
     */
    private static final Set<String> AUTO_IGNORED_MODS = new java.util.HashSet<>(java.util.Arrays.asList(
        "minecraft", "forge", "admanticheat"
    ));

    /**
     * One installed mod in an ID list. For generated entries filePresent is true only when a
     * SHA-256 of the mod's file was taken, so it mirrors sha256 != null; parsed entries take it
     * from the {file} marker instead. toString gives id@version for log output.
     */
    public static class ModIdEntry {
        public String id;
        public String version;
        public String sha256;
        public boolean filePresent = false;
        @Override
        public String toString() {
            return id + "@" + version;
        }
    }

    /**
     * One resource pack file, keyed by its bare file name without a directory; toString shows only
     * the name in logs.
     */
    public static class ResourcePackIdEntry {
        public String filename;
        public String sha256;
        @Override
        public String toString() {
            return filename;
        }
    }

    /**
     * Snapshot serialized both as JSON through Gson, using the SerializedName keys, and as the
     * styled text file. The lists start empty, so a fresh IdList compares as having no mods and no
     * packs. integrityHash is not part of its own input to computeIntegrityHash.
     */
    public static class IdList {
        @SerializedName("modIds") public List<ModIdEntry> modIds = new ArrayList<>();
        @SerializedName("resourcePackIds") public List<ResourcePackIdEntry> resourcePackIds = new ArrayList<>();
        @SerializedName("lastUpdated") public long lastUpdated;
        @SerializedName("osName") public String osName;
        @SerializedName("cpuInfo") public String cpuInfo;
        @SerializedName("ramInfo") public String ramInfo;
        @SerializedName("gpuInfo") public String gpuInfo;
        @SerializedName("anticheatVersion") public String anticheatVersion;
        @SerializedName("integrityHash") public String integrityHash;
    }

    public IdManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Filename-to-hash and hash-to-filename views of the packs in the saved ID file. They are
     * static, so every instance and caller sees the one copy that refreshServerPackHashCache
     * fills.
     */
    private static final ConcurrentHashMap<String, String> SERVER_PACK_FILENAME_TO_HASH = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> SERVER_PACK_HASH_TO_FILENAME = new ConcurrentHashMap<>();
    /**
     * Most recent ID list received per player UUID; a newer put for the same UUID replaces the
     * older list.
     */
    private static final ConcurrentHashMap<UUID, IdList> LATEST_CLIENT_IDLISTS = new ConcurrentHashMap<>();

    /**
     * Null keys or values are dropped here because ConcurrentHashMap rejects both with an
     * exception.
     */
    public static void putLatestClientIdList(UUID uuid, IdList idList) {
        if (uuid == null || idList == null) {
            return;
        }
        LATEST_CLIENT_IDLISTS.put(uuid, idList);
    }

    /**
     * Returns null both for a null uuid and for a player with no stored list.
     */
    public static IdList getLatestClientIdList(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return LATEST_CLIENT_IDLISTS.get(uuid);
    }

    public static void clearLatestClientIdLists() {
        LATEST_CLIENT_IDLISTS.clear();
    }

    /**
     * Rebuilds both pack caches from the saved ID file. The maps are cleared before refilling, so
     * stale names never survive a refresh, but readers can see them empty or partly filled in
     * between. When two files share a hash, the one listed later wins in the hash-to-filename map.
     * loadIdListFromFile returns an empty IdList when reading fails, which leaves both caches
     * empty.
     */
    public void refreshServerPackHashCache() {
        try {
            IdList server = loadIdListFromFile(ID_FILE);
            SERVER_PACK_FILENAME_TO_HASH.clear();
            SERVER_PACK_HASH_TO_FILENAME.clear();
            if (server != null && server.resourcePackIds != null) {
                for (ResourcePackIdEntry e : server.resourcePackIds) {
                    if (e == null || e.filename == null) {
                        continue;
                    }
                    SERVER_PACK_FILENAME_TO_HASH.put(e.filename, e.sha256);
                    if (e.sha256 != null) {
                        SERVER_PACK_HASH_TO_FILENAME.put(e.sha256, e.filename);
                    }
                }
            }
            if (logger != null) {
                logger.info("[Anticheat] [ResourcePacks] \u24d8 Server pack hash cache refreshed (entries={})", SERVER_PACK_FILENAME_TO_HASH.size());
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("[Anticheat] [ResourcePacks] Failed to refresh server pack hash cache", e);
            }
        }
    }

    /**
     * Read-only live view: later refreshes show through it, and the contents can change while a
     * caller iterates it.
     */
    public static Map<String, String> getServerPackFilenameToHashCache() {
        return Collections.unmodifiableMap(SERVER_PACK_FILENAME_TO_HASH);
    }

    public static Map<String, String> getServerPackHashToFilenameCache() {
        return Collections.unmodifiableMap(SERVER_PACK_HASH_TO_FILENAME);
    }

    /**
     * Collects the local snapshot in a fixed order: system info, anticheat version, the mods in
     * ModList, ids reported by SinytraClientScanner, the admanticheat entry, resource packs, and
     * last the integrity hash. The hash must come after every other field is set because it covers
     * them all. Each stage has its own try, so a failure in one stage is logged and the entries
     * from the other stages stay in place.
     */
    public IdList generateClientIdList() {
        IdList idList = new IdList();
        idList.lastUpdated = System.currentTimeMillis();
        idList.osName = sanitizeSystemInfo(SystemInfoUtil.getOSName());
        idList.cpuInfo = sanitizeSystemInfo(SystemInfoUtil.getCPUInfo());
        idList.ramInfo = sanitizeSystemInfo(SystemInfoUtil.getRAMInfo());
        idList.gpuInfo = sanitizeSystemInfo(SystemInfoUtil.getGPUInfo());

        // Falls back to "unknown" when the mod is not loaded or has no version, so the field is
        // never null.
        String anticheatVersion = "unknown";
        try {
            for (net.minecraftforge.forgespi.language.IModInfo modInfo : ModList.get().getMods()) {
                if (modInfo == null) continue;
                if ("admanticheat".equalsIgnoreCase(modInfo.getModId())) {
                    anticheatVersion = modInfo.getVersion() != null ? modInfo.getVersion().toString() : "unknown";
                    break;
                }
            }
        } catch (Exception e) {
            logger.warn("[Anticheat] Failed to get anticheat version", e);
        }
        idList.anticheatVersion = anticheatVersion;

        // Lowercased ids already added. It is shared with the scanner pass below, so a mod found
        // by both passes appears once.
        Set<String> seenModIds = new HashSet<>();
        for (net.minecraftforge.forgespi.language.IModInfo modInfo : ModList.get().getMods()) {
            try {
                if (modInfo == null) continue;
                String modId = modInfo.getModId();
                // The auto-ignored ids are matched case-insensitively. admanticheat is therefore
                // left out here and only added back by the check further down.
                if (modId == null || AUTO_IGNORED_MODS.contains(modId.toLowerCase(Locale.ROOT))) continue;
                String version = modInfo.getVersion() == null ? "" : modInfo.getVersion().toString();
                String hash = null;
                try {
                    // Hashing is tried only for a plain file on the local file system. A non-file
                    // URI scheme, a directory or a .DS_Store entry leaves hash null. Any error
                    // while resolving the path is swallowed, so the mod is still listed, just
                    // without a hash.
                    java.net.URI uri = modInfo.getOwningFile().getFile().getFilePath().toUri();
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        java.io.File modFile = new java.io.File(uri);
                        if (!modFile.getName().equalsIgnoreCase(".DS_Store") && modFile.isFile()) {
                            hash = sha256OfFile(modFile);
                        }
                    }
                } catch (Throwable ignored) {}
                ModIdEntry entry = new ModIdEntry();
                entry.id = modId;
                entry.version = version;
                entry.sha256 = hash;
                // Example: a mod loaded from a directory gets no file hash, so it is written with
                // empty brackets and the nofile marker.
                entry.filePresent = (hash != null);
                idList.modIds.add(entry);
                seenModIds.add(modId.toLowerCase(Locale.ROOT));
            } catch (Exception e) {
                logger.error("[Anticheat] Failed to process mod: " + (modInfo == null ? "null" : modInfo.getModId()), e);
            }
        }

        try {
            // Adds ids that the scanner reports as allowed, non-allowed or blacklisted but that
            // the loop above did not record. The check uses the lowercased mod id, so report ids
            // match only in lowercase form. One exception anywhere in this loop ends the whole
            // pass, and the entries added before it are kept.
            SinytraClientScanner.Report sinytraReport = SinytraClientScanner.buildReport();
            Set<String> allFabricMods = new HashSet<>();
            allFabricMods.addAll(sinytraReport.allowedPresent);
            allFabricMods.addAll(sinytraReport.nonAllowed);
            allFabricMods.addAll(sinytraReport.blacklisted);
            java.util.List<String> savedFabricMods = new java.util.ArrayList<>();
            for (net.minecraftforge.forgespi.language.IModInfo modInfo : ModList.get().getMods()) {
                String modId = modInfo.getModId();
                if (modId == null) continue;
                String idLower = modId.toLowerCase(Locale.ROOT);
                if (!allFabricMods.contains(idLower)) continue;
                if (seenModIds.contains(idLower)) continue;
                String version = modInfo.getVersion().toString();
                java.net.URI uri = modInfo.getOwningFile().getFile().getFilePath().toUri();
                // Unlike the first pass, a non-file entry is skipped entirely rather than listed
                // without a hash. isFile is not checked, so a directory reaches sha256OfFile,
                // which logs and returns null.
                if (!"file".equalsIgnoreCase(uri.getScheme())) continue;
                java.io.File modFile = new java.io.File(uri);
                if (modFile.getName().equalsIgnoreCase(".DS_Store")) continue;
                String hash = null;
                try {
                    hash = sha256OfFile(modFile);
                } catch (Throwable ignored) {}
                ModIdEntry entry = new ModIdEntry();
                entry.id = modId;
                entry.version = version;
                entry.sha256 = hash;
                entry.filePresent = (hash != null);
                idList.modIds.add(entry);
                seenModIds.add(idLower);
                savedFabricMods.add(modId + "@" + version);
            }
            logger.info("[Anticheat] Sinytra/Fabric mods saved in ID list: {}", savedFabricMods);
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to enumerate Sinytra/Fabric mods for ID list", e);
        }

        // Sorts by lowercased id, with a null id treated as "", so the list order, and with it the
        // integrity hash, does not depend on mod load order. Example: ids Zeta, alpha, Beta sort
        // as alpha, Beta, Zeta.
        idList.modIds.sort(Comparator.comparing(e -> (e.id == null ? "" : e.id.toLowerCase(Locale.ROOT))));
        logger.info("[Anticheat] Found " + idList.modIds.size() + " mods for ID list.");

        // Ensures admanticheat is listed even though the first pass skips it. The entry is
        // appended after the sort, so it sits at the end of the list rather than in id order, and
        // the integrity hash is computed over that order.
        try {
            String admId = "admanticheat";
            boolean found = false;
            for (ModIdEntry me : idList.modIds) {
                if (me == null || me.id == null) continue;
                if (admId.equalsIgnoreCase(me.id)) { found = true; break; }
            }
            if (!found) {
                for (net.minecraftforge.forgespi.language.IModInfo modInfo : ModList.get().getMods()) {
                    if (admId.equalsIgnoreCase(modInfo.getModId())) {
                        try {
                            ModIdEntry adm = new ModIdEntry();
                            adm.id = modInfo.getModId();
                            adm.version = modInfo.getVersion().toString();
                            java.net.URI uri = modInfo.getOwningFile().getFile().getFilePath().toUri();
                            // If the URI is not a file, the entry keeps a null hash and
                            // filePresent false but is still added.
                            if ("file".equalsIgnoreCase(uri.getScheme())) {
                                java.io.File modFile = new java.io.File(uri);
                                adm.sha256 = sha256OfFile(modFile);
                                adm.filePresent = (adm.sha256 != null);
                            }
                            idList.modIds.add(adm);
                            logger.info("[Anticheat] Added ADM Anticheat entry to ID list: {}", adm.version);
                        } catch (Exception e) {
                            logger.warn("[Anticheat] Failed to add ADM Anticheat entry to ID list", e);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("[Anticheat] Could not ensure ADM mod entry in ID list", e);
        }

        try {
            // Only top-level entries of the relative resourcepacks folder are read. Files.walk
            // with depth 1 also yields the folder itself, which the directory filter drops
            // together with any packs stored as folders. A pack whose hash fails is left out, so
            // every listed pack has a non-null sha256.
            Path packsDir = Paths.get("resourcepacks");
            if (Files.exists(packsDir)) {
                try (java.util.stream.Stream<Path> walk = Files.walk(packsDir, 1)) {
                walk
                    .filter(path -> !Files.isDirectory(path))
                    .filter(this::isUserResourcePack)
                    .forEach(path -> {
                        try {
                            String name = path.getFileName().toString();
                            String hash = sha256OfFile(path.toFile());
                            if (hash != null) {
                                ResourcePackIdEntry entry = new ResourcePackIdEntry();
                                entry.filename = name;
                                entry.sha256 = hash;
                                idList.resourcePackIds.add(entry);
                            }
                        } catch (Exception e) {
                            logger.error("[Anticheat] Failed to hash resource pack: " + path, e);
                        }
                    });
                }
            }
            // Sorted by lowercased file name, like the mods, so the order fed to the integrity
            // hash is stable.
            idList.resourcePackIds.sort(Comparator.comparing(e -> (e.filename == null ? "" : e.filename.toLowerCase(Locale.ROOT))));
            if (!idList.resourcePackIds.isEmpty()) {
                logger.info("[Anticheat] Client resource packs detected: {}", idList.resourcePackIds);
            } else {
                logger.info("[Anticheat] No client resource packs detected.");
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to enumerate resource packs", e);
        }
        logger.info("[Anticheat] Found " + idList.resourcePackIds.size() + " user resource packs for ID list.");

        idList.integrityHash = computeIntegrityHash(idList);
        return idList;
    }

    /**
     * Flattens hardware strings for one-line output. Runs of tabs and line breaks become one
     * space, the ends are trimmed, any other control characters are removed, text over 200
     * characters is cut to 200 plus "...", and a null or empty result becomes "unknown". Example:
     * "Intel\tCore\r\n i7" becomes "Intel Core  i7", and a 250-character string becomes 203
     * characters.
     */
    private String sanitizeSystemInfo(String s) {
        if (s == null) return "unknown";
        s = s.replaceAll("[\r\n\t]+"," ").trim();
        s = s.replaceAll("\\p{Cntrl}","");
        final int MAX = 200;
        if (s.length() > MAX) s = s.substring(0,MAX) + "...";
        if (s.isEmpty()) return "unknown";
        return s;
    }

    /**
     * Rejects .DS_Store files, jars and any name containing _resources after lowercasing;
     * everything else counts as a user pack. Example: Faithful.zip passes, while mod_resources.zip
     * and Foo.jar are rejected.
     */
    private boolean isUserResourcePack(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        if (name.equals(".ds_store")) return false;
        if (name.endsWith(".jar") || name.contains("mod_resources") || name.contains("_resources")) return false;
        return true;
    }

    /**
     * Streams the file through SHA-256 in 8 KB chunks, so a large jar is never loaded whole, and
     * returns 64 lowercase hex characters, two per digest byte. Any failure, including a missing
     * file or a directory, is logged and gives null, which callers treat as no file present.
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
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to hash file: " + file, e);
            return null;
        }
    }

    /**
     * Creates the ID directory, then runs the legacy migration before writing. Migration copies
     * the old file only when the new one is absent, so running it first lets an old file be moved
     * and removed before the current list overwrites the copy. Failures are logged, not thrown.
     */
    public void saveIdList(IdList idList) {
        try {
            File dir = new File(ID_DIR);
            if (!dir.exists()) dir.mkdirs();
            migrateLegacyIdFileIfNeeded(logger);
            File file = new File(ID_FILE);
            writeStyledIdListToFile(idList, file, logger);
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to save ID list", e);
        }
    }

    /**
     * Writes the layout that parseStyledIdListFromContent reads back: bracketed section headers,
     * "Key: value" lines under System Info, and one "- id @ version [sha] {file|nofile}" line per
     * mod. The column padding is cosmetic because the parser trims every piece. A null mod hash is
     * written as empty brackets, so it reads back as an empty string rather than null. A write
     * error is logged and can leave a partly written file.
     */
    private static void writeStyledIdListToFile(IdList idList, File file, Logger logger) {
        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            writer.write("============================================================\n");
            writer.write("= ADM Anticheat ID file\n");
            writer.write("= Any changes detected while game is on will result in a crash.\n");
            writer.write("============================================================\n\n");
            writer.write("[System Info]\n");
            writer.write(String.format("  OS:   %-40s\n", idList.osName));
            writer.write(String.format("  CPU:  %-40s\n", idList.cpuInfo));
            writer.write(String.format("  RAM:  %-40s\n", idList.ramInfo));
            writer.write(String.format("  GPU:  %-40s\n", idList.gpuInfo));
            writer.write(String.format("  Anticheat Version: %s\n", idList.anticheatVersion));
            writer.write(String.format("  Last Updated:   %d\n", idList.lastUpdated));
            writer.write(String.format("  Integrity Hash: %s\n", idList.integrityHash));
            writer.write("\n------------------------------------------------------------\n");
            writer.write("[Mod IDs]\n");
            for (IdManager.ModIdEntry mod : idList.modIds) {
                String fileMarker = mod.filePresent ? "file" : "nofile";
                // Example: mod jei, version 15.2.0, hash ab12, hashed from a file gives "  - jei"
                // padded to 30 columns, " @ 15.2.0" padded to 15, then " [ab12] {file}".
                writer.write(String.format("  - %-30s @ %-15s [%s] {%s}\n", mod.id, mod.version, mod.sha256 == null ? "" : mod.sha256, fileMarker));
            }
            writer.write("\n------------------------------------------------------------\n");
            writer.write("[Resource Pack IDs]\n");
            for (IdManager.ResourcePackIdEntry pack : idList.resourcePackIds) {
                writer.write(String.format("  - %-40s [%s]\n", pack.filename, pack.sha256));
            }
            writer.write("============================================================\n");
        } catch (Exception e) {
            if (logger != null) logger.error("[Anticheat] Failed to write styled ID file", e);
        }
    }

    /**
     * Joins the fields with | and each entry with its own delimiters, then hashes the UTF-8 bytes
     * with SHA-256 into lowercase hex. Null fields appear as the text null, and list order
     * matters, so the same entries in another order give a different hash. Example input:
     * Linux|X|16 GB|Y|1.0|1000|jei@15[ab]{1};pack.zip[cd]; . Any exception, such as a null list,
     * returns the literal "error".
     */
    public static String computeIntegrityHash(IdList idList) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(idList.osName).append("|");
            sb.append(idList.cpuInfo).append("|");
            sb.append(idList.ramInfo).append("|");
            sb.append(idList.gpuInfo).append("|");
            sb.append(idList.anticheatVersion).append("|");
            sb.append(idList.lastUpdated).append("|");
            for (IdManager.ModIdEntry mod : idList.modIds) {
                sb.append(mod.id).append("@").append(mod.version).append("[").append(mod.sha256).append("]{").append(mod.filePresent ? "1" : "0").append("};");
            }
            for (IdManager.ResourcePackIdEntry pack : idList.resourcePackIds) {
                sb.append(pack.filename).append("[").append(pack.sha256).append("];");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Works in two steps. First, when only the old-location file exists, it is copied byte for
     * byte to the new path. Second, when the file at the new path looks like JSON, it is parsed,
     * missing fields are filled in and it is rewritten in the styled format. The styled text has
     * no leading brace and no quoted keys, so later calls skip the rewrite.
     */
    public static void migrateLegacyIdFileIfNeeded(Logger logger) {
        try {
            File legacy = new File(LEGACY_ID_FILE);
            File dest = new File(ID_FILE);
            if (legacy.exists() && !dest.exists()) {
                File destDir = dest.getParentFile();
                if (destDir != null && !destDir.exists()) destDir.mkdirs();
                try (InputStream in = new FileInputStream(legacy);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int r;
                    while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                }
                // The old file is deleted only after the copy finished without error; a failed
                // copy throws to the outer catch and leaves the old file in place.
                legacy.delete();
                if (logger != null) {
                    logger.info("[Anticheat] Updated the Legacy ID file: {}", dest.getAbsolutePath());
                }
            }
            if (dest.exists()) {
                try {
                    String content = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
                    String trimmed = content.trim();
                    // Counts as JSON if the trimmed text starts with a brace or mentions either
                    // quoted list key anywhere.
                    boolean looksJson = trimmed.startsWith("{") || content.contains("\"modIds\"") || content.contains("\"resourcePackIds\"");
                    if (looksJson) {
                        try {
                            IdList idList = new Gson().fromJson(content, IdList.class);
                            if (idList == null) {
                                idList = new IdList();
                            }
                            // An existing hash is kept as written. A missing one is computed here,
                            // before the admanticheat entry may be added below, so it does not
                            // cover that entry.
                            if (idList.integrityHash == null || idList.integrityHash.isEmpty()) {
                                idList.integrityHash = computeIntegrityHash(idList);
                            }
                            if (idList.anticheatVersion == null || idList.anticheatVersion.isEmpty()) {
                                try {
                                    for (net.minecraftforge.forgespi.language.IModInfo modInfo : ModList.get().getMods()) {
                                        if (modInfo == null) continue;
                                        if ("admanticheat".equalsIgnoreCase(modInfo.getModId())) {
                                            idList.anticheatVersion = modInfo.getVersion() != null ? modInfo.getVersion().toString() : "unknown";
                                            break;
                                        }
                                    }
                                } catch (Exception e) { idList.anticheatVersion = "unknown"; }
                            }
                            boolean hasAdm = false;
                            if (idList.modIds != null) {
                                for (ModIdEntry m : idList.modIds) {
                                    if (m == null || m.id == null) continue;
                                    if ("admanticheat".equalsIgnoreCase(m.id)) { hasAdm = true; break; }
                                }
                            }
                            if (!hasAdm) {
                                try {
                                    for (net.minecraftforge.forgespi.language.IModInfo modInfo : ModList.get().getMods()) {
                                        if (modInfo == null) continue;
                                        if ("admanticheat".equalsIgnoreCase(modInfo.getModId())) {
                                            ModIdEntry adm = new ModIdEntry();
                                            adm.id = modInfo.getModId();
                                            adm.version = (modInfo.getVersion() == null) ? null : modInfo.getVersion().toString();
                                            try {
                                                java.net.URI uri = modInfo.getOwningFile().getFile().getFilePath().toUri();
                                                if ("file".equalsIgnoreCase(uri.getScheme())) {
                                                    // A throwaway instance lets this static method use
                                                    // the instance hashing helper, which logs through
                                                    // the same logger.
                                                    IdManager mgr = new IdManager(logger);
                                                    adm.sha256 = mgr.sha256OfFile(new java.io.File(uri));
                                                    adm.filePresent = (adm.sha256 != null);
                                                }
                                            } catch (Exception ignored) {}
                                            // modIds may be null after parsing, as the check above
                                            // allows, so it is recreated before the append.
                                            if (idList.modIds == null) idList.modIds = new ArrayList<>();
                                            idList.modIds.add(adm);
                                            break;
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                            writeStyledIdListToFile(idList, dest, logger);
                            if (logger != null) {
                                logger.info("[Anticheat] Updated the Legacy ID file: {}", dest.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            if (logger != null) logger.warn("[Anticheat] Failed to parse legacy JSON ID file for rewrite", e);
                        }
                    }
                } catch (Exception e) {
                    if (logger != null) logger.warn("[Anticheat] Failed to inspect existing ID file for migration", e);
                }
            }
        } catch (Exception e) {
            if (logger != null) logger.warn("[Anticheat] Failed to migrate legacy ID file", e);
        }
    }

    /**
     * Returns an empty IdList when the file is missing or unreadable, never null. In
     * validatePlayer an empty server list makes every non-ignored client mod count as extra.
     */
    public IdList loadIdList() {
        try {
            File file = new File(ID_FILE);
            if (file.exists()) {
                return loadIdListFromFile(ID_FILE);
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load ID list", e);
        }
        return new IdList();
    }
    /**
     * Tries three readers in turn: Gson when the trimmed text starts with a brace or bracket, with
     * its errors swallowed; then the styled parser; then Gson on any content.
     * parseStyledIdListFromContent returns a fresh IdList rather than null, so the last attempt
     * runs only when the styled parser throws. A failure there falls to the outer catch, which
     * logs and returns an empty IdList, as a missing file does.
     */
    public IdList loadIdListFromFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String content = new String(bytes, StandardCharsets.UTF_8);
                String trimmed = content.trim();
                try {
                    if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                        return new Gson().fromJson(content, IdList.class);
                    }
                } catch (Exception ignored) {}
                try {
                    IdList parsed = parseStyledIdListFromContent(content);
                    if (parsed != null) return parsed;
                } catch (Exception ex) {
                    logger.warn("[Anticheat] Failed to parse styled ID file, falling back to JSON parse: {}", ex.getMessage());
                }
                try {
                    return new Gson().fromJson(content, IdList.class);
                } catch (Exception e) {
                    logger.error("[Anticheat] Failed to parse ID file as JSON or styled format: {}", e.getMessage());
                    throw e;
                }
            }
        } catch (Exception e) {
            logger.error("[Anticheat] Failed to load ID list from file: " + path, e);
        }
        return new IdList();
    }

    /**
     * Reads the text line by line. A line wrapped in square brackets sets the current section, and
     * each later line is read by that section's rules. Lines before the first header, such as the
     * banner, match no section and are skipped. Both lists are sorted on exit, in the same order
     * generateClientIdList uses.
     */
    private IdList parseStyledIdListFromContent(String content) {
        IdList idList = new IdList();
        String[] lines = content.split("\\r?\\n");
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            if (section.equalsIgnoreCase("System Info")) {
                // Each prefix is stripped with the spaces after it and the rest trimmed, which
                // undoes the writer's column padding. A Last Updated value that is not a number
                // leaves lastUpdated at 0.
                if (line.startsWith("Integrity Hash:")) {
                    String hash = line.replaceFirst("Integrity Hash:\\s*", "").trim();
                    idList.integrityHash = hash;
                }
                if (line.startsWith("Last Updated:")) {
                    String s = line.replaceFirst("Last Updated:\\s*", "").trim();
                    try { idList.lastUpdated = Long.parseLong(s); } catch (Exception ignored) {}
                }
                if (line.startsWith("OS:")) idList.osName = line.replaceFirst("OS:\\s*", "").trim();
                if (line.startsWith("CPU:")) idList.cpuInfo = line.replaceFirst("CPU:\\s*", "").trim();
                if (line.startsWith("RAM:")) idList.ramInfo = line.replaceFirst("RAM:\\s*", "").trim();
                if (line.startsWith("GPU:")) idList.gpuInfo = line.replaceFirst("GPU:\\s*", "").trim();
                if (line.startsWith("Anticheat Version:")) idList.anticheatVersion = line.replaceFirst("Anticheat Version:\\s*", "").trim();
            } else if (section.equalsIgnoreCase("Mod IDs")) {
                // Accepts "- ", "• " or a bare dash as a bullet. The dashed separator line that
                // closes this section also starts with a dash; stripping leaves it empty, so the
                // empty-id check below drops it.
                if (line.startsWith("- ") || line.startsWith("• ") || line.startsWith("-")) {
                    String entry = line.replaceFirst("^[-•\\s]+", "").trim();
                    // The {file} marker trails the [sha] block, so it is read first
                    boolean filePresent = false;
                    int braceOpen = entry.lastIndexOf('{');
                    int braceClose = entry.lastIndexOf('}');
                    if (braceOpen >= 0 && braceClose > braceOpen) {
                        String marker = entry.substring(braceOpen + 1, braceClose).trim().toLowerCase();
                        entry = entry.substring(0, braceOpen).trim();
                        if (marker.equals("file") || marker.equals("1")) filePresent = true;
                    }
                    // The hash comes from the last bracket pair, then the text left is split at
                    // its first @ into id and version. Example: "jei  @ 15.2.0  [ab12]" gives id
                    // jei, version 15.2.0 and hash ab12. With no @, the version stays null.
                    int bopen = entry.lastIndexOf('[');
                    int bclose = entry.lastIndexOf(']');
                    String sha = null;
                    if (bopen >= 0 && bclose > bopen) {
                        sha = entry.substring(bopen + 1, bclose).trim();
                        entry = entry.substring(0, bopen).trim();
                    }
                    String id = null; String ver = null;
                    int at = entry.indexOf('@');
                    if (at >= 0) {
                        id = entry.substring(0, at).trim();
                        ver = entry.substring(at + 1).trim();
                    } else {
                        id = entry.trim();
                    }
                    if (id == null || id.isEmpty()) continue;
                    ModIdEntry me = new ModIdEntry(); me.id = id; me.version = ver; me.sha256 = sha; me.filePresent = filePresent; idList.modIds.add(me);
                }
            } else if (section.equalsIgnoreCase("Resource Pack IDs")) {
                if (line.startsWith("- ") || line.startsWith("• ") || line.startsWith("-")) {
                    String entry = line.replaceFirst("^[-•\\s]+", "").trim();
                    // Same bullet and bracket rules as the mods; with no bracket pair the whole
                    // text is the file name and the hash stays null.
                    int bopen = entry.lastIndexOf('[');
                    int bclose = entry.lastIndexOf(']');
                    String sha = null;
                    String fname = entry;
                    if (bopen >= 0 && bclose > bopen) {
                        sha = entry.substring(bopen + 1, bclose).trim();
                        fname = entry.substring(0, bopen).trim();
                    }
                    if (fname == null || fname.isEmpty()) continue;
                    ResourcePackIdEntry pe = new ResourcePackIdEntry(); pe.filename = fname; pe.sha256 = sha; idList.resourcePackIds.add(pe);
                }
            }
        }

        if (idList.modIds != null) {
            idList.modIds.sort(Comparator.comparing(e -> (e.id == null ? "" : e.id.toLowerCase(Locale.ROOT))));
        }
        if (idList.resourcePackIds != null) {
            idList.resourcePackIds.sort(Comparator.comparing(e -> (e.filename == null ? "" : e.filename.toLowerCase(Locale.ROOT))));
        }
        return idList;
    }

    /**
     * Decides whether a received list passes against the saved list in the ID file. LAN mode and
     * the configured UUID or name lists skip all checks. The checks then run in this order: any
     * client mod outside the server list and the ignore set rejects; missing mods only log; a
     * different hash on any shared non-ignored mod rejects; an extra pack name rejects; missing
     * packs only log; a different hash on any shared pack rejects. The first rejection returns
     * false at once.
     */
    public boolean validatePlayer(net.minecraft.server.level.ServerPlayer player, IdList clientIds) {
        String playerName = player.m_36316_().getName();
        java.util.UUID uuid = player.m_20148_();

        if (org.galderen.anticheat.core.environment.ADMEnvironment.isLANServer()) {
            logger.info("[Anticheat] Server is a LAN/local server. Skipping ID validation for player: {}", playerName);
            return true;
        }
        if (org.galderen.anticheat.anticheatmod.config != null &&
            org.galderen.anticheat.anticheatmod.config.ignoredPlayerUuids != null &&
            org.galderen.anticheat.anticheatmod.config.ignoredPlayerUuids.contains(uuid.toString())) {
            logger.info("[Anticheat] Player {} is whitelisted from checks (UUID). No compliance check will be performed.", playerName);
            return true;
        }
        if (org.galderen.anticheat.anticheatmod.config != null &&
            org.galderen.anticheat.anticheatmod.config.ignoredPlayerNames != null &&
            org.galderen.anticheat.anticheatmod.config.ignoredPlayerNames.contains(playerName)) {
            logger.info("[Anticheat] Player {} is whitelisted from checks (name). No compliance check will be performed.", playerName);
            return true;
        }

        IdList serverIds = loadIdList();
        java.util.Set<String> clientModIds = new java.util.HashSet<>();
        java.util.Map<String, String> clientModHashes = new java.util.HashMap<>();
        // Client ids are lowercased so comparisons ignore case; a second entry with the same id
        // overwrites the first one's hash.
        for (ModIdEntry entry : clientIds.modIds) {
            String modId = entry.id.toLowerCase();
            clientModIds.add(modId);
            // A hash the client could not take is kept as "", as the saved file writes it.
            clientModHashes.put(modId, entry.sha256 == null ? "" : entry.sha256);
        }
        // Config entries are trimmed and lowercased. Entries from IgnoredModsList are added as
        // they are, so only their lowercase forms can match the lowercased ids.
        java.util.Set<String> allIgnored = new java.util.HashSet<>(IgnoredModsList.getIgnoredMods());
        for (String mod : AUTO_IGNORED_MODS) allIgnored.add(mod.toLowerCase());
        if (org.galderen.anticheat.anticheatmod.config != null && org.galderen.anticheat.anticheatmod.config.ignoredModIds != null) {
            for (String mod : org.galderen.anticheat.anticheatmod.config.ignoredModIds) {
                if (mod == null) continue;
                allIgnored.add(mod.trim().toLowerCase(Locale.ROOT));
            }
        }

        java.util.Set<String> serverModIds = new java.util.HashSet<>();
        for (ModIdEntry entry : serverIds.modIds) {
            String modId = entry.id.toLowerCase();
            if (!allIgnored.contains(modId)) {
                serverModIds.add(modId);
            }
        }

        java.util.Set<String> clientModIdsFiltered = new java.util.HashSet<>(clientModIds);
        clientModIdsFiltered.removeAll(allIgnored);

        // Extra means present on the client, not ignored and absent from the server list. Example:
        // client {jei, xray}, server {jei}, nothing ignored gives extra {xray} and a false result.
        java.util.Set<String> extra = new java.util.HashSet<>(clientModIdsFiltered);
        logger.info("[Anticheat] [DEBUG] Player {} has {} filtered client mods: {}", playerName, clientModIdsFiltered.size(), clientModIdsFiltered);
        logger.info("[Anticheat] [DEBUG] Server has {} mods: {}", serverModIds.size(), serverModIds);
        extra.removeAll(serverModIds);
        logger.info("[Anticheat] [DEBUG] After removing server mods, extra has {} mods: {}", extra.size(), extra);
        logger.info("[Anticheat] [DEBUG] Ignored mods ({}): {}", allIgnored.size(), allIgnored);
        logger.info("[Anticheat] [DEBUG] Final extra mods list: {}", extra);
        if (!extra.isEmpty()) {
            java.util.Map<String, String> extraDetails = new java.util.HashMap<>();
            // Used only for the log: each extra mod is tagged file_present or no_file, or unknown
            // if no client entry matches.
            for (String mod : extra) {
                String present = "unknown";
                try {
                    for (ModIdEntry e : clientIds.modIds) {
                        if (e == null || e.id == null) continue;
                        if (mod.equalsIgnoreCase(e.id)) { present = e.filePresent ? "file_present" : "no_file"; break; }
                    }
                } catch (Throwable ignored) {}
                extraDetails.put(mod, present);
            }
            logger.warn("[Anticheat] [Validation] \u274c Mod ID mismatch for player {}! Disallowed extra mods: {}", playerName, extraDetails);
            logger.info("[Anticheat] [Validation] \u26d4 Player {}: ID check result: NOT MATCHED (EXTRA MODS)", playerName);
            return false;
        }
        // Missing is taken against the unfiltered client ids, but serverModIds already excludes
        // ignored ids, so ignored mods are never reported missing. A missing mod is logged but
        // does not fail the check.
        java.util.Set<String> missing = new java.util.HashSet<>(serverModIds);
        missing.removeAll(clientModIds);
        if (!missing.isEmpty()) {
            logger.warn("[Anticheat] Player {} is missing required mods: {}", playerName, missing);
            logger.info("[Anticheat] Player {}: ID check result: MISSING MODS (no kick)", playerName);
        }
        if (!missing.isEmpty()) {
            logger.warn("[Anticheat] Player {} is missing required mods: {}", playerName, missing);
            logger.info("[Anticheat] Player {}: ID check result: MISSING MODS (no kick)", playerName);
        }
        // Only mods that both sides list are compared, and the hashes must match exactly. Example:
        // server jei with hash aa and client jei with ab rejects, while a server entry written
        // with empty brackets matches a client that had no hash.
        for (ModIdEntry entry : serverIds.modIds) {
            String modId = entry.id.toLowerCase();
            if (allIgnored.contains(modId)) continue;
            if (clientModHashes.containsKey(modId)) {
                String clientHash = clientModHashes.get(modId);
                if (clientHash == null || !entry.sha256.equals(clientHash)) {
                    logger.warn("[Anticheat] [Validation] \u274c Mod hash mismatch for player {}! Mod: {} | Server hash: {} | Client hash: {}", playerName, modId, entry.sha256, clientHash);
                    logger.info("[Anticheat] [Validation] \u26d4 Player {}: ID check result: NOT MATCHED (HASH MISMATCH)", playerName);
                    return false;
                }
            }
        }

        // Pack names are compared case-sensitively as exact file names; only the .DS_Store skip
        // ignores case.
        java.util.Set<String> clientPackNames = new java.util.HashSet<>();
        for (ResourcePackIdEntry entry : clientIds.resourcePackIds) {
            if (entry.filename.equalsIgnoreCase(".ds_store")) continue;
            clientPackNames.add(entry.filename);
        }
        java.util.Set<String> serverPackNames = new java.util.HashSet<>();
        for (ResourcePackIdEntry entry : serverIds.resourcePackIds) {
            serverPackNames.add(entry.filename);
        }
        java.util.Set<String> extraPacks = new java.util.HashSet<>(clientPackNames);
        extraPacks.removeAll(serverPackNames);
        java.util.Set<String> missingPacks = new java.util.HashSet<>(serverPackNames);
        missingPacks.removeAll(clientPackNames);
        // Extra packs reject before missing packs are logged, so a player with both gets only the
        // extra-pack message.
        if (!extraPacks.isEmpty()) {
            logger.warn("[Anticheat] [ResourcePacks] \u274c Resource pack filename mismatch for player {}! Extra packs: {}", playerName, extraPacks);
            logger.info("[Anticheat] [Validation] \u24d8 Player {}: ID check result: NOT MATCHED (EXTRA RESOURCE PACKS)", playerName);
            return false;
        }
        if (!missingPacks.isEmpty()) {
            logger.warn("[Anticheat] [ResourcePacks] \u26a0 Player {} is missing required resource packs: {}", playerName, missingPacks);
            logger.info("[Anticheat] [Validation] \u24d8 Player {}: ID check result: MISSING RESOURCE PACKS (no kick)", playerName);
        }
        // A second client entry with the same file name replaces the first one's hash.
        java.util.Map<String, String> clientPackHashes = new java.util.HashMap<>();
        for (ResourcePackIdEntry entry : clientIds.resourcePackIds) {
            clientPackHashes.put(entry.filename, entry.sha256);
        }
        for (ResourcePackIdEntry entry : serverIds.resourcePackIds) {
            if (clientPackNames.contains(entry.filename)) {
                String clientHash = clientPackHashes.get(entry.filename);
                if (!entry.sha256.equals(clientHash)) {
                    // ANSI escape codes wrap the message in red on consoles that render them;
                    // other log sinks receive the raw codes.
                    String red = "\u001B[31m";
                    String reset = "\u001B[0m";
                    logger.warn(red + "[Anticheat] Resource pack hash mismatch for player {}! Pack: {} | Server hash: {} | Client hash: {}" + reset, playerName, entry.filename, entry.sha256, clientHash);
                    logger.info(red + "[Anticheat] Player {}: ID check result: NOT MATCHED (RESOURCE PACK HASH MISMATCH)" + reset, playerName);
                    return false;
                }
            }
        }
        logger.info("[Anticheat] [Validation] \u2713 Player {}: ID check result: MATCHED", playerName);
        logger.info("[Anticheat] [Validation] \u2713 Player {} passed mod/resource pack ID validation.", playerName);
        // OS info is logged only for a player who passed every check.
        if (clientIds != null && clientIds.osName != null && !clientIds.osName.isEmpty()) {
            logger.info("[Anticheat] [System] \u24d8 Player {} OS info: {}", playerName, clientIds.osName);
        } else {
            logger.info("[Anticheat] [System] \u24d8 Player {} OS info: [unknown]", playerName);
        }
        return true;
    }
}
