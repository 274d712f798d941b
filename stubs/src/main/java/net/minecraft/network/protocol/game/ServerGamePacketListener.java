// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
