// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Messages registered by index, encoded with the mod's own encoders into a FriendlyByteBuf. */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public String getVersion() { return version.get(); }

    public boolean accepts(String peerVersion, boolean onServer) {
        return (onServer ? serverAcceptedVersions : clientAcceptedVersions).test(peerVersion);
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        Message<M> m = new Message<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, m) != null) throw new IllegalArgumentException("Duplicate index " + index + " on " + name);
        byType.put(type, m);
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M msg) {
        Message<M> m = (Message<M>) byType.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + msg.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        m.encoder().accept(msg, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    public <M> void sendToServer(M msg) {
        Connection c = NetworkRegistry.toServer;
        if (c == null) throw new IllegalStateException("Not connected to a server");
        sendTo(msg, c, NetworkDirection.PLAY_TO_SERVER);
    }

    public <M> void sendTo(M msg, Connection connection, NetworkDirection direction) {
        byte[] bytes = encode(msg);
        int index = byType.get(msg.getClass()).index();
        // The index goes out as a full int, so any int index round-trips in this stub, unlike
        // Forge, which writes a single byte and so only tells apart indices 0 to 255.
        connection.send("payload", o -> { o.writeUTF(name.toString()); o.writeInt(index); o.write(bytes); });
    }

    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        sendTo(msg, target.player().f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SuppressWarnings("unchecked")
    public void receive(DataInputStream in, NetworkDirection direction, ServerPlayer sender, Executor mainThread) throws IOException {
        Message<Object> m = (Message<Object>) byIndex.get(in.readInt());
        if (m == null) { LOGGER.warn("Unknown message on {}", name); return; }
        if (m.direction().isPresent() && m.direction().get() != direction) {
            LOGGER.warn("Dropped {} on {}: wrong direction {}", m.type().getSimpleName(), name, direction);
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(in.readAllBytes()));
        Object msg = m.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender, mainThread);
        m.handler().accept(msg, () -> ctx);
    }
}
