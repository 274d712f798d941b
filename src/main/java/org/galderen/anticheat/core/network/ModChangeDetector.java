/*
 * Watches the Forge mods directory and the game's resourcepacks folder, and regenerates and saves
 * the client ID list through IdManager whenever a file there appears, changes or produces a watch
 * event. It combines two signals: events drained from a WatchService, and a comparison of each
 * top-level file's last-modified time against the snapshot in lastModifiedTimes. Packs named after
 * mod-provided packs (modId + "_resources") are left out of both. The constructor registers the
 * watcher, takes a first snapshot and collects the mod pack names. startWatching must be called
 * for any check to run, and shutdown stops the scheduler and closes the watcher.
 */
package org.galderen.anticheat.core.network;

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

import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.utils.IdManager;
import org.slf4j.Logger;

public class ModChangeDetector {

    private final Logger logger;
    private final IdManager idManager;
    private final Path modsPath;
    private final Path resourcePacksPath;
    /**
     * Snapshot of path to last-modified milliseconds from the previous scan; each check compares
     * against it and then replaces it wholesale.
     */
    private final Map<Path, Long> lastModifiedTimes = new HashMap<>();
    /**
     * Names of the form modId + "_resources" for mods whose file contains a pack.mcmeta; resource
     * pack files whose base name matches one are ignored.
     */
    private final Set<String> modProvidedResourcePacks = new HashSet<>();
    private final ScheduledExecutorService executor;
    /**
     * Not final because it is assigned inside the try; it stays null if newWatchService throws,
     * and checkForChanges tests for that before polling.
     */
    private WatchService watchService;
    
    public ModChangeDetector(Logger logger, IdManager idManager) {
        this.logger = logger;
        this.idManager = idManager;
        this.modsPath = FMLPaths.MODSDIR.get();
        this.resourcePacksPath = FMLPaths.GAMEDIR.get().resolve("resourcepacks");
        // A daemon thread, so the checker never keeps the JVM alive on exit; a single thread also
        // means scans never overlap on the shared snapshot map.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ModChangeDetector");
            thread.setDaemon(true);
            return thread;
        });
        
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
            // Runs before initializeModResourcePacks, so the first snapshot still includes
            // mod-provided packs; the first check then drops them without counting a change, since
            // only paths still present are compared.
            registerWatchService();
            initializeModResourcePacks();
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Failed to initialize watch service", e);
        }
    }
    
    private void initializeModResourcePacks() {
        modProvidedResourcePacks.clear();
        for (IModInfo modInfo : ModList.get().getMods()) {
            String modId = modInfo.getModId();
            // Looks for pack.mcmeta inside the mod's own file; the later existence check decides
            // whether the mod counts as shipping a resource pack.
            Path resourcePath = modInfo.getOwningFile().getFile().findResource("pack.mcmeta").toAbsolutePath();
            try {
                if (Files.exists(resourcePath) && Files.isRegularFile(resourcePath)) {
                    // The name is built without an extension because isNotModResourcePack strips
                    // the extension before comparing.
                    modProvidedResourcePacks.add(modId + "_resources");
                    this.logger.debug("Found mod-provided resource pack: {}", modId + "_resources");
                }
            } catch (Exception e) {
                logger.error("[Anticheat] [ResourcePacks] ❌ Error checking mod {} for resource packs", modId, e);
            }
        }
    }
    
    private void registerWatchService() throws IOException {
        modsPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY
        );
        
        // Registering a directory that does not exist fails, so the resourcepacks folder is
        // created first.
        if (!Files.exists(resourcePacksPath)) {
            Files.createDirectories(resourcePacksPath);
        }
        resourcePacksPath.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY
        );
        
        updateLastModifiedTimes();
    }
    
    private void updateLastModifiedTimes() {
        lastModifiedTimes.clear();
        // Depth 1 yields the directory itself plus its direct children; the directory filter then
        // drops the root and any subfolders, so files nested deeper are not tracked.
        try (java.util.stream.Stream<Path> mods = Files.walk(modsPath, 1); java.util.stream.Stream<Path> packs = Files.walk(resourcePacksPath, 1)) {
            mods.filter(path -> !Files.isDirectory(path)).forEach(path -> 
                lastModifiedTimes.put(path, path.toFile().lastModified())
            );
            packs
                .filter(path -> !Files.isDirectory(path))
                .filter(this::isNotModResourcePack)
                .forEach(path -> 
                    lastModifiedTimes.put(path, path.toFile().lastModified())
                );
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Failed to update last modified times", e);
        }
    }
    
    private boolean isNotModResourcePack(Path path) {
        String name = path.getFileName().toString();
        // Strips only the last extension: "foo_resources.zip" gives "foo_resources", "a.b.zip"
        // gives "a.b", and a name with no dot is used whole.
        String baseName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        return !modProvidedResourcePacks.contains(baseName);
    }
    
    public void startWatching() {
        // The LAN check happens once here, so in that mode nothing is ever scheduled.
        if (ADMEnvironment.isLANServer()) {
            this.logger.info("[Anticheat] [ModDetector] Server is in LAN/local mode. Skipping mod change detection.");
            return;
        }
        // A failed check is logged and the next one still runs.
        this.executor.scheduleAtFixedRate(() -> {
            try {
                checkForChanges();
            } catch (RuntimeException e) {
                logger.error("[Anticheat] [FileWatcher] ❌ Error checking for changes", e);
            }
        }, 0, 5, TimeUnit.SECONDS);
    }
    
    private void checkForChanges() {
        if (ADMEnvironment.isLANServer()) {
            return;
        }
        
        // A one-element array, because the lambdas below cannot assign a captured local but can
        // set an element.
        boolean[] changes = {false};
        
        WatchKey key;
        // poll does not block, so this drains every key already queued and returns at once when
        // none are.
        while (this.watchService != null && (key = this.watchService.poll()) != null) {
            for (WatchEvent<?> event : key.pollEvents()) {
                Path dir = (Path) key.watchable();
                if (event.context() == null) { // an overflow: events were lost, so look again
                    changes[0] = true;
                    continue;
                }
                Path changed = dir.resolve((Path) event.context());
                
                // Events for mod-provided pack names are skipped, so they never trigger a
                // regeneration.
                if (dir.equals(resourcePacksPath) && !isNotModResourcePack(changed)) {
                    continue;
                }
                
                changes[0] = true;
                this.logger.info("[Anticheat] [FileWatcher] 🔄 Detected change in {}: {}", dir, changed.getFileName());
            }
            // A key that is not reset stops delivering events for its directory.
            key.reset();
        }
        
        // The time scan catches changes the watch events missed, including files that changed
        // before the watcher was registered.
        try (java.util.stream.Stream<Path> mods = Files.walk(modsPath, 1); java.util.stream.Stream<Path> packs = Files.walk(resourcePacksPath, 1)) {
            Map<Path, Long> currentModifiedTimes = new HashMap<>();
            
            mods.filter(path -> !Files.isDirectory(path)).forEach(path -> {
                long lastModified = path.toFile().lastModified();
                Long previousModified = lastModifiedTimes.get(path);
                currentModifiedTimes.put(path, lastModified);
                // A path missing from the snapshot counts as new; otherwise any difference counts,
                // e.g. a stored 1000 against a current 2000. A deleted file is seen only through a
                // watch event, since this loop visits only files still present.
                if (previousModified == null || previousModified != lastModified) {
                    changes[0] = true;
                    this.logger.info("[Anticheat] [FileWatcher] 🔄 Detected modification in mod: {}", path.getFileName());
                }
            });
            
            packs
                .filter(path -> !Files.isDirectory(path))
                .filter(this::isNotModResourcePack)
                .forEach(path -> {
                    long lastModified = path.toFile().lastModified();
                    Long previousModified = lastModifiedTimes.get(path);
                    currentModifiedTimes.put(path, lastModified);
                    if (previousModified == null || previousModified != lastModified) {
                        changes[0] = true;
                        this.logger.info("[Anticheat] [FileWatcher] 🔄 Detected modification in resource pack: {}", path.getFileName());
                    }
                });
            
            // The snapshot is replaced only when both walks succeed; after an IOException the old
            // snapshot is kept for the next check.
            lastModifiedTimes.clear();
            lastModifiedTimes.putAll(currentModifiedTimes);
            
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Error checking for file modifications", e);
        }
        
        // The list is regenerated once per check, however many changes were found.
        if (changes[0]) {
            this.logger.info("[Anticheat] [FileWatcher] ♻️ Changes detected, regenerating ID list");
            IdManager.IdList newList = this.idManager.generateClientIdList();
            this.idManager.saveIdList(newList);
        }
    }
    
    public void shutdown() {
        // Stops future runs; a check already in progress is allowed to finish.
        this.executor.shutdown();
        try {
            this.watchService.close();
        } catch (IOException e) {
            logger.error("[Anticheat] [FileWatcher] ❌ Error closing watch service", e);
        }
    }
}
