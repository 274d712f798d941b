// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }
    public Connection m_104910_() { return connection; }
    public Connection getConnection() { return connection; }
}
