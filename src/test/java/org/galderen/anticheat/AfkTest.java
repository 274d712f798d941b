/*
 * Starts a server that kicks after 3 seconds without movement and with no grace period, joins Ada
 * and Otto, and opts Otto out from the console. It checks that Ada is warned, then kicked, that
 * Otto stays, and that an AFK Kick embed naming Ada was posted.
 */
package org.galderen.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AFK: a player who does not move is warned, then kicked, unless opted out. */
class AfkTest {
    @BeforeAll
    static void start() throws Exception {
        StandIn.startServer("{\"enableAfkKick\": true, \"afkKickThresholdSeconds\": 3, \"afkGraceSeconds\": 0}",
                "{\"webhookUrl\": \"" + StandIn.hookUrl() + "\", \"afkAdminEmbedEnabled\": true}");
        // Without a server ID file joins are refused, as JoinTest's first case shows.
        StandIn.writeServerIdFile();
    }

    @Test
    void standingStillIsWarnedThenKickedUnlessOptedOut() throws Exception {
        try (StandIn.Client ada = StandIn.client("Ada").join(); StandIn.Client otto = StandIn.client("Otto").join()) {
            StandIn.console("adm afkopt Otto");
            ada.await("You will be kicked for inactivity");
            assertTrue(ada.kicked().contains("Kicked for being AFK"));
            // The wait runs past Ada's kick, so Otto would already be gone if the opt-out were
            // ignored.
            Thread.sleep(1500);
            assertTrue(otto.connected());
        }
        // HOOKS is checked after both clients are closed.
        assertTrue(StandIn.HOOKS.stream().anyMatch(h -> h.contains("AFK Kick") && h.contains("Ada")));
    }
}
