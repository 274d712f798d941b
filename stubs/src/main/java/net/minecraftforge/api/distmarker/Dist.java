// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isDedicatedServer() { return this == DEDICATED_SERVER; }
}
