/*
 * Carries no data: when it arrives on a client, the client rebuilds its ID list asynchronously,
 * sends it to the server in an IdValidationPacket and saves a copy locally.
 */
package org.galderen.anticheat.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.anticheatmod;
import org.galderen.anticheat.core.utils.IdManager;

public class ResendIdListRequest {
    /**
     * With no payload, encode writes nothing and decode returns a fresh instance.
     */
    public static void encode(ResendIdListRequest msg, FriendlyByteBuf buf) {}

    public static ResendIdListRequest decode(FriendlyByteBuf buf) { return new ResendIdListRequest(); }

    public static void handle(ResendIdListRequest msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only run on client side
            if (FMLEnvironment.dist != Dist.CLIENT) return;
            try {
                // A new IdManager is made for each request.
                IdManager idManager = new IdManager(anticheatmod.LOGGER);
                // The callback may run after the enclosing try has returned, so it catches its own
                // errors; a failed send or save is logged as a warning.
                idManager.generateClientIdListAsync(idList -> {
                    try {
                        anticheatmod.LOGGER.info("[Anticheat] [Client] Resending IdList to server (requested by admin reload)");
                        anticheatmod.CHANNEL.sendToServer(new IdValidationPacket(idList));
                        // Save locally for next session too
                        idManager.saveIdListAsync(idList, null);
                    } catch (Throwable t) {
                        anticheatmod.LOGGER.warn("[Anticheat] [Client] Failed to resend IdList: {}", t.getMessage());
                    }
                });
            } catch (Throwable t) {
                anticheatmod.LOGGER.warn("[Anticheat] [Client] Error handling ResendIdListRequest: {}", t.getMessage());
            }
        });
        // Marked handled at once, even though the work is still queued.
        ctx.get().setPacketHandled(true);
    }
}
