/*
 * Network message that carries a client's resource pack names to the server and hands them to
 * ResourcePackChangeTracker on the server thread.
 */
package org.galderen.anticheat.core;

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

    /**
     * Writes the count as an int, then each name with m_130070_. This order must match decode,
     * which reads with m_130277_.
     */
    public static void encode(ResourcePackStatusPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.resourcePacks.size());
        for (String pack : msg.resourcePacks) {
            buf.m_130070_(pack);
        }
    }

    public static ResourcePackStatusPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // Rejects a negative count, or one larger than the bytes left to read. For example, 1000
        // names with only 40 bytes left is rejected before the loop runs.
        if (size < 0 || size > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid resource pack count: " + size);
        }
        // A HashSet, so duplicate names collapse.
        Set<String> packs = new HashSet<>();
        for (int i = 0; i < size; i++) {
            packs.add(buf.m_130277_());
        }
        return new ResourcePackStatusPacket(packs);
    }

    public static void handle(ResourcePackStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the server's main thread. A null sender is ignored.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                ResourcePackChangeTracker.onResourcePackStatus(player, msg.resourcePacks);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
