/*
 * Carries a client's mod and resource pack ID list to the server as JSON, and on the server
 * decides whether the sending player may stay or is kicked. encode and decode turn the IdList into
 * one JSON string and back. handle runs the check: it first skips exempt cases (no sender, LAN not
 * forced, missing config, anticheat off, whitelisted player) and loads the server's own list from
 * the ID file. It then applies the ADM version gate, the config blacklists and, if enabled, the ID
 * and SHA-256 comparison, in that order. Each failed rule builds a coloured kick message, may post
 * a Discord webhook and returns early; compareVersion and parseInt serve only the version gate.
 */
package org.galderen.anticheat.core.network;

import com.google.gson.Gson;

import java.awt.Color;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.IgnoredModsList;
import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.utils.IdManager;
import org.galderen.anticheat.server.util.DebugLogger;
import org.galderen.anticheat.server.util.DiscordWebhook;

/**
 * Instances only carry the list through encode, decode and handle; all validation state is built
 * fresh for each call inside handle.
 */
public class IdValidationPacket {

    /**
     * One daemon worker is shared by all packets, so handle calls run one after another and the
     * thread does not keep the JVM alive at shutdown. The worker only fetches the context and
     * enqueues the real work.
     */
    private static final ExecutorService VALIDATION_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ADM-IdValidation-Async");
        t.setDaemon(true);
        return t;
    });

    /**
     * This holds the client's reported list; it is null when the received JSON decodes to null, a
     * case handle kicks for.
     */
    public final IdManager.IdList idList;

    public IdValidationPacket(IdManager.IdList idList) {
        this.idList = idList;
    }

    /**
     * Compares dot-separated versions numerically, part by part, and returns a negative, zero or
     * positive value like a comparator. The side with fewer parts is padded with 0, so "2.0"
     * equals "2", and "1.2" is below "1.10" because 2 is compared with 10 as numbers, not as text.
     */
    private static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int ai = i < a.length ? parseInt(a[i]) : 0;
            int bi = i < b.length ? parseInt(b[i]) : 0;
            // The first differing part decides; for 1.2.9 against 1.3.0 this returns 2 - 3 = -1.
            if (ai != bi)
                return ai - bi;
        }
        return 0;
    }

    /**
     * Turns one version part into a number by keeping only its digits, so "1-beta" reads as 1.
     */
    private static int parseInt(String s) {
        try {
            // strip all non-digit characters before parsing
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            // A part with no digits leaves an empty string, and a part too long for an int also
            // fails; both count as 0 rather than aborting the comparison.
            return 0;
        }
    }

    /**
     * Gson serializes the IdList's fields into one string, so client and server need the same
     * IdList shape for decode to rebuild it.
     */
    public static void encode(IdValidationPacket msg, FriendlyByteBuf buf) {
        anticheatmod.LOGGER.info("[Anticheat] [Network] \ud83d\udd04 Encoding IdValidationPacket");
        buf.m_130070_(new Gson().toJson(msg.idList));
    }

    /**
     * A new Gson is built per call, and the single string read here must be the one encode wrote.
     */
    public static IdValidationPacket decode(FriendlyByteBuf buf) {
        anticheatmod.LOGGER.info("[Anticheat] [Network] \ud83d\udd04 Decoding IdValidationPacket");
        return new IdValidationPacket(new Gson().fromJson(buf.m_130277_(), IdManager.IdList.class));
    }

    /**
     * Validates the sender against the server's lists and either kicks them or lets them stay;
     * each early return also marks the packet handled.
     */
    public static void handle(IdValidationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        VALIDATION_EXECUTOR.execute(() -> {
            NetworkEvent.Context context = ctx.get();

            // The checks run through enqueueWork, which Forge runs on the main server thread, so
            // player and config are read there rather than on the worker.
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A packet arriving without a sending player is marked handled and otherwise
                // ignored.
                if (player == null) {
                    context.setPacketHandled(true);
                    return;
                }

                // On a LAN-opened world validation is skipped unless the LAN override is forced
                // on.
                if (ADMEnvironment.isLANServer() && !ADMEnvironment.isLANAnticheatForcedOn()) {
                    anticheatmod.LOGGER.info("[Anticheat] [Validation] LAN server (not forced) -> skipping ID validation for {}", player.m_7755_().getString());
                    context.setPacketHandled(true);
                    return;
                }

                // Defensive: if config is not yet initialized, allow to avoid NPE.
                if (anticheatmod.config == null) {
                    anticheatmod.LOGGER.warn("[Anticheat] [Validation] Config null; cannot perform ID validation. Allowing player {}", player.m_7755_().getString());
                    context.setPacketHandled(true);
                    return;
                }
                // Turning anticheat off skips everything below, including the blacklist, which
                // otherwise applies even when ID validation is off.
                if (!anticheatmod.config.anticheatEnabled) {
                    anticheatmod.LOGGER.info("[Anticheat] [Validation] Anticheat disabled in config; skipping ID validation for {}", player.m_7755_().getString());
                    context.setPacketHandled(true);
                    return;
                }
                UUID uuid = player.m_20148_();
                String name = player.m_36316_().getName();

                // Exemption matches the UUID string and the name exactly, case-sensitively, and
                // bypasses the version gate and blacklist as well as the ID checks.
                if ((anticheatmod.config.ignoredPlayerUuids != null && anticheatmod.config.ignoredPlayerUuids.contains(uuid.toString())) ||
                    (anticheatmod.config.ignoredPlayerNames != null && anticheatmod.config.ignoredPlayerNames.contains(name))) {
                    anticheatmod.LOGGER.info("[Anticheat] [Whitelist] Player {} is whitelisted from ID validation.", name);
                    context.setPacketHandled(true);
                    return;
                }

                // Ensure legacy IDs are migrated before loading
                try { IdManager.migrateLegacyIdFileIfNeeded(anticheatmod.LOGGER); } catch (Throwable ignored) {}

                // Refresh server resourcepack hash cache before validation
                try {
                    // A separate IdManager does the refresh; any failure is swallowed so a broken
                    // refresh cannot stop the check.
                    IdManager bootstrap = new IdManager(anticheatmod.LOGGER);
                    bootstrap.refreshServerPackHashCache();
                } catch (Throwable inner) {
                    // non-fatal; validation will still proceed and may kick if lists missing
                }

                // The path is relative to the server's working directory. Without this file there
                // is nothing to compare against, so the player is kicked rather than let in.
                File idFile = new File("config/admanticheat/idfile/admanticheat_id_list.json");
                if (!idFile.exists()) {
                    anticheatmod.LOGGER.error("[Anticheat] [Validation] ID file missing on server; cannot validate. Kicking {}", name);
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("\u00a7c\u00a7lServer configuration error\n");
                    kickMsg.append("\u00a77").append(anticheatmod.config.serverName).append("\n");
                    kickMsg.append("\u00a78Server mod/resourcepack list missing. Contact admin.");
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                    context.setPacketHandled(true);
                    return;
                }

                IdManager serverIdManager = new IdManager(anticheatmod.LOGGER);
                IdManager.IdList serverList = serverIdManager.loadIdList();
                IdManager.IdList clientList = msg.idList;

                // Store latest client list snapshot
                try { if (clientList != null && context.getSender() != null) IdManager.putLatestClientIdList(context.getSender().m_20148_(), clientList); } catch (Throwable ignored) {}

                // The snapshot above is stored only for a non-null list, and the null case is
                // kicked here before any field of the list is read.
                if (clientList == null) {
                    anticheatmod.LOGGER.error("[Anticheat] [Validation] Client IdList null for {}. Kicking.", name);
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("\u00a7c\u00a7lConnection error\n");
                    kickMsg.append("\u00a77").append(anticheatmod.config.serverName).append("\n");
                    kickMsg.append("\u00a78Failed to receive client mod/resourcepack list.");
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                    context.setPacketHandled(true);
                    return;
                }

                // Build sets with IDs and SHA-256 for content-aware validation
                Set<String> clientModIds = new HashSet<>();
                Map<String, String> clientModHashes = new HashMap<>();
                Map<String, String> clientModVersions = new HashMap<>();
                // Mod IDs are trimmed and lowercased so case and stray spaces never make two lists
                // differ; entries with a null ID are dropped. If an ID repeats, the later entry's
                // hash wins in the map.
                for (IdManager.ModIdEntry e : clientList.modIds) {
                    if (e.id == null) continue;
                    String cid = e.id.trim().toLowerCase(Locale.ROOT);
                    clientModIds.add(cid);
                    clientModHashes.put(cid, e.sha256);
                    if (e.version != null) clientModVersions.put(cid, e.version);
                }

                Set<String> serverModIds = new HashSet<>();
                Map<String, String> serverModHashes = new HashMap<>();
                Map<String, String> serverModVersions = new HashMap<>();
                // Server IDs get the same normalisation, so both sides' keys line up for the set
                // differences and hash lookups below.
                for (IdManager.ModIdEntry e : serverList.modIds) {
                    if (e.id == null) continue;
                    String sid = e.id.trim().toLowerCase(Locale.ROOT);
                    serverModIds.add(sid);
                    serverModHashes.put(sid, e.sha256);
                    if (e.version != null) serverModVersions.put(sid, e.version);
                }

                // ADM Anticheat version gate (not affected by ignored mods)
                {
                    final String ADM_MODID = "admanticheat";
                    // The required version comes from the server list's admanticheat entry first,
                    // and from the mod as loaded on this server only when the list has no version
                    // for it.
                    String requiredAdmVersion = serverModVersions.get(ADM_MODID);
                    if (requiredAdmVersion == null) {
                        try {
                            // The loop stops at the first matching mod even if it reports no
                            // version, which leaves the requirement null and the gate skipped.
                            for (IModInfo mi : ModList.get().getMods()) {
                                if (mi != null && ADM_MODID.equalsIgnoreCase(mi.getModId())) {
                                    if (mi.getVersion() != null) {
                                        requiredAdmVersion = mi.getVersion().toString();
                                    }
                                    break;
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                    String clientAdmVersion = clientModVersions.get(ADM_MODID);
                    // Only an older or missing client version kicks; a newer client passes, and
                    // with no known requirement nothing is checked. This runs before ignored mods
                    // are applied, so ignoring admanticheat does not bypass it.
                    if (requiredAdmVersion != null && (clientAdmVersion == null || compareVersion(clientAdmVersion, requiredAdmVersion) < 0)) {
                        StringBuilder kickMsg = new StringBuilder();
                        kickMsg.append("\u00a7c\u00a7lADM Anticheat version mismatch!\n");
                        kickMsg.append("\u00a77(Server requires V").append(requiredAdmVersion).append(", you have V").append(clientAdmVersion == null ? "<missing>" : clientAdmVersion).append(")\n\n");
                        kickMsg.append("\u00a78Please update your ADM Anticheat mod to the required version.");
                        player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                        anticheatmod.LOGGER.warn("[Anticheat] [Validation] Player {} kicked for ADM Anticheat version mismatch (client={}, required={})", name, clientAdmVersion, requiredAdmVersion);
                        context.setPacketHandled(true);
                        return;
                    }
                }

                // The debug session starts only after the version gate; debug.end further down is
                // reached only on the path through the ID comparison.
                DebugLogger debug = new DebugLogger(anticheatmod.LOGGER, anticheatmod.config);
                debug.start(name);
                long debugStart = System.currentTimeMillis();

                // Resource packs are keyed by trimmed file name with case kept, so client and
                // server names must match in case for the set comparisons; only the blacklist and
                // ignore checks lowercase them.
                Set<String> clientResourcePackFiles = new HashSet<>();
                Map<String, String> clientRpHashes = new HashMap<>();
                for (IdManager.ResourcePackIdEntry e : clientList.resourcePackIds) {
                    if (e.filename == null) continue;
                    String fn = e.filename.trim();
                    // never validate or compare .DS_Store to avoid false positives
                    if (fn.equalsIgnoreCase(".DS_Store")) continue;
                    clientResourcePackFiles.add(fn);
                    clientRpHashes.put(fn, e.sha256);
                }

                // The server side has no .DS_Store filter, but the client never sends one, so such
                // a server entry never matches anything.
                Set<String> serverResourcePackFiles = new HashSet<>();
                Map<String, String> serverRpHashes = new HashMap<>();
                for (IdManager.ResourcePackIdEntry e : serverList.resourcePackIds) {
                    if (e.filename == null) continue;
                    String fn = e.filename.trim();
                    serverResourcePackFiles.add(fn);
                    serverRpHashes.put(fn, e.sha256);
                }

                // Build ignored mod set from in-code list and config
                Set<String> ignoredModIds = new HashSet<>(IgnoredModsList.getIgnoredMods());
                // In-code ignored IDs are added as given, while config entries are trimmed and
                // lowercased to match the normalised client IDs.
                if (anticheatmod.config != null && anticheatmod.config.ignoredModIds != null) {
                    for (String s : anticheatmod.config.ignoredModIds) { if (s != null) ignoredModIds.add(s.trim().toLowerCase(Locale.ROOT)); }
                }
                // Ignored packs are stored lowercased and later checked against lowercased file
                // names, so ignoring packs is case-insensitive.
                Set<String> ignoredPackIds = new HashSet<>();
                if (anticheatmod.config.ignoredPackIds != null) {
                    for (String s : anticheatmod.config.ignoredPackIds) { if (s != null) ignoredPackIds.add(s.trim().toLowerCase(Locale.ROOT)); }
                }

                // The mod and pack checks each need the global switch as well as their own, so
                // turning enableIdValidation off disables both.
                boolean enableIds = anticheatmod.config.enableIdValidation;
                boolean enableMod = enableIds && anticheatmod.config.enableModIdValidation;
                boolean enableRp = enableIds && anticheatmod.config.enableResourcePackIdValidation;

                // Blacklist matching is exact on normalised IDs, not a substring match: an entry "
                // XRay " becomes "xray" and matches a client ID "XRay" but not "xray-plus".
                Set<String> blacklistedFoundMods = new HashSet<>();
                if (anticheatmod.config.modBlacklist != null) {
                    Set<String> configBlacklist = new HashSet<>();
                    for (String blacklisted : anticheatmod.config.modBlacklist) {
                        if (blacklisted != null) {
                            configBlacklist.add(blacklisted.trim().toLowerCase(Locale.ROOT));
                        }
                    }

                    anticheatmod.LOGGER.info("[Anticheat] [Blacklist] \u24d8 Checking {} client mods against {} blacklisted mods",
                        clientModIds.size(), anticheatmod.config.modBlacklist.size());
                    anticheatmod.LOGGER.info("[Anticheat] [Blacklist] \u24d8 Blacklist: {}", anticheatmod.config.modBlacklist);
                    anticheatmod.LOGGER.info("[Anticheat] [Blacklist] \u24d8 Client mods: {}", clientModIds);

                    for (String clientMod : clientModIds) {
                        if (configBlacklist.contains(clientMod)) {
                            blacklistedFoundMods.add(clientMod);
                            anticheatmod.LOGGER.warn("[Anticheat] [Validation] Found blacklisted mod: {} (blocked regardless of server ID file)", clientMod);
                        }
                    }
                }

                // Packs are matched by lowercased file name, but the original spelling is what the
                // message and webhook show.
                Set<String> blacklistedFoundPacks = new HashSet<>();
                if (anticheatmod.config.resourcePackBlacklist != null) {
                    Set<String> configPackBlacklist = new HashSet<>();
                    for (String blacklisted : anticheatmod.config.resourcePackBlacklist) {
                        if (blacklisted != null) {
                            configPackBlacklist.add(blacklisted.trim().toLowerCase(Locale.ROOT));
                        }
                    }

                    for (String clientPack : clientResourcePackFiles) {
                        if (configPackBlacklist.contains(clientPack.toLowerCase(Locale.ROOT))) {
                            blacklistedFoundPacks.add(clientPack);
                        }
                    }
                }

                // Always enforce blacklist first - it should work regardless of server ID file or validation toggles
                if (!blacklistedFoundMods.isEmpty() || !blacklistedFoundPacks.isEmpty()) {
                    // This kick comes before the enableIds check and before ignored lists are
                    // applied, so a mod that is both ignored and blacklisted is still kicked.
                    anticheatmod.LOGGER.warn("[Anticheat] [Validation] Player {} has blacklisted content. Mods: {} Packs: {}", name, blacklistedFoundMods, blacklistedFoundPacks);
                    StringBuilder kickMsg = new StringBuilder();
                    kickMsg.append("\u00a7c\u00a7lBlocked mods/resource packs detected!\n");
                    kickMsg.append("\u00a77(ADM Anticheat)\n\n");
                    if (!blacklistedFoundMods.isEmpty()) {
                        kickMsg.append("\u00a7eBlocked Mods:\u00a7r\n");
                        // Sets print in no fixed order, so the listed names may appear in any
                        // order.
                        blacklistedFoundMods.forEach(mod -> kickMsg.append("  - ").append(mod).append("\n"));
                        kickMsg.append("\n");
                    }
                    if (!blacklistedFoundPacks.isEmpty()) {
                        kickMsg.append("\u00a7eBlocked Resource Packs:\u00a7r\n");
                        blacklistedFoundPacks.forEach(pack -> kickMsg.append("  - ").append(pack).append("\n"));
                        kickMsg.append("\n");
                    }
                    // The config kickReason is appended only when it has non-blank text.
                    if (anticheatmod.config.kickReason != null && !anticheatmod.config.kickReason.isBlank()) {
                        kickMsg.append("\u00a78").append(anticheatmod.config.kickReason);
                    }

                    // Try to send webhook notification for blacklist detection
                    try {
                        // A blacklist webhook is sent only with a non-blank URL and blacklist
                        // notifications enabled; any exception from building or sending it is
                        // logged and the kick still follows.
                        if (WebhookConfigManager.WEBHOOK_CONFIG != null &&
                            WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null &&
                            !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isBlank() &&
                            WebhookConfigManager.WEBHOOK_CONFIG.enableBlacklistNotifications) {

                            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                                .setTitle(":no_entry: Blacklisted Content Detected")
                                .setColor(new Color(220, 53, 69))
                                .addField("Player", name, true)
                                .addField("UUID", player.m_20148_().toString(), false);

                            if (!blacklistedFoundMods.isEmpty()) {
                                embed.addField(":warning: Blacklisted Mods", String.join(", ", blacklistedFoundMods), false);
                            }
                            if (!blacklistedFoundPacks.isEmpty()) {
                                embed.addField(":warning: Blacklisted Resource Packs", String.join(", ", blacklistedFoundPacks), false);
                            }

                            // The description repeats both lists, with a newline between them only
                            // when both are present.
                            embed.setDescription("**Player was kicked for blacklisted content detected.**\n\n" +
                                (!blacklistedFoundMods.isEmpty() ? ":warning: Mods: " + String.join(", ", blacklistedFoundMods) : "") +
                                (!blacklistedFoundMods.isEmpty() && !blacklistedFoundPacks.isEmpty() ? "\n" : "") +
                                (!blacklistedFoundPacks.isEmpty() ? ":warning: Resource Packs: " + String.join(", ", blacklistedFoundPacks) : ""));

                            // The timestamp uses the server's default time zone.
                            embed.setFooter("ADM Anticheat \u2022 Forge 1.20.1 \u2022 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);

                            DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
                            webhook.setUsername("ADM Anticheat");
                            webhook.addEmbed(embed);
                            webhook.execute();
                        }
                    } catch (Exception e) {
                        anticheatmod.LOGGER.warn("[Anticheat] [Discord] Failed to send webhook for blacklist kick: {}", e.getMessage());
                    }

                    // The player is kicked only after the webhook attempt, whatever its outcome.
                    player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));
                    context.setPacketHandled(true);
                    return;
                }

                if (!enableIds) {
                    anticheatmod.LOGGER.info("[Anticheat] [Validation] Global ID validation disabled. Player {} allowed (blacklist already checked).", name);
                    context.setPacketHandled(true);
                    return;
                }

                // Empty defaults keep the kick builder and the log line valid when the mod check
                // is off.
                Set<String> extraMods = Collections.emptySet();
                List<String> modHashMismatches = new ArrayList<>();
                if (enableMod) {
                    // Ignored IDs are removed from both sides before comparing, so they neither
                    // count as extra nor get hash-checked.
                    Set<String> filteredClient = new HashSet<>(clientModIds);
                    filteredClient.removeAll(ignoredModIds);
                    for (String id : clientModIds) { if (ignoredModIds.contains(id)) debug.logIgnoredMod(id, "ignored mod list"); }
                    Set<String> filteredServer = new HashSet<>(serverModIds);
                    filteredServer.removeAll(ignoredModIds);
                    // Only mods the client has and the server lacks are flagged; mods the server
                    // has that the client lacks are not checked. For client {a,b,c}, server {a,b}
                    // and ignored {c}, extraMods is empty.
                    extraMods = new HashSet<>(filteredClient);
                    extraMods.removeAll(filteredServer);
                    // compute mismatches for same-ID items
                    for (String id : filteredServer) {
                        if (!filteredClient.contains(id)) continue;
                        // A hash mismatch needs both hashes present: if either side has no SHA-256
                        // for a shared ID, the mod is accepted on ID alone.
                        String sh = serverModHashes.get(id);
                        String ch = clientModHashes.get(id);
                        if (sh != null && ch != null) debug.logModComparison(id, sh, ch, sh.equals(ch));
                        if (sh != null && ch != null && !sh.equals(ch)) modHashMismatches.add(id);
                    }
                    for (String id : extraMods) { if (clientModHashes.get(id) != null) debug.logExtraMod(id, clientModHashes.get(id)); }
                }

                Set<String> extraRp = Collections.emptySet();
                List<String> rpHashMismatches = new ArrayList<>();
                if (enableRp) {
                    // The pack difference is computed first and ignored names are removed
                    // afterwards, case-insensitively; client {a.zip, B.zip}, server {a.zip} and
                    // ignored {b.zip} leave extraRp empty.
                    extraRp = new HashSet<>(clientResourcePackFiles);
                    extraRp.removeAll(serverResourcePackFiles);
                    extraRp.removeIf(fn -> ignoredPackIds.contains(fn.toLowerCase(Locale.ROOT)));
                    for (String fn : serverResourcePackFiles) {
                        // Shared, non-ignored packs go on to the hash check; as with mods, a
                        // missing hash on either side skips the mismatch.
                        if (!clientResourcePackFiles.contains(fn) || ignoredPackIds.contains(fn.toLowerCase(Locale.ROOT))) continue;
                        String sh = serverRpHashes.get(fn);
                        String ch = clientRpHashes.get(fn);
                        // The debug log flags a mismatch only when the server hash exists and
                        // differs.
                        if (ch != null) debug.logResourcePack(fn, ch, sh != null && !sh.equals(ch));
                        if (sh != null && ch != null && !sh.equals(ch)) rpHashMismatches.add(fn);
                    }
                }

                // Each failed category adds its own section in a fixed order (extra mods, modified
                // mods, extra packs, modified packs), and one failure is enough to kick.
                boolean shouldKick = false;
                StringBuilder kickMsg = new StringBuilder();
                if (enableMod && !extraMods.isEmpty()) {
                    shouldKick = true;
                    kickMsg.append("\u00a7eExtra Mods:\u00a7r\n");
                    extraMods.forEach(mod -> kickMsg.append("  - ").append(mod).append("\n"));
                    kickMsg.append("\n");
                }
                if (enableMod && !modHashMismatches.isEmpty()) {
                    shouldKick = true;
                    kickMsg.append("\u00a7eModified Mods (hash mismatch):\u00a7r\n");
                    modHashMismatches.forEach(id -> kickMsg.append("  - ").append(id).append("\n"));
                    kickMsg.append("\n");
                }
                if (enableRp && !extraRp.isEmpty()) {
                    shouldKick = true;
                    kickMsg.append("\u00a7eExtra Resource Packs:\u00a7r\n");
                    extraRp.forEach(pack -> kickMsg.append("  - ").append(pack).append("\n"));
                    kickMsg.append("\n");
                }
                if (enableRp && !rpHashMismatches.isEmpty()) {
                    shouldKick = true;
                    kickMsg.append("\u00a7eModified Resource Packs (hash mismatch):\u00a7r\n");
                    rpHashMismatches.forEach(pack -> kickMsg.append("  - ").append(pack).append("\n"));
                    kickMsg.append("\n");
                }

                // Timing and debug.end run before the kick decision is acted on, so the debug
                // session records passed exactly when shouldKick is false.
                debug.logTiming("ID validation", debugStart);
                debug.end(!shouldKick);

                // The header and optional kickReason wrap the sections built above.
                if (shouldKick) {
                    StringBuilder fullKickMsg = new StringBuilder();
                    fullKickMsg.append("\u00a7c\u00a7lYour mods/resource packs do not match the server!\n");
                    fullKickMsg.append("\u00a77(ADM Anticheat)\n\n");
                    fullKickMsg.append(kickMsg);
                    if (anticheatmod.config.kickReason != null && !anticheatmod.config.kickReason.isBlank()) {
                        fullKickMsg.append("\u00a78").append(anticheatmod.config.kickReason);
                    }
                    anticheatmod.LOGGER.warn("[Anticheat] [Validation] Player {} failed ID validation. extraMods={}, hashMismatches={}, extraPacks={}, packHashMismatches={}", name, extraMods, modHashMismatches, extraRp, rpHashMismatches);

                    // Send webhook notification for mismatch kick
                    try {
                        // Unlike the blacklist case, the mismatch webhook needs only a non-blank
                        // URL; no per-event switch is checked here.
                        if (WebhookConfigManager.WEBHOOK_CONFIG != null &&
                            WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null &&
                            !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isBlank()) {
                                // The webhook body is the kick text, § colour codes included, with
                                // the player's name prefixed.
                                String reason = "**Player**: " + name + "\n\n" + fullKickMsg.toString();
                                DiscordWebhook.sendEmbed("Mod/Resourcepack Mismatch", reason,
                                        anticheatmod.config, anticheatmod.LOGGER, "mismatch", player);
                        }
                    } catch (Exception e) {
                        anticheatmod.LOGGER.warn("[Anticheat] [Discord] Failed to send webhook for ID validation kick: {}", e.getMessage());
                    }

                    player.f_8906_.m_9942_(Component.m_237113_(fullKickMsg.toString()));
                } else {
                    anticheatmod.LOGGER.info("[Anticheat] [Validation] Player {} passed ID validation.", name);
                }
                // This is reached by both the kick and the pass branch.
                context.setPacketHandled(true);
            });
        });
    }
}
