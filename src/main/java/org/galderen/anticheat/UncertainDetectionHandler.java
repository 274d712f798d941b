/*
 * Decides a ban once a player's stored count of uncertain hack flags reaches fifteen.
 */
package org.galderen.anticheat;

import java.util.UUID;

public class UncertainDetectionHandler {
    public boolean shouldBanForUncertain(UUID uuid) {
        // Players with no recorded flags count as zero and never qualify.
        int uncertainCount = PlayerDetectionState.uncertainHackFlags.getOrDefault(uuid, 0);
        return uncertainCount >= 15;
    }
}
