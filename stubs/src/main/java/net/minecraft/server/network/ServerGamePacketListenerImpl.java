// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's side of one player's link. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** Kicks: the reason goes to the client, the link closes, and the player leaves on the next task run. */
    public void m_9942_(Component reason) {
        MinecraftServer server = f_9743_.m_20194_();
        server.getLogger().info("{} lost connection: {}", f_9743_.m_7755_().getString(), reason.getString());
        f_9742_.m_129507_(reason);
        server.execute(() -> server.m_6846_().remove(f_9743_));
    }
}
