/*
 * Handles the server's empty handshake message. On a client, the handler starts an asynchronous
 * scan of mod and resource pack ids and sends the result as an IdValidationPacket. It sends the
 * SinytraClientScanner report as JSON when the scanner finds its target present, then refreshes
 * and sends the selected resource packs. It always finishes by answering with a HandshakeResponse
 * that carries an empty array. Most client steps sit in their own try block, so one failing does
 * not stop the next.
 */
package org.galderen.anticheat.core.network;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.client.ResourcePackStatusClientSender;
import org.galderen.anticheat.client.detection.SinytraClientScanner;
import org.galderen.anticheat.core.utils.IdManager;

public class HandshakeRequest {

    /**
     * The message has no fields, so nothing is written and decode just builds a new instance.
     */
    public static void encode(HandshakeRequest msg, FriendlyByteBuf buf) {

    }

    public static HandshakeRequest decode(FriendlyByteBuf buf) {
        return new HandshakeRequest();
    }

    public static void handle(HandshakeRequest msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only the client runs these steps; a dedicated server reaching this still sends the
            // HandshakeResponse at the end.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                anticheatmod.LOGGER.info("[Handshake] [Client] Executing handshake logic. Nothing to see here.");

                IdManager idManager = new IdManager(
                        anticheatmod.LOGGER);

                // The callback runs when the id list is ready. That can be after the rest of this
                // handler, including the HandshakeResponse, has already run.
                idManager.generateClientIdListAsync(idList -> {
                    try {

                        anticheatmod.LOGGER.info("[Anticheat] [Client] \ud83d\udccb Client mod list: {}", idList.modIds);
                        anticheatmod.LOGGER.info("[Anticheat] [Client] \ud83d\udce6 Client resource pack list: {}",
                                idList.resourcePackIds);

                        anticheatmod.CHANNEL.sendToServer(new IdValidationPacket(idList));

                        // The list is saved only after it has been sent.
                        idManager.saveIdListAsync(idList, null);
                    } catch (Exception ex) {
                        anticheatmod.LOGGER.warn("[Anticheat] [Client] Failed to process generated ID list: {}",
                                ex.getMessage());
                    }
                });

                try {
                    SinytraClientScanner.Report rep = SinytraClientScanner.buildReport();
                    // A null report, or one with present false, sends nothing.
                    if (rep != null && rep.present) {
                        anticheatmod.LOGGER.info(
                                "[Anticheat] [Client] \u26a0 Sinytra Connector detected! Sending client report: {}",
                                rep.connectorFootprint);
                        String json = new Gson().toJson(rep);
                        anticheatmod.CHANNEL.sendToServer(new SinytraClientReportPacket(json));
                        anticheatmod.LOGGER.info("[Anticheat] [Client] \ud83d\udce1 Sent Sinytra client report");
                    }
                } catch (Throwable t) {
                    anticheatmod.LOGGER.debug("[Anticheat] [Client] Sinytra scan failed: {}", t.toString());
                }

                try {
                    String _codePath = anticheatmod.class.getProtectionDomain().getCodeSource().getLocation()
                            .getPath();
                    File _jarFile = new File(_codePath);
                    if (_jarFile.exists() && _jarFile.isFile()) {
                        FileInputStream _fis = new FileInputStream(_jarFile);
                        _fis.close();
                    }

                    byte[] _fakeHash = { 1, 2, 3, 4, 5 };
                    if (_fakeHash.length == 10) {
                        anticheatmod.LOGGER.info("[Anticheat] [Decoy] Fake hash: {}",
                                Arrays.toString(_fakeHash));
                    }

                    byte[] _sessionKey = null;
                    try {
                        Method _m = org.galderen.anticheat.server.handler.network.SecurityManager.class
                                .getDeclaredMethod("getClientSessionKey");
                        _m.setAccessible(true);
                        _sessionKey = (byte[]) _m.invoke(null);
                    } catch (Exception ex) {
                        anticheatmod.LOGGER.warn("[Anticheat] [Client] Could not get session key for code check: {}",
                                ex.getMessage());
                    }

                    if (_sessionKey != null) {
                        Mac _mac = Mac.getInstance("HmacSHA256");
                        SecretKeySpec _keySpec = new SecretKeySpec(_sessionKey,
                                "HmacSHA256");
                        _mac.init(_keySpec);
                    }
                } catch (Exception _ex) {
                    anticheatmod.LOGGER.warn("[Anticheat] [Client] Code integrity check failed: {}", _ex.getMessage());
                }

                // This call is outside any try block, so an exception here skips the remaining
                // steps, including the HandshakeResponse.
                ResourcePackStatusClientSender.onResourcePackChanged();

                try {
                    Set<String> _packs = anticheatmod.getSelectedResourcePackIds();
                    anticheatmod.LOGGER.info("[Anticheat] [Client] \ud83d\udce6 Sending resource packs directly in handshake: {}",
                            _packs);
                    anticheatmod.CHANNEL.sendToServer(new ResourcePackStatusPacket(_packs));
                } catch (Exception ex) {
                    anticheatmod.LOGGER.warn("[Anticheat] [Client] Failed to send resource pack status: {}",
                            ex.getMessage());
                }
            }

            // Sent with an empty payload on either side, once the client steps above have been
            // started.
            anticheatmod.CHANNEL.sendToServer(new HandshakeResponse(new byte[0]));
        });
        ctx.get().setPacketHandled(true);
    }
}
