// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int maxPlayers;

    public PlayerList(int maxPlayers) { this.maxPlayers = maxPlayers; }

    public List<ServerPlayer> m_11314_() { return players; }
    public int m_11309_() { return maxPlayers; }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void add(ServerPlayer player) {
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Removes a player once, posting the logout. */
    public void remove(ServerPlayer player) {
        if (players.remove(player)) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }
}
