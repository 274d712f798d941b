/*
 * Collects formatted validation debug lines in a queue and writes them out as one block. start
 * clears the queue and adds a header, the logging methods append lines, and end appends the result
 * and drains the queue to the logger. On a dedicated server with debugSaveToFile set, end also
 * appends the block to a file. Every logging method returns at once when config.debug is off, so
 * nothing is buffered. Lines carry § colour codes, which are stripped from console output unless
 * debugColoredOutput is set; the file always gets the stripped text.
 */
package org.galderen.anticheat.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.galderen.anticheat.core.config.ConfigManager;
import org.slf4j.Logger;

/**
 * Handles all debug logging functionality with configurable features.
 */
public class DebugLogger {
    private final Logger logger;
    private final ConfigManager.Config config;
    /**
     * One queue per instance, so overlapping start/end runs on the same instance would mix their
     * lines into one block.
     */
    private final ConcurrentLinkedQueue<String> debugBuffer = new ConcurrentLinkedQueue<>();
    
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DebugLogger(Logger logger, ConfigManager.Config config) {
        this.logger = logger;
        this.config = config;
    }

    public void start(String playerName) {
        if (!config.debug) return;
        
        // Drops lines left over from a run that never reached end.
        debugBuffer.clear();
        log("\n§b========== ID Validation Debug Start ==========");
        log("§7Time: " + DATE_FORMAT.format(new Date()));
        log("§7Player: " + playerName);
    }

    public void end(boolean success) {
        if (!config.debug) return;
        
        log("\n§6=== Validation Result ===");
        log(success ? "§a✔ PASSED" : "§c✖ FAILED");
        log("§b=======================================");

        // Output the buffered logs
        StringBuilder output = new StringBuilder();
        String line;
        // poll empties the queue while building the block, so each line is output once.
        while ((line = debugBuffer.poll()) != null) {
            output.append(line).append("\n");
        }

        if (FMLEnvironment.dist.isDedicatedServer() || config.debug) {
            if (config.debugColoredOutput) {
                logger.info("[Anticheat] [Debug] 🔍 {}", output.toString());
            } else {
                logger.info("[Anticheat] [Debug] 🔍 {}", stripColors(output.toString()));
            }
        }
        // Optionally save to file
        if (config.debugSaveToFile && FMLEnvironment.dist.isDedicatedServer()) {
            try {
                File logFile = new File(config.debugLogFile);
                File parentDir = logFile.getParentFile();
                
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                    writer.println(stripColors(output.toString()));
                }
            } catch (IOException e) {
                logger.error("[Anticheat] [Debug] ❌ Failed to write debug log to file: {}", e.getMessage());
            }
        }
    }

    public void logIgnoredMod(String modId, String reason) {
        // Ignored mods are listed only when debugShowIgnored is also set.
        if (!config.debug || !config.debugShowIgnored) return;
        log("§8[Ignored] §7Mod: " + modId + " (Reason: " + reason + ")");
    }

    /**
     * startTime must come from System.currentTimeMillis for the result to be in milliseconds.
     */
    public void logTiming(String operation, long startTime) {
        if (!config.debug || !config.debugShowTimings) return;
        long duration = System.currentTimeMillis() - startTime;
        log("§8[Timing] §7" + operation + ": " + duration + "ms");
    }

    public void logModComparison(String modId, String serverID, String clientID, boolean matches) {
        if (!config.debug) return;
        
        if (matches) {
            if (config.debugShowFullIds) {
                log("  §2✔ §f" + modId + " §7(ID: " + serverID + ")");
            } else {
                // Shortened IDs keep the first 8 characters: "3fa9c01be2" shows as "3fa9c01b...",
                // while a 3-character ID stays whole with "..." appended.
                log("  §2✔ §f" + modId + " §7(ID: " + serverID.substring(0, Math.min(8, serverID.length())) + "...)");
            }
        } else {
            log("  §c✖ §f" + modId);
            log("    §7Server: " + (config.debugShowFullIds ? serverID : serverID.substring(0, Math.min(8, serverID.length())) + "..."));
            log("    §7Client: " + (config.debugShowFullIds ? clientID : clientID.substring(0, Math.min(8, clientID.length())) + "..."));
        }
    }

    public void logExtraMod(String modId, String clientID) {
        if (!config.debug) return;
        log("  §c✖ Extra mod on client: §f" + modId);
        log("    §7ID: " + (config.debugShowFullIds ? clientID : clientID.substring(0, Math.min(8, clientID.length())) + "..."));
    }

    public void logMissingMod(String modId, String serverID) {
        if (!config.debug) return;
        log("  §c✖ Missing mod: §f" + modId);
        log("    §7Required ID: " + (config.debugShowFullIds ? serverID : serverID.substring(0, Math.min(8, serverID.length())) + "..."));
    }

    public void logResourcePack(String packName, String packID, boolean modified) {
        if (!config.debug) return;
        
        if (modified) {
            log("  §c✖ Modified resource pack: §f" + packName);
            log("    §7ID: " + (config.debugShowFullIds ? packID : packID.substring(0, Math.min(8, packID.length())) + "..."));
        } else {
            log("  §5• §f" + packName + " §7(ID: " + (config.debugShowFullIds ? packID : packID.substring(0, Math.min(8, packID.length())) + "...") + ")");
        }
    }

    private void log(String message) {
        // Only queues the line; nothing reaches the logger until end.
        debugBuffer.offer(message);
    }

    private String stripColors(String input) {
        // Removes § followed by a digit or by a, b, c, d, e, f, k, l, m, n, o or r, so "§aPASSED"
        // becomes "PASSED". Other § sequences stay.
        return input.replaceAll("§[0-9a-fklmnor]", "");
    }
}
