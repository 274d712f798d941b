/*
 * Carries one of two violation kinds from client to server and turns each into a rate-limited
 * Discord webhook. The two public constructors build either a MOD_CHANGE message holding two
 * mod-name sets or a PACKET_ANOMALY message holding a delta and a count. toBytes and the buffer
 * constructor write and read every field for both kinds, so unused fields travel as empty sets or
 * zeros. On the server, handle passes the message to a single daemon thread, which checks the
 * webhook config, applies a 60-second per-player cooldown kept separately for each kind, and posts
 * an embed.
 */
package org.galderen.anticheat.core.network;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.server.util.DiscordWebhook;

public class ViolationPacket {
    private final ViolationType type;
    private final Set<String> initialMods;
    private final Set<String> currentMods;
    private final long delta;
    private final int count;

    /**
     * The type travels as its ordinal, so both sides must share this constant order; reordering or
     * inserting constants changes what incoming values decode to.
     */
    public enum ViolationType {
        MOD_CHANGE, PACKET_ANOMALY
    }

    /**
     * The sets are copied, so later changes to the caller's collections do not alter what is sent.
     */
    public ViolationPacket(Set<String> initialMods, Set<String> currentMods) {
        this.type = ViolationType.MOD_CHANGE;
        this.initialMods = new HashSet<>(initialMods);
        this.currentMods = new HashSet<>(currentMods);
        this.delta = 0;
        this.count = 0;
    }

    /**
     * The mod sets stay empty and immutable here; only a decoded instance gets mutable HashSets.
     */
    public ViolationPacket(long delta, int count) {
        this.type = ViolationType.PACKET_ANOMALY;
        this.initialMods = Set.of();
        this.currentMods = Set.of();
        this.delta = delta;
        this.count = count;
    }

    /**
     * Fields are read in exactly the order toBytes writes them: type, initial size and names,
     * current size and names, delta, count. An ordinal outside the enum's range throws
     * ArrayIndexOutOfBoundsException here.
     */
    public ViolationPacket(FriendlyByteBuf buf) {
        this.type = ViolationType.values()[buf.m_130242_()];
        int initialSize = buf.m_130242_();
        this.initialMods = new HashSet<>();
        for (int i = 0; i < initialSize; i++) {
            this.initialMods.add(buf.m_130277_());
        }
        int currentSize = buf.m_130242_();
        this.currentMods = new HashSet<>();
        for (int i = 0; i < currentSize; i++) {
            this.currentMods.add(buf.m_130277_());
        }
        this.delta = buf.readLong();
        this.count = buf.m_130242_();
    }

    /**
     * Each set is preceded by its size so the reader knows how many names follow; HashSet
     * iteration order is arbitrary, so the decoded sets match by content, not by order.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(type.ordinal());
        buf.m_130130_(initialMods.size());
        for (String mod : initialMods) {
            buf.m_130070_(mod);
        }
        buf.m_130130_(currentMods.size());
        for (String mod : currentMods) {
            buf.m_130070_(mod);
        }
        buf.writeLong(delta);
        buf.m_130130_(count);
    }

    /**
     * Only the sender lookup and the type dispatch run in the queued task; the config check,
     * cooldown check and post all happen on WEBHOOK_EXECUTOR. A null sender drops the message
     * without any log.
     */
    public static void handle(ViolationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The webhooks are sent on their own thread, so the server tick never waits for them.
            if (player != null) {
                if (msg.type == ViolationType.MOD_CHANGE) {
                    WEBHOOK_EXECUTOR.execute(() -> sendModViolationWebhook(player, msg.initialMods, msg.currentMods));
                } else if (msg.type == ViolationType.PACKET_ANOMALY) {
                    WEBHOOK_EXECUTOR.execute(() -> sendPacketViolationWebhook(player, msg.delta, msg.count));
                }
            }
        });
        // The packet is marked handled right after the task is queued, without waiting for that
        // task to run.
        ctx.get().setPacketHandled(true);
    }

    private static void sendModViolationWebhook(ServerPlayer player, Set<String> initialMods, Set<String> currentMods) {
        try {
            // Disabled webhooks, a missing config or a blank URL return before the cooldown map is
            // touched, so no timestamps are recorded while notices are off.
            if (WebhookConfigManager.WEBHOOK_CONFIG == null || !WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl == null || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            // A player with no entry defaults to 0, so their first violation always passes. After
            // a send at 1,000,000 ms, a repeat at 1,030,000 ms gives 30,000 < 60000 and is
            // dropped.
            if (now - lastModWebhookTimes.getOrDefault(player.m_20148_(), 0L) < 60000) {
                return;
            }
            // The time is recorded before sending, so a failed send still holds off the next
            // attempt for a minute.
            lastModWebhookTimes.put(player.m_20148_(), now);
            DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject();
            embed.setTitle("Mod List Tampering :no_entry:").setColor(Color.RED);
            embed.setDescription("Player: " + player.m_7755_().getString());
            embed.addField("Initial Mods", initialMods.toString(), false);
            embed.addField("Current Mods", currentMods.toString(), false);
            // Removed and added are set differences: initial {a, b} and current {b, c} give [a]
            // removed and [c] added, each shown through Set.toString.
            embed.addField("Mods Removed", getRemovedMods(initialMods, currentMods), true);
            embed.addField("Mods Added", getAddedMods(initialMods, currentMods), true);
            // The footer format uses the JVM's default locale and time zone, so month names and
            // the zone abbreviation follow the host settings.
            embed.setFooter("ADM Anticheat Server \u2022 " + new SimpleDateFormat("MMM d, yyyy h:mm a z").format(new Date()), null);
            webhook.addEmbed(embed);
            webhook.setUsername("ADM Anticheat Server");
            webhook.execute();
        } catch (Exception e) {
            anticheatmod.LOGGER.error("Failed to send mod violation webhook: " + e.getMessage());
        }
    }

    private static void sendPacketViolationWebhook(ServerPlayer player, long delta, int count) {
        try {
            if (WebhookConfigManager.WEBHOOK_CONFIG == null || !WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl == null || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            // This kind has its own map, so a recent mod-change notice never suppresses a
            // packet-timing notice for the same player.
            if (now - lastPacketWebhookTimes.getOrDefault(player.m_20148_(), 0L) < 60000) {
                return;
            }
            lastPacketWebhookTimes.put(player.m_20148_(), now);
            DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject();
            embed.setTitle("Suspicious Packet Timing :warning:").setColor(Color.ORANGE);
            embed.setDescription("Player: " + player.m_7755_().getString());
            embed.addField("Delta (ms)", String.valueOf(delta), true);
            embed.addField("Packet Count", String.valueOf(count), true);
            embed.setFooter("ADM Anticheat Server \u2022 " + new SimpleDateFormat("MMM d, yyyy h:mm a z").format(new Date()), null);
            webhook.addEmbed(embed);
            webhook.setUsername("ADM Anticheat Server");
            webhook.execute();
        } catch (Exception e) {
            anticheatmod.LOGGER.error("Failed to send packet violation webhook: " + e.getMessage());
        }
    }

    /**
     * The helper works on a copy so the caller's set is not modified.
     */
    private static String getRemovedMods(Set<String> initial, Set<String> current) {
        Set<String> removed = new HashSet<>(initial);
        removed.removeAll(current);
        return removed.toString();
    }

    private static String getAddedMods(Set<String> initial, Set<String> current) {
        Set<String> added = new HashSet<>(current);
        added.removeAll(initial);
        return added.toString();
    }

    // Per player, read and written on the webhook thread alone.
    private static final Map<UUID, Long> lastPacketWebhookTimes = new HashMap<>();
    private static final Map<UUID, Long> lastModWebhookTimes = new HashMap<>();
    /**
     * A single thread runs the posts one at a time in submission order; as a daemon it does not
     * hold the JVM open at shutdown.
     */
    private static final ExecutorService WEBHOOK_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ADM-Violation-Webhook");
        t.setDaemon(true);
        return t;
    });
}
