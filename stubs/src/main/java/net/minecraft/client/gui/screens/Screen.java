// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    protected final Component title;
    protected final List<Button> buttons = new ArrayList<>();
    public int f_96543_ = 854;
    public int f_96544_ = 480;
    protected Font f_96547_ = new Font();

    protected Screen(Component title) { this.title = title; }

    protected void m_7856_() {}
    protected <T extends Button> T m_142416_(T button) { buttons.add(button); return button; }
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}
    public boolean m_6913_() { return true; }
    public void m_7379_() {}
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** Called by Minecraft when the screen opens. */
    public void init() { buttons.clear(); m_7856_(); }
}
