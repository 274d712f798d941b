// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    public JoinMultiplayerScreen() { super(Component.m_237113_("Play Multiplayer")); }
}
