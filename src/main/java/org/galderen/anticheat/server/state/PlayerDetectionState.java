/*
 * Holds mutable per-player detection state in static collections keyed by UUID, shared by any code
 * that reads or writes them; the private constructor prevents instances. The maps are
 * ConcurrentHashMaps and the sets are backed by them, so single operations on them are
 * thread-safe. The Deque and List values are whatever callers store. Fly and ESP each have a
 * counter, a last-detection time and warned, kicked and banned sets, while the vertical speed
 * deques and X-ray ticks stand alone.
 */
package org.galderen.anticheat.server.state;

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
  public static final Set<UUID> flyWarned = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  public static final Set<UUID> flyKicked = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  public static final Set<UUID> flyBanned = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

  public static final Map<UUID, Integer> espEventCounts = new ConcurrentHashMap<>();
  public static final Set<UUID> espWarned = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  public static final Set<UUID> espKicked = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  public static final Set<UUID> espBanned = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
  public static final Map<UUID, List<Object>> espDetectionHistory = new ConcurrentHashMap<>();
  public static final Map<UUID, Long> lastEspDetectionTime = new ConcurrentHashMap<>();
  public static final Map<UUID, Long> lastFlyDetectionTime = new ConcurrentHashMap<>();

  public static final Map<UUID, Integer> xraySuspiciousTicks = new ConcurrentHashMap<>();

  public static final Map<UUID, Deque<Double>> recentVerticalSpeedsMap = new ConcurrentHashMap<>();

  private PlayerDetectionState() {
  }
}
