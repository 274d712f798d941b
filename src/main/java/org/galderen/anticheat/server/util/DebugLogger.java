/*
 * Collects one validation run's debug lines in a queue and emits them as one block. Call start,
 * then any of the log methods, then end. start clears the queue, the log methods append to it, and
 * end drains it into one string, sends it to the logger and, on a dedicated server, can append it
 * to a file. Every public method does nothing unless config.debug is set. The buffer belongs to
 * the instance, so two runs interleaved on one DebugLogger mix their lines.
 */
package org.galderen.anticheat.server.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.slf4j.Logger;

public class DebugLogger {
  private final Logger logger;
  private final ConfigManager.Config config;
  private final ConcurrentLinkedQueue<String> debugBuffer = new ConcurrentLinkedQueue<>();
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public DebugLogger(Logger logger, ConfigManager.Config config) {
    this.logger = logger;
    this.config = config;
  }

  public void start(String playerName) {
    if (!config.debug)
      return;
    // Clearing drops any lines left by a run that never reached end.
    debugBuffer.clear();
    log("\n§b========== ID Validation Debug Start ==========");
    log("§7Time: " + DATE_FORMAT.format(new Date()));
    log("§7Player: " + playerName);
  }

  public void end(boolean passed) {
    if (!config.debug)
      return;
    log("\n§6=== Validation Result ===");
    log(passed ? "§a✔ PASSED" : "§c✖ FAILED");
    log("§b=======================================");

    StringBuilder output = new StringBuilder();
    String message;
    // poll removes each line as it goes, leaving the queue empty for the next run. Every line, the
    // last included, gets a trailing newline.
    while ((message = debugBuffer.poll()) != null) {
      output.append(message).append("\n");
    }

    if (ADMEnvironment.isDedicatedServerEnv() || config.debug) {
      // debugColoredOutput decides whether the § codes stay in the logged text; the file copy
      // below is always stripped.
      if (config.debugColoredOutput) {
        logger.info("[Anticheat] [Debug] 🔍 {}", output.toString());
      } else {
        logger.info("[Anticheat] [Debug] 🔍 {}", stripColors(output.toString()));
      }
    }

    // The file is written only on a dedicated server, even when debugSaveToFile is set. If the
    // parent directories cannot be created, the IOException from FileWriter is what reaches the
    // catch.
    if (config.debugSaveToFile && ADMEnvironment.isDedicatedServerEnv()) {
      try {
        File logFile = new File(config.debugLogFile);
        File parentDir = logFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
          parentDir.mkdirs();
        }

        // FileWriter in append mode adds each run after the earlier ones, and try-with-resources
        // closes the writer even if println fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
          writer.println(stripColors(output.toString()));
        }
      } catch (IOException e) {
        logger.error("[Anticheat] [Debug] ❌ Failed to write debug log to file: {}", e.getMessage());
      }
    }
  }

  public void logIgnoredMod(String modId, String reason) {
    if (!config.debug || !config.debugShowIgnored)
      return;
    log("§8[Ignored] §7Mod: " + modId + " (Reason: " + reason + ")");
  }

  public void logTiming(String step, long startTime) {
    // startTime is expected from System.currentTimeMillis; a start 1000 ms earlier logs "1000ms".
    if (!config.debug || !config.debugShowTimings)
      return;
    long elapsed = System.currentTimeMillis() - startTime;
    log("§8[Timing] §7" + step + ": " + elapsed + "ms");
  }

  /**
   * Without debugShowFullIds, IDs are cut to their first 8 characters; a shorter ID is shown
   * whole. The other ID loggers below behave the same way.
   */
  public void logModComparison(String modId, String serverID, String clientID, boolean match) {
    if (!config.debug)
      return;
    // A match prints one line with only the server ID; a mismatch prints the mod ID, then each ID
    // on its own indented line.
    if (match) {
      log("  §2✔ §f" + modId + (config.debugShowFullIds ? " §7(ID: " + serverID + ")"
          : " §7(ID: " + serverID.substring(0, Math.min(8, serverID.length())) + "...)"));
    } else {
      log("  §c✖ §f" + modId);
      log("    §7Server: " + (config.debugShowFullIds ? serverID : serverID.substring(0, Math.min(8, serverID.length())) + "..."));
      log("    §7Client: " + (config.debugShowFullIds ? clientID : clientID.substring(0, Math.min(8, clientID.length())) + "..."));
    }
  }

  public void logExtraMod(String modId, String clientID) {
    if (!config.debug)
      return;
    log("  §c✖ Extra mod on client: §f" + modId);
    log("    §7ID: " + (config.debugShowFullIds ? clientID : clientID.substring(0, Math.min(8, clientID.length())) + "..."));
  }

  public void logMissingMod(String modId, String serverID) {
    if (!config.debug)
      return;
    log("  §c✖ Missing mod: §f" + modId);
    log("    §7Required ID: " + (config.debugShowFullIds ? serverID : serverID.substring(0, Math.min(8, serverID.length())) + "..."));
  }

  public void logResourcePack(String packName, String packID, boolean illegal) {
    if (!config.debug)
      return;
    // illegal switches between a two-line entry with the ID below and a single line with the ID in
    // brackets.
    if (illegal) {
      log("  §c✖ Modified resource pack: §f" + packName);
      log("    §7ID: " + (config.debugShowFullIds ? packID : packID.substring(0, Math.min(8, packID.length())) + "..."));
    } else {
      log("  §5• §f" + packName + " §7(ID: " + (config.debugShowFullIds ? packID : packID.substring(0, Math.min(8, packID.length())) + "...") + ")");
    }
  }

  private void log(String message) {
    // Lines are only queued here; nothing is printed until end drains them.
    debugBuffer.offer(message);
  }

  private String stripColors(String input) {
    // Removes § plus one lowercase code character, so "§a✔ PASSED" becomes "✔ PASSED"; uppercase
    // codes such as §A stay in place.
    return input.replaceAll("§[0-9a-fklmnor]", "");
  }
}
