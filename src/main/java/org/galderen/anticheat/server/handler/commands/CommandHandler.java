/*
 * Registers the /adm command tree when Forge fires its command-registration event. Bare /adm
 * prints status and usage, and it has reload, afkopt, tempban and unban subcommands. Each
 * subcommand first checks ADMEnvironment.isLANServer and refuses to run while it is true. tempban
 * and unban turn a player name into a UUID and hand off to TempBanManager, afkopt toggles a flag
 * through AfkManager, and reload reloads config, temp bans and ID data and then reports what
 * changed. The only state carried between commands is whether the ID file existed at the last
 * reload, which reload compares to find transitions.
 */
package org.galderen.anticheat.server.handler.commands;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.File;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.server.handler.bans.TempBanManager;
import org.slf4j.Logger;

public class CommandHandler {
    /**
     * Set by initialize. If initialize never ran, reload fills it from anticheatmod.LOGGER.
     */
    private static Logger LOGGER;
    /**
     * Set by initialize. If initialize never ran, reload fills it from anticheatmod.config; reload
     * then uses it as the old config for the change check.
     */
    private static ConfigManager.Config config;

    /**
     * Baseline for the ID file enabled or disabled messages. The first reload compares against the
     * state recorded at initialize.
     */
    private static boolean idFilePresentLastReload = false;

    /**
     * Must run before reload for the startup ID file state to be recorded. Otherwise the baseline
     * stays false and a file already present is reported as newly detected on the first reload.
     */
    public static void initialize(Logger logger, ConfigManager.Config config) {
        LOGGER = logger;
        CommandHandler.config = config;

        // The same relative path that reload checks.
        File idFile = new File("config/admanticheat/idfile/admanticheat_id_list.json");
        idFilePresentLastReload = idFile.exists();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("adm")
                .executes(ctx -> {

                    // Bare /adm has no requires check, so any source can run it. In LAN mode it
                    // returns 1, while the subcommands return 0.
                    if (org.galderen.anticheat.core.environment.ADMEnvironment.isLANServer()) {
                        ctx.getSource().m_288197_(
                            () -> net.minecraft.network.chat.Component.m_237113_(
                                "§6ADM Anticheat§r is in §bhybernation mode§r because a LAN/Essentials server was detected."
                            ), false);
                        ctx.getSource().m_288197_(
                            () -> net.minecraft.network.chat.Component.m_237113_(
                                "All anticheat features and commands are disabled."
                            ), false);
                        return 1;
                    }
                    // Status and usage lines, sent only when not in LAN mode.
                    ctx.getSource().m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_("§6ADM Anticheat§r v1.5.6 - §aActive§r"), false);
                    ctx.getSource().m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_("Use §e/adm reload§r to reload configuration"), false);
                        ctx.getSource().m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_("Use §e/adm tempban <player> <duration> <reason>§r to temporarily ban a player"), false);
                        ctx.getSource().m_288197_(
                        () -> net.minecraft.network.chat.Component.m_237113_("Use §e/adm unban <player>§r to remove a temporary ban"), false);
                    return 1;
                })

            .then(net.minecraft.commands.Commands.m_82127_("reload")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        // Checked before any reloading, so nothing is touched while in LAN mode.
                        if (org.galderen.anticheat.core.environment.ADMEnvironment.isLANServer()) {
                            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("ADM Anticheat is in hibernation mode because a LAN/Essentials server was detected. Commands are disabled."));
                            return 0;
                        }

                        // Fallbacks for when initialize was never called, so the reload below has
                        // a logger and an old config to compare.
                        if (LOGGER == null) LOGGER = anticheatmod.LOGGER;
                        if (config == null) config = anticheatmod.config;

                        // The reference is kept so the freshly loaded config can be compared
                        // against it.
                        ConfigManager.Config oldConfig = config;

                        ConfigManager.Config newConfig = ConfigManager.loadOrCreateConfig(LOGGER);

                        // Uses Config.equals. A null old config always counts as changed.
                        boolean configChanged = oldConfig == null || !newConfig.equals(oldConfig);

                        // The new values go into the shared config object, so every handler, and
                        // code reading anticheatmod.config, sees them.
                        ConfigManager.apply(newConfig);

                        if (configChanged) {
                            // The number logged is the count of fields declared on the config's
                            // class, not the number of settings that changed.
                            LOGGER.info("[Anticheat] [Config] ♻️ Config reloaded via command. {} settings loaded.", config != null ? config.getClass().getDeclaredFields().length : 0);
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("ADM Anticheat config reloaded!"), false);
                        }

                        File idFile = new File("config/admanticheat/idfile/admanticheat_id_list.json");
                        // The baseline is updated before the refresh below, which can throw. The
                        // next reload therefore compares against the state seen now, even if this
                        // one fails.
                        boolean idFileExistsNow = idFile.exists();
                        boolean idFileWasPresent = idFilePresentLastReload;
                        idFilePresentLastReload = idFileExistsNow;

                        // Asynchronous: the replies below are sent before the temp-ban file has
                        // been re-read.
                        TempBanManager.reload();

                        try {
                            // A new IdManager is built on every reload with the current logger.
                            org.galderen.anticheat.core.utils.IdManager idManager = new org.galderen.anticheat.core.utils.IdManager(LOGGER);
                            idManager.refreshServerPackHashCache();

                            org.galderen.anticheat.core.utils.IdManager.clearLatestClientIdLists();
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("ADM: ID file cache refreshed."), false);

                            // Ask every online player to resend their ID list over the secure channel
                            java.util.concurrent.atomic.AtomicInteger sent = new java.util.concurrent.atomic.AtomicInteger(0);
                            // The count lives in an AtomicInteger because the reply lambda
                            // captures it, and a local int changed in the loop could not be
                            // captured. A player whose packet fails is skipped silently and not
                            // counted, so with 5 online and 1 failing the reply says 4.
                            for (ServerPlayer p : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
                                try {
                                    java.util.UUID uuid = p.m_20148_();
                                    byte[] sessionKey = org.galderen.anticheat.server.handler.network.SecurityManager.getSessionKey(uuid);
                                    // An 8-byte payload holding the current time in milliseconds,
                                    // written big-endian, which is ByteBuffer's default order.
                                    java.nio.ByteBuffer payload = java.nio.ByteBuffer.allocate(Long.BYTES);
                                    payload.putLong(System.currentTimeMillis());
                                    org.galderen.anticheat.core.network.SecurePacket sp = org.galderen.anticheat.core.network.SecurePacket.createSecurePacket(uuid, sessionKey, payload.array(), org.galderen.anticheat.core.network.SecurePacket.TYPE_MOD_VALIDATION);
                                    org.galderen.anticheat.server.handler.network.SecurityManager.sendToPlayer(sp, p);
                                    sent.incrementAndGet();
                                } catch (Throwable ignored) {
                                }
                            }
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("ADM: Requested " + sent.get() + " players to securely resend their IdList."), false);
                        } catch (Throwable t) {
                            // Reached when the cache refresh or the server's player list throws.
                            // Requests already sent before the failure are not reported in a
                            // reply.
                            LOGGER.warn("[Anticheat] [Reload] Failed to refresh server ID cache or notify players: {}", t.getMessage());
                            ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("ADM: Failed to refresh ID cache or notify players. Check server logs."));
                        }

                        // Reports only transitions: the file appearing since the last reload
                        // enables the message for checks, and the file vanishing disables it.
                        if (idFileExistsNow && !idFileWasPresent) {
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("ID file detected! Mod/resourcepack compliance checks are now ENABLED."), false);
                        } else if (!idFileExistsNow && idFileWasPresent) {
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("ID file is now missing. Compliance checks DISABLED."), false);
                        }
                        // Sent only when neither the config nor the ID file state changed. It can
                        // appear alongside the cache-refresh replies above.
                        if (!configChanged && idFileExistsNow == idFileWasPresent) {
                            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("No changes detected. Config and ID file are unchanged."), false);
                        }
                        return 1;
                    }))

            .then(Commands.m_82127_("afkopt")
                    .then(Commands.m_82129_("player", StringArgumentType.word())
                            .requires(source -> source.m_6761_(2))
                            .executes(ctx -> {
                                // The requires check sits on the player argument here rather than
                                // on the literal, so bare /adm afkopt without a name is not
                                // runnable.
                                if (org.galderen.anticheat.core.environment.ADMEnvironment.isLANServer()) {
                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("ADM Anticheat is in hibernation mode because a LAN/Essentials server was detected. Commands are disabled."));
                                    return 0;
                                }
                                String playerName = StringArgumentType.getString(ctx, "player");
                                // Only the server's current player list is searched by the given
                                // name; a null result is reported as not found, so offline players
                                // cannot be toggled.
                                net.minecraft.server.level.ServerPlayer target = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(playerName);
                                if (target == null) {
                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' not found."));
                                    return 0;
                                }
                                // The returned flag is reported as the new state to both the
                                // operator and the target.
                                boolean opted = org.galderen.anticheat.server.handler.afk.AfkManager.toggleOptOut(target.m_20148_());
                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("AFK opt-out for '" + playerName + "' is now: " + (opted ? "ON" : "OFF")), true);

                                try {
                                    // A failure to notify the target is ignored; the toggle has
                                    // already been applied.
                                    target.m_213846_(net.minecraft.network.chat.Component.m_237113_("Your AFK opt-out has been set to: " + (opted ? "ON" : "OFF") + " by an operator."));
                                } catch (Throwable ignored) {}
                                return 1;
                            })
                            ))
            .then(net.minecraft.commands.Commands.m_82127_("tempban")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("player", StringArgumentType.word())
                            .then(Commands.m_82129_("duration", StringArgumentType.word())
                                    .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                            .executes(ctx -> {
                                                // player and duration are single words, and reason
                                                // is greedy, so it takes the rest of the line and
                                                // must come last.
                                                if (org.galderen.anticheat.core.environment.ADMEnvironment.isLANServer()) {
                                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("ADM Anticheat is in hibernation mode because a LAN/Essentials server was detected. Commands are disabled."));
                                                    return 0;
                                                }

                                                String playerName = StringArgumentType.getString(ctx, "player");
                                                String duration = StringArgumentType.getString(ctx, "duration");
                                                String reason = StringArgumentType.getString(ctx, "reason");

                                                java.util.UUID uuid = null;
                                                net.minecraft.server.level.ServerPlayer target = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(playerName);
                                                // An online player's own UUID is used. Otherwise the
                                                // name is hashed into the offline-mode form, so a
                                                // ban on an offline name matches only that derived
                                                // UUID.
                                                if (target != null) {
                                                    uuid = target.m_20148_();
                                                } else {
                                                    // Offline players get the offline-mode UUID derived from their name
                                                    try {
                                                        // getBytes with a charset name declares a checked
                                                        // exception, which is why this sits in a try.
                                                        uuid = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes("UTF-8"));
                                                    } catch (Exception e) {
                                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Could not resolve player UUID for '" + playerName + "'."));
                                                        return 0;
                                                    }
                                                }

                                                long now = System.currentTimeMillis();
                                                // The duration is validated only after the UUID is
                                                // resolved, and nothing is stored when it is
                                                // invalid. Example: "1h" gives 3600000, so banEnd is
                                                // now plus one hour. "0m" gives 0 and is rejected
                                                // here, just like -1 from bad input.
                                                long durationMs = TempBanManager.parseDuration(duration);
                                                if (durationMs <= 0) {
                                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Invalid duration: '" + duration + "'. Use formats like 10m, 1h, 2d."));
                                                    return 0;
                                                }
                                                long banEnd = now + durationMs;
                                                // The name is stored as typed, and the save happens
                                                // on the IO thread.
                                                TempBanManager.addBan(uuid, playerName, reason, now, banEnd);
                                                ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' has been temporarily banned for " + duration + ". Reason: " + reason), true);

                                                // Only an online target gets the three-line message
                                                // with the title, config.serverName and the reason,
                                                // passed to m_9942_ on its f_8906_ field.
                                                if (target != null) {
                                                    StringBuilder kickMsg = new StringBuilder();
                                                    kickMsg.append("§c§lTemporarily banned\n");
                                                    kickMsg.append("§7").append(anticheatmod.config.serverName).append("\n");
                                                    kickMsg.append("§8").append(reason);
                                                    target.f_8906_.m_9942_(net.minecraft.network.chat.Component.m_237113_(kickMsg.toString()));
                                                }
                                                return 1;
                                            })))))

            .then(net.minecraft.commands.Commands.m_82127_("unban")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("player", StringArgumentType.word())
                            .executes(ctx -> {
                                if (org.galderen.anticheat.core.environment.ADMEnvironment.isLANServer()) {
                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("ADM Anticheat is in hibernation mode because a LAN/Essentials server was detected. Commands are disabled."));
                                    return 0;
                                }

                                String playerName = StringArgumentType.getString(ctx, "player");
                                java.util.UUID uuid = null;
                                net.minecraft.server.level.ServerPlayer target = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(playerName);
                                // Resolution matches tempban, so an offline name maps to the same
                                // derived UUID that a ban on that name used.
                                if (target != null) {
                                    uuid = target.m_20148_();
                                } else {
                                    try {
                                        uuid = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes("UTF-8"));
                                    } catch (Exception e) {
                                        ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Could not resolve player UUID for '" + playerName + "'."));
                                        return 0;
                                    }
                                }
                                // removeBan checks the in-memory map directly, so a ban that has
                                // expired but was not yet purged still counts as removed.
                                if (TempBanManager.removeBan(uuid)) {
                                    ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' has been unbanned."), true);
                                    if (target != null) {
                                        target.m_213846_(net.minecraft.network.chat.Component.m_237113_("You have been unbanned."));
                                    }
                                } else {
                                    // Not being banned is reported to the operator, but the
                                    // command still returns 1.
                                    ctx.getSource().m_81352_(net.minecraft.network.chat.Component.m_237113_("Player '" + playerName + "' is not currently tempbanned."));
                                }
                                return 1;
                            })))
        );
    }
}
