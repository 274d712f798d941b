/*
 * The mod's entry point: its constructor prepares the config folders, loads the shared config,
 * migrates and checks the ID file, registers event handlers and optional packet-integrity
 * subsystems, and starts hot config reloading. On the physical client, ClientSetup writes an ID
 * file listing installed mods and resource packs, at load complete and whenever the multiplayer
 * screen opens. commonSetup registers every network message on one shared channel under sequential
 * ids. Static state (config, logToConsole, MOD_EVENT_BUS) is filled in by the constructor and read
 * later by the nested client classes, so the constructor's order of steps matters. Several static
 * helpers use reflection to reach ResourceLocation factories and client data under whichever
 * method names exist at runtime.
 */
package org.galderen.anticheat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.environment.ADMHandshake;
import org.galderen.anticheat.core.network.AnticheatNetworking;
import org.galderen.anticheat.core.network.ClientCodeValidationPacket;
import org.galderen.anticheat.core.network.GammaValidationPacket;
import org.galderen.anticheat.core.network.HandshakeRequest;
import org.galderen.anticheat.core.network.HandshakeResponse;
import org.galderen.anticheat.core.network.IdValidationPacket;
import org.galderen.anticheat.core.network.ResendIdListRequest;
import org.galderen.anticheat.core.network.ResourcePackStatusPacket;
import org.galderen.anticheat.core.network.SinytraClientReportPacket;
import org.galderen.anticheat.server.detection.fly.FlyDetectionHandler;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.galderen.anticheat.server.handler.commands.CommandHandler;
import org.galderen.anticheat.server.handler.config.HotConfigReloader;
import org.galderen.anticheat.server.handler.events.PlayerEventHandler;
import org.galderen.anticheat.server.handler.events.ServerHooks;
import org.galderen.anticheat.server.handler.network.HeartbeatSecurePacket;
import org.galderen.anticheat.server.handler.network.PacketIntegrityChecker;
import org.slf4j.Logger;

@Mod("admanticheat")
public class anticheatmod {
    public static final String MODID = "admanticheat";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both acceptance predicates of CHANNEL require this exact string, so a peer that reports any
     * other version string is refused by the channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    
    // Centralized path constants
    public static final String ID_FILE_PATH = "config/admanticheat/idfile/admanticheat_id_list.json";

    /**
     * Returns the result of the first factory that exists and yields a ResourceLocation, trying
     * them in the order listed; if a lookup finds the method but it returns something else, the
     * next strategy is tried.
     */
    public static ResourceLocation makeResourceLocation(String namespace, String path) {
        // Try multiple common signatures across mappings:
        // - ResourceLocation.fromNamespaceAndPath(namespace, path) (newer mappings)
        // - ResourceLocation.of(namespace, path) (alternative mapping name)
        // - new ResourceLocation(namespace, path) (legacy)
        try {
            try {
                // getMethod only sees public methods with this exact name and parameter list; the
                // null receiver in invoke works because the factory is static.
                java.lang.reflect.Method m = ResourceLocation.class.getMethod("fromNamespaceAndPath", String.class, String.class);
                Object res = m.invoke(null, namespace, path);
                if (res instanceof ResourceLocation rl) return rl;
            } catch (NoSuchMethodException ignored) {}

            try {
                java.lang.reflect.Method m2 = ResourceLocation.class.getMethod("of", String.class, String.class);
                Object res2 = m2.invoke(null, namespace, path);
                if (res2 instanceof ResourceLocation rl2) return rl2;
            } catch (NoSuchMethodException ignored) {}

            // Fallback to the legacy constructor if present
            try {
                // Reached when neither static factory exists, or when one returned a
                // non-ResourceLocation value.
                java.lang.reflect.Constructor<ResourceLocation> c = ResourceLocation.class.getConstructor(String.class, String.class);
                return c.newInstance(namespace, path);
            } catch (NoSuchMethodException ignored) {
                // As a last resort, try single-string constructor (namespace:path)
                java.lang.reflect.Constructor<ResourceLocation> c2 = ResourceLocation.class.getConstructor(String.class);
                // Joins the parts with a colon, so ("admanticheat", "main") becomes
                // "admanticheat:main". If this constructor is missing too, its
                // NoSuchMethodException escapes the catch block and is wrapped below.
                return c2.newInstance(namespace + ":" + path);
            }
        } catch (RuntimeException re) {
            // Unchecked exceptions pass through unchanged rather than being wrapped.
            throw re;
        } catch (Exception e) {
            // Checked reflection failures end up here, including InvocationTargetException, which
            // carries any error thrown inside a factory or constructor.
            throw new RuntimeException("Failed to create ResourceLocation for " + namespace + ":" + path, e);
        }
    }

    /**
     * Attempt to get selected resource pack ids from the client repository across several mapping names.
     * Returns a set of string ids (may be empty).
     */
    public static java.util.Set<String> getSelectedResourcePackIds() {
        // Every failure, including a Throwable from loading client classes, turns into an empty
        // set, so callers cannot tell "no packs selected" apart from "lookup failed".
        try {
            // The result of m_91087_ is held as Object so that the calls below work through
            // reflection alone.
            Object mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc == null) return java.util.Collections.emptySet();
            // If the repository has no public getResourcePackRepository method, the
            // NoSuchMethodException reaches the outer catch and yields an empty set.
            java.lang.reflect.Method getRepo = mc.getClass().getMethod("getResourcePackRepository");
            Object repo = getRepo.invoke(mc);
            if (repo == null) return java.util.Collections.emptySet();

            // Try getSelectedIds()
            try {
                // First strategy: a collection of ids, each converted with toString.
                java.lang.reflect.Method m = repo.getClass().getMethod("getSelectedIds");
                Object res = m.invoke(repo);
                if (res instanceof java.util.Collection<?> c) {
                    java.util.Set<String> out = new java.util.HashSet<>();
                    // Null elements are kept as a null entry; HashSet holds at most one, so two
                    // null elements collapse into a single null.
                    for (Object o : c) out.add(o == null ? null : o.toString());
                    return out;
                }
            } catch (NoSuchMethodException ignored) {}

            // Try getSelected() returning list of pack metadata
            try {
                // Second strategy, used only when getSelectedIds does not exist or did not return
                // a Collection.
                java.lang.reflect.Method m2 = repo.getClass().getMethod("getSelected");
                Object list = m2.invoke(repo);
                if (list instanceof java.util.Collection<?> col) {
                    java.util.Set<String> out = new java.util.HashSet<>();
                    for (Object entry : col) {
                        if (entry == null) continue;
                        // entry may expose getId()
                        try {
                            // If getId exists but throws, the InvocationTargetException is not
                            // caught by the inner catches and the whole method returns an empty
                            // set. A null id adds nothing.
                            java.lang.reflect.Method gid = entry.getClass().getMethod("getId");
                            Object id = gid.invoke(entry);
                            if (id != null) out.add(id.toString());
                        } catch (NoSuchMethodException | IllegalAccessException ignored) {
                            // fallback to a public filename field, then toString
                            try {
                                // Used only when getId is missing or inaccessible; it must be a
                                // public field named exactly filename.
                                java.lang.reflect.Field f = entry.getClass().getField("filename");
                                Object id = f.get(entry);
                                if (id != null) out.add(id.toString());
                            } catch (NoSuchFieldException | IllegalAccessException ig) {
                                // Last fallback per entry; the set then holds the entry's toString
                                // text.
                                out.add(entry.toString());
                            }
                        }
                    }
                    return out;
                }
            } catch (NoSuchMethodException ignored) {}

            // Neither method exists, or neither returned a Collection.
            return java.util.Collections.emptySet();
        } catch (Throwable t) {
            return java.util.Collections.emptySet();
        }
    }

    /**
     * Try to obtain the remote address string from the client's multiplayer connection across mappings.
     * Returns null if it can't be obtained.
     */
    public static String getClientServerRemoteAddress() {
        // Prefers the address from the inner connection returned by the handler's own
        // getConnection, then falls back to the handler itself; every missing method, null link or
        // thrown error ends in null.
        try {
            Object mc = net.minecraft.client.Minecraft.m_91087_();
            if (mc == null) return null;
            try {
                // A missing getConnection method on the client object goes to the catch that
                // returns null; a null result means there is no multiplayer connection.
                java.lang.reflect.Method getConn = mc.getClass().getMethod("getConnection");
                Object conn = getConn.invoke(mc);
                if (conn == null) return null;
                // try inner Connection
                try {
                    java.lang.reflect.Method inner = conn.getClass().getMethod("getConnection");
                    Object innerConn = inner.invoke(conn);
                    // A null inner connection, or one without getRemoteAddress, falls through to
                    // the outer attempt rather than returning.
                    if (innerConn != null) {
                        try {
                            java.lang.reflect.Method remote = innerConn.getClass().getMethod("getRemoteAddress");
                            Object addr = remote.invoke(innerConn);
                            // The address object's toString text is returned as is; no formatting
                            // is applied.
                            return addr == null ? null : addr.toString();
                        } catch (NoSuchMethodException ignored) {}
                    }
                } catch (NoSuchMethodException ignored) {}

                // Try remote address on the outer conn
                try {
                    java.lang.reflect.Method remote2 = conn.getClass().getMethod("getRemoteAddress");
                    Object addr2 = remote2.invoke(conn);
                    return addr2 == null ? null : addr2.toString();
                } catch (NoSuchMethodException ignored) {}

                // Neither level exposes getRemoteAddress.
                return null;
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    // Centralized SimpleChannel
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            makeResourceLocation(MODID, "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Pretty-printing instance handed to PlayerEventHandler; onLoadComplete parses with its own
     * plain Gson.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set once in the constructor from ConfigManager.CONFIG; ClientSetup and commonSetup read it
     * afterwards.
     */
    public static ConfigManager.Config config;
    /**
     * Stays true until the constructor copies the configured value.
     */
    public static boolean logToConsole = true;

    // Gamma validation failure counts
    public static final Map<String, Integer> gammaViolations = new ConcurrentHashMap<>();

    // fly detection
    private FlyDetectionHandler flyDetectionHandler;
    /**
     * Created and started in the constructor; stopped only by onServerStopping.
     */
    private HotConfigReloader hotConfigReloader;

    /**
     * Assigned in the constructor before ClientSetup.init runs, because init adds its listeners to
     * this bus.
     */
    public static IEventBus MOD_EVENT_BUS;

    /**
     * Deletes the tempbans folder, the lan folder and the main config file, but leaves idfile
     * alone; each deletion has its own try so one failure does not skip the rest.
     */
    private static void removeServerOnlyArtifactsIfClient() {
        java.io.File base = new java.io.File("config/admanticheat");
        // Nothing to clean when the base folder is absent, or when the path is a plain file.
        if (!base.exists() || !base.isDirectory()) return;

        java.io.File tempbans = new java.io.File(base, "tempbans");
        java.io.File lan = new java.io.File(base, "lan");
        java.io.File configFile = new java.io.File(base, "admanticheat_config.json");

        // Delete known server-side files if present
        try {
            if (tempbans.exists()) deleteRecursively(tempbans);
        } catch (Exception e) {
            LOGGER.debug("[Anticheat] Failed to delete tempbans: {}", e.getMessage());
        }
        try {
            if (lan.exists()) deleteRecursively(lan);
        } catch (Exception e) {
            LOGGER.debug("[Anticheat] Failed to delete lan: {}", e.getMessage());
        }
        try {
            // The main config is server-side only; remove any copy on the client
            if (configFile.exists() && configFile.isFile()) {
                if (!configFile.delete()) {
                    LOGGER.debug("[Anticheat] Could not delete client-side config file: {}", configFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[Anticheat] Failed to delete config file: {}", e.getMessage());
        }
    }

    /**
     * Deletes children first, because File.delete fails on a non-empty directory. When listFiles
     * returns null (an I/O error), the directory's own delete is still attempted.
     */
    private static void deleteRecursively(java.io.File f) throws java.io.IOException {
        if (f.isDirectory()) {
            java.io.File[] children = f.listFiles();
            if (children != null) {
                for (java.io.File c : children) deleteRecursively(c);
            }
        }
        // On failure the file is scheduled for deletion at JVM exit instead of throwing, so this
        // method never actually throws the declared IOException.
        if (!f.delete()) {
            // Best effort only
            f.deleteOnExit();
        }
    }

    /**
     * The numbered setup steps run in this order; several later steps read fields and folders
     * prepared by earlier ones.
     */
    public anticheatmod(FMLJavaModLoadingContext context) {
        LOGGER.info("[Anticheat] [Setup] \ud83d\ude80 Loading ADM Anticheat... Initializing.");
        // Runs before the isLANAnticheatForcedOn query further down in this constructor.
        org.galderen.anticheat.core.environment.ADMEnvironment.init();
        LOGGER.info("[Anticheat] [Setup] \u2713 Environment detection initialized.");
        
        // Ensure ADM config folders exist (idfile, tempbans, lan)
        try {
            // The idfile folder is created on both client and server, since both sides use the ID
            // file.
            java.io.File idDir = new java.io.File("config/admanticheat/idfile");
            if (!idDir.exists()) {
                if (idDir.mkdirs()) {
                    LOGGER.info("[Anticheat] [Setup] \u2713 Created directory: {}", idDir.getAbsolutePath());
                } else {
                    LOGGER.warn("[Anticheat] [Setup] \u26a0 Failed to create directory: {}", idDir.getAbsolutePath());
                }
            }

            // True on a dedicated server, or on a client where the LAN anticheat flag is forced
            // on. A plain client gets false and has its server-only files removed instead.
            boolean createServerDirsOnThisInstance = FMLEnvironment.dist != Dist.CLIENT || org.galderen.anticheat.core.environment.ADMEnvironment.isLANAnticheatForcedOn();

            if (createServerDirsOnThisInstance) {
                java.io.File tempbans = new java.io.File("config/admanticheat/tempbans");
                if (!tempbans.exists()) {
                    if (tempbans.mkdirs()) {
                        LOGGER.info("[Anticheat] [Setup] \u2713 Created directory: {}", tempbans.getAbsolutePath());
                    } else {
                        LOGGER.warn("[Anticheat] [Setup] \u26a0 Failed to create directory: {}", tempbans.getAbsolutePath());
                    }
                }
                java.io.File lan = new java.io.File("config/admanticheat/lan");
                if (!lan.exists()) {
                    if (lan.mkdirs()) {
                        LOGGER.info("[Anticheat] [Setup] \u2713 Created directory: {}", lan.getAbsolutePath());
                    } else {
                        LOGGER.warn("[Anticheat] [Setup] \u26a0 Failed to create directory: {}", lan.getAbsolutePath());
                    }
                }
            } else {
                try {
                    // Cleanup errors are logged as a warning and never abort construction.
                    removeServerOnlyArtifactsIfClient();
                } catch (Throwable t) {
                    LOGGER.warn("[Anticheat] [Setup] \u26a0 Failed to clean server-only artifacts on client: {}", t.getMessage());
                }
            }

        } catch (Exception e) {
            LOGGER.error("[Anticheat] [Setup] \u274c Failed to ensure ADM config folders", e);
        }
        
        // Initialize config system
        ConfigManager.initializeGlobals(LOGGER);
        // Both the static field and logToConsole are read directly on the next line, so this
        // relies on initializeGlobals leaving CONFIG set.
        config = ConfigManager.CONFIG;
        logToConsole = config.logToConsole;

        // Only logging happens here; any error from reading these fields is swallowed.
        try {
            LOGGER.info("[Anticheat] [Config] enableAfkKick={}, enableAutoClickerDetection={}, anticheatEnabled={}",
                    config.enableAfkKick, config.enableAutoClickerDetection, config.anticheatEnabled);
        } catch (Throwable ignored) {}

    try {
        // Clients migrate on a background thread so mod loading is not held up; servers migrate
        // inline, so the ID-file existence check below sees the migrated file.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Migrate the legacy ID file on a background thread on clients
            java.util.concurrent.ExecutorService migrate = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ADM-Client-ID-Migrate");
                // A daemon thread cannot keep the JVM alive if the migration hangs.
                t.setDaemon(true);
                return t;
            });
            migrate.execute(() -> {
                try {
                    org.galderen.anticheat.core.utils.IdManager.migrateLegacyIdFileIfNeeded(LOGGER);
                } catch (Throwable t) {
                    LOGGER.warn("[Anticheat] [Client] Non-fatal migration failure: {}", t.getMessage());
                }
            });
            // The thread ends once the migration is done.
            migrate.shutdown();
        } else {
            // Any Throwable from this synchronous call is swallowed by the catch below, and
            // construction continues.
            org.galderen.anticheat.core.utils.IdManager.migrateLegacyIdFileIfNeeded(LOGGER);
        }
    } catch (Throwable ignored) {}
    // Any failure is ignored; construction carries on without a refreshed cache.
    try { new org.galderen.anticheat.core.utils.IdManager(LOGGER).refreshServerPackHashCache(); } catch (Throwable ignored) {}
    LOGGER.info("[Anticheat] [Setup] \u2713 Config loaded (logToConsole={}, anticheatEnabled={}) \u2014 ID file: {}", logToConsole, config.anticheatEnabled, ID_FILE_PATH);

        // Runs on every side, including clients where the tempbans folder may have just been
        // deleted.
        TempBanManager.initialize(LOGGER);


        LOGGER.info("[Anticheat] [Setup] \u24d8 ID file location: {} (server will attempt to migrate legacy files if present)", ID_FILE_PATH);
        LOGGER.info("[Anticheat] [Setup] \u24d8 Main config location: config/admanticheat/admanticheat_config.json");

        // A missing file only logs an error. On a fresh client this can also fire, because the
        // client writes the file later, at load complete, or its migration is still running.
        File idFile = new File(ID_FILE_PATH);
        if (!idFile.exists()) {
            LOGGER.error("[Anticheat] [Setup] \u274c ERROR: ID file '{}' is missing! No mod/resourcepack compliance checks will be performed until this file exists. Generate it on a client and copy it here.", ID_FILE_PATH);
        }

        // Must be assigned before the next DistExecutor call, because ClientSetup.init reads this
        // field.
        MOD_EVENT_BUS = context.getModEventBus();

        // commonSetup fires later, on the mod bus, after this constructor returns.
        MOD_EVENT_BUS.addListener(this::commonSetup);

        // Runs ClientSetup.init only on the physical client; on a dedicated server the client
        // classes are never touched.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientSetup::init);

        // The handler is built from the current config object and then shared with ServerHooks
        // below.
        flyDetectionHandler = new FlyDetectionHandler(config);
        // Registers this instance so that its onServerStopping handler receives events.
        MinecraftForge.EVENT_BUS.register(this);
        CommandHandler.initialize(LOGGER, config);
        MinecraftForge.EVENT_BUS.register(new CommandHandler());

        PlayerEventHandler playerEventHandler = new PlayerEventHandler(LOGGER, config, GSON);
        MinecraftForge.EVENT_BUS.register(playerEventHandler);

        // The whole packet-integrity block is skipped when the flag is off; SecurityManager is
        // initialized here with null and again with the event in commonSetup.
        if (config != null && config.enablePacketIntegrityCheck) {
            AnticheatNetworking.registerPackets();
            PacketIntegrityChecker.initServerChecker(config, LOGGER);
            MinecraftForge.EVENT_BUS.register(PacketIntegrityChecker.SERVER_CHECKER);
            // Initialize the security manager for the server
            org.galderen.anticheat.server.handler.network.SecurityManager.initialize(null);
            // Registering a Class subscribes only its static @SubscribeEvent methods.
            MinecraftForge.EVENT_BUS.register(AnticheatNetworking.class);
            LOGGER.info("[Anticheat] [Network] Networking and packet integrity subsystems initialized.");
        }

        // Initialize server hooks for fly detection
        ServerHooks.init(flyDetectionHandler);

        // Initialize hot config reloading system
        hotConfigReloader = new HotConfigReloader(config, LOGGER);
        // Runs on every side; onServerStopping stops it only on a dedicated server.
        hotConfigReloader.start();
        LOGGER.info("[Anticheat] [Config] Hot config reloading initialized");
    }


    /**
     * Client-only setup, reached solely through safeRunWhenOn, so its references to client classes
     * never load on a dedicated server.
     */
    public static class ClientSetup {
        public static void init() {
            try {
                // A failed scan is logged at debug level and does not stop the listener
                // registration below.
                org.galderen.anticheat.client.detection.SinytraClientScanner.Report rep = org.galderen.anticheat.client.detection.SinytraClientScanner.buildReport();
                if (rep != null && rep.present) {
                    LOGGER.info("[Anticheat] [Client] \u26a0 Sinytra Connector detected on client boot! Connector footprint: {}", rep.connectorFootprint);
                }
            } catch (Throwable t) {
                LOGGER.debug("[Anticheat] [Client] Sinytra scan failed on boot: {}", t.toString());
            }

    // Needs MOD_EVENT_BUS, which the constructor sets before calling init.
    MOD_EVENT_BUS.addListener(ClientSetup::clientSetup);
    MOD_EVENT_BUS.addListener(ClientSetup::onLoadComplete);
            // Forge event-bus listener that rewrites the ID file each time the multiplayer screen
            // opens.
            MinecraftForge.EVENT_BUS.register(new MultiplayerMenuListener());
            MinecraftForge.EVENT_BUS.register(new org.galderen.anticheat.client.GammaClientSender());
        }

        /**
         * Only logs status; returning early on a null config changes nothing else.
         */
        private static void clientSetup(final FMLClientSetupEvent event) {
            LOGGER.info("[Anticheat] [Client] \ud83d\udda5\ufe0f Client setup starting on: {}", FMLEnvironment.dist);
            LOGGER.info("[Anticheat] [Client] \u24d8 ID file location: {}", ID_FILE_PATH);
            if (config == null) {
                LOGGER.error("[Anticheat] [Client] \u274c Config is null in clientSetup!");
                return;
            }
            LOGGER.info("[Anticheat] [Client] \u2713 Config loaded, anticheatEnabled: {}", config.anticheatEnabled);
        }

        /**
         * Builds the current mod and pack list, compares it with the file on disk, and writes only
         * when they differ, when the file cannot be read or parsed, or when the list is empty.
         */
        private static void onLoadComplete(FMLLoadCompleteEvent event) {
            // Only executed on client due to safeRunWhenOn
            try {
                org.galderen.anticheat.core.utils.IdManager idManager = new org.galderen.anticheat.core.utils.IdManager(LOGGER);
                org.galderen.anticheat.core.utils.IdManager.IdList newIdList = idManager.generateClientIdList();
                // Counts treat a null list as zero, so the empty-list check below also covers null
                // lists.
                int modCount = newIdList.modIds != null ? newIdList.modIds.size() : 0;
                int packCount = newIdList.resourcePackIds != null ? newIdList.resourcePackIds.size() : 0;

                LOGGER.info("[Anticheat] [Client] \u24d8 Found {} mods and {} resource packs for ID file", modCount, packCount);

                File idFile = new File(ID_FILE_PATH);
                // Defaults to writing; only an equal old and new list switches it off.
                boolean shouldWrite = true;

                if (idFile.exists()) {
                    try {
                        // Trimming makes a whitespace-only file count as empty.
                        String content = new String(java.nio.file.Files.readAllBytes(idFile.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
                        if (content.isEmpty()) {
                            LOGGER.warn("[Anticheat] [Client] \u26a0 Existing ID file is empty or corrupted; will regenerate.");
                        } else {
                            try {
                                Gson gson = new Gson();
                                org.galderen.anticheat.core.utils.IdManager.IdList oldIdList = gson.fromJson(content, org.galderen.anticheat.core.utils.IdManager.IdList.class);

                                if (oldIdList != null) {
                                    if (oldIdList.modIds != null) {
                                        // Both old and new lists are sorted by a lower-cased key
                                        // (null keys become "") so that ordering alone never
                                        // causes a mismatch: a file with ids B, a and a current
                                        // list a, B both become a, B before comparison.
                                        oldIdList.modIds.sort(java.util.Comparator.comparing(m -> m.id == null ? "" : m.id.toLowerCase(java.util.Locale.ROOT)));
                                    }
                                    if (oldIdList.resourcePackIds != null) {
                                        oldIdList.resourcePackIds.sort(java.util.Comparator.comparing(r -> r.filename == null ? "" : r.filename.toLowerCase(java.util.Locale.ROOT)));
                                    }
                                }
                                if (newIdList.modIds != null) {
                                    newIdList.modIds.sort(java.util.Comparator.comparing(m -> m.id == null ? "" : m.id.toLowerCase(java.util.Locale.ROOT)));
                                }
                                if (newIdList.resourcePackIds != null) {
                                    newIdList.resourcePackIds.sort(java.util.Comparator.comparing(r -> r.filename == null ? "" : r.filename.toLowerCase(java.util.Locale.ROOT)));
                                }
                                // A file whose JSON lacks modIds or resourcePackIds throws here;
                                // the catch below treats it as a read failure and leaves
                                // shouldWrite true.
                                if (oldIdList != null && oldIdList.modIds.equals(newIdList.modIds) && oldIdList.resourcePackIds.equals(newIdList.resourcePackIds)) {
                                    shouldWrite = false;
                                } else {
                                    // These counts are only used in the mismatch warning.
                                    int oldModCount = oldIdList != null && oldIdList.modIds != null ? oldIdList.modIds.size() : 0;
                                    int newModCount = newIdList.modIds != null ? newIdList.modIds.size() : 0;
                                    int oldPackCount = oldIdList != null && oldIdList.resourcePackIds != null ? oldIdList.resourcePackIds.size() : 0;
                                    int newPackCount = newIdList.resourcePackIds != null ? newIdList.resourcePackIds.size() : 0;
                                    LOGGER.warn("[Anticheat] [Client] \u26a0 ID file mismatch detected! Old mods: {}, New mods: {}, Old packs: {}, New packs: {}",
                                            oldModCount, newModCount, oldPackCount, newPackCount);
                                }
                            } catch (com.google.gson.JsonSyntaxException jse) {
                                // Malformed JSON keeps shouldWrite true, so the file is
                                // regenerated.
                                LOGGER.warn("[Anticheat] [Client] \u26a0 Existing ID file appears malformed JSON; regenerating ID file ({}).", jse.getMessage());
                            } catch (Exception ex) {
                                LOGGER.warn("[Anticheat] [Client] \u26a0 Failed to read existing ID file for comparison: {}", ex.getMessage());
                            }
                        }
                    } catch (java.io.IOException ioex) {
                        LOGGER.warn("[Anticheat] [Client] \u26a0 Failed to read existing ID file from disk: {}", ioex.getMessage());
                    }
                }

                // Overrides an equal comparison: an on-disk file with empty lists that matches an
                // empty current list is still rewritten.
                if (modCount == 0 && packCount == 0) {
                    LOGGER.error("[Anticheat] [Client] \u274c No mods or resource packs detected! Forcing ID file regeneration.");
                    shouldWrite = true;
                }

                if (shouldWrite) {
                    // The save is asynchronous; the log line runs as its completion callback.
                    idManager.saveIdListAsync(newIdList, () -> LOGGER.info("[Anticheat] [Client] \u2713 Generated/updated ID file with current mod/resourcepack IDs"));
                } else {
                    LOGGER.info("[Anticheat] [Client] \u2713 ID file is up to date, no changes detected");
                }
            } catch (Exception e) {
                LOGGER.error("[Anticheat] [Client] \u274c Failed to generate or update ID file on client load complete", e);
            }
        }
    }

    /**
     * Client-side listener to update the ID file whenever the client opens the multiplayer menu.
     * This ensures mods/resourcepack changes are reflected promptly.
     */
    public static class MultiplayerMenuListener {
        /**
         * Matches on the exact class name, so subclasses of the multiplayer screen do not trigger
         * an update.
         */
        @SubscribeEvent
        public void onGuiOpen(ScreenEvent.Opening event) {
            if (event.getScreen() == null) return;
            String name = event.getScreen().getClass().getName();
            if (name.equals("net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen")) {
                // Each opening of the screen creates a new single-thread executor; the finally
                // block shuts it down after its one task.
                java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "ADM-Client-ID-Update");
                    t.setDaemon(true);
                    return t;
                });
                exec.execute(() -> {
                    try {
                        org.galderen.anticheat.core.utils.IdManager idManager = new org.galderen.anticheat.core.utils.IdManager(LOGGER);
                        // The list is built on the worker thread; only the GPU lookup and the save
                        // request move to the game thread.
                        org.galderen.anticheat.core.utils.IdManager.IdList newIdList = idManager.generateClientIdList();
                        try {
                            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                            // The GPU query runs on the game thread through execute. A null
                            // Minecraft makes this call throw, and the catch below saves without
                            // GPU info.
                            mc.execute(() -> {
                                try {
                                    String gpu = org.galderen.anticheat.core.utils.SystemInfoUtil.getGPUInfo();
                                    if (gpu == null) gpu = "unknown";
                                    // Line breaks and tabs become single spaces before the other
                                    // control characters are stripped, e.g. "A\r\nB" becomes "A
                                    // B". Text over 200 characters is cut to 200 plus "...", at
                                    // most 203.
                                    gpu = gpu.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\p{Cntrl}", "");
                                    if (gpu.length() > 200) gpu = gpu.substring(0, 200) + "...";
                                    // Set before the save is requested, so the saved list includes
                                    // it; a GPU failure leaves gpuInfo unset but still saves.
                                    newIdList.gpuInfo = gpu;
                                } catch (Throwable ignored) {}
                                idManager.saveIdListAsync(newIdList, () -> {
                                    int modCount = newIdList.modIds != null ? newIdList.modIds.size() : 0;
                                    int packCount = newIdList.resourcePackIds != null ? newIdList.resourcePackIds.size() : 0;
                                    LOGGER.info("[Anticheat] [Client] Updated ID file on multiplayer menu open: {} mods, {} packs", modCount, packCount);
                                });
                            });
                        } catch (Throwable t) {
                            // Without a usable Minecraft instance, save directly from this worker thread without GPU info.
                            idManager.saveIdListAsync(newIdList, () -> {
                                int modCount = newIdList.modIds != null ? newIdList.modIds.size() : 0;
                                int packCount = newIdList.resourcePackIds != null ? newIdList.resourcePackIds.size() : 0;
                                LOGGER.info("[Anticheat] [Client] Updated ID file on multiplayer menu open: {} mods, {} packs", modCount, packCount);
                            });
                        }
                    } catch (Exception e) {
                        LOGGER.warn("[Anticheat] [Client] Failed to update ID file on multiplayer menu open: {}", e.getMessage());
                    } finally {
                        // shutdown does not interrupt the task that is running, so the thread ends
                        // once this task returns.
                        try { exec.shutdown(); } catch (Exception ignored) {}
                    }
                });
            }
        }
    }

    /**
     * Runs on the mod bus after construction; it dereferences config without a null check.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        if (config.enablePacketIntegrityCheck) {
            org.galderen.anticheat.server.handler.network.SecurityManager.initialize(event);
            if (logToConsole) {
                LOGGER.info("[Anticheat] [Security] \ud83d\udd12 Secure packet system initialized.");
            }
        }

        // Registered on every side, before the channel messages.
        ADMHandshake.registerHandshake();
        if (logToConsole) {
            LOGGER.info("[Anticheat] [Environment] \ud83d\udd0d Environment detection handshake registered.");
        }

        // Ids are assigned in the order of the calls, 0 through 8 for the nine messages; both
        // sides must register in the same order, and inserting a message in the middle shifts
        // every later id.
        int packetId = 0;
        CHANNEL.registerMessage(packetId++, HandshakeRequest.class, HandshakeRequest::encode, HandshakeRequest::decode, HandshakeRequest::handle);
        CHANNEL.registerMessage(packetId++, HandshakeResponse.class, HandshakeResponse::encode, HandshakeResponse::decode, HandshakeResponse::handle);
        CHANNEL.registerMessage(packetId++, IdValidationPacket.class, IdValidationPacket::encode, IdValidationPacket::decode, IdValidationPacket::handle);
        CHANNEL.registerMessage(packetId++, ResourcePackStatusPacket.class, ResourcePackStatusPacket::encode, ResourcePackStatusPacket::decode, ResourcePackStatusPacket::handle);
        CHANNEL.registerMessage(packetId++, HeartbeatSecurePacket.class, HeartbeatSecurePacket::encode, HeartbeatSecurePacket::decode, HeartbeatSecurePacket::handle);
        CHANNEL.registerMessage(packetId++, ClientCodeValidationPacket.class, ClientCodeValidationPacket::encode, ClientCodeValidationPacket::decode, ClientCodeValidationPacket::handle);
        CHANNEL.registerMessage(packetId++, SinytraClientReportPacket.class, SinytraClientReportPacket::encode, SinytraClientReportPacket::decode, SinytraClientReportPacket::handle);
        CHANNEL.registerMessage(packetId++, ResendIdListRequest.class, ResendIdListRequest::encode, ResendIdListRequest::decode, ResendIdListRequest::handle);
        
        // Register gamma validation packet
        CHANNEL.registerMessage(packetId++, GammaValidationPacket.class, 
            GammaValidationPacket::encode, GammaValidationPacket::decode, GammaValidationPacket::handle);
    }

    /**
     * Thin delegate kept on the main class; the parsing rules live in TempBanManager.
     */
    public static long parseDuration(String duration) {
        return TempBanManager.parseDuration(duration);
    }

    /**
     * Stops the reloader only on a dedicated server.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // This is null only if the reloader was never created. On a client it runs for the whole
        // game, across the integrated servers of each world.
        if (hotConfigReloader != null && FMLEnvironment.dist != Dist.CLIENT) {
            LOGGER.info("[Anticheat] [Shutdown] \ud83d\udd04 Stopping hot config reloader...");
            hotConfigReloader.stop();
            LOGGER.info("[Anticheat] [Shutdown] \u2713 Hot config reloader stopped successfully");
        }
    }
}
