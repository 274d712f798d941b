/*
 * Sets up the mod's network channel and keeps per-player session keys in step with logins and
 * logouts. registerPackets registers three message types, each allowed in one direction only. The
 * login handler sends each joining server player the session key that PacketIntegrityChecker holds
 * for them. The logout handler tells the checker to drop the player. Both handlers do nothing when
 * SERVER_CHECKER is null.
 */
package org.galderen.anticheat.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.galderen.anticheat.server.AnticheatPacket;
import org.galderen.anticheat.server.PacketIntegrityChecker;

@Mod.EventBusSubscriber
public class AnticheatNetworking {
    public static final String PROTOCOL_VERSION = "1";
    /**
     * Each side accepts a peer only when its version string equals this one exactly. Any change to
     * PROTOCOL_VERSION therefore refuses connections with peers that still send the old value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        ResourceLocation.fromNamespaceAndPath("galderen", "anticheat"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );

    public static void registerPackets() {
        // Ids are handed out as 0, 1 and 2 in registration order and identify the message type on
        // the wire, so client and server must register in the same order. After the three calls id
        // is 3, which is the count logged below.
        int id = 0;
        
        CHANNEL.registerMessage(
            id++,
            SessionKeyPacket.class,
            SessionKeyPacket::toBytes,
            SessionKeyPacket::new,
            SessionKeyPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        
        CHANNEL.registerMessage(
            id++,
            AnticheatPacket.class,
            AnticheatPacket::toBytes,
            AnticheatPacket::new,
            AnticheatPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        
        CHANNEL.registerMessage(
            id++,
            ClientCodeValidationPacket.class,
            ClientCodeValidationPacket::encode,
            ClientCodeValidationPacket::decode,
            ClientCodeValidationPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        anticheatmod.LOGGER.info("[Anticheat] [Network] Registered {} standard packet types", id);

    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (PacketIntegrityChecker.SERVER_CHECKER != null) {
                PacketIntegrityChecker.SERVER_CHECKER.onPlayerJoin(player);
                
                // The lookup comes after onPlayerJoin, so a key stored during join is found here.
                // If no key is stored for the player, null is passed to SessionKeyPacket.
                byte[] sessionKey = PacketIntegrityChecker.SERVER_CHECKER.getSessionKeys().get(player.m_20148_());
                
                CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SessionKeyPacket(sessionKey)
                );
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (PacketIntegrityChecker.SERVER_CHECKER != null) {
                PacketIntegrityChecker.SERVER_CHECKER.onPlayerLeave(player);
            }
        }
    }
}
