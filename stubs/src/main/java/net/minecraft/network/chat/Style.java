// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style f_131099_ = new Style(null, false);
    final ChatFormatting color;
    final boolean bold;

    private Style(ChatFormatting color, boolean bold) { this.color = color; this.bold = bold; }
    public Style m_131140_(ChatFormatting color) { return new Style(color, bold); }
    public Style m_131136_(Boolean bold) { return new Style(color, Boolean.TRUE.equals(bold)); }
}
