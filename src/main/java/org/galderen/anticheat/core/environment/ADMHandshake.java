/*
 * Runs a two-boolean handshake over anticheatmod.CHANNEL that tells the client whether the server
 * counts as an ADM server. On login the client refreshes its environment, clears the ADM flag and
 * sends a request with isResponse false. The server answers on its main thread with isResponse
 * true and isADMActive set to the inverse of ADMEnvironment.isLANServer. The client stores that
 * answer through setADMServerActive, and logout clears it, so the flag only covers the current
 * connection.
 */
package org.galderen.anticheat.core.environment;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;

@Mod.EventBusSubscriber(modid = "admanticheat")
public class ADMHandshake {

    /**
     * This index must differ from every other message index registered on anticheatmod.CHANNEL.
     */
    private static final int MESSAGE_ID_ADM_HANDSHAKE = 100;

    /**
     * Must run before either side sends a handshake, so the channel can encode and dispatch it.
     */
    public static void registerHandshake() {
        anticheatmod.CHANNEL.registerMessage(
                MESSAGE_ID_ADM_HANDSHAKE,
                HandshakePacket.class,
                HandshakePacket::encode,
                HandshakePacket::decode,
                HandshakePacket::handle
        );
        anticheatmod.LOGGER.info("[Anticheat] [Environment] 🔍 Environment handshake registered");
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {

        // The environment is refreshed first and the flag cleared second, so a true value left
        // over from a previous server cannot survive until the new response arrives.
        ADMEnvironment.updateClientEnvironment();

        ADMEnvironment.setADMServerActive(false);

        // The request is only sent when a connection exists; otherwise the flag stays false for
        // this session.
        if (Minecraft.m_91087_().m_91403_() != null) {
            HandshakePacket request = new HandshakePacket(false, false);
            anticheatmod.CHANNEL.sendToServer(request);
            anticheatmod.LOGGER.info("[Anticheat] [Environment] Sent handshake request to server");
        }
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void onClientLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {

        ADMEnvironment.setADMServerActive(false);
    }

    public static class HandshakePacket {
        private final boolean isResponse;
        private final boolean isADMActive;

        public HandshakePacket(boolean isResponse, boolean isADMActive) {
            this.isResponse = isResponse;
            this.isADMActive = isADMActive;
        }

        public boolean isResponse() {
            return isResponse;
        }

        public boolean isADMActive() {
            return isADMActive;
        }

        /**
         * Writes isResponse then isADMActive, one boolean each; decode must read them in the same
         * order.
         */
        public static void encode(HandshakePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.isResponse);
            buffer.writeBoolean(packet.isADMActive);
        }

        public static HandshakePacket decode(FriendlyByteBuf buffer) {
            boolean isResponse = buffer.readBoolean();
            boolean isADMActive = buffer.readBoolean();
            return new HandshakePacket(isResponse, isADMActive);
        }

        public static void handle(HandshakePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The work is deferred to the main thread, while setPacketHandled is called right
            // after queuing without waiting for it.
            context.enqueueWork(() -> {

                if (context.getDirection().getReceptionSide().isClient()) {
                    handleServerResponse(packet);
                } else {

                    ServerPlayer player = context.getSender();
                    // Requests with no sender, and responses that reach the server, are ignored,
                    // so the server never replies to a reply.
                    if (player != null && !packet.isResponse()) {

                        boolean isLanServer = ADMEnvironment.isLANServer();

                        if (isLanServer) {
                            anticheatmod.LOGGER.info("[Anticheat] [Environment] Responding to client as non-ADM server (LAN/local mode)");
                            HandshakePacket response = new HandshakePacket(true, false);
                            anticheatmod.CHANNEL.sendTo(response, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                        } else {

                            HandshakePacket response = new HandshakePacket(true, true);
                            anticheatmod.CHANNEL.sendTo(response, player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
                        }
                    }
                }
            });
            context.setPacketHandled(true);
        }

        /**
         * Packets that are not responses are ignored here, so a stray request arriving at the
         * client cannot change the flag.
         */
        @OnlyIn(Dist.CLIENT)
        private static void handleServerResponse(HandshakePacket packet) {
            if (packet.isResponse()) {
                ADMEnvironment.setADMServerActive(packet.isADMActive());
            }
        }
    }
}
