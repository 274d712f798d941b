// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style f_131099_ = new Style();

    public Style m_131140_(ChatFormatting color) { return this; }
    public Style m_131136_(Boolean bold) { return this; }
}
