/*
 * Builds a JSON body from an optional username and a list of EmbedObjects and sends it as a single
 * blocking POST. Any non-2xx answer is turned into an IOException. The static send and sendEmbed
 * both go through post. post reads the shared WebhookConfigManager.WEBHOOK_CONFIG, does nothing
 * when webhooks are off, and logs failures instead of throwing them.
 */
package org.galderen.anticheat.server.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.galderen.anticheat.core.config.ConfigManager;
import org.galderen.anticheat.core.config.WebhookConfigManager;
import org.slf4j.Logger;

/**
 * Posts a webhook message (a username and embeds) as JSON to a webhook URL.
 */
public class DiscordWebhook {
    private final String url;
    private String username;
    /**
     * Embeds accumulate, and each execute sends all of them.
     */
    private final List<EmbedObject> embeds = new ArrayList<>();

    public DiscordWebhook(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void addEmbed(EmbedObject embed) {
        embeds.add(embed);
    }

    public void execute() throws IOException {
        JsonObject json = new JsonObject();
        if (username != null) json.addProperty("username", username);
        JsonArray array = new JsonArray();
        for (EmbedObject embed : embeds) array.add(embed.toJson());
        // "embeds" is always present, even as an empty array. "username" is left out when unset.
        json.add("embeds", array);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 5 s, which bounds how long the calling thread can block on connecting
        // and on reading the status.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "ADM-Anticheat");
        // Without doOutput, getOutputStream refuses to write a request body.
        connection.setDoOutput(true);
        // The stream is closed before getResponseCode, which completes the request and reads the
        // status line.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        // 204 counts as success. 400 or 429 becomes an IOException carrying the code.
        if (code < 200 || code >= 300) throw new IOException("Webhook answered HTTP " + code);
    }

    /** Sends the message about the player to the main webhook, if webhooks are on. */
    public static void send(ServerPlayer player, String message, ConfigManager.Config config, Logger logger, Gson gson) {
        // A null player is reported as "unknown". The title is always "ADM Anticheat" and the
        // colour always red.
        String name = player == null ? "unknown" : player.m_7755_().getString();
        post("ADM Anticheat", message, Color.RED, name, logger);
    }

    /** Sends an embed (type ban or mismatch) to the main webhook, if webhooks are on. */
    public static void sendEmbed(String title, String description, ConfigManager.Config config, Logger logger, String type, ServerPlayer player) {
        // Unlike send, the caller's title is used. The colour is red whatever type is passed.
        post(title, description, Color.RED, player == null ? "unknown" : player.m_7755_().getString(), logger);
    }

    private static void post(String title, String description, Color color, String playerName, Logger logger) {
        WebhookConfigManager.WebhookConfig hooks = WebhookConfigManager.WEBHOOK_CONFIG;
        // A config that is not loaded, a disabled flag, or a null or blank URL returns silently,
        // without logging.
        if (hooks == null || !hooks.webhookEnabled || hooks.webhookUrl == null || hooks.webhookUrl.isBlank()) return;
        try {
            DiscordWebhook webhook = new DiscordWebhook(hooks.webhookUrl);
            webhook.setUsername("ADM Anticheat");
            webhook.addEmbed(new EmbedObject().setTitle(title).setDescription(description).setColor(color)
                    .addField("Player", playerName, true));
            webhook.execute();
        } catch (Exception e) {
            if (logger != null) logger.warn("[Anticheat] [Discord] Failed to send webhook: {}", e.getMessage());
        }
    }

    /**
     * Fluent builder: every setter returns this so calls can be chained.
     */
    public static class EmbedObject {
        private String title;
        private String description;
        private Color color;
        private String footerText;
        private String footerIcon;
        private final JsonArray fields = new JsonArray();

        public EmbedObject setTitle(String title) {
            this.title = title;
            return this;
        }

        public EmbedObject setDescription(String description) {
            this.description = description;
            return this;
        }

        public EmbedObject setColor(Color color) {
            this.color = color;
            return this;
        }

        /**
         * Fields keep their call order, and duplicate names are kept.
         */
        public EmbedObject addField(String name, String value, boolean inline) {
            JsonObject field = new JsonObject();
            field.addProperty("name", name);
            field.addProperty("value", value);
            field.addProperty("inline", inline);
            fields.add(field);
            return this;
        }

        public EmbedObject setFooter(String text, String iconUrl) {
            this.footerText = text;
            this.footerIcon = iconUrl;
            return this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            if (title != null) json.addProperty("title", title);
            if (description != null) json.addProperty("description", description);
            // getRGB puts alpha in the top byte. The mask keeps the 24-bit RGB, so Color.RED gives
            // 0xFF0000, which is 16711680.
            if (color != null) json.addProperty("color", color.getRGB() & 0xFFFFFF);
            // An empty fields array is left out of the embed.
            if (fields.size() > 0) json.add("fields", fields);
            // A footer is written only when its text is set. An icon set without text is ignored.
            if (footerText != null) {
                JsonObject footer = new JsonObject();
                footer.addProperty("text", footerText);
                if (footerIcon != null) footer.addProperty("icon_url", footerIcon);
                json.add("footer", footer);
            }
            return json;
        }
    }
}
