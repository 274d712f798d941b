/*
 * Classifies a client's reported mod IDs. Connector counts as present when any ID matches a
 * presence ID. Only in that case are footprint IDs collected and every remaining ID checked
 * against SinytraDetectorAllowedList, with unlisted ones flagged. The outcome is returned as a
 * Result holding read-only views of the sets.
 */
package org.galderen.anticheat.server.detection.sinytra;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Detects the presence of Sinytra Connector and checks if there are non-allowedlisted mods
 * present, which indicates potential cheat usage.
 *
 * If player has Connector installed but only footprint or allowlisted mods, they are legit.
 * If player has Connector installed AND non-allowedlisted mods, they're flagged as suspicious.
 */
public final class SinytraDetector {

    public static final class Result {
        public final boolean sinytraPresent;
        public final Set<String> connectorFootprint;
        public final Set<String> flaggedMods;

        private Result(boolean present, Set<String> footprint, Set<String> flagged) {
            this.sinytraPresent = present;
            // Wraps the sets passed in with unmodifiable views, and detect always passes newly
            // built sets or empty ones.
            this.connectorFootprint = Collections.unmodifiableSet(footprint);
            this.flaggedMods = Collections.unmodifiableSet(flagged);
        }
    }

    private static final Set<String> PRESENCE_IDS;
    private static final Set<String> FOOTPRINT_IDS;

    static {
        PRESENCE_IDS = Set.of("sinytra_connector", "connector");
        FOOTPRINT_IDS = Set.of("qfapi", "quilted_fabric_api", "pollen", "qsl", "fabric_api");
    }

    public static Result detect(Set<String> clientModIds) {
        // Null or empty input yields an absent result with two empty sets.
        if (clientModIds == null || clientModIds.isEmpty()) {
            return new Result(false, Collections.emptySet(), Collections.emptySet());
        }

        // Null entries are dropped and IDs are lowercased with Locale.ROOT, so "Fabric_API" and
        // "fabric_api" collapse into one entry.
        Set<String> lower = new HashSet<>();
        for (String id : clientModIds) {
            if (id == null) continue;
            lower.add(id.toLowerCase(Locale.ROOT));
        }

        boolean present = false;
        Set<String> footprint = new HashSet<>();
        for (String id : lower) {
            if (PRESENCE_IDS.contains(id)) {
                present = true;
                footprint.add(id);
            }
        }
        if (present) {
            for (String id : lower) {
                if (FOOTPRINT_IDS.contains(id)) {
                    footprint.add(id);
                }
            }
        }

        Set<String> flagged = new HashSet<>();
        // Nothing is flagged without a presence ID: {"connector","sodium","xyz"} gives present,
        // footprint {connector}, flagged {xyz}, while {"sodium","xyz"} flags nothing.
        if (present) {
            for (String id : lower) {
                if (PRESENCE_IDS.contains(id) || FOOTPRINT_IDS.contains(id)) {
                    continue;
                }
                if (!SinytraDetectorAllowedList.isAllowed(id)) {
                    flagged.add(id);
                }
            }
        }

        return new Result(present, footprint, flagged);
    }
}
