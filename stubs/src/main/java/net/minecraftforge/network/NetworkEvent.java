// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.LoggerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class NetworkEvent extends Event {
    /** Posted on a channel's own bus for raw payloads; the stand-in's channels have none. */
    public static class ClientCustomPayloadEvent extends NetworkEvent {}

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor mainThread;

        public Context(NetworkDirection direction, ServerPlayer sender, Executor mainThread) {
            this.direction = direction;
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public NetworkDirection getDirection() { return direction; }
        public ServerPlayer getSender() { return sender; }
        /** Runs the work on the side's main thread; an exception is logged there, as the game does. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, mainThread).whenComplete((r, t) -> {
                if (t != null) LoggerFactory.getLogger("NetworkEvent").error("Error executing task", t);
            });
        }
        public void setPacketHandled(boolean handled) {}
    }
}
