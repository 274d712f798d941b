// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class NetworkRegistry {
    private static final Map<String, SimpleChannel> CHANNELS = new LinkedHashMap<>();
    /** The client's link to its server, while connected. */
    public static volatile Connection toServer;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, version, clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name.toString(), channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        }
        return channel;
    }

    /** Writes this side's channel versions for the peer's check. */
    public static void writeVersions(DataOutputStream out) throws IOException {
        out.writeInt(CHANNELS.size());
        for (Map.Entry<String, SimpleChannel> e : CHANNELS.entrySet()) { out.writeUTF(e.getKey()); out.writeUTF(e.getValue().getVersion()); }
    }

    /** Reads the peer's channel versions and checks them as the loader does; returns the first refused channel, or null. */
    public static String refusedChannel(DataInputStream in, boolean onServer) throws IOException {
        Map<String, String> peer = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) peer.put(in.readUTF(), in.readUTF());
        for (Map.Entry<String, SimpleChannel> e : CHANNELS.entrySet()) {
            String v = peer.getOrDefault(e.getKey(), "ABSENT");
            if (!e.getValue().accepts(v, onServer)) return e.getKey();
        }
        return null;
    }

    public static void dispatch(DataInputStream in, NetworkDirection direction, ServerPlayer sender, Executor mainThread) throws IOException {
        SimpleChannel channel = CHANNELS.get(in.readUTF());
        if (channel != null) channel.receive(in, direction, sender, mainThread);
    }
}
