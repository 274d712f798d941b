/*
 * Holds process-wide high-ping state: a concurrent set of players already warned and a concurrent
 * per-player strike count, plus mutable threshold settings. reset drops one player from both.
 */
package org.galderen.anticheat.server.detection.ping;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HighPingManager {
    public static final Set<UUID> highPingWarned = ConcurrentHashMap.newKeySet();
    public static final Map<UUID, Integer> highPingStrikes = new ConcurrentHashMap<>();
    public static int pingThresholdMs = 350;
    public static int maxStrikes = 5;

    private HighPingManager() {
    }

    public static void reset(UUID uuid) {
        highPingWarned.remove(uuid);
        highPingStrikes.remove(uuid);
    }
}
