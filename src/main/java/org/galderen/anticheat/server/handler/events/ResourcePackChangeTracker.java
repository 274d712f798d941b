/*
 * Tracks each connected player's resource pack set and decides whether a later change to it is
 * allowed. onPlayerJoin records a baseline in the shared static map, and onResourcePackStatus
 * compares each new report against it, then either re-baselines or, when validation is enabled,
 * disconnects the player and drops the entry. Added packs are checked against the client's own
 * reported SHA-256 list and IdManager's server hash caches. Removed packs are checked against the
 * server filename cache and against hashes computed locally by getResourcePackHash. onPlayerLeave
 * removes the entry so the map only holds players between join and leave.
 */
package org.galderen.anticheat.server.handler.events;

import java.awt.Color;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.core.utils.IdManager;
import org.galderen.anticheat.server.util.DiscordWebhook;
import org.slf4j.Logger;

/**
 * Tracks resource pack changes while players are connected.
 * Stores initial resource packs when player joins, validates against server pack list when changes occur.
 * When validation is enabled, players are kicked if unauthorized packs are detected; whitelisted packs can be removed freely.
 */
public class ResourcePackChangeTracker {
    /**
     * Baseline pack names per player UUID, kept as private copies so later changes to the caller's
     * sets don't alter them; plain HashMap, so all access is expected from one thread.
     */
    private static final Map<UUID, Set<String>> initialResourcePacks = new HashMap<>();
    private static final Logger LOGGER = anticheatmod.LOGGER;

    /**
     * Called when player joins - refreshes the server pack hash cache and stores initial resource pack list.
     */
    public static void onPlayerJoin(ServerPlayer player, Set<String> resourcePacks) {
        // Any failure in the cache refresh is swallowed so that the baseline below is still
        // recorded.
        try {
            new IdManager(LOGGER).refreshServerPackHashCache();
        } catch (Throwable ignored) {
        }
        initialResourcePacks.put(player.m_20148_(), new HashSet<>(resourcePacks));
        
        LOGGER.info("[Anticheat] [ResourcePacks] ✓ Stored initial packs for player {} ({} packs): {}",
                   player.m_7755_().getString(),
                   resourcePacks.size(),
                   resourcePacks.isEmpty() ? "None" : String.join(", ", resourcePacks));
    }

    /**
     * Checks if the player's resource pack state is consistent.
     * Changes on LAN or singleplayer servers are only logged.
     * Kicks only when validation is enabled and an added pack has no matching hash,
     * or a non-whitelisted local pack is removed.
     */
    public static void onResourcePackStatus(ServerPlayer player, Set<String> currentPacks) {
        UUID uuid = player.m_20148_();
        Set<String> initial = initialResourcePacks.get(uuid);
        
        // No baseline yet (for example a status report that arrives before the join hook): the
        // current set becomes the baseline with no validation, and onPlayerJoin stores it again
        // and refreshes the cache.
        if (initial == null) {
            initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
            onPlayerJoin(player, currentPacks);
            return;
        }
        
        // Set equality ignores order, so a report listing the same packs in another order is not a
        // change.
        if (initial.equals(currentPacks)) {
            return;
        }

        // On LAN servers every change is accepted and becomes the new baseline, so it is never
        // reported twice.
        if (ADMEnvironment.isLANServer()) {
            LOGGER.info("[Anticheat] [ResourcePacks] ⚠ Change detected on LAN/Essentials server for {}. No action taken.", player.m_7755_().getString());
            initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
            return;
        }

        // The second part of this check is only reached when the server object is non-null; as in
        // the LAN branch, changes are only logged and then accepted.
        if (player.m_20194_() != null && player.m_20194_().m_129792_()) {
            Set<String> singleplayerAdded = new HashSet<>(currentPacks);
            singleplayerAdded.removeAll(initial);

            Set<String> singleplayerRemoved = new HashSet<>(initial);
            singleplayerRemoved.removeAll(currentPacks);

            LOGGER.info("[Anticheat] [ResourcePacks] ⚠ Change detected in singleplayer for {}. No action taken.", player.m_7755_().getString());
            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Added: {}", singleplayerAdded.isEmpty() ? "None" : String.join(", ", singleplayerAdded));
            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Removed: {}", singleplayerRemoved.isEmpty() ? "None" : String.join(", ", singleplayerRemoved));
            initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
            return;
        }

        // A null config counts as validation disabled, which means violations are logged but never
        // acted on.
        boolean enableResourcePackIdValidation = (anticheatmod.config != null) && anticheatmod.config.enableResourcePackIdValidation;
        
        LOGGER.info("[Anticheat] [ResourcePacks] 🔍 Analyzing pack changes for player {}", player.m_7755_().getString());
        
        Map<String, String> serverPackMap = IdManager.getServerPackFilenameToHashCache();
        Map<String, String> serverHashToFilename = IdManager.getServerPackHashToFilenameCache();
        // Only the filename map gets an empty fallback; the hash-to-filename map is used as
        // returned.
        if (serverPackMap == null) serverPackMap = new HashMap<>();
        LOGGER.debug("[Anticheat] [ResourcePacks] ⓘ Server pack cache entries: {}", serverPackMap.size());
        
        // Added and removed are plain set differences: baseline {a, b} and current {b, c} give
        // added {c} and removed {a}.
        Set<String> addedPacks = new HashSet<>(currentPacks);
        addedPacks.removeAll(initial);
        
        Set<String> removedPacks = new HashSet<>(initial);
        removedPacks.removeAll(currentPacks);
        
        LOGGER.info("[Anticheat] [ResourcePacks] ⟶ {} packs added, {} packs removed for {}", 
                   addedPacks.size(), removedPacks.size(), player.m_7755_().getString());
        
        boolean hasNonWhitelistedChange = false;
        Set<String> unauthorizedPacks = new HashSet<>();
        
        // Each added pack passes only if the client sent a non-blank hash for it that the server
        // knows, either under the same filename or under any filename.
        for (String pack : addedPacks) {
            // Only the part after the last slash is kept, so "file/packs/x.zip" becomes "x.zip";
            // names without a slash are used as they are.
            String normalized = pack == null ? null : (pack.contains("/") ? pack.substring(pack.lastIndexOf('/') + 1) : pack);
            // The player's latest client IdList is fetched again for every added pack; if none is
            // cached, every added pack is flagged.
            IdManager.IdList client = IdManager.getLatestClientIdList(player.m_20148_());
            if (client == null) {
                LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ No client IdList cached for player {} while pack-change detected: {}", player.m_7755_().getString(), pack);
                unauthorizedPacks.add((normalized != null ? normalized : pack) + " (no-client-idlist)");
                hasNonWhitelistedChange = true;
                continue;
            }

            String clientHash = null;
            if (client.resourcePackIds != null) {
                for (IdManager.ResourcePackIdEntry e : client.resourcePackIds) {
                    // The first entry whose filename equals the normalized name supplies the hash;
                    // later duplicates are ignored.
                    if (e != null && e.filename != null && e.filename.equals(normalized)) {
                        clientHash = e.sha256;
                        break;
                    }
                }
            }

            if (clientHash == null || clientHash.isBlank()) {
                LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Client did not provide a hash for pack {} (reported: {})", normalized, pack);
                unauthorizedPacks.add((normalized != null ? normalized : pack) + " (missing-client-hash)");
                hasNonWhitelistedChange = true;
                continue;
            }

            String serverHash = normalized != null ? serverPackMap.get(normalized) : null;
            if (serverHash != null && serverHash.equals(clientHash)) {
                LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Client-supplied hash matches server for {}", normalized);
                continue;
            }

            // Hash-only match: a client reporting "renamed.zip" whose hash equals the server's
            // "pack.zip" is accepted.
            if (serverHashToFilename.containsKey(clientHash)) {
                LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Client-supplied hash matched server entry by hash for reported {} -> {}", pack, serverHashToFilename.get(clientHash));
                continue;
            }

            // Only the first 8 characters of the hash are logged, followed by "...".
            LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Client-supplied hash mismatch or unknown for {} (clientHash: {})", pack, clientHash.length()>8?clientHash.substring(0,8)+"...":clientHash);
            unauthorizedPacks.add((normalized != null ? normalized : pack) + " (client-hash-mismatch)");
            hasNonWhitelistedChange = true;
        }

        // Removals are judged on the server side: a name present in the filename cache is always
        // allowed, and other names are hashed from the server's own resourcepacks directory.
        for (String pack : removedPacks) {
            String normalized = pack == null ? null : (pack.contains("/") ? pack.substring(pack.lastIndexOf('/') + 1) : pack);
            if (normalized != null && serverPackMap.containsKey(normalized)) {
                LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Allowed removal of whitelisted pack: {} (reported: {})", normalized, pack);
            } else {
                String hash = getResourcePackHash(normalized);
                if (hash != null) {
                    String serverHash = normalized != null ? serverPackMap.get(normalized) : null;
                    if (serverHash != null && serverHash.equals(hash)) {
                        LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Allowed removal of pack by hash: {} (reported: {})", normalized, pack);
                    } else {
                        // Linear scan over the cache values for the first server file with the
                        // same hash, so a renamed copy of a known pack may be removed.
                        Optional<String> matchedByHash = serverPackMap.entrySet().stream()
                            .filter(e -> hash.equals(e.getValue()))
                            .map(Map.Entry::getKey)
                            .findFirst();
                        if (matchedByHash.isPresent()) {
                            String matchedFilename = matchedByHash.get();
                            LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Allowed removal by hash (filename mismatch). Reported: {} | Matched server file: {} | hash: {}",
                                pack, matchedFilename, hash.length()>8?hash.substring(0,8)+"...":hash);
                        } else {
                            LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Non-whitelisted pack removed: {} (hash: {})", pack, hash);
                            unauthorizedPacks.add((normalized != null ? normalized : pack) + " (removed)");
                            hasNonWhitelistedChange = true;
                        }
                    }
                } else {
                    // When no local file can be hashed, the removal is allowed and does not set
                    // the violation flag.
                    LOGGER.debug("[Anticheat] [ResourcePacks] ⓘ Removed pack not found locally: {} (assume allowed if present in ID file)", pack);
                }
            }
        }
        
        if (hasNonWhitelistedChange) {
            LOGGER.warn("[Anticheat] [ResourcePacks] ❌ VIOLATION: Unauthorized pack change for {}", player.m_7755_().getString());
            LOGGER.warn("[Anticheat] [ResourcePacks] ❌ Unauthorized packs: {}", String.join(", ", unauthorizedPacks));
            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Initial state: {}", initial.isEmpty() ? "None" : String.join(", ", initial));
            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Current state: {}", currentPacks.isEmpty() ? "None" : String.join(", ", currentPacks));
            // With validation on, the player is sent the red, gray and yellow message below
            // through f_8906_.m_9942_, and an orange embed is posted when a webhook URL is set.
            if (enableResourcePackIdValidation) {
                LOGGER.warn("[Anticheat] [ResourcePacks] ⛔ Disconnecting player {}", player.m_7755_().getString());
                player.f_8906_.m_9942_(Component.m_237119_()
                    .m_7220_(Component.m_237113_("Resource pack change detected while connected!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                    .m_7220_(Component.m_237113_("If you believe this is an error, try relaunching your client.\n\n").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("Resource pack change detected. ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("(ADM Anticheat)").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                );
                // Webhook failures are caught and logged, so they never stop the map cleanup that
                // follows.
                if (WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    LOGGER.info("[Anticheat] [ResourcePacks] 📨 Sending webhook notification for violation");
                    try {
                        DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                            .setTitle("Resource Pack Change Detected :warning:")
                            .setColor(new Color(255, 165, 0))
                            .addField("Player", player.m_7755_().getString(), true)
                            .addField("UUID", player.m_20148_().toString(), false);
                        if (anticheatmod.config.serverName != null && !anticheatmod.config.serverName.isEmpty()) {
                            embed.addField("🖥️ Server", anticheatmod.config.serverName, true);
                        }
                        StringBuilder packsField = new StringBuilder();
                        packsField.append("**Initial Packs:**\n");
                        if (initial.isEmpty()) {
                            packsField.append("None\n");
                        } else {
                            for (String pack : initial) packsField.append("- ").append(pack).append("\n");
                        }
                        packsField.append("\n**New Packs:**\n");
                        if (currentPacks.isEmpty()) {
                            packsField.append("None\n");
                        } else {
                            for (String pack : currentPacks) packsField.append("- ").append(pack).append("\n");
                        }
                        embed.addField("Resource Packs", packsField.toString(), false);
                        // The timestamp uses the server's default time zone and is formatted at
                        // send time.
                        embed.setFooter("ADM Anticheat • " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
                        embed.setDescription(":warning: Player was kicked for changing resource packs while connected.");
                        DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
                        webhook.setUsername("ADM Anticheat");
                        webhook.addEmbed(embed);
                        webhook.execute();
                    } catch (Exception e) {
                        LOGGER.error("[Anticheat] [ResourcePacks] ❌ Failed to send Discord webhook: {}", e.getMessage());
                    }
                }
                // The entry is removed rather than updated, so a later report for the same UUID
                // goes through the no-baseline path and is accepted as a fresh start.
                initialResourcePacks.remove(uuid);
            } else {
                LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Validation is disabled in config, so player is NOT kicked for unauthorized resource pack change.");
                // With validation off, the changed set still becomes the baseline, so the same
                // change is not flagged again on the next report.
                initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
            }
        } else {
            initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
            LOGGER.info("[Anticheat] [ResourcePacks] ✅ Allowed resource pack change for {}", player.m_7755_().getString());
            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Added packs: {}", addedPacks.isEmpty() ? "None" : String.join(", ", addedPacks));
            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Removed packs: {}", removedPacks.isEmpty() ? "None" : String.join(", ", removedPacks));
            LOGGER.debug("[Anticheat] [ResourcePacks] ⟶ Updated state: {}", currentPacks.isEmpty() ? "None" : String.join(", ", currentPacks));
        }
    }

    /**
     * Cleanup when player leaves - remove stored pack data.
     */
    public static void onPlayerLeave(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // Removing an unknown UUID yields null, which is logged as 0 packs.
        Set<String> packs = initialResourcePacks.remove(uuid);
        int packCount = packs != null ? packs.size() : 0;
        
        LOGGER.debug("[Anticheat] [ResourcePacks] ⓘ Cleanup: Removed {} packs for disconnected player {}", 
                    packCount, player.m_7755_().getString());
    }

    /**
     * Compute a SHA-256 hash for a resource pack file in the resourcepacks directory, given its filename.
     * Returns null if the file does not exist or cannot be read.
     */
    private static String getResourcePackHash(String filename) {
        // A null or blank name returns null, which the removal check treats as "not found locally"
        // and allows.
        if (filename == null || filename.isBlank()) return null;
        try {
            Path packsDir = Paths.get("resourcepacks");
            Path file = packsDir.resolve(filename);
            if (!Files.exists(file)) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int read;
                // The file is streamed in 8 KiB chunks, so large packs are never loaded into
                // memory all at once.
                while ((read = in.read(buf)) > 0) {
                    digest.update(buf, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string that is compared directly with the cached hash strings.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            LOGGER.debug("[Anticheat] [ResourcePacks] Failed to compute hash for {}: {}", filename, e.getMessage());
            return null;
        }
    }
}
