/*
 * Runs every case against one server set to low limits and a 1-second config reload. Each case
 * joins clients under its own names, drives movement, attacks, inventory slots, options or packs
 * through Client.send, then asserts the kick reason, log lines and webhook text. The names differ
 * per case because state such as Flo's temp ban outlives the connection.
 */
package org.galderen.anticheat;

import static org.galderen.anticheat.StandIn.HOOKS;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's checks acting on what connected clients do, each with its webhook. */
class ChecksTest {
    @BeforeAll
    static void start() throws Exception {
        // Limits of 0 or 1 make a single event count. The 1-second reload lets the reach case's
        // file edit apply within its 2.5-second wait.
        StandIn.startServer("{\"configReloadIntervalSeconds\": 1, \"enableFlyAnticheat\": true, \"flyWarnThreshold\": 3,"
                        + " \"enableAutoClickerDetection\": true, \"enableGammaChecker\": true, \"gammaViolationLimit\": 1,"
                        + " \"reachViolationLimit\": 1, \"enableInventoryManipulationDetection\": true,"
                        + " \"maxInvalidItemStacks\": 0, \"inventoryViolationLimit\": 2, \"packetKickThreshold\": 5}",
                "{\"webhookUrl\": \"" + StandIn.hookUrl() + "\"}");
        StandIn.writeServerIdFile();
    }

    /**
     * Waiting for the server's validation log keeps a case's first send from racing the join
     * check.
     */
    static StandIn.Client joined(String name) throws Exception {
        StandIn.Client c = StandIn.client(name).join();
        StandIn.awaitLog("Player " + name + " passed ID validation");
        return c;
    }

    static void awaitHook(String text) throws InterruptedException {
        // Polls up to 100 × 50 ms, about 5 s, because webhook posts can land after the kick. On
        // failure the message lists every hook received.
        for (int i = 0; i < 100 && HOOKS.stream().noneMatch(h -> h.contains(text)); i++) Thread.sleep(50);
        assertTrue(HOOKS.stream().anyMatch(h -> h.contains(text)), text + " not in " + HOOKS);
    }

    @Test
    void flyingFastUpAndAcrossIsTempBanned() throws Exception {
        try (StandIn.Client c = joined("Flo")) {
            c.send(".move 0 5 0 8 1 8 false false");
            assertTrue(c.kicked().contains("Temporarily banned for fly hacking"));
        }
        // The ban is looked up by the UUID derived from "OfflinePlayer:" plus the name, after the
        // client has already left.
        assertNotNull(TempBanManager.getBanInfo(UUID.nameUUIDFromBytes("OfflinePlayer:Flo".getBytes())));
        awaitHook("Fly hack detected and banned: Flo");
    }

    @Test
    void aVelocityAboveTenIsKickedByThePacketCheck() throws Exception {
        try (StandIn.Client c = joined("Pat")) {
            c.send(".move 0 0 0 0 12 0 true false");
            assertTrue(c.kicked().contains("KICKED FOR INVALID PACKETS"));
        }
        awaitHook("Pat triggered a packet integrity violation");
    }

    @Test
    void ordinaryTicksAfterOneFastMoveAreNotCounted() throws Exception {
        try (StandIn.Client c = joined("Nia")) {
            c.send(".move 0 0 0 0 12 0 true false");
            // The first fast move is logged as violation 1. The ordinary move after it must not
            // add a second, so the client is still there 1.5 s later.
            StandIn.awaitLog("Integrity violation for Nia (1 violations)");
            c.send(".move 0 0 0 0 0 0 true false");
            Thread.sleep(1500);
            assertTrue(c.connected());
        }
    }

    @Test
    void reachIsPunishedOnlyOnceTheConfigEditTurnsItOn() throws Exception {
        try (StandIn.Client tara = joined("Tara"); StandIn.Client rex = joined("Rex")) {
            // The written config has reach detection off, so this attack only shows that nothing
            // happens yet.
            rex.send(".move 6 0 0 0 0 0 true false");
            rex.send(".attack Tara");
            Thread.sleep(1000);
            assertTrue(rex.connected());

            Path config = Paths.get("config/admanticheat/admanticheat_config.json");
            // The file on disk is edited. The 2.5-second wait covers more than two 1-second reload
            // checks.
            Files.writeString(config, Files.readString(config).replace("\"enableReachDetection\": false", "\"enableReachDetection\": true"));
            Thread.sleep(2500);
            rex.send(".attack Tara");
            assertTrue(rex.kicked().contains("Kicked for suspected reach hacking"));
            assertTrue(tara.connected());
        }
        // The webhook gives the distance with two decimals.
        awaitHook("Rex flagged for reach violation: 6.00 blocks");
    }

    @Test
    void twentyAttacksASecondAreWarnedThenKicked() throws Exception {
        try (StandIn.Client tia = joined("Tia"); StandIn.Client cole = joined("Cole")) {
            cole.send(".attack Tia 20");
            cole.await("Unusually fast clicking detected");
            assertTrue(cole.kicked().contains("Kicked for suspected auto-clicker usage"));
        }
    }

    @Test
    void aQuickDoubleClickIsNotWarned() throws Exception {
        try (StandIn.Client una = joined("Una"); StandIn.Client vic = joined("Vic")) {
            // vic.out holds the client's output lines, and they are all printed if the warning
            // shows up.
            vic.send(".attack Una 2");
            Thread.sleep(1000);
            assertTrue(vic.out.stream().noneMatch(l -> l.contains("Unusually fast clicking detected")), String.join("\n", vic.out));
        }
    }

    @Test
    void invalidStacksAreKickedAtTheLimitOfChecksFiveSecondsApart() throws Exception {
        try (StandIn.Client c = joined("Ivy")) {
            c.send(".slot 0 minecraft:stone 99 64");
            // With maxInvalidItemStacks 0, a single bad stack is violation 1 of the limit 2.
            StandIn.awaitLog("Too many invalid item stacks for Ivy: 1 (max: 0) - violation 1/2");
            // The second check finds only a stack damaged past its maximum.
            c.send(".slot 0 minecraft:diamond_sword 1 1 1562 1561");
            // Being still connected a second later shows the second bad stack did not count twice
            // in one pass. The kick then comes at the next check.
            Thread.sleep(1000);
            assertTrue(c.connected(), "one check a tick, not two");
            assertTrue(c.kicked().contains("Kicked for suspected inventory manipulation"));
        }
        awaitHook("Ivy flagged for inventory manipulation");
    }

    @Test
    void gammaOverTheLimitIsWarnedAndKicked() throws Exception {
        StandIn.Client c = StandIn.client("Gil");
        // options.txt is written before join, so the client reports gamma 1.5 from the start. With
        // a limit of 1 that is enough for a kick.
        Files.writeString(c.dir.resolve("options.txt"), "gamma:1.5\n");
        try (c) {
            c.join();
            c.await("Brightness Warning");
            assertTrue(c.kicked().contains("Kicked for excessive brightness settings"));
        }
        awaitHook("Gamma Violation");
    }

    @Test
    void packsChangedWhileAwayAreAcceptedAndAChangeMidSessionIsKicked() throws Exception {
        StandIn.Client ria = StandIn.client("Ria");
        try (StandIn.Client c = ria.join()) {
            StandIn.awaitLog("Player Ria passed ID validation");
        }
        // The first session ends before packs change, so the new list arrives as a fresh join.
        StandIn.awaitLog("Player Ria disconnected");
        Files.writeString(ria.dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/New.zip\"]\n");
        try (StandIn.Client c = ria.join()) {
            StandIn.awaitLog("Stored initial packs for player Ria (2 packs)");
            // The 4-second wait shows that packs changed between sessions are accepted.
            Thread.sleep(4000);
            assertTrue(c.connected());
            // A pack list different from the one stored at join, sent mid-session, causes the
            // kick.
            c.send(".packs vanilla,file/New.zip,file/Other.zip");
            assertTrue(c.kicked().contains("Resource pack change detected while connected"));
        }
        awaitHook("Ria");
    }
}
