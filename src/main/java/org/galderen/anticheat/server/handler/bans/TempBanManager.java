/*
 * Keeps temporary bans keyed by player UUID in a concurrent in-memory map and mirrors it to a
 * pretty-printed JSON file. initialize stores the logger and loads the file on the caller's
 * thread. After that, addBan and removeBan change the map and queue a full rewrite, getBanInfo
 * drops expired entries when they are looked up, and reload re-reads the file. Writes and reloads
 * run one at a time on a single daemon IO thread, in the order they were queued. Loading and
 * saving both first move a legacy file to the new path when only the legacy one exists.
 */
package org.galderen.anticheat.server.handler.bans;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TempBanManager {
    /**
     * A relative path, so it resolves against the server's working directory.
     */
    private static final String TEMP_BANS_FILE = "config/admanticheat/tempbans/adm_tempbans.json";
    private static final String LEGACY_TEMP_BANS_FILE = "config/anticheat_tempbans.json";
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    /**
     * Read and written from command threads and from the IO thread, hence the concurrent map.
     */
    private static final Map<UUID, TempBanInfo> tempBans = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Null until initialize runs; every log call checks it, so methods called earlier just skip
     * logging.
     */
    private static org.slf4j.Logger LOGGER;
    /**
     * One worker runs tasks in submission order, so a reload queued after a save reads what that
     * save wrote. As a daemon thread it does not keep the JVM alive.
     */
    private static final java.util.concurrent.ExecutorService BAN_IO_EXECUTOR = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ADM-TempBan-IO");
        t.setDaemon(true);
        return t;
    });

    public static void initialize(org.slf4j.Logger logger) {
        LOGGER = logger;
        loadTempBans();
    }

    /**
     * banStart and banEnd are epoch milliseconds, compared against System.currentTimeMillis. All
     * fields are final, so a copy handed out by getAllBans cannot change stored bans.
     */
    public static class TempBanInfo {
        public final String playerName;
        public final String reason;
        public final long banStart;
        public final long banEnd;

        public TempBanInfo(String playerName, String reason, long banStart, long banEnd) {
            this.playerName = playerName;
            this.reason = reason;
            this.banStart = banStart;
            this.banEnd = banEnd;
        }
    }

    /**
     * Returns at once. The map is read when the task runs, not when it is queued, so each queued
     * task writes the whole map as it stands at that moment.
     */
    public static void saveTempBans() {
        BAN_IO_EXECUTOR.execute(() -> {
            try {
                File tempDir = new File("config/admanticheat/tempbans");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }

                // Runs only while the new file is absent; loading has normally migrated it already,
                // so the in-memory map that ends up on disk holds the legacy bans.
                migrateLegacyTempBansIfNeeded();

                com.google.gson.JsonObject json = new com.google.gson.JsonObject();
                // Iterating a ConcurrentHashMap does not lock it, so a put made during the write
                // may or may not be included; the next save picks it up.
                tempBans.forEach((uuid, info) -> {
                    com.google.gson.JsonObject banInfo = new com.google.gson.JsonObject();
                    banInfo.addProperty("playerName", info.playerName);
                    banInfo.addProperty("reason", info.reason);
                    banInfo.addProperty("banStart", info.banStart);
                    banInfo.addProperty("banEnd", info.banEnd);
                    json.add(uuid.toString(), banInfo);
                });

                // FileWriter truncates the file and uses the platform default charset.
                try (java.io.FileWriter writer = new java.io.FileWriter(TEMP_BANS_FILE)) {
                    GSON.toJson(json, writer);
                }
            } catch (Exception e) {
                if (LOGGER != null) {
                    LOGGER.error("[Anticheat] [Bans] ❌ Failed to save temp-bans", e);
                }
            }
        });
    }

    public static void loadTempBans() {
        try {
            migrateLegacyTempBansIfNeeded();
            File file = new File(TEMP_BANS_FILE);
            if (!file.exists()) {
                // No file at all empties memory, unlike a read or parse failure, which keeps it.
                tempBans.clear();
                return;
            }

            com.google.gson.JsonObject json;
            try (java.io.FileReader reader = new java.io.FileReader(file)) {
                json = GSON.fromJson(reader, com.google.gson.JsonObject.class);
            }
            // Replaced only after the file has been read and parsed. If reading or parsing throws,
            // the bans already in memory are kept. Entries are swapped in, never cleared first, so
            // a lookup meanwhile still finds a ban that the file holds.
            Map<UUID, TempBanInfo> loaded = new java.util.HashMap<>();

            long now = System.currentTimeMillis();
            json.entrySet().forEach(entry -> {
                // Each entry has its own try, so a bad UUID key or a missing banEnd skips and logs
                // only that entry.
                try {
                    UUID uuid = UUID.fromString(entry.getKey());
                    com.google.gson.JsonObject banInfo = entry.getValue().getAsJsonObject();

                    long banEnd = banInfo.get("banEnd").getAsLong();

                    // Expired bans are dropped on load
                    if (banEnd > now) {
                        // playerName is optional and defaults to an empty string. reason and
                        // banStart are read only for active bans, so an expired entry missing them
                        // is skipped without a log line.
                        String playerName = banInfo.has("playerName") ? banInfo.get("playerName").getAsString() : "";
                        String reason = banInfo.get("reason").getAsString();
                        long banStart = banInfo.get("banStart").getAsLong();
                        loaded.put(uuid, new TempBanInfo(playerName, reason, banStart, banEnd));
                    }
                } catch (Exception e) {
                    if (LOGGER != null) {
                        LOGGER.error("[Anticheat] [Bans] ❌ Failed to load temp-ban entry", e);
                    }
                }
            });
            // Example: memory {A, B} and a file with active {B, C} gives {B, C}, with B replaced
            // by the file's version. A ban missing from the file, or expired in it, is dropped.
            tempBans.keySet().retainAll(loaded.keySet());
            tempBans.putAll(loaded);

            if (LOGGER != null) {
                LOGGER.info("[Anticheat] [Bans] ⓘ Loaded {} active temp-bans", tempBans.size());
            }
        } catch (Exception e) {
            if (LOGGER != null) {
                LOGGER.error("[Anticheat] [Bans] ❌ Failed to load temp-bans", e);
            }
        }
    }

    /**
     * Copies and then deletes the legacy file only while the new one does not exist. Once the new
     * file exists, the legacy file is left alone.
     */
    private static void migrateLegacyTempBansIfNeeded() {
        try {
            File legacy = new File(LEGACY_TEMP_BANS_FILE);
            File dest = new File(TEMP_BANS_FILE);
            if (legacy.exists() && !dest.exists()) {
                File destDir = dest.getParentFile();
                if (destDir != null && !destDir.exists()) {
                    destDir.mkdirs();
                }
                try (java.io.InputStream in = new java.io.FileInputStream(legacy);
                     java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    int r;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                    }
                }
                // Runs only after both streams have closed without throwing.
                legacy.delete();
                if (LOGGER != null) {
                    LOGGER.info("[Anticheat] Migrated legacy tempbans from {} to {}",
                            legacy.getAbsolutePath(), dest.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            if (LOGGER != null) {
                LOGGER.warn("[Anticheat] Failed to migrate legacy tempbans", e);
            }
        }
    }


    public static void reload() {
        // Queued on the IO thread, so it runs after any saves already pending and the caller does
        // not wait for the load.
        BAN_IO_EXECUTOR.execute(TempBanManager::loadTempBans);
    }

    public static void addBan(UUID uuid, String playerName, String reason, long banStart, long banEnd) {
        tempBans.put(uuid, new TempBanInfo(playerName, reason, banStart, banEnd));
        saveTempBans();
    }

    /**
     * Reports whether the map held the UUID, even for an expired ban. A save is queued only when
     * something was removed.
     */
    public static boolean removeBan(UUID uuid) {
        boolean removed = tempBans.containsKey(uuid);
        if (removed) {
            tempBans.remove(uuid);
            saveTempBans();
        }
        return removed;
    }

    /**
     * Returns null for an unknown UUID without saving. A ban whose banEnd equals now counts as
     * expired: it is removed, a save is queued, and null is returned.
     */
    public static TempBanInfo getBanInfo(UUID uuid) {
        TempBanInfo ban = tempBans.get(uuid);

        if (ban != null) {

            long now = System.currentTimeMillis();
            if (ban.banEnd > now) {
                return ban;
            } else {

                tempBans.remove(uuid);
                saveTempBans();
            }
        }
        return null;
    }

    public static Map<UUID, TempBanInfo> getAllBans() {
        // A copy, so later changes to the bans do not show up in it.
        return new java.util.HashMap<>(tempBans);
    }

    /**
     * Example: 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second, so "1d 1h 1m 1s". 3600000
     * gives "1h " and trim removes the trailing space. Anything under a second gives "0s". Days
     * have no upper cap.
     */
    public static String formatBanDuration(long remainingMs) {
        long seconds = (remainingMs / 1000) % 60;
        long minutes = (remainingMs / (1000 * 60)) % 60;
        long hours = (remainingMs / (1000 * 60 * 60)) % 24;
        long days = (remainingMs / (1000 * 60 * 60 * 24));

       StringBuilder timeLeft = new StringBuilder();
        if (days > 0) timeLeft.append(days).append("d ");
        if (hours > 0) timeLeft.append(hours).append("h ");
        if (minutes > 0) timeLeft.append(minutes).append("m ");
        if (seconds > 0 || timeLeft.length() == 0) timeLeft.append(seconds).append("s");

        return timeLeft.toString().trim();
    }

    /**
     * The last character is the unit, in any case, and the rest must parse as a long. "10m" gives
     * 600000 and "2D" gives 172800000. Input of "", "m", "10x", "1.5h" or null lands in the catch
     * or the default branch and gives -1. "-5m" gives -300000, which callers treating values at or
     * below zero as invalid also reject.
     */
    public static long parseDuration(String duration) {
        try {
            String value = duration.substring(0, duration.length() - 1);
            String unit = duration.substring(duration.length() - 1).toLowerCase(Locale.ROOT);
            long amount = Long.parseLong(value);
            return switch (unit) {
                case "s" -> amount * 1000;
                case "m" -> amount * 60 * 1000;
                case "h" -> amount * 60 * 60 * 1000;
                case "d" -> amount * 24 * 60 * 60 * 1000;
                default -> -1;
            };
        } catch (Exception e) {
            return -1;
        }
    }
}
