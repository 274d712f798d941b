/*
 * Carries an opaque byte payload from client to server and reacts only to its arrival. encode and
 * decode must mirror each other exactly. handle runs its work through enqueueWork, so reading the
 * sender and setting the shared ADMEnvironment flag happen on the main thread rather than the
 * network thread.
 */
package org.galderen.anticheat.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.environment.ADMEnvironment;

/**
 * The client's answer to HandshakeRequest. On the server it marks the anticheat active, which
 * turns on the server-dependent checks.
 */
public class HandshakeResponse {
    /**
     * handle never reads the payload.
     */
    private final byte[] payload;

    public HandshakeResponse(byte[] payload) {
        this.payload = payload;
    }

    public static void encode(HandshakeResponse msg, FriendlyByteBuf buf) {
        buf.m_130087_(msg.payload);
    }

    public static HandshakeResponse decode(FriendlyByteBuf buf) {
        return new HandshakeResponse(buf.m_130052_());
    }

    public static void handle(HandshakeResponse msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender is null unless the message came to the server from a player connection, so
            // in any other case nothing changes.
            if (player == null) return;
            anticheatmod.LOGGER.info("[Anticheat] [Handshake] \u2713 Handshake response received from {}", player.m_7755_().getString());
            // The flag is global, not per player: the first response from any player switches it
            // on.
            ADMEnvironment.setADMServerActive(true);
        });
        // This is set at once, outside the queued work, so the packet counts as handled before the
        // work runs.
        ctx.get().setPacketHandled(true);
    }
}
