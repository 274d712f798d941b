/*
 * Sets up the galderen:anticheat Forge channel, registers its message types, and reports each
 * server-side login and logout to the packet integrity checker. At login it also sends the player
 * the session key that the checker holds for them. Client and server accept each other only when
 * both report protocol version "1". registerPackets must run before anything is sent on CHANNEL,
 * because each message is matched to its codec by the numeric id that registerPackets assigns.
 */
package org.galderen.anticheat.core.network;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.server.handler.network.AnticheatPacket;
import org.galderen.anticheat.server.handler.network.PacketIntegrityChecker;

@Mod.EventBusSubscriber
public class AnticheatNetworking {

    /**
     * Both sides compare this by exact string equality, so changing it breaks compatibility with
     * peers that still use the old value.
     */
    public static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        anticheatmod.makeResourceLocation( "galderen", "anticheat"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    public static void registerPackets() {
        // Ids are assigned in call order starting at 0, so the order of these calls is the wire
        // contract. SessionKeyPacket gets 0, AnticheatPacket gets 1, and so on. Both sides must
        // register the same types in the same sequence, or messages decode with the wrong codec.
        int id = 0;


        CHANNEL.registerMessage(id++, SessionKeyPacket.class,
                SessionKeyPacket::toBytes,
                SessionKeyPacket::new,
                SessionKeyPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++, AnticheatPacket.class,
                AnticheatPacket::toBytes,
                AnticheatPacket::new,
                AnticheatPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));


        CHANNEL.registerMessage(id++, ClientCodeValidationPacket.class,
                ClientCodeValidationPacket::encode,
                ClientCodeValidationPacket::decode,
                ClientCodeValidationPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++, ViolationPacket.class,
                ViolationPacket::toBytes,
                ViolationPacket::new,
                ViolationPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        CHANNEL.registerMessage(id++, GammaValidationPacket.class,
                GammaValidationPacket::encode,
                GammaValidationPacket::decode,
                GammaValidationPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));

        // id has been post-incremented five times by this point, so this logs 5.
        anticheatmod.LOGGER.info("[Anticheat] [Network] Registered {} standard packet types", id);



        // With an empty direction SecurePacket is accepted either way. It takes id 5, which is why
        // the log below prints id - 1.
        CHANNEL.registerMessage(id++, SecurePacket.class,
                SecurePacket::encode,
                SecurePacket::decode,
                SecurePacket::handleForge,
                Optional.empty());

        anticheatmod.LOGGER.info("[Anticheat] [Network] Registered SecurePacket on galderen:anticheat channel (id={})", id - 1);
    }


    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The checker is null before it is set up; login then goes ahead without a session key
            // being sent.
            if (PacketIntegrityChecker.SERVER_CHECKER != null) {
                PacketIntegrityChecker.SERVER_CHECKER.onPlayerJoin(player);

                // The key is read after onPlayerJoin, so whatever that call stored under the
                // player's m_20148_() value is what gets sent.
                byte[] sessionKey = PacketIntegrityChecker.SERVER_CHECKER
                        .getSessionKeys().get(player.m_20148_());
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SessionKeyPacket(sessionKey));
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
