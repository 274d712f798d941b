// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraft;

public enum ChatFormatting { AQUA, BOLD, GRAY, RED, WHITE, YELLOW }
