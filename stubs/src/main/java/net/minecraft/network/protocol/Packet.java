// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

public interface Packet<T> {
    void m_5779_(FriendlyByteBuf buf);

    void m_5797_(T listener);
}
