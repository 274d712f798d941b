package org.galderen.anticheat.server.handler.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.galderen.anticheat.core.config.ConfigManager;
import org.slf4j.Logger;

/**
 * Hot config reloader that monitors the config file for changes
 * and automatically reloads when the file is modified.
 */
public class HotConfigReloader {
    /**
     * Never reassigned, so this is the config passed in at construction.
     */
    private final ConfigManager.Config config;
    private final Logger logger;
    private final ScheduledExecutorService executor;
    private final Path configPath;
    /**
     * Zero means that if start() finds no file, the first file to appear is treated as changed.
     */
    private long lastModifiedTime = 0;
    private volatile boolean isEnabled = false;
    /**
     * Starts at zero so the first detected change is always logged.
     */
    private long lastConfigChangeLogTime = 0;

    public HotConfigReloader(ConfigManager.Config config, Logger logger) {
        this.config = config;
        this.logger = logger;
        // A single daemon thread: checks never overlap, and this thread alone does not keep the
        // JVM running.
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ADM-HotConfigReloader");
            t.setDaemon(true);
            return t;
        });
        // Relative path, resolved against the process working directory.
        this.configPath = Paths.get("config/admanticheat/admanticheat_config.json");
    }

    /**
     * Start the hot config reloader
     */
    public void start() {
        isEnabled = true;
        // Get initial file modification time
        File configFile = configPath.toFile();
        if (configFile.exists()) {
            // Recording the current timestamp keeps the first scheduled check from reloading an
            // unchanged file.
            lastModifiedTime = configFile.lastModified();
        }

        // Start monitoring every configReloadIntervalSeconds, read once here
        int interval = config.configReloadIntervalSeconds;
        executor.scheduleWithFixedDelay(this::checkForConfigChanges, interval, interval, TimeUnit.SECONDS);
        logger.info("[Anticheat] [Config] ✓ Hot config reloading enabled - checking every {} seconds", interval);
    }

    /**
     * Stop the hot config reloader
     */
    public void stop() {
        // checkForConfigChanges returns at once while this flag is false.
        isEnabled = false;
        executor.shutdown();
        try {
            // Gives a running check up to 5 seconds to finish before interrupting it.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt status so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        logger.info("[Anticheat] [Config] Hot config reloading stopped");
    }

    /**
     * Check if the config file has been modified and reload if necessary
     */
    private synchronized void checkForConfigChanges() {
        if (!isEnabled) return;

        try {
            File configFile = configPath.toFile();
            if (!configFile.exists()) {
                return;
            }

            long currentModifiedTime = configFile.lastModified();
            // Only a strictly newer timestamp triggers a reload. A file replaced by one with an
            // older timestamp is ignored.
            if (currentModifiedTime > lastModifiedTime) {
                // File has been modified (throttle log spam to once every 10 minutes)
                long now = System.currentTimeMillis();
                // 600_000 ms is 10 minutes. Only the log line is throttled; the reload still runs
                // on every detected change.
                if (now - lastConfigChangeLogTime > 600_000) {
                    logger.info("[Anticheat] [Config] 🔄 Config file change detected, reloading...");
                    lastConfigChangeLogTime = now;
                }

                ConfigManager.Config newConfig = ConfigManager.loadOrCreateConfig(logger);
                // lastModifiedTime advances only when a config is applied. A rejected or
                // unreadable file is loaded and reported again at every check until it changes.
                if (newConfig != null) {
                    // Validate the new config before applying it
                    if (validateConfig(newConfig)) {
                        // Log what changed
                        logConfigChanges(config, newConfig);

                        // Update the global config reference
                        updateGlobalConfig(newConfig);

                        // Remember the modification time of the file as the reload rewrote it
                        lastModifiedTime = configFile.lastModified();
                    } else {
                        logger.warn("[Anticheat] [Config] ❌ Config validation failed, keeping old configuration");
                    }
                } else {
                    logger.error("[Anticheat] [Config] ❌ Failed to reload configuration");
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the schedule alive, because scheduleWithFixedDelay cancels
            // further runs once a task throws.
            logger.error("[Anticheat] [Config] ❌ Error checking for config changes", e);
        }
    }

    /**
     * Validate the new configuration
     */
    private boolean validateConfig(ConfigManager.Config newConfig) {
        try {
            // Basic validation - ensure critical values are reasonable
            if (newConfig.serverName == null) {
                return false;
            }

            // Zero is rejected here, while packetKickThreshold below accepts zero.
            if (newConfig.maxReachDistance <= 0) {
                return false;
            }

            if (newConfig.autoClickerMaxCps <= 0) {
                return false;
            }

            // Both bounds are inclusive: 0.0 and 5.0 pass, 5.01 fails.
            if (newConfig.maxAllowedGamma < 0.0 || newConfig.maxAllowedGamma > 5.0) {
                return false;
            }

            if (newConfig.packetKickThreshold < 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.error("[Anticheat] [Config] Config validation error", e);
            return false;
        }
    }

    /**
     * Update the global config reference
     */
    private void updateGlobalConfig(ConfigManager.Config newConfig) {
        ConfigManager.apply(newConfig);
    }

    /**
     * Log what configuration values changed
     */
    private void logConfigChanges(ConfigManager.Config oldConfig, ConfigManager.Config newConfig) {
        // Only these three toggles are compared; when none differ, nothing is logged.
        StringBuilder changes = new StringBuilder();

        if (oldConfig.anticheatEnabled != newConfig.anticheatEnabled) {
            changes.append("anticheatEnabled: ").append(oldConfig.anticheatEnabled)
                   .append(" → ").append(newConfig.anticheatEnabled).append("; ");
        }

        if (oldConfig.enableReachDetection != newConfig.enableReachDetection) {
            changes.append("enableReachDetection: ").append(oldConfig.enableReachDetection)
                   .append(" → ").append(newConfig.enableReachDetection).append("; ");
        }

        if (oldConfig.enableAutoClickerDetection != newConfig.enableAutoClickerDetection) {
            changes.append("enableAutoClickerDetection: ").append(oldConfig.enableAutoClickerDetection)
                   .append(" → ").append(newConfig.enableAutoClickerDetection).append("; ");
        }

        if (changes.length() > 0) {
            logger.info("[Anticheat] [Config] Configuration changes: {}", changes.toString());
        }
    }

    /**
     * Check if hot reloading is enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Force a config reload immediately
     */
    public synchronized boolean forceReload() {
        // Runs on the caller's thread, whether or not start() was called, one at a time with the
        // scheduled check.
        logger.info("[Anticheat] [Config] 🔄 Forced config reload requested");

        try {
            ConfigManager.Config newConfig = ConfigManager.loadOrCreateConfig(logger);
            if (newConfig != null && validateConfig(newConfig)) {
                updateGlobalConfig(newConfig);

                File configFile = configPath.toFile();
                if (configFile.exists()) {
                    // Refreshing the timestamp stops the next scheduled check from reloading the
                    // same file again.
                    lastModifiedTime = configFile.lastModified();
                }

                logger.info("[Anticheat] [Config] ✓ Forced reload completed successfully");
                return true;
            } else {
                logger.warn("[Anticheat] [Config] ❌ Forced reload failed - invalid config");
                return false;
            }
        } catch (Exception e) {
            logger.error("[Anticheat] [Config] ❌ Forced reload error", e);
            return false;
        }
    }
}
