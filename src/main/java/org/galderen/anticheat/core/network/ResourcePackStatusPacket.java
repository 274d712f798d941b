/*
 * Sends a client's set of resource pack names to the server, which passes them with the sending
 * player to ResourcePackChangeTracker.
 */
package org.galderen.anticheat.core.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.galderen.anticheat.server.handler.events.ResourcePackChangeTracker;

public class ResourcePackStatusPacket {
    public final Set<String> resourcePacks;

    public ResourcePackStatusPacket(Set<String> resourcePacks) {
        this.resourcePacks = resourcePacks;
    }

    public static void encode(ResourcePackStatusPacket msg, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many strings follow; decode must read fields in
        // exactly this order.
        buf.writeInt(msg.resourcePacks.size());
        for (String pack : msg.resourcePacks) {
            buf.m_130070_(pack);
        }
    }

    public static ResourcePackStatusPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // Collected into a HashSet, so any repeated names arrive as one entry.
        Set<String> packs = new HashSet<>();
        for (int i = 0; i < size; i++) {
            packs.add(buf.m_130277_());
        }
        return new ResourcePackStatusPacket(packs);
    }

    public static void handle(ResourcePackStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender player the message is ignored.
            if (player != null) {
                ResourcePackChangeTracker.onResourcePackStatus(player, msg.resourcePacks);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
