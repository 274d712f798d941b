/*
 * Runs the client side in this JVM. It starts the Minecraft loop on a daemon thread and loads mods
 * for Dist.CLIENT. It then checks that a leftover tempbans folder is removed at start, that the
 * connector jar is detected and that the ID file lists the mod ids. Finally it deletes the ID file
 * and opens the multiplayer screen, which must write the file again, this time with a GPU line.
 */
package org.galderen.anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;

/** The client half at start and on the multiplayer screen, in this JVM. */
class ClientTest {
    static final Path ID_FILE = Paths.get(anticheatmod.ID_FILE_PATH);

    @Test
    void startCleansServerFilesWritesTheIdFileAndTheMultiplayerScreenRewritesIt() throws Exception {
        StandIn.prepare();
        Files.createDirectories(Paths.get("config/admanticheat/tempbans"));
        // The folder holds a file, so the later check proves it was removed, not merely absent.
        Files.writeString(Paths.get("config/admanticheat/tempbans/adm_tempbans.json"), "{}");
        Files.deleteIfExists(ID_FILE);
        // The jar is deleted in finally so other tests never find it in mods.
        StandIn.modJar(Paths.get("mods/connector.jar"), "connector", false);
        try {
            Minecraft mc = new Minecraft();
            Thread loop = new Thread(mc::run);
            // A daemon thread keeps the endless loop from holding the JVM open.
            loop.setDaemon(true);
            loop.start();
            StandInLoader.load(Dist.CLIENT);

            assertFalse(Files.exists(Paths.get("config/admanticheat/tempbans")));
            StandIn.awaitLog("Sinytra Connector detected on client boot!");
            StandIn.awaitLog("Generated/updated ID file");
            String idFile = Files.readString(ID_FILE);
            assertTrue(idFile.contains("[Mod IDs]") && idFile.contains("admanticheat") && idFile.contains("connector"), idFile);

            // Deleting the file first makes the rewrite on screen open observable.
            Files.delete(ID_FILE);
            mc.m_91152_(new JoinMultiplayerScreen());
            // The two mods are admanticheat and connector.
            StandIn.awaitLog("Updated ID file on multiplayer menu open: 2 mods");
            assertTrue(Files.readString(ID_FILE).contains("GPU:"));
        } finally {
            Files.delete(Paths.get("mods/connector.jar"));
        }
    }
}
