/*
 * Watches the game's mods folder and resourcepacks folder and, whenever a file there appears,
 * changes or goes away, rebuilds the ID list through IdManager and saves it. The constructor opens
 * a WatchService, registers both folders, records each top-level file's last-modified time and
 * caches the names of packs that loaded mods provide. startWatching then runs checkForChanges
 * every five seconds on one daemon thread. Each run first drains queued watch events, then rescans
 * both folders and compares modification times with the stored snapshot, which it then replaces.
 */
package org.galderen.anticheat;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

import org.slf4j.Logger;

/**
 * Detects changes in the mods and resource packs directories and regenerates the ID list when files are added, removed, or updated.
 */
public class ModChangeDetector {
    
    private final Logger logger;
    private final IdManager idManager;
    private final Path modsPath;
    private final Path resourcePacksPath;
    /**
     * Snapshot of path to last-modified millis for top-level files in both folders; a path missing
     * from it counts as new.
     */
    private final Map<Path, Long> lastModifiedTimes = new HashMap<>();
    /**
     * Holds entries shaped "<modId>_resources", matched against pack file names with their
     * extension stripped.
     */
    private final Set<String> modProvidedResourcePacks = new HashSet<>();
    /**
     * The executor has one thread, so checks never overlap and the plain HashMap and HashSet need
     * no locking.
     */
    private final ScheduledExecutorService executor;
    /**
     * Remains null if opening the watch service throws.
     */
    private WatchService watchService;
    
    public ModChangeDetector(Logger logger, IdManager idManager) {
        this.logger = logger;
        this.idManager = idManager;
        this.modsPath = FMLPaths.MODSDIR.get();
        this.resourcePacksPath = FMLPaths.GAMEDIR.get().resolve("resourcepacks");
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ModChangeDetector");
            // Daemon, so this thread never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
        
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
            registerWatchService();
            initializeModResourcePacks();
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Failed to initialize watch service", e);
        }
    }
    
    private void initializeModResourcePacks() {
        // Cache all mod-provided resource packs
        modProvidedResourcePacks.clear();
        for (IModInfo mod : ModList.get().getMods()) {
            String modId = mod.getModId();
            // The lookup runs against the mod's own file; the mod counts as providing a pack only
            // when that path exists as a regular file. For example, mod "foo" adds
            // "foo_resources".
            Path resourcePath = mod.getOwningFile().getFile().findResource("pack.mcmeta").toAbsolutePath();
            try {
                if (Files.exists(resourcePath) && Files.isRegularFile(resourcePath)) {
                    modProvidedResourcePacks.add(modId + "_resources");
                    logger.debug("Found mod-provided resource pack: {}", modId + "_resources");
                }
            } catch (Exception e) {
                logger.error("[Anticheat] [ResourcePacks] ❌ Error checking mod {} for resource packs", modId, e);
            }
        }
    }
    
    /**
     * Registration covers only the folder itself, not subfolders. An IOException here reaches the
     * constructor, which logs it.
     */
    private void registerWatchService() throws IOException {
        // Register mods directory
        modsPath.register(watchService, 
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY);
            
        // Register resource packs directory, creating it if missing
        if (!Files.exists(resourcePacksPath)) {
            // Registering needs an existing folder, so a missing resourcepacks folder is created
            // first.
            Files.createDirectories(resourcePacksPath);
        }
        resourcePacksPath.register(watchService, 
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY);
        
        // Initialize last modified times for all mods and resource packs
        updateLastModifiedTimes();
    }
    
    /**
     * A walk of depth 1 also yields the folder itself, which the isDirectory filter drops.
     */
    private void updateLastModifiedTimes() {
        lastModifiedTimes.clear();
        try (java.util.stream.Stream<Path> mods = Files.walk(modsPath, 1); java.util.stream.Stream<Path> packs = Files.walk(resourcePacksPath, 1)) {
            // Track mod files (top-level only)
            mods
                .filter(path -> !Files.isDirectory(path))
                .forEach(path -> lastModifiedTimes.put(path, path.toFile().lastModified()));
                
            // Track user resource packs (not mod-provided ones)
            packs
                .filter(path -> !Files.isDirectory(path))
                .filter(this::isNotModResourcePack)
                .forEach(path -> lastModifiedTimes.put(path, path.toFile().lastModified()));
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Failed to update last modified times", e);
        }
    }
    
    private boolean isNotModResourcePack(Path path) {
        // Skip mod-provided resource packs
        String fileName = path.getFileName().toString();
        // Only the last extension is cut: "foo_resources.zip" gives "foo_resources", "a.b.zip"
        // gives "a.b", and a name with no dot stays whole.
        String baseName = fileName.contains(".") ? 
            fileName.substring(0, fileName.lastIndexOf('.')) : 
            fileName;
        return !modProvidedResourcePacks.contains(baseName);
    }
    
    /**
     * Start watching for changes in the mods and resource packs directories
     */
    public void startWatching() {
        // No initial delay. With a single thread, a run that takes longer than five seconds pushes
        // the next one back and never overlaps it.
        executor.scheduleAtFixedRate(this::checkForChanges, 0L, 5L, TimeUnit.SECONDS);
    }
    
    private void checkForChanges() {
        // Array so the lambdas below can set it
        boolean[] changesDetected = {false};
        WatchKey key;
        
        // Quick check for file system events
        while ((key = watchService.poll()) != null) {
            for (WatchEvent<?> event : key.pollEvents()) {
                Path dir = (Path) key.watchable();
                if (event.context() == null) { // an overflow: events were lost, so look again
                    changesDetected[0] = true;
                    continue;
                }
                // The event context is a name relative to the registered folder, so it is resolved
                // against that folder to get the full path.
                Path changed = dir.resolve((Path) event.context());
                
                // Skip mod-provided resource packs when in resourcepacks directory
                if (dir.equals(resourcePacksPath) && !isNotModResourcePack(changed)) {
                    continue;
                }
                
                changesDetected[0] = true;
                logger.info("[Anticheat] [FileWatcher] 🔄 Detected change in {}: {}", dir, changed.getFileName());
            }
            // Without reset the key is not queued again, and that folder would report no further
            // events.
            key.reset();
        }
        
        // Additional check for file modifications
        try (java.util.stream.Stream<Path> mods = Files.walk(modsPath, 1); java.util.stream.Stream<Path> packs = Files.walk(resourcePacksPath, 1)) {
            // Holds only files that still exist, so deleted files fall out of the snapshot when it
            // is replaced.
            Map<Path, Long> currentModifiedTimes = new HashMap<>();
            
            // Check mod files
            mods
                .filter(path -> !Files.isDirectory(path))
                .forEach(path -> {
                    long lastModified = path.toFile().lastModified();
                    Long previousModified = lastModifiedTimes.get(path);
                    currentModifiedTimes.put(path, lastModified);
                    
                    // Comparing Long with long unboxes the Long, so the times are compared as
                    // numbers. For example, a stored 1000 against a current 2000 flags a change,
                    // and null means the file is new since the last snapshot.
                    if (previousModified == null || previousModified != lastModified) {
                        changesDetected[0] = true;
                        logger.info("[Anticheat] [FileWatcher] 🔄 Detected modification in mod: {}", path.getFileName());
                    }
                });
                
            // Check user resource packs only
            packs
                .filter(path -> !Files.isDirectory(path))
                .filter(this::isNotModResourcePack)
                .forEach(path -> {
                    long lastModified = path.toFile().lastModified();
                    Long previousModified = lastModifiedTimes.get(path);
                    currentModifiedTimes.put(path, lastModified);
                    
                    if (previousModified == null || previousModified != lastModified) {
                        changesDetected[0] = true;
                        logger.info("[Anticheat] [FileWatcher] 🔄 Detected modification in resource pack: {}", path.getFileName());
                    }
                });
            
            // The snapshot is replaced on every successful scan, so each modification is reported
            // only once. After an IOException the old snapshot is kept.
            lastModifiedTimes.clear();
            lastModifiedTimes.putAll(currentModifiedTimes);
            
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Error checking for file modifications", e);
        }
        
        if (changesDetected[0]) {
            // Regeneration runs at most once per check, however many files changed. It rehashes
            // every mod and pack and overwrites the saved list.
            logger.info("[Anticheat] [FileWatcher] ♻️ Changes detected, regenerating ID list");
            IdManager.IdList newList = idManager.generateClientIdList();
            idManager.saveIdList(newList);
        }
    }
    
    /**
     * Shutdown the file watcher
     */
    public void shutdown() {
        // Lets a check already running finish, but schedules no further checks.
        executor.shutdown();
        try {
            watchService.close();
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Error closing watch service", e);
        }
    }
}
