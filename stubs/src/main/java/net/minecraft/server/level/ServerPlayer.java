// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, GameProfile profile, Connection connection) {
        super(server.m_129783_(), profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(connection, this);
    }

    @Override public MinecraftServer m_20194_() { return server; }

    /** Sends a system message to this player's client. */
    public void m_213846_(Component message) {
        f_8906_.f_9742_.send("message", o -> o.writeUTF(message.getString()));
    }
}
