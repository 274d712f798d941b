// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft.client.gui;

public class Font {
    public final int f_92131_ = 9;
}
