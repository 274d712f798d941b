/*
 * Carries a client's JSON scan report to the server and acts on it there. The handler parses the
 * JSON into a SinytraClientScanner.Report and drops every reported mod id that the server itself
 * has loaded. It then takes one of two paths: any remaining blacklisted id kicks the player and
 * may post a Discord webhook in the background, while remaining non-allowed ids only post a
 * notice, limited per player through DEDUPE. Each exit path marks the packet handled, and all of
 * this work runs inside enqueueWork on the server's main thread.
 */
package org.galderen.anticheat.core.network;

import com.google.gson.Gson;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.client.detection.SinytraClientScanner;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.server.util.DiscordWebhook;

public class SinytraClientReportPacket {
    /**
     * Raw report text from the client; it is parsed only in handle, so an unparsable payload shows
     * up there as a caught exception rather than during decode.
     */
    public final String json;

    public SinytraClientReportPacket(String json) { this.json = json; }

    /**
     * encode and decode must stay mirror images: the buffer holds only the one json string, so any
     * new field has to be written and read in the same order in both.
     */
    public static void encode(SinytraClientReportPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.json);
    }

    public static SinytraClientReportPacket decode(FriendlyByteBuf buf) {
        return new SinytraClientReportPacket(buf.m_130277_());
    }

    // Last notification time per player, used for the Sinytra notification cooldown
    private static final Map<UUID, Long> DEDUPE = new ConcurrentHashMap<>();

    public static void handle(SinytraClientReportPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            try {
                // A null sender leaves no player to kick or report, so the packet is just
                // acknowledged.
                ServerPlayer player = ctx.get().getSender();
                if (player == null) {
                    ctx.get().setPacketHandled(true);
                    return;
                }
                // Gson returns null for an empty or whitespace-only string, and a report with
                // present set to false is ignored, so both cases end here.
                var r = new Gson().fromJson(msg.json, SinytraClientScanner.Report.class);
                if (r == null || !r.present) {
                    ctx.get().setPacketHandled(true);
                    return;
                }
                // Server ids are lowercased with Locale.ROOT so the server's default locale cannot
                // change them; the client's lists are compared as given, so their casing must
                // already match.
                Set<String> serverMods = new HashSet<>();
                for (IModInfo m : ModList.get().getMods()) {
                    if (m.getModId() != null) serverMods.add(m.getModId().toLowerCase(Locale.ROOT));
                }
                // Copies keep the report's own collections untouched, and ids the server also
                // loads count as legitimate. Example: client blacklisted {"xray", "jei"} with jei
                // loaded on the server leaves {"xray"}, which triggers the kick.
                Set<String> nonAllowed = new HashSet<>(r.nonAllowed);
                nonAllowed.removeAll(serverMods);
                Set<String> blacklisted = new HashSet<>(r.blacklisted);
                blacklisted.removeAll(serverMods);
                // Blacklist takes priority: once any id survives the filter, the player is kicked
                // and the non-allowed branch below is never reached for this report.
                if (!blacklisted.isEmpty()) {
                    anticheatmod.LOGGER.warn("[Anticheat] [Sinytra] Blacklisted client mod(s) from {}: {} \u2014 kicking.", player.m_36316_().getName(), blacklisted);
                    player.f_8906_.m_9942_(
                        Component.m_237119_()
                            .m_7220_(Component.m_237113_("Blacklisted client mod(s) detected!\n").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
                            .m_7220_(Component.m_237113_("The following mods are not allowed on this server:\n").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_(String.join(", ", blacklisted) + "\n\n").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("If you believe this is an error, contact the server admin. ").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_("(ADM Anticheat)").m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                    );
                    // The blacklist webhook has its own toggle, enableBlacklistNotifications, and
                    // does not consult DEDUPE, so each report with surviving blacklisted ids posts
                    // again.
                    if (WebhookConfigManager.WEBHOOK_CONFIG != null
                        && WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled
                        && WebhookConfigManager.WEBHOOK_CONFIG.enableBlacklistNotifications
                        && WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl != null
                        && !WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                        // Errors while building the embed are caught here; errors from execute are
                        // caught inside the async task, because they happen after this handler has
                        // moved on.
                        try {
                            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                                    .setTitle(":no_entry: Blacklisted Client Mod Detected")
                                    .setColor(new Color(220, 53, 69))
                                    .addField("Player", player.m_7755_().getString(), true)
                                    .addField("UUID", player.m_20148_().toString(), false)
                                    .addField(":warning: Blacklisted Mods", String.join(", ", blacklisted), false)
                                    .setDescription("**Player was kicked for blacklisted mod(s) detected via Sinytra.**\n\n:exclamation: Mods: " + String.join(", ", blacklisted))
                                    .setFooter("ADM Anticheat \u2022 Forge 1.20.1 \u2022 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
                            DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
                            webhook.setUsername("ADM Anticheat");
                            webhook.addEmbed(embed);
                            // Sent off the server thread, so the tick does not wait for the answer.
                            java.util.concurrent.CompletableFuture.runAsync(() -> {
                                try {
                                    webhook.execute();
                                } catch (Exception e) {
                                    anticheatmod.LOGGER.error("[Anticheat] [Sinytra] Failed to send Discord webhook: {}", e.getMessage());
                                }
                            });
                        } catch (Exception e) {
                            anticheatmod.LOGGER.error("[Anticheat] [Sinytra] Failed to send Discord webhook: {}", e.getMessage());
                        }
                    }
                    // Returning here skips the acknowledgement at the end of the task, so the
                    // handled flag is set explicitly.
                    ctx.get().setPacketHandled(true);
                    return;
                }
                // With no blacklisted ids and no non-allowed ids left after filtering, there is
                // nothing to report.
                if (nonAllowed.isEmpty()) {
                    ctx.get().setPacketHandled(true);
                    return;
                }
                // Non-allowed mods never kick; they only produce a notice, and only when webhooks
                // and enableSinytraNotifications are both on and the URL is non-empty.
                if (WebhookConfigManager.WEBHOOK_CONFIG == null
                        || !WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled
                        || !WebhookConfigManager.WEBHOOK_CONFIG.enableSinytraNotifications
                        || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl == null
                        || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                    ctx.get().setPacketHandled(true);
                    return;
                }

                long now = System.currentTimeMillis();
                // Configured seconds are clamped at zero and turned into milliseconds. For
                // example, 300 s gives 300000 ms, so a report 120000 ms after the last notice is
                // skipped. A zero or negative setting makes now - last < 0 impossible, so every
                // report notifies.
                long windowMs = Math.max(0, WebhookConfigManager.WEBHOOK_CONFIG.sinytraNotifyCooldownSeconds) * 1000L;
                UUID uuid = player.m_20148_();
                Long last = DEDUPE.get(uuid);
                if (last != null && now - last < windowMs) {
                    anticheatmod.LOGGER.debug("[Anticheat] [Sinytra] Dedupe skip for {}", player.m_36316_().getName());
                    ctx.get().setPacketHandled(true);
                    return;
                }
                // The timestamp is stored before the webhook is sent, so a failed send below still
                // starts the cooldown.
                DEDUPE.put(uuid, now);

                // Empty footprint and allowed lists show "None" in their fields but are left out
                // of the description entirely; the footer stamps the server's local time.
                DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject()
                        .setTitle(":warning: Sinytra Connector Detected")
                        .setColor(new Color(255, 140, 0))
                        .addField("Player", player.m_7755_().getString(), true)
                        .addField("UUID", player.m_20148_().toString(), false)
                        .addField(":small_orange_diamond: Non-allowlisted Mods", String.join(", ", nonAllowed), false)
                        .addField(":footprints: Footprint", r.connectorFootprint.isEmpty() ? "None" : String.join(", ", r.connectorFootprint), false)
                        .addField(":white_check_mark: Allowed (benign)", r.allowedPresent.isEmpty() ? "None" : String.join(", ", r.allowedPresent), false)
                        .setDescription("Sinytra detected on client.\n\n:small_orange_diamond: Non-allowlisted Fabric mods: " + String.join(", ", nonAllowed) +
                                (r.connectorFootprint.isEmpty() ? "" : "\n:footprints: Footprint: " + String.join(", ", r.connectorFootprint)) +
                                (r.allowedPresent.isEmpty() ? "" : "\n:white_check_mark: Allowed (benign): " + String.join(", ", r.allowedPresent)))
                        .setFooter("ADM Anticheat \u2022 Forge 1.20.1 \u2022 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
                DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
                webhook.setUsername("ADM Anticheat");
                webhook.addEmbed(embed);
                // execute is called directly here rather than through runAsync, and any exception
                // it throws is logged by the catch below.
                webhook.execute();
            } catch (Exception e) {
                // e.toString keeps the exception class name, which tells a JSON parse error apart
                // from a webhook failure.
                anticheatmod.LOGGER.error("[Anticheat] [Sinytra] Report handle error: {}", e.toString());
            }
            ctx.get().setPacketHandled(true);
        });
    }
}
