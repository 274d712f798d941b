// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.resources.ResourceLocation;

/** Draws nothing: the stand-in has no renderer. */
public class GuiGraphics {
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public int m_280137_(Font font, String text, int x, int y, int color) { return 0; }
}
