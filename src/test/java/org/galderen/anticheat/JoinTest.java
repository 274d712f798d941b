/*
 * Runs ordered cases against one server. The first must run before any ID file exists. The second
 * writes it, and every later join is compared against it. All three webhook URLs point at the same
 * receiver, so HOOKS collects mismatch, join and leave posts together. The debug settings make the
 * comparison go to a log file that the second case reads.
 */
package org.galderen.anticheat;

import static org.galderen.anticheat.StandIn.HOOKS;
import static org.galderen.anticheat.StandIn.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The join compliance check, bans at join, the resend on /adm reload and the join webhooks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JoinTest {
    @BeforeAll
    static void start() throws Exception {
        String hook = StandIn.hookUrl();
        StandIn.startServer("{\"modBlacklist\": [\"blockedmod\"], \"ignoredModIds\": [\"connector\", \"wurst\"],"
                        + " \"ignoredPackIds\": [\"Ignored.zip\"], \"debug\": true, \"debugShowFullIds\": true,"
                        + " \"debugSaveToFile\": true, \"debugLogFile\": \"config/admanticheat/debug.log\"}",
                "{\"webhookUrl\": \"" + hook + "\", \"playerJoinWebhookUrl\": \"" + hook + "\", \"playerLeaveWebhookUrl\": \"" + hook + "\"}");
    }

    @Test
    @Order(1)
    void aJoinIsRefusedWhileTheServerHasNoIdFile() throws Exception {
        try (StandIn.Client amy = StandIn.client("Amy").join()) {
            // No server ID file has been written yet, so the join is refused.
            assertTrue(amy.kicked().contains("Server mod/resourcepack list missing"));
        }
    }

    @Test
    @Order(2)
    void aMatchingClientStaysAndTheComparisonIsLogged() throws Exception {
        // From here on, joins are compared with this file.
        StandIn.writeServerIdFile();
        try (StandIn.Client ben = StandIn.client("Ben").join()) {
            // This is the log written by HandshakeResponse.handle.
            StandIn.awaitLog("Handshake response received from Ben");
            StandIn.awaitLog("Player Ben passed ID validation");
            ben.await("Server has ADM active");
            // The short wait catches a kick that arrives after validation.
            Thread.sleep(500);
            assertTrue(ben.connected());
            String debug = Files.readString(Paths.get("config/admanticheat/debug.log"));
            // debugSaveToFile writes the comparison to the configured debugLogFile.
            assertTrue(debug.contains("Player: Ben") && debug.contains("PASSED"), debug);

            // A reload makes the client resend its ID list, so a second validation is logged for
            // Ben.
            console("adm reload");
            ben.await("Securely resending IdList to server");
            // Polls up to about 5 s for the second pass. Exactly two passes are expected, not
            // more.
            for (int i = 0; i < 100 && StandIn.count("Player Ben passed ID validation") < 2; i++) Thread.sleep(50);
            assertEquals(2, StandIn.count("Player Ben passed ID validation"));
        }
    }

    @Test
    @Order(3)
    void anExtraModIsKickedWithAWebhook() throws Exception {
        StandIn.Client cal = StandIn.client("Cal");
        // The extra jar sits only in Cal's client directory, and the kick reason must name it.
        StandIn.modJar(cal.dir.resolve("mods/extramod.jar"), "extramod", false);
        try (cal) {
            String reason = cal.join().kicked();
            assertTrue(reason.contains("do not match the server") && reason.contains("extramod"), reason);
        }
        assertTrue(HOOKS.stream().anyMatch(h -> h.contains("Mod/Resourcepack Mismatch") && h.contains("Cal")));
    }

    @Test
    @Order(4)
    void aBlacklistedModIsKicked() throws Exception {
        StandIn.Client dan = StandIn.client("Dan");
        // blockedmod is on the server's modBlacklist, which gives a different reason than a plain
        // mismatch.
        StandIn.modJar(dan.dir.resolve("mods/blockedmod.jar"), "blockedmod", false);
        try (dan) {
            String reason = dan.join().kicked();
            assertTrue(reason.contains("Blocked mods/resource packs detected") && reason.contains("blockedmod"), reason);
        }
    }

    @Test
    @Order(5)
    void anIgnoredPackIsNotCompared() throws Exception {
        StandIn.Client eve = StandIn.client("Eve");
        Files.createDirectories(eve.dir.resolve("resourcepacks"));
        // The file name is lower case while the config lists Ignored.zip, and the client must
        // still pass.
        Files.writeString(eve.dir.resolve("resourcepacks/ignored.zip"), "pack");
        try (eve) {
            eve.join();
            StandIn.awaitLog("Player Eve passed ID validation");
            assertTrue(eve.connected());
        }
    }

    @Test
    @Order(6)
    void aConnectorClientWithABlacklistedFabricModIsKicked() throws Exception {
        StandIn.Client fin = StandIn.client("Fin");
        StandIn.modJar(fin.dir.resolve("mods/connector.jar"), "connector", false);
        // wurst is written with the last argument true, unlike every other jar here.
        StandIn.modJar(fin.dir.resolve("mods/wurst.jar"), "wurst", true);
        try (fin) {
            String reason = fin.join().kicked();
            assertTrue(reason.contains("Blacklisted client mod(s) detected") && reason.contains("wurst"), reason);
        }
        // Polls up to about 5 s for a webhook naming wurst.
        for (int i = 0; i < 100 && HOOKS.stream().noneMatch(h -> h.contains("wurst")); i++) Thread.sleep(50);
        assertTrue(HOOKS.stream().anyMatch(h -> h.contains("wurst")));
    }

    @Test
    @Order(7)
    void aBannedPlayerIsKickedAtJoinWithReasonAndTimeLeft() throws Exception {
        // The ban is made by name before Gus ever joins.
        console("adm tempban Gus 1h griefing");
        try (StandIn.Client gus = StandIn.client("Gus")) {
            String reason = gus.join().kicked();
            assertTrue(reason.contains("temporarily banned") && reason.contains("griefing") && reason.contains("Time left"), reason);
        }
    }

    @Test
    @Order(8)
    void joinAndLeaveAreSentToTheirWebhooks() throws Exception {
        try (StandIn.Client hal = StandIn.client("Hal").join()) {
            StandIn.awaitLog("Player Hal passed ID validation");
        }
        // The leave post is the last to arrive. Counting exactly one join and one leave post for
        // Hal rules out duplicates.
        for (int i = 0; i < 100 && HOOKS.stream().noneMatch(h -> h.contains("Hal** left")); i++) Thread.sleep(50);
        assertEquals(1, HOOKS.stream().filter(h -> h.contains("Player Joined") && h.contains("Hal")).count());
        assertEquals(1, HOOKS.stream().filter(h -> h.contains("Player Left") && h.contains("Hal")).count());
    }
}
