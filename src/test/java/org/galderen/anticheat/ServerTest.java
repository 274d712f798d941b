/*
 * Runs ordered cases against one server that has a 1-second reload interval and no webhook config,
 * with no players joining. It covers startup files and logs, the /adm status, tempban and unban, a
 * bad duration, ID file detection on reload, hot reload of an edit and the reloader stopping. stop
 * must run last, since no server is left after it.
 */
package org.galderen.anticheat;

import static org.galderen.anticheat.StandIn.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The dedicated server on its own: start, the /adm commands, hot reload and stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    static final Path CONFIG = Paths.get("config/admanticheat/admanticheat_config.json");

    @BeforeAll
    static void start() throws Exception {
        // A null second argument passes no webhook settings.
        StandIn.startServer("{\"configReloadIntervalSeconds\": 1}", null);
    }

    @Test
    @Order(1)
    void startCreatesTheConfigFilesAndReportsTheMissingIdFile() throws Exception {
        String main = Files.readString(CONFIG);
        // The written config carries // comments as well as the enableReachDetection key.
        assertTrue(main.contains("//") && main.contains("\"enableReachDetection\""), main);
        assertTrue(Files.exists(Paths.get("config/admanticheat/admanticheat_webhooks.json")));
        assertTrue(Files.exists(Paths.get("config/admanticheat/lan/admanticheat_lan.json")));
        // No ID file has been written at this point, so its absence is logged.
        assertTrue(StandIn.count("ID file 'config/admanticheat/idfile/admanticheat_id_list.json' is missing") > 0);
        assertTrue(StandIn.count("checking every 1 seconds") > 0);
    }

    @Test
    @Order(2)
    void admPrintsStatusAndUsage() throws Exception {
        String out = console("adm");
        // The assertion pins the exact status line, version included.
        assertTrue(out.contains("ADM Anticheat v1.5.6 - Active"), out);
        assertTrue(out.contains("/adm tempban <player> <duration> <reason>"), out);
    }

    @Test
    @Order(3)
    void tempbanStoresTheBanAndUnbanRemovesIt() throws Exception {
        // Bob never joins, and the ban is stored under the UUID derived from his name.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        assertTrue(console("adm tempban Bob 2h spam in chat").contains("temporarily banned for 2h. Reason: spam in chat"));
        TempBanManager.TempBanInfo ban = TempBanManager.getBanInfo(bob);
        assertNotNull(ban);
        assertEquals("spam in chat", ban.reason);
        // 2h is 7,200,000 ms, checked with a 1-second tolerance.
        assertTrue(Math.abs(ban.banEnd - ban.banStart - 7_200_000L) < 1000);

        assertTrue(console("adm unban Bob").contains("has been unbanned"));
        assertNull(TempBanManager.getBanInfo(bob));
        // A second unban must report that no ban exists.
        assertTrue(console("adm unban Bob").contains("is not currently tempbanned"));
    }

    @Test
    @Order(4)
    void tempbanRefusesABadDuration() throws Exception {
        assertTrue(console("adm tempban Bob soon spam").contains("Invalid duration: 'soon'"));
        // A rejected duration must not store a ban.
        assertNull(TempBanManager.getBanInfo(UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    @Order(5)
    void reloadSaysWhenTheIdFileAppearsAndGoesAway() throws Exception {
        StandIn.writeServerIdFile();
        assertTrue(console("adm reload").contains("ID file detected! Mod/resourcepack compliance checks are now ENABLED."));
        Files.delete(Paths.get(anticheatmod.ID_FILE_PATH));
        // Each reload reports only the change it sees between present and missing.
        assertTrue(console("adm reload").contains("ID file is now missing. Compliance checks DISABLED."));
    }

    @Test
    @Order(6)
    void anEditOfTheConfigIsAppliedOnceWithinTheInterval() throws Exception {
        Thread.sleep(1500);
        assertEquals(false, anticheatmod.config.enableReachDetection);
        // The edit is made on disk, and the 2.5-second wait covers more than two reload checks.
        Files.writeString(CONFIG, Files.readString(CONFIG).replace("\"enableReachDetection\": false", "\"enableReachDetection\": true"));
        Thread.sleep(2500);
        // The assertion reads anticheatmod.config, the object loaded at startup.
        assertTrue(anticheatmod.config.enableReachDetection, "the startup config object got the edit");
        // The config file's modification time after the reload becomes the baseline.
        long rewritten = Files.getLastModifiedTime(CONFIG).toMillis();
        Thread.sleep(2500);
        // An unchanged modification time over another 2.5 s shows that nothing was reloaded and
        // rewritten without a further edit.
        assertEquals(rewritten, Files.getLastModifiedTime(CONFIG).toMillis(), "no reload without an edit");
    }

    @Test
    @Order(7)
    void stopStopsTheReloader() throws Exception {
        console("stop");
        StandIn.awaitLog("Hot config reloader stopped successfully");
    }
}
