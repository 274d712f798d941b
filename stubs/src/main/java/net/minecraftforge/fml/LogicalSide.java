// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() { return this == SERVER; }
    public boolean isClient() { return this == CLIENT; }
}
