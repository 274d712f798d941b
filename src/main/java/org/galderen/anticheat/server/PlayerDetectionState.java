/*
 * Holds shared per-player detection state as static maps and sets keyed by UUID, each backed by a
 * ConcurrentHashMap so several threads can read and update them. The private constructor keeps the
 * class from being instantiated, and nothing here removes entries, so clearing them is up to the
 * code that uses them.
 */
package org.galderen.anticheat.server;

import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerDetectionState {
    public static final Map<UUID, Integer> flyEventCounts = new ConcurrentHashMap<>();
    public static final Map<UUID, Long> lastGrounded = new ConcurrentHashMap<>();
    /**
     * Collections.newSetFromMap over a ConcurrentHashMap gives a concurrent set without a
     * dedicated set class.
     */
    public static final Set<UUID> flyWarned = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public static final Set<UUID> flyKicked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public static final Set<UUID> flyBanned = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public static final Set<UUID> highPingWarned = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static final Map<UUID, Integer> espEventCounts = new ConcurrentHashMap<>();
    public static final Set<UUID> espWarned = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public static final Set<UUID> espKicked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    public static final Set<UUID> espBanned = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Only this outer map is concurrent; each List value, like each Deque in
     * recentVerticalSpeedsMap, is whatever collection the inserting code supplies.
     */
    public static final Map<UUID, List<Object>> espDetectionHistory = new ConcurrentHashMap<>();
    public static final Map<UUID, Long> lastEspDetectionTime = new ConcurrentHashMap<>();

    public static final Map<UUID, Long> lastFlyDetectionTime = new ConcurrentHashMap<>();
    public static final Map<UUID, Integer> xraySuspiciousTicks = new ConcurrentHashMap<>();
    public static final Map<UUID, Deque<Double>> recentVerticalSpeedsMap = new ConcurrentHashMap<>();

    private PlayerDetectionState() {
    }
}
