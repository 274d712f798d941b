/*
 * Keeps a per-player baseline of resource pack file names and checks each later pack report
 * against it. The baseline is recorded by onPlayerJoin or by the first status report.
 * onResourcePackStatus diffs each new report against it, hashes every added or removed pack file
 * with SHA-256, and compares those hashes with the ones listed in the ID list JSON. A change
 * involving an unlisted hash disconnects the player and may post a Discord embed when validation
 * is enabled; otherwise the report simply becomes the new baseline. onPlayerLeave drops the entry,
 * and all three entry points share one plain static HashMap.
 */
package org.galderen.anticheat.server;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.core.IdManager;
import org.galderen.anticheat.core.anticheatmod;
import org.slf4j.Logger;

public class ResourcePackChangeTracker {
    /**
     * Baseline per player UUID. Each value is a fresh HashSet copied from the caller's set, so
     * later edits to the caller's set do not alter the stored baseline.
     */
    private static final Map<UUID, Set<String>> initialResourcePacks = new HashMap<>();
    private static final Logger LOGGER = anticheatmod.LOGGER;

    /**
     * Overwrites any earlier baseline for this player. An empty set is stored as-is and logged as
     * "None".
     */
    public static void onPlayerJoin(ServerPlayer player, Set<String> resourcePacks) {
        initialResourcePacks.put(player.m_20148_(), new HashSet<>(resourcePacks));
        LOGGER.info("[Anticheat] [ResourcePacks] ✓ Stored initial packs for player {} ({} packs): {}", 
            player.m_7755_().getString(), 
            resourcePacks.size(),
            resourcePacks.isEmpty() ? "None" : String.join(", ", resourcePacks));
    }

    /**
     * Uses Set.equals, so order does not matter: a report of {b,a} against a baseline of {a,b}
     * matches and the method does nothing.
     */
    public static void onResourcePackStatus(ServerPlayer player, Set<String> currentPacks) {
        UUID uuid = player.m_20148_();
        Set<String> initial = initialResourcePacks.get(uuid);


        // No baseline exists yet, so the current report is adopted and nothing is compared. The
        // first report after a missed join can therefore never trigger a kick.
        if (initial == null) {
            // If we didn't catch them on join, store whatever they have now
            initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
            onPlayerJoin(player, currentPacks);
            return;
        }

        // Allow resource pack changes for single player saves
        if (!initial.equals(currentPacks)) {
            // In the branch the log labels singleplayer, the diff is only logged and the report is
            // accepted as the new baseline. The null check keeps the second call from running on a
            // missing server.
            if (player.m_20194_() != null && player.m_20194_().m_129792_()) {
                Set<String> singleplayerAdded = new HashSet<>(currentPacks);
                singleplayerAdded.removeAll(initial);
                Set<String> singleplayerRemoved = new HashSet<>(initial);
                singleplayerRemoved.removeAll(currentPacks);
                
                LOGGER.info("[Anticheat] [ResourcePacks] ⚠ Change detected in singleplayer for {}. No action taken.", 
                    player.m_7755_().getString());
                LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Added: {}", 
                    singleplayerAdded.isEmpty() ? "None" : String.join(", ", singleplayerAdded));
                LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Removed: {}", 
                    singleplayerRemoved.isEmpty() ? "None" : String.join(", ", singleplayerRemoved));
                
                // Update stored state but don't kick them
                initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
                return;
            }

            // Read once before the checks. A null config counts as disabled, so violations are
            // then logged but never kicked.
            boolean enableResourcePackIdValidation = anticheatmod.config != null && anticheatmod.config.enableResourcePackIdValidation;
            LOGGER.info("[Anticheat] [ResourcePacks] 🔍 Analyzing pack changes for player {}", player.m_7755_().getString());
            
            // Load ID list and extract all allowed hashes
            Set<String> allowedPackHashes = new HashSet<>();

            // The ID list is re-read from this relative path on every detected change, so edits to
            // the file apply to the next check. The path resolves against the process working
            // directory.
            IdManager.IdList serverIdList = new IdManager(LOGGER).loadIdListFromFile("config/admanticheat/admanticheat_id_list.json");

            for (IdManager.ResourcePackIdEntry entry : serverIdList.resourcePackIds) {
                allowedPackHashes.add(entry.sha256);
            }
            LOGGER.debug("[Anticheat] [ResourcePacks] ⓘ Loaded {} whitelisted resource pack hashes", allowedPackHashes.size());

            // Two set differences: with a baseline of {a,b} and a report of {b,c}, added becomes
            // {c} and removed becomes {a}.
            Set<String> addedPacks = new HashSet<>(currentPacks);
            addedPacks.removeAll(initial);
            Set<String> removedPacks = new HashSet<>(initial);
            removedPacks.removeAll(currentPacks);

            LOGGER.info("[Anticheat] [ResourcePacks] ⟶ {} packs added, {} packs removed for {}", 
                addedPacks.size(), removedPacks.size(), player.m_7755_().getString());

            boolean hasNonWhitelistedChange = false;
            Set<String> unauthorizedPacks = new HashSet<>();

            // Check added packs
            for (String pack : addedPacks) {
                // The hash comes from a server-side file with the same name, found by
                // getResourcePackHash, not from any data the client sent.
                String hash = getResourcePackHash(pack);
                // An added pack whose file cannot be found or read counts as a violation.
                if (hash == null) {
                    LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Unable to hash added pack: {}", pack);
                    unauthorizedPacks.add(pack + " (missing hash)");
                    hasNonWhitelistedChange = true;
                } else if (!allowedPackHashes.contains(hash)) {
                    LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Non-whitelisted pack added: {} (hash: {})", pack, hash);
                    // Only the first 8 of the 64 hex characters go into the summary list.
                    unauthorizedPacks.add(pack + " (hash: " + hash.substring(0, 8) + "...)");
                    hasNonWhitelistedChange = true;
                } else {
                    LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Whitelisted pack added: {}", pack);
                }
            }

            // Check removed packs
            for (String pack : removedPacks) {
                String hash = getResourcePackHash(pack);
                // Unlike added packs, a removed pack that cannot be hashed is allowed. Only the
                // removal of a found file with an unlisted hash counts as a violation.
                if (hash != null && !allowedPackHashes.contains(hash)) {
                    LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Non-whitelisted pack removed: {} (hash: {})", pack, hash);
                    unauthorizedPacks.add(pack + " (removed)");
                    hasNonWhitelistedChange = true;
                } else {
                    LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Allowed removal of pack: {}", pack);
                }
            }

            if (hasNonWhitelistedChange) {
                LOGGER.warn("[Anticheat] [ResourcePacks] ❌ VIOLATION: Unauthorized pack change for {}", player.m_7755_().getString());
                LOGGER.warn("[Anticheat] [ResourcePacks] ❌ Unauthorized packs: {}", String.join(", ", unauthorizedPacks));
                LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Initial state: {}", initial.isEmpty() ? "None" : String.join(", ", initial));
                LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Current state: {}", currentPacks.isEmpty() ? "None" : String.join(", ", currentPacks));
                
                // Validation is enabled, so the player is disconnected. When it is disabled, the
                // else branch only logs the change and adopts the report.
                if (enableResourcePackIdValidation) {
                    LOGGER.warn("[Anticheat] [ResourcePacks] ⛔ Disconnecting player {}", player.m_7755_().getString());
                    // The disconnect reason is an empty component with four styled text segments
                    // appended in order.
                    player.f_8906_.m_9942_(Component.m_237119_()
                        .m_7220_(Component.m_237113_("Resource pack change detected while connected!\n")
                            .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                        .m_7220_(Component.m_237113_("If you believe this is an error, try relaunching your client.\n\n")
                            .m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_("Resource pack change detected. ")
                            .m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("(ADM Anticheat)")
                            .m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                    );

                    // Send to Discord webhook if configured
                    if (anticheatmod.config != null && 
                        anticheatmod.config.webhookUrl != null && 
                        !anticheatmod.config.webhookUrl.isEmpty()) {
                        // The embed lists the full baseline and the full current report, not just
                        // the difference between them.
                        LOGGER.info("[Anticheat] [ResourcePacks] 📨 Sending webhook notification for violation");
                        Set<String> addedPacksWebhook = new HashSet<>(currentPacks);
                        addedPacksWebhook.removeAll(initial);
                        
                        // Any exception while building or sending the embed is caught and logged,
                        // so a webhook failure cannot undo the kick already issued.
                        try {
                            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                                .setTitle("Resource Pack Change Detected :warning:")
                                .setColor(new Color(255, 165, 0)) // Orange color for warning
                                .addField("Player", player.m_7755_().getString(), true)
                                .addField("UUID", player.m_20148_().toString(), false);
                            
                            // Add server name if configured
                            if (anticheatmod.config.serverName != null && !anticheatmod.config.serverName.isEmpty()) {
                                embed.addField("🖥️ Server", anticheatmod.config.serverName, true);
                            }

                            StringBuilder packsField = new StringBuilder();
                            packsField.append("**Initial Packs:**\n");
                            if (initial.isEmpty()) {
                                packsField.append("None\n");
                            } else {
                                for (String pack : initial) {
                                    packsField.append("- ").append(pack).append("\n");
                                }
                            }
                            
                            packsField.append("\n**New Packs:**\n");
                            if (currentPacks.isEmpty()) {
                                packsField.append("None\n");
                            } else {
                                for (String pack : currentPacks) {
                                    packsField.append("- ").append(pack).append("\n");
                                }
                            }

                            embed.addField("Resource Packs", packsField.toString(), false);
                            // The footer timestamp uses the server's default time zone.
                            embed.setFooter("ADM Anticheat • " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
                            embed.setDescription(":warning: Player was kicked for changing resource packs while connected.");

                            DiscordWebhook webhook = new DiscordWebhook(anticheatmod.config.webhookUrl);
                            webhook.setUsername("ADM Anticheat");
                            webhook.addEmbed(embed);
                            webhook.execute();
                        } catch (Exception e) {
                            LOGGER.error("[Anticheat] [ResourcePacks] ❌ Failed to send Discord webhook: {}", e.getMessage());
                        }
                    }
                    // Drops the baseline after the kick, so a reconnect starts over through
                    // onPlayerJoin or the no-baseline branch.
                    initialResourcePacks.remove(uuid);
                } else {
                    // The current report becomes the baseline here, so the same change is not
                    // reported again on the next status message.
                    LOGGER.warn("[Anticheat] [ResourcePacks] ⚠ Validation is disabled in config, so player is NOT kicked for unauthorized resource pack change.");
                    // Don't kick, but update the stored packs
                    initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
                }
            } else {
                // Update the stored pack list with the new allowed packs
                initialResourcePacks.put(uuid, new HashSet<>(currentPacks));
                LOGGER.info("[Anticheat] [ResourcePacks] ✅ Allowed resource pack change for {}", player.m_7755_().getString());
                LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Added packs: {}", addedPacks.isEmpty() ? "None" : String.join(", ", addedPacks));
                LOGGER.info("[Anticheat] [ResourcePacks] ⟶ Removed packs: {}", removedPacks.isEmpty() ? "None" : String.join(", ", removedPacks));
                LOGGER.debug("[Anticheat] [ResourcePacks] ⟶ Updated state: {}", currentPacks.isEmpty() ? "None" : String.join(", ", currentPacks));
            }
        }
    }

    public static void onPlayerLeave(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // remove returns the dropped set, or null when no baseline was stored; null is counted as
        // 0 packs.
        Set<String> packs = initialResourcePacks.remove(uuid);
        int packCount = packs != null ? packs.size() : 0;
        LOGGER.debug("[Anticheat] [ResourcePacks] ⓘ Cleanup: Removed {} packs for disconnected player {}", 
            packCount, player.m_7755_().getString());
    }

    /**
     * Gets SHA-256 hash of a resource pack file.
     * @param filename Name of the resource pack file
     * @return Hex string of pack file hash
     */
    private static String getResourcePackHash(String filename) {
        // Look for resource packs in common locations
        File packFile = packFileIn("run/resourcepacks", filename);
        
        // Three directories are searched in a fixed order, and the first existing file wins. A
        // null from packFileIn, meaning the name escaped the directory, moves on to the next
        // location.
        if (packFile == null || !packFile.exists()) {
            // Try alternate locations if not found in run/resourcepacks
            packFile = packFileIn("src/generated/resources/main", filename);
            
            if (packFile == null || !packFile.exists()) {
                packFile = packFileIn("src/main/resources", filename);
            }
        }
        
        // Returning null here means "missing hash" to callers, which treat added and removed packs
        // differently.
        if (packFile == null || !packFile.exists()) {
            LOGGER.debug("[Anticheat] [ResourcePacks] ⚠ Could not find resource pack file: {}", filename);
            return null;
        }
        
        try {
            LOGGER.debug("[Anticheat] [ResourcePacks] ⓘ Hashing resource pack: {} ({})", filename, packFile.getAbsolutePath());
            
            // The file is streamed in 8192-byte chunks, so a large pack is never held in memory
            // whole.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream fis = new FileInputStream(packFile)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((n = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            }
            
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned
                // (for example, -1 becomes "ff"). A 32-byte digest gives a 64-character string,
                // which keeps substring(0, 8) in range.
                sb.append(String.format("%02x", b));
            }
            
            String hashString = sb.toString();
            LOGGER.debug("[Anticheat] [ResourcePacks] ✓ Generated hash for {}: {}...", filename, hashString.substring(0, 8));
            return hashString;
        } catch (Exception e) {
            // Any I/O or digest failure yields null, exactly like a file that was not found.
            LOGGER.error("[Anticheat] [ResourcePacks] ❌ Failed to hash resource pack file {}: {}", filename, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the normalized path leaves the base directory. For example, "../x.zip"
     * under "run/resourcepacks" normalizes to "run/x.zip", which does not start with the base.
     */
    private static File packFileIn(String base, String filename) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path packPath = Paths.get(base, filename).toAbsolutePath().normalize();
        return packPath.startsWith(basePath) ? packPath.toFile() : null;
    }
}
