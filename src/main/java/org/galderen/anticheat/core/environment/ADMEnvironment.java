/*
 * Decides which anticheat checks may run, based on the boot side, the current connection and the
 * loaded mods. All of its state lives in static fields shared by the client and server paths. init
 * branches on FMLEnvironment.dist: a dedicated server loads the LAN config and classifies itself
 * through checkServerEnvironment, while a client starts a background thread that watches the mod
 * list. On the client, updateClientEnvironment and setADMServerActive (driven by the handshake)
 * set isOnSingleplayer, isOnLAN and isADMServerActive, which the shouldRun predicates then read.
 * When the loaded config has LANAnticheatOn, most of those predicates drop their LAN conditions,
 * so checks still run on LAN hosts.
 */
package org.galderen.anticheat.core.environment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.LanAnticheatConfig;
import org.galderen.anticheat.core.network.AnticheatNetworking;
import org.galderen.anticheat.core.network.ViolationPacket;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "admanticheat")
public class ADMEnvironment {
    /**
     * Fixed once in the static initializer; if the dist is neither client nor dedicated server,
     * both stay false and the boot log says UNKNOWN.
     */
    private static final boolean BOOT_IS_CLIENT;
    private static final boolean BOOT_IS_SERVER;
    /**
     * False until init's server branch or onServerStarting has loaded the config, since those are
     * the only places it is assigned.
     */
    public static boolean isLANAnticheatForcedOn() {
        return lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn;
    }

    /**
     * Compared against lowercased mod IDs in isLikeLANEnvironment and checkServerEnvironment, so
     * entries must be lowercase; any single hit classifies the environment as LAN.
     */
    private static final Set<String> LAN_COMPATIBLE_MODS = new HashSet<>(Arrays.asList(
        "lanserverproperties",
        "lanutils",
        "minecraftcoop",
        "lanbridge",
        "serverwrapper",
        "localserver"
    ));
    /**
     * Null means no config has been loaded yet; every reader treats null the same as
     * LANAnticheatOn being false.
     */
    private static LanAnticheatConfig.Config lanAnticheatConfig = null;
    /**
     * Filled once by startModIntegrityWatcher before the watcher thread starts, then only read by
     * that thread.
     */
    private static Set<String> initialModIds = null;
    private static Thread modWatcherThread = null;
    /**
     * Timing state for onPacketSent; a lastPacketTime of 0 means no packet has been seen yet, so
     * the first packet is never measured.
     */
    private static long lastPacketTime = 0;
    private static int packetCount = 0;
    private static boolean isOnSingleplayer = false;
    private static boolean isOnLAN = false;
    /**
     * Stays false until a handshake response reports true, which keeps every check that requires
     * it off on servers that never answer.
     */
    private static boolean isADMServerActive = false;
    private static boolean isServerInstance = false;
    /**
     * Set only by checkServerEnvironment and starts false; the server handshake sends its inverse
     * to clients as the ADM flag.
     */
    private static boolean isLANServer = false;
    static {
        BOOT_IS_CLIENT = FMLEnvironment.dist == Dist.CLIENT;
        BOOT_IS_SERVER = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
        asciiPrint("Boot environment: " + (BOOT_IS_CLIENT ? "CLIENT" : BOOT_IS_SERVER ? "SERVER" : "UNKNOWN"));
    }

    /**
     * Prefixes the message with an ANSI cyan tag and sends it to the mod logger, or to stdout
     * while the logger is still null; if anything throws, it prints the plain untagged text
     * instead.
     */
    private static void asciiPrint(String msg) {
        try {
            Logger logger = anticheatmod.LOGGER;
            String CYAN = "\u001B[96m";
            String RESET = "\u001B[0m";
            String colored = CYAN + "[ADM Anticheat] " + RESET + msg;
            if (logger != null) {
                logger.info(colored);
            } else {
                System.out.println(colored);
            }
        } catch (Throwable t) {
            System.out.println("[ADM Anticheat] " + msg);
        }
    }

    public static boolean isBootClient() { return BOOT_IS_CLIENT; }
    public static boolean isBootServer() { return BOOT_IS_SERVER; }
    /**
     * Returns false when no server is running or the lookup throws; otherwise returns what the
     * running server's m_129792_ reports.
     */
    public static boolean isSingleplayer() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return false;
            }
            return server.m_129792_();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDedicatedServerEnv() { return isBootServer(); }

    /**
     * Meant to run once at startup; the server branch loads the config first because
     * checkServerEnvironment reads it to decide whether to skip LAN classification.
     */
    public static void init() {

        if (isBootServer()) {
            isServerInstance = true;
            lanAnticheatConfig = LanAnticheatConfig.loadOrCreate(null);

            checkServerEnvironment();
        }
        else if (isBootClient()) {
            startModIntegrityWatcher();

        }
    }

    // Periodically compares the loaded mod list with the one recorded at startup.
    @OnlyIn(Dist.CLIENT)
    private static void startModIntegrityWatcher() {
        // IDs are lowercased with Locale.ROOT and null IDs are skipped, exactly as in the polling
        // loop, so the two sets are comparable with equals.
        initialModIds = new HashSet<>();
        for (IModInfo modInfo : ModList.get().getMods()) {
            if (modInfo.getModId() != null) {
                initialModIds.add(modInfo.getModId().toLowerCase(Locale.ROOT));
            }
        }
        asciiPrint("Mod integrity watcher started. Initial mods: " + initialModIds.size());

        modWatcherThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Sleeps before checking, so the first comparison happens about 30 s after
                    // start; an interrupt during the sleep raises InterruptedException and ends
                    // the loop.
                    Thread.sleep(30_000);
                    Set<String> currentModIds = new HashSet<>();
                    for (IModInfo modInfo : ModList.get().getMods()) {
                        if (modInfo.getModId() != null) {
                            currentModIds.add(modInfo.getModId().toLowerCase(Locale.ROOT));
                        }
                    }

                    // Set equality, so adding, removing or renaming any mod triggers, regardless
                    // of order; the snapshot is never updated, so a changed list fires again on
                    // every 30 s pass.
                    if (!currentModIds.equals(initialModIds)) {
                        asciiPrint("WARNING: Mod list changed at runtime! Initial: " + initialModIds + " | Current: " + currentModIds);

                        // Reporting and disconnecting are in separate try blocks, so a failed send
                        // does not prevent the disconnect attempt.
                        try {
                            ViolationPacket packet = new ViolationPacket(initialModIds, currentModIds);
                            AnticheatNetworking.CHANNEL.sendToServer(packet);
                        } catch (Exception e) {
                            asciiPrint("Failed to send violation packet: " + e.getMessage());
                        }

                        try {
                            ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
                            if (connection != null) {
                                Component message = Component.m_237113_("[ADM Anticheat]").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED).m_131136_(true))
                                        .m_7220_(Component.m_237113_("\n\nCheating detected: Mod list changed at runtime."))
                                        .m_7220_(Component.m_237113_("\nInitial mods: " + initialModIds.size()))
                                        .m_7220_(Component.m_237113_("\nCurrent mods: " + currentModIds.size()));

                                connection.m_104910_().m_129507_(message);
                            }
                        } catch (Exception e) {
                            asciiPrint("Failed to disconnect: " + e.getMessage());
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    asciiPrint("Error in mod watcher: " + e.getMessage());
                }
            }
        }, "ADM-ModWatcher");
        // Daemon thread, so it does not keep the JVM alive at shutdown.
        modWatcherThread.setDaemon(true);
        modWatcherThread.start();
    }

    public enum FeatureType {

        ALWAYS_ACTIVE,

        SERVER_DEPENDENT

    }

    /**
     * ALWAYS_ACTIVE is true unconditionally; SERVER_DEPENDENT needs a non-singleplayer, non-LAN
     * client with a confirmed ADM server, and unlike the shouldRun predicates it ignores the LAN
     * config.
     */
    public static boolean isFeatureEnabled(FeatureType featureType) {
        switch (featureType) {
            case ALWAYS_ACTIVE:
                return true;
            case SERVER_DEPENDENT:
                return !isOnSingleplayer && !isOnLAN && isADMServerActive;
            default:
                return false;
        }
    }

    /**
     * With LANAnticheatOn, only a running singleplayer server blocks it; otherwise the server-side
     * isLANServer classification also blocks it.
     */
    public static boolean shouldRunInjectionDetection() {

        if (lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn) {
            return !isSingleplayer();
        }

        return !isLANServer() && !isSingleplayer();
    }

    /**
     * The environment gates are checked first, then the enableIdValidation setting; a null
     * anticheatmod.config leaves validation enabled.
     */
    public static boolean shouldRunIdValidation() {

        if (lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn) {

            if (isOnSingleplayer || isSingleplayer())
                return false;
        } else {
            if (isOnSingleplayer || isOnLAN || isLANServer || isSingleplayer())
                return false;
        }

        if (anticheatmod.config != null && !anticheatmod.config.enableIdValidation) {
            return false;
        }
        return true;
    }

    /**
     * Packet, ESP and X-ray gating are identical: each requires isADMServerActive, so none of them
     * runs before a handshake response reports an ADM server.
     */
    public static boolean shouldRunPacketSystem() {

        if (lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn) {

            return !isOnSingleplayer && !isSingleplayer() && isADMServerActive;
        } else {
            return !isOnSingleplayer && !isOnLAN && !isSingleplayer() && isADMServerActive;
        }
    }

    public static boolean shouldRunESPDetection() {

        if (lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn) {

            return !isOnSingleplayer && !isSingleplayer() && isADMServerActive;
        } else {
            return !isOnSingleplayer && !isOnLAN && !isSingleplayer() && isADMServerActive;
        }
    }

    public static boolean shouldRunXRayDetection() {

        if (lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn) {

            return !isOnSingleplayer && !isSingleplayer() && isADMServerActive;
        } else {
            return !isOnSingleplayer && !isOnLAN && !isSingleplayer() && isADMServerActive;
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static void updateClientEnvironment() {
        // Does nothing on a dedicated-server boot or while the Minecraft instance is null.
        if (isBootClient() && Minecraft.m_91087_() != null) {
            Minecraft mc = Minecraft.m_91087_();

            isOnSingleplayer = mc.m_91090_();

            // Both branches compute isOnLAN the same way; the only skipped case is singleplayer
            // with no connection, where isOnLAN keeps its previous value.
            if (isOnSingleplayer && mc.m_91403_() != null) {

                isOnLAN = isLikeLANEnvironment();
            } else if (!isOnSingleplayer) {
                isOnLAN = isLikeLANEnvironment();
            }

            // Only forces the ADM flag off; the external-server branch leaves it unchanged, and
            // onClientLoggedIn clears it right after this call anyway.
            if (isOnSingleplayer || isOnLAN) {
                isADMServerActive = false;
                asciiPrint("Connected to singleplayer or LAN world. Running in passive mode.");
            } else {

                asciiPrint("Connected to external server. Waiting for ADM verification.");
            }
        }
    }

    /**
     * Logs only when the value actually flips, so repeated handshakes with the same answer stay
     * silent.
     */
    public static void setADMServerActive(boolean active) {
        boolean wasActive = isADMServerActive;
        isADMServerActive = active;

        if (wasActive != active) {
            if (active) {
                asciiPrint("Server has ADM active. Enabling full anticheat features.");
            } else {
                asciiPrint("Server does not have ADM active. Running in passive mode.");
            }
        }
    }

    /**
     * Tests in order (mod list, then remote address, then an integrated server) and returns true
     * on the first hit; any exception in the outer block yields false.
     */
    @OnlyIn(Dist.CLIENT)
    private static boolean isLikeLANEnvironment() {
        try {

            for (IModInfo modInfo : ModList.get().getMods()) {
                // There is no null check here, unlike the watcher; a null mod ID throws into the
                // outer catch and the method returns false.
                String modId = modInfo.getModId().toLowerCase();
                if (LAN_COMPATIBLE_MODS.contains(modId)) {
                    asciiPrint("LAN-compatible mod detected: " + modId);
                    return true;
                }

                if (modId.equals("essentials")) {
                    asciiPrint("LAN-compatible mod detected (exact essentials): " + modId);
                    return true;
                }
            }

            String serverAddress = anticheatmod.getClientServerRemoteAddress();
            // Substring match on the remote address text, and the private ranges 10/8,
            // 172.16/12 and 192.168/16 where a whole octet starts them.
            if (serverAddress != null && (serverAddress.contains("127.0.0.1") ||
                    serverAddress.contains("localhost") ||
                    serverAddress.matches("(?s).*\\b(10|172\\.(1[6-9]|2\\d|3[01])|192\\.168)\\.\\d.*") ||
                    serverAddress.contains("::1"))) {
                asciiPrint("LAN-like server address detected: " + serverAddress);
                return true;
            }

            try {
                // A non-null m_91092_ is logged as an integrated-server connection; an exception
                // here is swallowed and the method falls through to false.
                if (Minecraft.m_91087_().m_91092_() != null) {
                    asciiPrint("Integrated server connection detected");
                    return true;
                }
            } catch (Exception e) {

            }

            return false;
        } catch (Exception e) {
            asciiPrint("Error checking LAN environment: " + e.getMessage());
            return false;
        }
    }

    /**
     * Also fires for servers started from a client, where init never loaded the config; it keeps a
     * config loaded earlier and re-runs the classification now that a server exists.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        isServerInstance = true;

        if (lanAnticheatConfig == null) {
            lanAnticheatConfig = LanAnticheatConfig.loadOrCreate(null);
        }
        checkServerEnvironment();
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onPacketSent(NetworkEvent.ClientCustomPayloadEvent event) {
        // Gated like the other detections, so without a confirmed ADM server no timing state is
        // updated.
        if (!shouldRunPacketSystem()) return;

        long now = System.currentTimeMillis();
        packetCount++;

        // packetCount counts all packets since the last reset, not consecutive fast ones; for
        // example, a sixth packet arriving 5 ms after the fifth gives delta 5 < 10 and count 6 >
        // 5, so it is reported.
        if (lastPacketTime > 0) {
            long delta = now - lastPacketTime;

            if (delta < 10 && packetCount > 5) {
                asciiPrint("WARNING: Suspicious packet timing detected! Delta: " + delta + "ms, Count: " + packetCount);

                try {
                    ViolationPacket packet = new ViolationPacket(delta, packetCount);
                    AnticheatNetworking.CHANNEL.sendToServer(packet);
                } catch (Exception e) {
                    asciiPrint("Failed to send violation packet: " + e.getMessage());
                }

                try {
                    ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
                    if (conn != null) {
                        Component message = Component.m_237113_("[ADM Anticheat]").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED).m_131136_(true))
                                .m_7220_(Component.m_237113_("\n\nCheating detected: Suspicious packet timing."));
                        conn.m_104910_().m_129507_(message);
                    }
                } catch (Exception e) {
                    asciiPrint("Failed to disconnect: " + e.getMessage());
                }
            }
        }

        lastPacketTime = now;

        // Once the count passes 100 it drops to 0, so the next packet counts as 1 and fast bursts
        // go unreported until the count exceeds 5 again.
        if (packetCount > 100) {
            packetCount = 0;
        }
    }

    /**
     * Every early return that does not assign isLANServer leaves its previous value, which starts
     * false; a config with LANAnticheatOn short-circuits before any mod or server check.
     */
    private static void checkServerEnvironment() {
        asciiPrint("Checking server environment... LAN config loaded: " + (lanAnticheatConfig != null) +
            (lanAnticheatConfig != null ? ", LANAnticheatOn: " + lanAnticheatConfig.LANAnticheatOn : ""));

        if (lanAnticheatConfig != null && lanAnticheatConfig.LANAnticheatOn) {

            isLANServer = false;
            asciiPrint("[LANConfig] LANAnticheatOn is true, treating as regular server for anticheat.");
            return;
        }
        try {

            for (IModInfo modInfo : ModList.get().getMods()) {
                String modId = modInfo.getModId().toLowerCase();
                if (LAN_COMPATIBLE_MODS.contains(modId)) {
                    asciiPrint("LAN-compatible mod detected on server: " + modId + ". Running in passive mode.");
                    isLANServer = true;
                    return;
                }
                if (modId.equals("essentials")) {
                    asciiPrint("LAN-compatible mod detected on server (exact essentials): " + modId + ". Running in passive mode.");
                    isLANServer = true;
                    return;
                }
            }

            try {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) {
                    // A true result from m_129792_ is logged as an integrated server and marks the
                    // server as LAN.
                    if (server.m_129792_()) {
                        isLANServer = true;
                        asciiPrint("Integrated server detected. Running in passive mode.");
                        return;
                    }

                    try {
                        String serverIp = server.m_130009_();

                        // A non-local bind address or more than 8 player slots counts as a regular server.
                        if (serverIp != null && !serverIp.isEmpty() &&
                            !(serverIp.equals("127.0.0.1") || serverIp.equals("localhost")) ||
                            server.m_6846_().m_11309_() > 8) {
                            // Returns without touching isLANServer, so the server keeps its
                            // regular classification.
                            return;
                        } else {
                            isLANServer = true;
                            asciiPrint("Local server IP binding detected: " + (serverIp != null && !serverIp.isEmpty() ? serverIp : "all interfaces") + ". Running in passive mode.");
                            return;
                        }
                    } catch (Exception e) {
                        asciiPrint("Could not check server IP binding: " + e.getMessage());
                        return;
                    }
                }
            } catch (Exception e) {
                asciiPrint("Could not check server type: " + e.getMessage());
            }
        } catch (Exception e) {
            asciiPrint("Error checking server environment: " + e.getMessage());
        }
    }

    public static boolean isRunningAsServer() {
        return isServerInstance;
    }

    public static boolean isLANServer() {
        return isLANServer;
    }

    /**
     * True only on a server instance that was not classified as LAN.
     */
    public static boolean shouldRunServerChecks() {
        return isServerInstance && !isLANServer;
    }
}
