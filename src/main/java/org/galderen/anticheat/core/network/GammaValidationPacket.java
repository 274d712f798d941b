/*
 * Receives the gamma value a client reports and enforces the configured brightness cap. Each
 * report at or above maxAllowedGamma adds one to a per-player count in the shared
 * anticheatmod.gammaViolations map. It also warns the player and posts a webhook if one is
 * configured. When the count reaches gammaViolationLimit, a kick message is built and the count is
 * cleared. A report below the cap clears the count, so only consecutive violations add up. A
 * missing or disabled config, a LAN server without forced anticheat, or an ignored name or UUID
 * string skips the check.
 */
package org.galderen.anticheat.core.network;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.galderen.anticheat.core.environment.ADMEnvironment;
import org.galderen.anticheat.server.util.DiscordWebhook;

public class GammaValidationPacket {
    private final double gamma;

    public GammaValidationPacket(double gamma) {
        this.gamma = gamma;
    }

    public static void encode(GammaValidationPacket msg, FriendlyByteBuf buf) {
        // Writes a single double, which decode reads back with readDouble, so the two must stay in
        // step.
        buf.writeDouble(msg.gamma);
    }

    public static GammaValidationPacket decode(FriendlyByteBuf buf) {
        return new GammaValidationPacket(buf.readDouble());
    }

    public static void handle(GammaValidationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                ctx.get().setPacketHandled(true);
                return;
            }

            String playerName = player.m_36316_().getName();
            anticheatmod.LOGGER.debug("[Anticheat] [Gamma] Received gamma {} from {}", msg.gamma, playerName);

            if (anticheatmod.config != null && anticheatmod.config.enableGammaChecker) {
                if (ADMEnvironment.isLANServer()
                        && !ADMEnvironment.isLANAnticheatForcedOn()) {
                    ctx.get().setPacketHandled(true);
                    return;
                }

                // A match in either list is enough: the player's name, or the string form of their
                // m_20148_() value.
                if ((anticheatmod.config.ignoredPlayerNames != null
                        && anticheatmod.config.ignoredPlayerNames.contains(playerName))
                        || (anticheatmod.config.ignoredPlayerUuids != null
                                && anticheatmod.config.ignoredPlayerUuids.contains(player.m_20148_().toString()))) {
                    ctx.get().setPacketHandled(true);
                    return;
                }

                // At or above the cap counts. With maxAllowedGamma 1.0, a reported 1.0 is a
                // violation and 0.99 is not.
                if (msg.gamma >= anticheatmod.config.maxAllowedGamma) {
                    String key = player.m_20148_().toString();
                    // A missing entry counts as 0, so the first violation stores 1.
                    int violations = anticheatmod.gammaViolations.getOrDefault(key, 0) + 1;
                    anticheatmod.gammaViolations.put(key, violations);

                    anticheatmod.LOGGER.warn("[Anticheat] [Gamma] Player {} has gamma {} (max allowed: {}), violation count: {}",
                            playerName, msg.gamma, anticheatmod.config.maxAllowedGamma, violations);

                    // Errors while building or sending the warning are swallowed, so the webhook
                    // and the limit check still run.
                    try {
                        StringBuilder warnMsg = new StringBuilder();
                        warnMsg.append("§c§l[ADM Anticheat] §eBrightness Warning\n");
                        warnMsg.append("§7Your brightness is too high (")
                                .append(String.format("%.2f", msg.gamma))
                                .append("). Lower it or you'll be kicked.\n");
                        warnMsg.append("§8Violations: ").append(violations).append("/")
                                .append(anticheatmod.config.gammaViolationLimit);
                        player.m_213846_(Component.m_237113_(warnMsg.toString()));
                    } catch (Exception ignored) {
                    }

                    sendGammaViolationWebhook(player, msg.gamma, violations);

                    // With gammaViolationLimit 3, the third consecutive report at or above the cap
                    // triggers the kick. A limit of 0 or 1 kicks on the first.
                    if (violations >= anticheatmod.config.gammaViolationLimit) {
                        anticheatmod.LOGGER.warn("[Anticheat] [Gamma] Player {} kicked for excessive gamma violations", playerName);

                        String serverName = (anticheatmod.config.serverName != null
                                && !anticheatmod.config.serverName.isBlank())
                                ? anticheatmod.config.serverName
                                : "ADM Anticheat";
                        StringBuilder kickMsg = new StringBuilder();
                        kickMsg.append("§c§lKicked for excessive brightness settings\n");
                        kickMsg.append("§7(").append(serverName).append(")\n\n");
                        if (anticheatmod.config.gammaKickReason != null
                                && !anticheatmod.config.gammaKickReason.isBlank()) {
                            kickMsg.append("§8").append(anticheatmod.config.gammaKickReason);
                        }

                        player.f_8906_.m_9942_(Component.m_237113_(kickMsg.toString()));

                        // The count is cleared after the kick message, so a later session starts
                        // from zero.
                        anticheatmod.gammaViolations.remove(key);
                    }
                } else {
                    // Any report under the cap resets the streak: high, high, low, high leaves the
                    // count at 1.
                    anticheatmod.gammaViolations.remove(player.m_20148_().toString());
                }
            } else {
                ctx.get().setPacketHandled(true);
            }
        });
        // Set after queueing whatever the outcome; the calls inside the lambda repeat it on the
        // early-exit paths.
        ctx.get().setPacketHandled(true);
    }

    private static void sendGammaViolationWebhook(ServerPlayer player, double gamma, int violations) {
        try {
            // Returns without a message unless a webhook is enabled with a non-empty URL.
            if (WebhookConfigManager.WEBHOOK_CONFIG == null
                    || !WebhookConfigManager.WEBHOOK_CONFIG.webhookEnabled
                    || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl == null
                    || WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl.isEmpty()) {
                return;
            }

            // Fills the {player}, {gamma} and {max} placeholders, with numbers to two decimals:
            // gamma 1.5 under a cap of 1.0 gives 1.50 and 1.00. A null gammaWebhookMessage throws
            // and is caught below.
            String message = anticheatmod.config.gammaWebhookMessage
                    .replace("{player}", player.m_7755_().getString())
                    .replace("{gamma}", String.format("%.2f", gamma))
                    .replace("{max}", String.format("%.2f", anticheatmod.config.maxAllowedGamma));

            DiscordWebhook webhook = new DiscordWebhook(WebhookConfigManager.WEBHOOK_CONFIG.webhookUrl);
            DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject();
            embed.setTitle("Gamma Violation :warning:").setColor(Color.YELLOW);
            embed.setDescription(message);
            embed.addField("Violations", String.valueOf(violations), true);
            embed.addField("Max Allowed", String.format("%.2f", anticheatmod.config.maxAllowedGamma), true);
            embed.setFooter("ADM Anticheat Server • " + new SimpleDateFormat("MMM d, yyyy h:mm a z").format(new Date()), null);
            webhook.addEmbed(embed);
            webhook.setUsername("ADM Anticheat Server");
            webhook.execute();
        } catch (Exception e) {
            anticheatmod.LOGGER.error("Failed to send gamma violation webhook: " + e.getMessage());
        }
    }
}
